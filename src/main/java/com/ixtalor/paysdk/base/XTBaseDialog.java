/*
 * Base for the SDK's dialogs that turns layout, view, drawable, style and string names into ids
 * through ResourceUtil, using the host activity as context. onCreate gives each instance a
 * PrefsStore for subclasses to use and closes any dialog that is restored from saved state.
 */
package com.ixtalor.paysdk.base;

import android.app.DialogFragment;
import android.os.Bundle;

import com.ixtalor.paysdk.util.PrefsStore;
import com.ixtalor.paysdk.util.ResourceUtil;

public class XTBaseDialog extends DialogFragment {
    /**
     * Built in onCreate from the host activity, so it is null before onCreate runs.
     */
    public PrefsStore loader;

    protected int getLayoutRes(String name) {
        return ResourceUtil.getLayoutId(getActivity(), name);
    }

    protected int getViewId(String name) {
        return ResourceUtil.getId(getActivity(), name);
    }

    protected int getDrawableRes(String name) {
        return ResourceUtil.getDrawableId(getActivity(), name);
    }

    protected int getStyleRes(String name) {
        return ResourceUtil.getStyleId(getActivity(), name);
    }

    protected int getStringRes(String name) {
        return ResourceUtil.getStringId(getActivity(), name);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new PrefsStore(getActivity());
        // A dialog the system restores has lost what its builder handed in (context, listeners),
        // so it closes instead of showing without them.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }
}
