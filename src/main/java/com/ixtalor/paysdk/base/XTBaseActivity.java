package com.ixtalor.paysdk.base;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.os.Bundle;

import com.ixtalor.paysdk.util.PrefsStore;
import com.ixtalor.paysdk.util.ResourceUtil;

/**
 * Activity base that looks up resources by name through ResourceUtil, as XTBaseDialog and
 * BaseFragment do. The pages use several names for the same lookup.
 */
public class XTBaseActivity extends Activity {
    public PrefsStore preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceHelper = new PrefsStore(this);
    }

    /** The pages this page embeds, if any: they follow its resume, pause, stop and destroy, as an ActivityGroup's do. */
    protected LocalActivityManager embeddedPages() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (embeddedPages() != null) {
            embeddedPages().dispatchResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (embeddedPages() != null) {
            embeddedPages().dispatchPause(isFinishing());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (embeddedPages() != null) {
            embeddedPages().dispatchStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (embeddedPages() != null) {
            embeddedPages().dispatchDestroy(isFinishing());
        }
    }

    protected int getLayoutId(String name) {
        return ResourceUtil.getLayoutId(this, name);
    }

    protected int getLayoutRes(String name) {
        return getLayoutId(name);
    }

    protected int getViewId(String name) {
        return ResourceUtil.getId(this, name);
    }

    protected int getIdByName(String name) {
        return getViewId(name);
    }

    protected int getDrawableId(String name) {
        return ResourceUtil.getDrawableId(this, name);
    }
}
