/*
 * Shows detail for one recommended game: the icon, name, file size and introduction of the
 * ArticleBean passed in the recommendGameBean extra. onCreate reads the extras, then finds the
 * views, attaches the back handler and fills the content, in that order because the last two steps
 * use the views.
 */
package com.ixtalor.paysdk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.model.ArticleBean;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.util.AppUtils;

/**
 * 推荐游戏二级页面Actvity
 */
public class RecommendInfoActivity extends XTBaseActivity {

    private static String TAG = RecommendInfoActivity.class.getSimpleName();

    private TextView backView;
    private ImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    private TextView synopsisView;
    private TextView toInfoView;

    private ArticleBean gameBean;

    /**
     * Read from the gameContext extra. The back button calls its hideFullScreenView to close this
     * page.
     */
    private GameActivity gameContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_recommend_info"));

        gameContext = (GameActivity) getIntent().getSerializableExtra("gameContext");
        // fillData reads this bean with no null check, so the extra must be present.
        gameBean = (ArticleBean) getIntent().getSerializableExtra("recommendGameBean");

        findViews();
        setListeners();
        fillData();
    }

    private void findViews() {

        backView = (TextView) findViewById(getViewId("xt_tv_back"));
        iconView = (ImageView) findViewById(getViewId("xt_iv_icon"));
        nameView = (TextView) findViewById(getViewId("xt_tv_game_name"));
        sizeView = (TextView) findViewById(getViewId("xt_tv_game_size"));
        synopsisView = (TextView) findViewById(getViewId("xt_tv_game_synopsis"));
        toInfoView = (TextView) findViewById(getViewId("xt_tv_to_info"));
    }

    private void setListeners() {

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameContext.hideFullScreenView();
            }
        });

    }

    private void fillData() {
        // The icon is loaded from the bean's icon URL through AppUtils.
        AppUtils.loadImage(iconView,gameBean.getIcon());
        nameView.setText(gameBean.getName());
        sizeView.setText(gameBean.getFileSize());
        synopsisView.setText(gameBean.getIntroduction());
    }

}
