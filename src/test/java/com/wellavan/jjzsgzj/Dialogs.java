package com.wellavan.jjzsgzj;

import android.app.Dialog;
import android.view.View;

import com.ixtalor.paysdk.util.ResourceUtil;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Finds a dialog by a view of its own, whichever dialog was shown last (answers arrive in any order). */
public final class Dialogs {
    private Dialogs() {
    }

    /** The view of the latest showing dialog that has a view of this id, or null. */
    public static View showingWith(String idName) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View root = shown.get(i).getWindow().getDecorView();
            if (shown.get(i).isShowing() && root.findViewById(ResourceUtil.getId(root.getContext(), idName)) != null) {
                return root;
            }
        }
        return null;
    }
}
