/*
 * Shows one activity's detail. onCreate reads the chosen bean and the two calling screens from the
 * intent, then posts the bean's id with the login token. When the reply carries code 1, the title
 * and time are set and the content field is loaded as a URL into a WebView. The back row closes
 * the detail in the MessageActivity, refreshes its unread counts, and reloads the activity list.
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
import com.ixtalor.paysdk.model.PcenterActiveBean;
import com.ixtalor.paysdk.model.PcenterActiveDetBean;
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
 * 功能说明:充值活动详情
 */

public class ActiveDetActivity extends XTBaseActivity implements HttpCallback{

    private LinearLayout backLayout;
    private TextView titleView;
    private WebView webView;
    private TextView timeView;
    /**
     * The row chosen in the list. Its id is sent as article_id.
     */
    private PcenterActiveBean activeBean;
    /**
     * The list screen to reload on back. It is only used when messageActivity is also present.
     */
    private ActiveActivity activeActivity;
    private MessageActivity messageActivity;//消息弹窗切换对象
    //初始化布局
    private void initViews(){
        backLayout = (LinearLayout) findViewById(getViewId("xt_active_det_ll_back"));
        titleView = (TextView) findViewById(getViewId("xt_active_det_tv_title"));
        webView = (WebView) findViewById(getViewId("xt_active_det_tv_content"));
        timeView = (TextView) findViewById(getViewId("xt_active_det_tv_time"));
        // The back action needs messageActivity. If that is null, a tap does nothing, and the list
        // is not refreshed either.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回到活动列表
                if (messageActivity != null){
                    messageActivity.hideDetail();
                    messageActivity.refreshUnreadCounts();
                    if (activeActivity != null){
                        activeActivity.refreshActives();
                    }
                }
            }
        });
    }

    //初始化数据
    private void initData(){

    }

    //加载活动详情
    private void loadDetail(){
        // With no bean in the intent, no request is sent and the screen keeps its empty layout.
        if (activeBean == null) return;
        SessionModel login = SessionModel.getInstance();
        // Without a token, nothing is sent and no message is shown.
        if (login != null && !StringUtils.isEmptyOrNull(login.getToken())) {
            HashMap<String, String> params = new HashMap<>();
            //活动参数
            params.put("token", login.getToken());
            params.put("article_id",""+activeBean.getId());
            //去请求数据
            HttpHelper.post(ApiUrls.SYS_ACTIVITY_DETAIL , this, params,"getSysActivityDet");
        }
    }

    @Override
    public void onSuccess(String result, String actionTag) {
        Logger.error("ActiveDetActivity","活动详情数据：" + result);
        // Reacts only to the tag set in loadDetail.
        if (actionTag.equals("getSysActivityDet")){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                // The value read under "mag" is not used.
                String mag = jsonObject.optString("mag");
                // Any code other than 1 leaves the views empty, and there is no message.
                if (code == 1){
                    JSONObject data = jsonObject.optJSONObject("data");
                    PcenterActiveDetBean activeDetBean = new PcenterActiveDetBean();
                    activeDetBean.setId(data.optInt("id"));
                    activeDetBean.setTitle(data.optString("title"));
                    activeDetBean.setDescription(data.optString("description"));
                    activeDetBean.setContent(data.optString("content"));
                    activeDetBean.setType(data.optInt("type"));
                    activeDetBean.setCreateTime(data.optString("createtime"));
                    //设置布局内容
                    titleView.setText(activeDetBean.getTitle());
                    timeView.setText(activeDetBean.getCreateTime());
                    //设置详情网页
                    WebSettings webSettings = webView.getSettings();
                    //设置JavaScript是否可用
                    webSettings.setJavaScriptEnabled(true);
                    //设置内容超出处理方式
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLoadWithOverviewMode(true);
                    //设置网络缓存相关
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webSettings.setSupportZoom(false);
                    webSettings.setBuiltInZoomControls(false);
                    webSettings.setDisplayZoomControls(false);

                    // setMixedContentMode exists only from API 21. Compatibility mode lets an
                    // HTTPS page load some HTTP content.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // android 5.0以上默认不支持Mixed Content
                        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    webView.setHorizontalScrollBarEnabled(false);
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setScrollbarFadingEnabled(true);

                    // Setting a WebViewClient keeps link clicks inside this WebView. The override
                    // only returns the parent's result.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                    });
                    //加载网络资源
                    webView.loadUrl(activeDetBean.getContent());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures are ignored, so the screen stays blank on a network error.
     */
    @Override
    public void onError(String e, String actionTag) {

    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String actionTag) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_active_det"));
        //获取消息页和活动列表页的对象
        messageActivity = (MessageActivity) getIntent().getSerializableExtra("messageContext");
        activeActivity = (ActiveActivity) getIntent().getSerializableExtra("messageContext2");
        //获取活动列表内容
        activeBean = (PcenterActiveBean) getIntent().getSerializableExtra("activeBean");
        // initViews must run before loadDetail, because the reply handler writes into the views it
        // looks up.
        initViews();
        initData();
        //加载详情数据
        loadDetail();
    }


}
