/*
 * Hosts the set and modify security password flows in one container, frameLayout_set_level2_pwd.
 * onCreate picks the first fragment from the flag extra: true shows SetLevel2PwdThirdFragment
 * under the modify title, and false or missing shows SetLevel2PwdFirstFragment under the set
 * title. Fragments move on by calling switchFragment, which relies on the fragmentManager set in
 * onCreate.
 */
package com.ixtalor.paysdk.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.fragment.SetLevel2PwdFirstFragment;
import com.ixtalor.paysdk.fragment.SetLevel2PwdThirdFragment;
import com.ixtalor.paysdk.fragment.SetLevel2PwdFragment;

/**
 * Hosts the security password fragments. smsCode and mobile are kept here so later fragments can
 * read what earlier ones entered.
 */
public class SetLevel2PwdActivity extends XTBaseActivity {

    private LinearLayout backLayout;
    private TextView titleView;

    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    /**
     * Read from the accountContext extra. The back row calls its hideContainer to close this page.
     */
    public AccountActivity accountContext;
    private boolean isModify;
    public String smsCode;
    public String mobile;

    public String getSmsCode() {
        return smsCode;
    }

    /**
     * 用于Fragment间切换的方法，0表示跳到SetLevel2PwdFirstFragment, 1表示跳到SetLevel2PwdFragment。
     *
     * @param step
     */
    public void switchFragment(int step) {

        // Hides the soft keyboard first, so it does not stay open over the next fragment.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        // Each call opens a new local transaction; the transaction field is used only in onCreate.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (step) {
            case 0:
                transaction.replace(getViewId("frameLayout_set_level2_pwd"),new SetLevel2PwdFirstFragment());
                break;
            case 1:
                transaction.replace(getViewId("frameLayout_set_level2_pwd"),new SetLevel2PwdFragment());
                break;
        }
        // For a step other than 0 or 1, no operation is added and the empty transaction is still
        // committed.
        transaction.commit();
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_set_level2_pwd"));

        backLayout = (LinearLayout) findViewById(getViewId("ll_back"));
        titleView = (TextView) findViewById(getViewId("xt_tv_title"));

        accountContext = (AccountActivity) getIntent().getSerializableExtra("accountContext");
        // The flag extra selects modify mode and defaults to false.
        isModify = getIntent().getBooleanExtra("flag", false);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Depends on the accountContext extra having been supplied.
                accountContext.hideContainer();
            }
        });

        if (isModify) {
            titleView.setText("修改安全密码");
            fragmentManager = SetLevel2PwdActivity.this.getFragmentManager();
            transaction = fragmentManager.beginTransaction();
            this.transaction.replace(getViewId("frameLayout_set_level2_pwd"),new SetLevel2PwdThirdFragment());
        } else {
            titleView.setText("设置安全密码");
            fragmentManager = SetLevel2PwdActivity.this.getFragmentManager();
            transaction = fragmentManager.beginTransaction();
            this.transaction.replace(getViewId("frameLayout_set_level2_pwd"),new SetLevel2PwdFirstFragment());
        }

        // Commits whichever fragment the branch above placed in the container.
        transaction.commit();    }
}
