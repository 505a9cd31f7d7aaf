/*
 * Hosts the game as a web page inside an X5WebView. onCreate registers with the SDK singleton,
 * makes the window fullscreen and keeps the screen on, and applies the X5 private class-loader
 * option. It then calls initSDK at once, or, when the SDK reports a splash, shows a fading welcome
 * image and calls initSDK 2000 ms later. initSDK inflates the main layout, loads the game URL with
 * a time query, attaches the page and chrome clients, hands the view to SDKMgs and then calls
 * SDKUtil's InitSDK. Most lifecycle callbacks call super and forward to the SDK; resume, pause and
 * destroy also drive the web view once it exists.
 */
package com.wellavan.jjzsgzj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.wellavan.plugs.X5WebView;
import com.wellavan.sdk.SDKMgs;
import com.wellavan.sdk.SDKUtil;
import com.wellavan.sdk.tools.Logger;
import com.wellavan.sdk.tools.ResUtil;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.HashMap;

public class MainActivity extends Activity {

    /**
     * Stays null until initSDK runs, which can be 2 seconds after onCreate when a splash is shown;
     * the lifecycle methods null-check it for that reason.
     */
    public X5WebView mX5WebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised first because every layout and id below is looked up by name through
        // ResUtil.
        ResUtil.init(this);

        //必要调用，务必
        SDKUtil.GetIns().InitInfo(this, new Handler(Looper.getMainLooper()));

        //必要调用，务必
        SDKUtil.GetIns().onCreate(savedInstanceState);

        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去掉信息栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //隐藏软键盘并调整布局大小
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                |WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        //保持屏幕常亮显示
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        /**********************接入X5WebView****************************/
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Applied in onCreate, before initSDK inflates the layout holding the X5WebView, on both
        // the splash and the no-splash path.
        map.put("use_private_classloader", true);
        QbSdk.initTbsSettings(map);
        /*****************************************************************/

        if (!SDKUtil.GetIns().HasSplash()) {
            initSDK();
            return;
        }
        setContentView(ResUtil.getLayout("fjwl_activity_splash"));
        ImageView startImage = findViewById(ResUtil.getId("welcomeImage"));
        // Fades the welcome image from 0.1 alpha up to full opacity.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
        startImage.startAnimation(alphaAnimation);
        // Created on the UI thread in onCreate, so this Handler posts to the main looper, and
        // initSDK then replaces the splash layout after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initSDK();
            }
        }, 2000L);
    }

    private void initSDK() {
        // Inflating this layout builds mainX5WebView through X5WebView's (Context, AttributeSet)
        // constructor, the one that registers the script bridge and web settings.
        setContentView(ResUtil.getLayout("fjwl_activity_main"));
        mX5WebView = findViewById(ResUtil.getId("mainX5WebView"));

        // This check runs only in debuggable builds; getX5WebViewExtension returns non-null when
        // the X5 core, rather than the system WebView, backs the view.
        if (GameApplication.isInDebug(getApplicationContext())) {
            if (mX5WebView.getX5WebViewExtension() != null) {
                Logger.Log("使用X5内核");
            } else {
                Logger.Log("使用系统内核");
            }
        }

        String url = "https://game.example/plat/9/g8_9_ixtalor3011.html";
        // Appending the current time in milliseconds gives each launch a different URL, e.g.
        // page.html?v=123456789, so earlier cached copies do not match it.
        url += "?v="+System.currentTimeMillis();
        mX5WebView.loadUrl(url);
        mX5WebView.setWebViewClient(webViewClient);
        mX5WebView.setWebChromeClient(webChromeClient);

        // SDKMgs gets the view and this activity before SDKUtil's InitSDK is called.
        SDKMgs.GetIns().Init(mX5WebView, this);
        SDKUtil.GetIns().InitSDK();
    }

    //----------------------以下生命周期方法均转发给SDK处理 start----------------------//

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        SDKUtil.GetIns().attachBaseContext(newBase);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKUtil.GetIns().onStart();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        SDKUtil.GetIns().onAttachedToWindow();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKUtil.GetIns().onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKUtil.GetIns().onResume();
        // The view can still be null here if the activity resumes while the splash delay is
        // pending.
        if(mX5WebView != null){
            mX5WebView.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // The SDK sees the back press before the default handling, which finishes the activity.
        SDKUtil.GetIns().onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SDKUtil.GetIns().onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKUtil.GetIns().onPause();
        if(mX5WebView != null){
            mX5WebView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKUtil.GetIns().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKUtil.GetIns().onDestroy();
        if(mX5WebView != null){
            mX5WebView.destroy();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        SDKUtil.GetIns().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKUtil.GetIns().onConfigurationChanged(newConfig);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKUtil.GetIns().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the SDK's Exit runs only when HasExit is true, and super.onKeyDown is
        // not called, so only other keys reach the SDK's onKeyDown and the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (SDKUtil.GetIns().HasExit()) {
                SDKUtil.GetIns().Exit();
            }
            return false;
        }
        SDKUtil.GetIns().onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKUtil.GetIns().onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKUtil.GetIns().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The empty body makes every setRequestedOrientation call on this activity do nothing, so the
     * orientation is left unchanged.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        //忽略屏幕方向的修改请求
    }

//----------------------生命周期方法 end----------------------//

    /**********************接入腾讯X5WebView****************************/

    /**
     * WebChromeClient主要辅助WebView处理Javascript的对话框、网站图标、网站标题、网页加载进度等
     **/
    private WebChromeClient webChromeClient = new WebChromeClient() {

        /**
         * 处理Javascript中的Alert对话框
         **/
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // Shows the page's alert() as a native dialog that cannot be cancelled; OK is the only
            // way out, and it confirms the JsResult so the script continues, while returning true
            // tells the view the alert was handled.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("提示");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            result.confirm();
                        }
                    });
            builder.setCancelable(false);
            builder.create().show();
            return true;
        }


        // Adds nothing beyond the default progress handling.
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

    };



    /**
     * 处理各种通知、请求事件
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Logger.Log("shouldOverrideUrlLoading："+url);
            // A payment deep link is sent out with ACTION_VIEW to whatever app handles the scheme,
            // and returning true stops the web view from trying to load the non-http URL itself.
            if (url.startsWith("weixin://wap/pay?")) {
                Logger.Log("调起微信支付："+url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    webView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app installed for the pay link: the page stays
                }
                return true;
            }else if(url.startsWith("alipays://platformapi/startapp?")){
                Logger.Log("调起支付宝支付："+url);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    webView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app installed for the pay link: the page stays
                }
                return true;
            }
            // Any other URL is loaded into this same view and true is returned, so links stay in
            // the game view instead of opening an external browser.
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            super.onPageStarted(webView, url, bitmap);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
        }
    };

    /**
     * 隐藏虚拟按键，并且全屏
     */
    public static void hideNavKey(Context context) {
        // HONEYCOMB is API 11 and KITKAT is 19, so API 12 to 18 pass View.GONE as the flags value,
        // while 19 and above use sticky immersive mode to keep the navigation bar hidden after a
        // swipe shows it briefly; API 11 and below change nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = ((Activity) context).getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = ((Activity) context).getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
