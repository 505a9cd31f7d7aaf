/*
 * Hosts the user-center pages inside one window. The radio group's change listener starts the
 * chosen page through the local activity manager and puts that page's window into the content
 * frame, replacing whatever was there. For as long as this activity exists, the SDK-wide
 * menu-shown flag is true. Permission results and activity results that reach this activity are
 * passed to the embedded account page, but only once that page has been started.
 */
package com.ixtalor.paysdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.util.ResourceUtil;

/**
 * 用户中心：账号、游戏、消息、客服四个页签，默认账号页。打开期间悬浮窗不显示。
 * 账号页用 getParent() 申请权限、弹出拍照框，所以权限结果与拍照/相册结果都转给它。
 */
public class MenuActivity extends MyActivityGroup {
    private FrameLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before the views are built, and onDestroy clears it, so the flag spans this
        // activity's whole lifetime.
        XTApiFactory.getInstance().setShowMenuActivity(true);
        contentLayout = (FrameLayout) findViewById(ResourceUtil.getId(this, "xt_fl_menu_content"));
        findViewById(ResourceUtil.getId(this, "xt_menu_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        RadioGroup menuGroup = (RadioGroup) findViewById(ResourceUtil.getId(this, "xt_rg_menu"));
        menuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Tab ids are looked up by resource name on each change. An id that matches none
                // of the four tabs leaves the current page in place.
                if (checkedId == ResourceUtil.getId(MenuActivity.this, "xt_rb_menu_account")) {
                    showTab(AccountActivity.class);
                } else if (checkedId == ResourceUtil.getId(MenuActivity.this, "xt_rb_menu_game")) {
                    showTab(GameActivity.class);
                } else if (checkedId == ResourceUtil.getId(MenuActivity.this, "xt_rb_menu_message")) {
                    showTab(MessageActivity.class);
                } else if (checkedId == ResourceUtil.getId(MenuActivity.this, "xt_rb_menu_customer")) {
                    showTab(CustomerActivity.class);
                }
            }
        });
        // RadioGroup.check() reports the change twice, which would start the account tab twice
        ((RadioButton) findViewById(ResourceUtil.getId(this, "xt_rb_menu_account"))).setChecked(true);
    }

    private void showTab(Class<?> page) {
        // Emptying the frame first keeps exactly one page window in it. Without this step, each
        // tab switch would stack another window on top.
        contentLayout.removeAllViews();
        Intent intent = new Intent(this, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Pages are registered under their simple class name, and accountPage looks up the account
        // page by that same key.
        contentLayout.addView(getLocalActivityManager().startActivity(page.getSimpleName(), intent).getDecorView());
    }

    private AccountActivity accountPage() {
        // Returns null until the account tab has been started, which is why both forwarders check
        // for null before calling it.
        return (AccountActivity) getLocalActivityManager().getActivity(AccountActivity.class.getSimpleName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When no account page is registered, the result goes no further than the base handling
        // above.
        if (accountPage() != null) {
            accountPage().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The account page receives activity results through its dispatchActivityResult, and only
        // after that page has been started.
        if (accountPage() != null) {
            accountPage().dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag here tells the rest of the SDK that the user center has closed.
        XTApiFactory.getInstance().setShowMenuActivity(false);
    }
}
