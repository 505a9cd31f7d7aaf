/*
 * Hosts a tabbed screen whose pages are other activities shown as plain views. A
 * LocalActivityManager starts each page, and the page's decor view is placed into one of two
 * FrameLayouts. The RadioGroup picks which list page (gift, movable, advisory or recommend) fills
 * activityContainer, and onCreate shows the gift page first. Detail pages are drawn over
 * everything in fullScreenContainer through the show…Info methods and removed by
 * hideFullScreenView. Each page gets this activity as a Serializable extra so it can call those
 * methods back.
 */
package com.ixtalor.paysdk.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.model.AdvisoryBean;
import com.ixtalor.paysdk.model.MovableBean;
import com.ixtalor.paysdk.model.GiftBean;
import com.ixtalor.paysdk.view.MCenterRadioButton;

import java.io.Serializable;

/**
 * 游戏页面
 */
public class GameActivity extends XTBaseActivity implements Serializable {

    private static String TAG = "GameActivity";
    private FrameLayout activityContainer;
    private FrameLayout fullScreenContainer;
    private RadioGroup tabGroup;
    private MCenterRadioButton giftTab, movableTab, advisoryTab, recommendTab;
    /**
     * One manager, built with its single-activity flag set to true, owns both the tab pages and
     * the detail pages. Each page is keyed by the id string passed to startActivity, so onCreate
     * and the tab listener must use the same id for the same page.
     */
    final LocalActivityManager activityManager = new LocalActivityManager(this, true);

    /**
     * Views are found by resource name through getViewId, so this must run after setContentView in
     * onCreate.
     */
    private void initViews() {
        activityContainer = (FrameLayout)findViewById(getViewId("xt_fl_activity_game"));
        fullScreenContainer = (FrameLayout)findViewById(getViewId("xt_fl_activity_game_full"));
        tabGroup = (RadioGroup)findViewById(getViewId("xt_rg_game"));
        giftTab = (MCenterRadioButton)findViewById(getViewId("xt_rb_gift"));
        movableTab = (MCenterRadioButton)findViewById(getViewId("xt_rb_movable"));
        advisoryTab = (MCenterRadioButton)findViewById(getViewId("xt_rb_advisory"));
        recommendTab = (MCenterRadioButton)findViewById(getViewId("xt_rb_recommend"));
    }

    private void bindTabListener() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the newly checked button. The ids are resolved by name on each
                // change rather than being compile-time constants, so a switch could not be used.
                // Each branch clears the container first so that only one tab page's view is
                // attached.
                if (i == getViewId("xt_rb_gift")) {
                    activityContainer.removeAllViews();
                    Intent intent = new Intent(GameActivity.this, GiftActivity.class);
                    // If a page already runs under the same id, FLAG_ACTIVITY_CLEAR_TOP makes the
                    // manager destroy it and start a fresh one, so returning to a tab reloads it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The list page reads this back with getSerializableExtra and uses it to open
                    // detail overlays, for example GiftActivity calling showGiftInfo.
                    intent.putExtra("customerContext", GameActivity.this);
                    // The started page's window decor view is the root of its whole view tree, so
                    // adding it draws the embedded activity inside the container.
                    activityContainer.addView(activityManager.startActivity("GiftActivity", intent).getDecorView());
                } else if (i == getViewId("xt_rb_movable")) {
                    activityContainer.removeAllViews();
                    Intent intent = new Intent(GameActivity.this, MovableActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("customerContext", GameActivity.this);
                    activityContainer.addView(activityManager.startActivity("MovableActivity", intent).getDecorView());
                } else if (i == getViewId("xt_rb_advisory")) {
                    activityContainer.removeAllViews();
                    Intent intent = new Intent(GameActivity.this, AdvisoryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("customerContext", GameActivity.this);
                    activityContainer.addView(activityManager.startActivity("AdvisoryActivity", intent).getDecorView());
                } else if (i == getViewId("xt_rb_recommend")) {
                    activityContainer.removeAllViews();
                    Intent intent = new Intent(GameActivity.this, RecommendActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("customerContext", GameActivity.this);
                    activityContainer.addView(activityManager.startActivity("RecommendActivity", intent).getDecorView());
                }
            }
        });
    }

    private void setupData() {

    }

    //--------------------------------------------------------------------------------------

    public void hideFullScreenView() {
        // The null check covers calls made before initViews has run. Resetting clickable undoes
        // what the show methods set, so taps stop being consumed by the hidden overlay.
        if (fullScreenContainer != null) {
            fullScreenContainer.removeAllViews();
            fullScreenContainer.setVisibility(View.INVISIBLE);
            fullScreenContainer.setClickable(false);
        }
    }

    /**
     * Each show method follows the same order: clear the overlay, start the detail page with this
     * activity under "gameContext" and the bean under its own key, then make the overlay visible
     * and clickable. A clickable container takes the taps so they do not fall through to the tab
     * page beneath.
     */
    public void showAdvisoryInfo(AdvisoryBean advisoryBean) {
        if (fullScreenContainer != null) {
            fullScreenContainer.removeAllViews();
            Intent intent = new Intent(this, AdvisoryInfoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("gameContext", GameActivity.this);
            intent.putExtra("advisoryBean", advisoryBean);
            fullScreenContainer.addView(activityManager.startActivity("AdvisoryInfoActivity", intent).getDecorView());
            fullScreenContainer.setVisibility(View.VISIBLE);
            fullScreenContainer.setClickable(true);
        }
    }

    /**
     * Opened from GiftActivity's item click; GiftInfoActivity's back button calls
     * hideFullScreenView to close it.
     */
    public void showGiftInfo(GiftBean giftBean) {
        if (fullScreenContainer != null) {
            fullScreenContainer.removeAllViews();
            Intent intent = new Intent(this, GiftInfoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("gameContext", GameActivity.this);
            intent.putExtra("giftBean", giftBean);
            fullScreenContainer.addView(activityManager.startActivity("GiftInfoActivity", intent).getDecorView());
            fullScreenContainer.setVisibility(View.VISIBLE);
            fullScreenContainer.setClickable(true);
        }
    }

    /**
     * Same steps as showGiftInfo, for a MovableBean under the "movableBean" key.
     */
    public void showMovableInfo(MovableBean movableBean) {
        if (fullScreenContainer != null) {
            fullScreenContainer.removeAllViews();
            Intent intent = new Intent(this, MovableInfoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("gameContext", GameActivity.this);
            intent.putExtra("movableBean", movableBean);
            fullScreenContainer.addView(activityManager.startActivity("MovableInfoActivity", intent).getDecorView());
            fullScreenContainer.setVisibility(View.VISIBLE);
            fullScreenContainer.setClickable(true);
        }
    }

    //-----------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置界面UI
        setContentView(getLayoutId("xt_activity_game"));
        // 初始化ActivityManager
        activityManager.dispatchCreate(savedInstanceState);
        // 初始化View
        initViews();
        // The listener is bound before the first page is added below. That page is attached
        // directly rather than by checking a radio button, so onCheckedChanged does not run at
        // start-up.
        bindTabListener();
        setupData();
        // 进入礼包页面
        activityContainer.removeAllViews();
        // This first start omits FLAG_ACTIVITY_CLEAR_TOP. A later tap on the gift tab uses the
        // same "GiftActivity" id with that flag and so restarts the page.
        Intent intent = new Intent(this, GiftActivity.class);
        intent.putExtra("customerContext", GameActivity.this);
        activityContainer.addView(activityManager.startActivity("GiftActivity", intent).getDecorView());
    }

    @Override
    protected LocalActivityManager embeddedPages() {
        // Hands the shared manager to the XTBaseActivity hook that this method overrides.
        return activityManager;
    }
}
