/*
 * Shows one notice's detail. onCreate takes a MessageActivity, a NoticeActivity and the tapped
 * PcenterNoticeBean from the intent extras, binds the views, and posts the notice's id to the
 * detail endpoint when a session token exists. A reply with code 1 fills in the title and time,
 * then loads the article's "content" value as a URL into the WebView. The back row hides the
 * detail through the MessageActivity, refreshes unread counts and reloads the notice list.
 */
package com.ixtalor.paysdk.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.PcenterNoticeBean;
import com.ixtalor.paysdk.model.PcenterNoticeDetBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 公告详情页面
 */
public class NoticeDetActivity extends XTBaseActivity implements HttpCallback {

    // 父级
    private MessageActivity messageActivity;
    /**
     * Taken from the "messageContext2" extra; the back handler uses it to reload the list.
     */
    private NoticeActivity noticeActivity;

    // 页面
    private LinearLayout backLayout ;
    private TextView titleView;
    private WebView contentView;
    private TextView timeView;

    /**
     * Taken from the "noticeBean" extra; its id is sent as the article_id.
     */
    private PcenterNoticeBean notice;


    private void initViews() {
        backLayout = (LinearLayout) findViewById(getIdByName("xt_notice_det_ll_back")); // 返回
        titleView = (TextView) findViewById(getIdByName("xt_notice_det_tv_title")); // 标题
        contentView = (WebView) findViewById(getIdByName("xt_notice_det_tv_content")); // 内容
        timeView = (TextView) findViewById(getIdByName("xt_notice_det_tv_time")); // 时间


        // 设置监听
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Without a MessageActivity the back row does nothing, even when a NoticeActivity
                // was passed.
                if (messageActivity != null) {
                    messageActivity.hideDetail();   // 隐藏公告详情界面
                    messageActivity.refreshUnreadCounts();  // 刷新未读消息
                    if (noticeActivity != null) {
                        // loadNotices starts again at page 1, so the list shows fresh data when
                        // this page closes.
                        noticeActivity.loadNotices();  // 刷新公告列表的数据
                    }
                }
            }
        });

    }


    private void initData() {
    }


    /**
     * 拿到公告详情数据
     */
    private void loadDetail() {
        // Without a notice no request is sent, and the views stay empty.
        if (notice != null) {
            // 判断是否已经登录
            SessionModel sessionModel = SessionModel.getInstance();
            if (sessionModel == null || StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                // Without a token this returns silently; unlike the notice list, no toast is
                // shown.
                return;
            }

            HashMap map = new HashMap();
            map.put("token", sessionModel.getToken());
            // The notice id is sent as a decimal string; for example, 42 becomes "42".
            map.put("article_id", notice.getId() + "");

            // The "getNoticeDet" tag is the only one onSuccess acts on.
            HttpHelper.post(ApiUrls.NOTICE_DETAIL, this, map, "getNoticeDet");
        }
    }



    @Override
    public void onSuccess(String result, String tag) {

        Logger.error("NoticeDetActivity", "公告详情数据：" + result);
        if (tag.equals("getNoticeDet")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                String mag = jsonObject.optString("mag");
                // Only code 1 fills the page; any other code leaves it blank.
                if (code == 1) {

                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    // The fields below are read from the "article" object nested in "data".
                    JSONObject articleObject = dataObject.optJSONObject("article");

                    PcenterNoticeDetBean pcenterNoticeDetBean = new PcenterNoticeDetBean();
                    pcenterNoticeDetBean.setId(articleObject.optInt("id"));
                    pcenterNoticeDetBean.setTitle(articleObject.optString("title"));
                    pcenterNoticeDetBean.setDescription(articleObject.optString("description"));
                    pcenterNoticeDetBean.setContent(articleObject.optString("content"));
                    pcenterNoticeDetBean.setType(articleObject.optInt("type"));
                    pcenterNoticeDetBean.setCreateTime(articleObject.optString("createtime"));
                    int total = dataObject.optInt("total");

                            titleView.setText(pcenterNoticeDetBean.getTitle());
                            timeView.setText(pcenterNoticeDetBean.getCreateTime());


                    // 设置WebView属性，能够执行Javascript脚本
                    WebSettings webSettings = contentView.getSettings();
                    webSettings.setJavaScriptEnabled(true);

                    webSettings.setUseWideViewPort(true);
                    // 设置WebView覆盖模式
                    webSettings.setLoadWithOverviewMode(true);
                    // LOAD_NO_CACHE makes every load go to the network.
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                    // 设置是否支持缩放 设置为false禁用
                    webSettings.setSupportZoom(false);
                    // 设置WebView内置缩放控制器
                    webSettings.setBuiltInZoomControls(false);
                    // 设置WebView的缩放控制器是否显示
                    webSettings.setDisplayZoomControls(false);

                    // API LEVEL 21 启用混合模式加载
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }

                    contentView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
                    contentView.setVerticalScrollBarEnabled(false); //垂直不显示小方块
                    contentView.setScrollbarFadingEnabled(true);


                    // With a WebViewClient set, links opened inside the page load in this WebView.
                    // The override defers to the default, which returns false and lets the WebView
                    // load the link.
                    contentView.setWebViewClient(new WebViewClient() {

                        // API LEVEL 大于等于24， 也就是Android 7.0走该方法
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view,
                                                                WebResourceRequest request) {
                            return super.shouldOverrideUrlLoading(view, request);
                        }



                    });
                    // The article's "content" value is loaded as a URL, not rendered as HTML.
                    contentView.loadUrl(pcenterNoticeDetBean.getContent());

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {

    }

    /**
     * Errors and cancellations are ignored; the page simply stays blank.
     */
    @Override
    public void onError(String result, String tag) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_notice_det"));

        // 获取数据
        messageActivity = (MessageActivity) getIntent().getSerializableExtra("messageContext");
        noticeActivity = (NoticeActivity) getIntent().getSerializableExtra("messageContext2");

        notice = (PcenterNoticeBean) getIntent().getSerializableExtra("noticeBean");

        initViews(); // 初始化界面
        initData(); // 初始化数据

        // Runs after initViews, because the reply handler writes into titleView, timeView and
        // contentView.
        loadDetail();   // 请求加载公告详情
    }
}
