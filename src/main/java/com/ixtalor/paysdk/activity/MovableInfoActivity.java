/*
 * Shows the page for one floating-entry activity. onCreate reads a GameActivity and a MovableBean
 * from the intent extras, binds the back text view and the web view, then posts the bean's id to
 * the activity-content endpoint. The shared requestCallback handles the reply. On code 1 it
 * configures the WebView and loads the "href" found in the reply's data object; other codes are
 * ignored and parse errors are logged. The back button asks the GameActivity to hide its
 * full-screen view.
 */
package com.ixtalor.paysdk.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.MovableBean;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 浮动入口活动详情
 */
public class MovableInfoActivity extends XTBaseActivity {

    /**
     * Tag passed to Logger by the request callback below.
     */
    private static String logTag = "MovableInfoActivity";

    private TextView backView;  // 返回
    private WebView webView;    // 显示浮动页面

    /**
     * Taken from the "gameContext" intent extra; the back button relies on it to close this page.
     */
    private GameActivity gameContext;

    /**
     * Taken from the "movableBean" intent extra; it must be set before loadActivityContent reads
     * its id.
     */
    private MovableBean movableBean;  // 浮动入口Bean


    private void initViews() {
        backView = (TextView) findViewById(getIdByName("xt_tv_back")); // 标题栏，关闭
        webView = (WebView) findViewById(getIdByName("xt_movable_web_view"));   // 显示活动内容的webView
    }


    private void setListeners() {
        // 返回
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The GameActivity closes this page itself; this activity does not call finish
                // here.
                gameContext.hideFullScreenView();
            }
        });

    }


    /**
     * 拿到活动内容地址
     */
    private void loadActivityContent() {
        Map map = new HashMap();
        // The activity id sent is the bean's id, converted to a decimal string.
        map.put("activity_id", movableBean.getId() + "");  // 活动id

        // The "getActivityContent" tag comes back as the second argument of onSuccess, which uses
        // it to pick this reply.
        HttpHelper.post(ApiUrls.ACTIVITY_CONTENT, requestCallback, map, "getActivityContent");
    }


    /**
     * Handles replies to loadActivityContent only; a successful reply carrying any other tag is
     * ignored.
     */
    HttpCallback requestCallback = new HttpCallback() {
        @Override public void onSuccess(String string, String s) {

            // 拿到活动详情数据
            if (s.equals("getActivityContent")) {
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    // optInt gives 0 when "code" is missing, so such a reply falls through and
                    // nothing is loaded.
                    int code = jsonObject.optInt("code");

                    // 成功
                    if(code == 1){
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        String url = dataObject.optString("href");

                        WebSettings webSettings = webView.getSettings();
                        // 让WebView能够执行JavaScript脚本
                        webSettings.setJavaScriptEnabled(true);

                        // With overview mode below, the page is laid out at its own viewport width
                        // and then zoomed out to fit the screen.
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


                        // 开启DOM存储
                        webSettings.setDomStorageEnabled(true);

                        // API LEVEL 21 启用混合模式加载
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                        }

                        webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块
                        webView.setVerticalScrollBarEnabled(false); //垂直不显示小方块
                        webView.setScrollbarFadingEnabled(true);
                        // All settings above are applied before this call, so they take effect for
                        // this load.
                        webView.loadUrl(url); // 加载页面
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a parse error the web view stays blank; only the log records it.
                    Logger.errorLong(logTag, "活动详情数据解析异常:" + e.getMessage());
                }
            }
        }

        @Override public void onCancelled(Callback.CancelledException e, String s) {
            // Cancellation is only logged, with the request tag first.
            Logger.infoLong(logTag, s + "请求取消");
        }

        @Override public void onError(String s, String s2) {
            // Errors are only logged as "tag：message"; the page stays blank.
            Logger.infoLong(logTag, s2 + "：" + s);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_movable_info"));

        // Both extras are cast directly, so the starter must put a GameActivity and a MovableBean
        // under these keys.
        gameContext = (GameActivity) getIntent().getSerializableExtra("gameContext");
        movableBean = (MovableBean) getIntent().getSerializableExtra("movableBean");

        initViews();
        setListeners();

        // Runs last because the reply handler writes into webView, which initViews binds.
        loadActivityContent();  // 加载活动内容，拿到活动网址地址，便于显示
    }
}
