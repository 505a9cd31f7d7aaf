/*
 * Shows the full text of one advisory item in a WebView. onCreate reads the host GameActivity and
 * the AdvisoryBean from the launching Intent's serializable extras, then binds the views and the
 * back listener. It then posts the item's id to the information-content endpoint.
 * informationCallback handles only replies tagged "getInformationContent"; when the reply's code
 * is 1 it configures the WebView and loads the href taken from the reply's data object. The back
 * button does not finish this activity; it asks gameActivity to hide its full-screen view.
 */
package com.ixtalor.paysdk.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtalor.paysdk.model.AdvisoryBean;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * Description: 资讯详情
 */
public class AdvisoryInfoActivity extends XTBaseActivity {

    /**
     * Log tag used by every logging call in the callback.
     */
    private static String TAG = "AdvisoryInfoActivity";

    private WebView webView;
    private TextView tvBack;

    /**
     * Filled from the "gameContext" extra, and the back button dereferences it, so this activity
     * expects that extra to be set by whoever launches it.
     */
    private GameActivity gameActivity;

    private AdvisoryBean advisoryBean;//资讯对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId from the base class resolves the layout by its name at run time; getViewId
        // below resolves view ids the same way.
        setContentView(getLayoutId("xt_activity_advisory_info"));

        gameActivity = (GameActivity) getIntent().getSerializableExtra("gameContext");

        // This extra must also be present, because requestInformation reads its id before
        // any request is sent.
        advisoryBean = (AdvisoryBean) getIntent().getSerializableExtra("advisoryBean");

        // Views must be bound before initListeners runs, because it dereferences tvBack.
        initViews();
        initListeners();

        // The request goes out after initViews, so webView is already bound when the callback uses
        // it.
        requestInformation();
    }

    private void initViews() {

        tvBack = (TextView) findViewById(getViewId("xt_tv_back"));
        webView = (WebView) findViewById(getViewId("xt_advisory_web_view"));
    }

    private void initListeners() {

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭当前页面，返回到游戏Activity
                gameActivity.hideFullScreenView();
            }
        });
    }

    /*请求资讯详细信息，包含了请求的URL*/
    private void requestInformation() {

        Map<String, String> httpParams = new HashMap<>();
        // Concatenating with "" turns the id into text, so an id of 42 is sent as "42".
        httpParams.put("information_id", advisoryBean.getId() + "");

        // The last argument is a tag that is handed back to the callback, which compares it to
        // tell which request a reply belongs to.
        HttpHelper.post(ApiUrls.GET_INFORMATION_CONTENT, informationCallback, httpParams, "getInformationContent");
    }

    /**
     * A reply with any other tag is ignored in onSuccess.
     */
    HttpCallback informationCallback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String type) {
            if (type.equals("getInformationContent")){
                //请求成功
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt gives 0 when "code" is missing or not numeric, so such a reply loads
                    // nothing and the page stays blank.
                    int code = jsonObject.optInt("code");
                    if (code == 1){
                        JSONObject dataJson = jsonObject.optJSONObject("data");
                        // optString gives "" when the data object has no href.
                        String href = dataJson.optString("href");

                        //加载url到WebView
                        WebSettings webSettings = webView.getSettings();
                        // All settings are applied on each successful reply, before loadUrl, so
                        // the page starts with JavaScript and DOM storage already on.
                        webSettings.setJavaScriptEnabled(true);//设置支持JavaScript
                        webSettings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。
                        webSettings.setLoadWithOverviewMode(true);//自适应屏幕
                        // LOAD_NO_CACHE loads from the network every time.
                        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                        webSettings.setSupportZoom(false); // 可否缩放
                        //加上下面这2条后缩放没效果
                        webSettings.setBuiltInZoomControls(false);
                        webSettings.setDisplayZoomControls(false);
                        webSettings.setDomStorageEnabled(true);

                        // 设置混合模式
                        if (Build.VERSION.SDK_INT >= 21) {
                            // Mixed-content mode exists only from API 21, hence the version check;
                            // compatibility mode lets an https page load some http subresources.
                            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                        }

                        //禁用过卷条
                        webView.setHorizontalScrollBarEnabled(false);//禁用水平滚动条
                        webView.setVerticalScrollBarEnabled(false); //禁用垂直滚动条
                        webView.setScrollbarFadingEnabled(true);//淡出视图滚动条

                        //加载
                        webView.loadUrl(href);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure is only logged and the WebView is left blank.
                    Logger.errorLong(TAG,"资讯详情数据解析异常:"+e.getMessage());
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String type) {
            // Cancellation and errors are only logged with the request tag; no message is shown
            // and nothing is loaded.
            Logger.infoLong(TAG,type+"请求取消");
        }

        @Override
        public void onError(String result, String type) {
            Logger.infoLong(TAG,type+"："+result);
        }
    };
}
