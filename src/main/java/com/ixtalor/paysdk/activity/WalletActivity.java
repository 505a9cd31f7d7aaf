/*
 * Inflates the layout resource looked up by the name xt_activity_wallet and does nothing more: no
 * views are bound and no listeners are set.
 */
package com.ixtalor.paysdk.activity;

import android.os.Bundle;

import com.ixtalor.paysdk.base.XTBaseActivity;

public class WalletActivity extends XTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_wallet"));
    }
}
