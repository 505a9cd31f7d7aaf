/*
 * Renders payment HTML from the caller in a WebView and turns the page's JavaScript callbacks into
 * a result for both the caller and the pay callback held by PayModel. onCreate sets up the WebView
 * for each entry of the "payUrlList" extra, loads the entry's value wrapped in html tags, and
 * installs a client that hands wallet, mail and phone links to other apps and loads all other
 * links itself with a Referer header. The page reports through the "android" bridge: payRes stores
 * the result code and payResConfirm turns it into success or failure. The back key asks for
 * confirmation while no code is stored, otherwise it reports the stored outcome.
 */
package com.ixtalor.paysdk.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ixtalor.paysdk.model.pay.KeyValue;
import com.ixtalor.paysdk.model.pay.PayModel;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.dialog.ConfirmDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付界面
 */
public class XTPayActivity extends XTBaseActivity {
    private static String logTag = "XTPayActivity";

    private Context context;
    private WebView webView;
    private RelativeLayout backLayout;
    private ConfirmDialog confirmDialog;

    private String payTitle = "";
    /**
     * Empty until payRes parses a message; "1" means success and any other value is treated as
     * failure by payResConfirm and the back key.
     */
    private String payResultCode = "";
    private String payDesc = "";
    private String payUrl = "";
    /**
     * Value sent as the Referer header on links the WebView loads itself.
     */
    private String baseUrl = "http://referer.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_pay"));
        context = this;

        webView = (WebView) findViewById(getViewId("xt_pay_web_view"));
        backLayout = (RelativeLayout) findViewById(getViewId("xt_pay_rl_back"));

        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<KeyValue> payLists = (ArrayList<KeyValue>) intent.getSerializableExtra("payUrlList");
            // Every entry reconfigures the same WebView and loads its own value, so each later
            // loadData replaces the page of the one before.
            for (int i = 0; i < payLists.size(); i++) {
                payUrl = payLists.get(i).getValue();
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true); // 支持JS
                settings.setUseWideViewPort(true); // 调整到适合webview大小
                settings.setLoadWithOverviewMode(true); // 设置WebView是否使用预览模式加载界面。
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setSupportZoom(false); // 不支持缩放
                settings.setBuiltInZoomControls(false); // 关闭内置的缩放控件。
                settings.setDisplayZoomControls(false); // 隐藏原生的缩放控件
                settings.setDomStorageEnabled(true);
                // Makes PayJsBridge callable from page script as the object named "android".
                webView.addJavascriptInterface(new PayJsBridge(), "android");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop on, http content is allowed inside https pages; older versions
                    // instead pick a layout algorithm.
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                } else {
                    settings.setLayoutAlgorithm(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                            WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING : WebSettings.LayoutAlgorithm.NORMAL);
                }
                webView.loadData(wrapHtml(payLists.get(i).getValue()), "text/html;charset=utf-8", "utf-8");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // After each page finishes loading, calls the page's JSMethod function
                        // with a single space as its argument.
                        webView.loadUrl("javascript:JSMethod(' ')");
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Referer", baseUrl); // 添加referer.用于标识Http请求的来源地址
                        try {
                            // These schemes can't be shown in the WebView, so ACTION_VIEW hands
                            // them to another app; if starting it throws, false lets the WebView
                            // handle the URL.
                            if (url.startsWith("weixin://") || url.startsWith("alipays://")
                                    || url.startsWith("mailto://") || url.startsWith("tel://")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                return true;
                            }
                        } catch (Exception e) {
                            return false;
                        }
                        // Every other URL is loaded here rather than by the WebView, which is what
                        // lets the Referer header go along.
                        view.loadUrl(url, extraHeaders);
                        return true; // 返回true.已带自定义的extraHeaders自行加载url
                    }
                });
            }
        }

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private String wrapHtml(String html) {
        return "<html>" + html + "</html>";
    }

    /**
     * 支付失败回调
     */
    private void reportPayFailure() {
        // The PayModel callback is told first, then the caller gets result code 666 with
        // "pay_result" set to "0".
        PayModel.getInstance().getPayCallback().callback("0");
        Intent intent = new Intent();
        intent.putExtra("pay_result", "0");
        setResult(666, intent);
        finish();
    }

    /**
     * 支付成功回调
     */
    private void reportPaySuccess() {
        // Same sequence as a failure, but with "1" for both the callback and "pay_result".
        PayModel.getInstance().getPayCallback().callback("1");
        Intent intent = new Intent();
        intent.putExtra("pay_result", "1");
        setResult(666, intent);
        finish();
    }

    public class PayJsBridge {
        @JavascriptInterface
        public void payRes(String msg) {
            Logger.info(logTag, "支付结果回调payRes： " + msg);
            try {
                // Html.fromHtml turns entities such as &quot; back into characters before JSON
                // parsing; a message that won't parse leaves the previous code unchanged.
                String html = Html.fromHtml(msg).toString();
                JSONObject jsonMessage = new JSONObject(html);
                int code = jsonMessage.optInt("code");
                String msgTip = jsonMessage.optString("msg");
                payResultCode = code + "";
                Logger.info(logTag, "支付结果回调payRes2： " + html + "   code:" + code + "   msg:" + msgTip);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info(logTag, "支付结果回调：转码失败 ");
            }
        }

        @JavascriptInterface
        public void payResConfirm() {
            // An empty code, when payRes never ran, also counts as failure here.
            if (payResultCode.equals("1")) {
                reportPaySuccess();
            } else {
                reportPayFailure();
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With no result yet, the dialog asks before giving up: confirming reports failure,
            // cancelling only closes the dialog and stays on the page.
            if (StringUtils.isEmptyOrNull(payResultCode)) {
                confirmDialog = new ConfirmDialog.Builder()
                        .setTitle("提示").setContent("确认放弃支付").setSubmitListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (confirmDialog != null) {
                                    confirmDialog.dismiss();
                                }
                                reportPayFailure();
                            }
                        }).setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (confirmDialog != null) {
                                    confirmDialog.dismiss();
                                }
                            }
                        }).show(context, getFragmentManager());
            } else {
                if (payResultCode.equals("1")) {
                    reportPaySuccess();
                } else {
                    reportPayFailure();
                }
            }
        }
        return false;
    }

}
