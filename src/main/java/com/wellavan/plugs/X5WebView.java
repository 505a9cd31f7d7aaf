/*
 * A Tencent X5 WebView subclass which, when inflated from XML, exposes a bridge object to page
 * script under the name FJWLSDK and applies the game's web settings. Only the (Context,
 * AttributeSet) constructor does this wiring; the other constructors only log. Every bridge method
 * except captureScreen passes the call straight to the SDKUtil or SDKMgs singleton. captureScreen
 * saves a JPEG of the view to external storage. onResume and onPause call the superclass first,
 * then notify the SDK.
 */
package com.wellavan.plugs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.wellavan.sdk.SDKMgs;
import com.wellavan.sdk.SDKUtil;
import com.wellavan.sdk.tools.Logger;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class X5WebView extends WebView {
    @Override
    public void onResume() {
        super.onResume();
        // The SDK is told after the view's own resume; MainActivity calls this from its own
        // onResume.
        SDKUtil.GetIns().onResumeX5();
    }

    @Override
    public void onPause() {
        super.onPause();
        SDKUtil.GetIns().onPauseX5();
    }

    /**
     * Only logs, so a view built in code through this constructor has neither the FJWLSDK bridge
     * nor the settings below.
     */
    public X5WebView(Context context) {
        super(context);
        Logger.Log("X5WebView 1");
    }

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Logger.Log("X5WebView 2");
        // jsInterface is a field initializer, which runs right after super returns, so it is
        // already set here. Page script reaches it as window.FJWLSDK, and IsInit and captureScreen
        // carry @JavascriptInterface too, so the page can call them although JsInterface does not
        // declare them.
        addJavascriptInterface(jsInterface, "FJWLSDK");
        initWebViewSetting();
        // Marks the view returned by getView, the one the active core actually draws into, as
        // clickable.
        getView().setClickable(true);
    }

    public X5WebView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        Logger.Log("X5WebView 3");
    }

    public X5WebView(Context context, AttributeSet attributeSet, int defStyleAttr,
                     boolean privateBrowsing) {
        super(context, attributeSet, defStyleAttr, privateBrowsing);
        Logger.Log("X5WebView 4");
    }

    public X5WebView(Context context, AttributeSet attributeSet, int defStyleAttr,
                     Map<String, Object> javascriptInterfaces, boolean privateBrowsing) {
        super(context, attributeSet, defStyleAttr, javascriptInterfaces, privateBrowsing);
        Logger.Log("X5WebView 5");
    }

    /**
     * Kept as an instance field so the bridge methods can reach this view through X5WebView.this,
     * as captureScreen does.
     */
    JsInterface jsInterface = new JsInterface() {

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetAppName() {
            return SDKUtil.GetIns().GetAppName();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetAppVersionName() {
            return SDKUtil.GetIns().GetAppVersionName();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public int GetAppVersionCode() {
            return SDKUtil.GetIns().GetAppVersionCode();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetNetworkType() {
            return SDKUtil.GetIns().GetNetworkType();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetIP() {
            return SDKUtil.GetIns().GetIP();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetDeviceId() {
            return SDKUtil.GetIns().GetDeviceId();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetChannelId() {
            return SDKUtil.GetIns().GetChannelId();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetCmbiChannelId() {
            return SDKUtil.GetIns().GetCmbiChannelId();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public int GetSDKVersionCode(){
            return SDKUtil.GetIns().GetSDKVersionCode();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetAppId(){
            return SDKUtil.GetIns().GetAppId();
        }
        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetAppKey(){
            return SDKUtil.GetIns().GetAppKey();
        }
        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetAppSecret(){
            return SDKUtil.GetIns().GetAppSecret();
        }
        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetChannelVersion(){
            return SDKUtil.GetIns().GetChannelVersion();
        }
        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetAppPackageName(){
            return SDKUtil.GetIns().GetAppPackageName();
        }
        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String GetSDKVersionName(){
            return SDKUtil.GetIns().GetSDKVersionName();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void InitSDK(){
            SDKUtil.GetIns().InitSDK();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void InitSDK(String json){
            SDKUtil.GetIns().InitSDK(json);
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void Login(String paramString) {
            // The string argument is ignored, and both Login overloads make the same no-argument
            // SDK call.
            SDKUtil.GetIns().Login();
        }
        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void Login(){
            SDKUtil.GetIns().Login();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void Logout(String paramString) {
            // Like Login, the string argument is dropped and both Logout overloads call the same
            // SDK method.
            SDKUtil.GetIns().Logout();
        }
        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void Logout(){
            SDKUtil.GetIns().Logout();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void SwitchUser() {
            SDKUtil.GetIns().SwitchUser();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void Pay(String json) {
            SDKUtil.GetIns().Pay(json);
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void SubmitInfo(String json) {
            SDKUtil.GetIns().SubmitInfo(json);
        }

        // Has no @Override because JsInterface does not declare it; it reports SDKMgs's init state
        // to the page.
        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean IsInit(){
            return  SDKMgs.GetIns().IsInit();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void Exit() {
            SDKUtil.GetIns().Exit();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void ExitGame() {
            SDKUtil.GetIns().ExitGame();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void GamePoint(String paramString) {
            SDKUtil.GetIns().GamePoint(paramString);
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void LoadOver() {
            // LoadOver goes to SDKMgs rather than SDKUtil, which is where the activity handed over
            // this view in initSDK.
            SDKMgs.GetIns().LoadOver();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void BindPhone(String paramString) {
            SDKUtil.GetIns().BindPhone(paramString);
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void AuthName(String paramString) {
            SDKUtil.GetIns().AuthName(paramString);
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean IsBindPhone() {
            return SDKUtil.GetIns().IsBindPhone();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean IsAuthName(){
            return SDKUtil.GetIns().IsAuthName();
        }
        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void Share(String paramString){
           SDKUtil.GetIns().Share(paramString);
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void UserCenter(){
            SDKUtil.GetIns().UserCenter();
        }

        @Override
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void ServiceCenter(){
            SDKUtil.GetIns().ServiceCenter();
        }

        // Returns true only after the JPEG is written and the scan broadcast is sent; any earlier
        // exit reports false to the page.
        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean captureScreen(){
            Logger.Log("JS call captureScreen");
            // 启用绘图缓存
            X5WebView.this.setDrawingCacheEnabled(true);
            // 调用下面这个方法才会对视图进行绘制
            X5WebView.this.buildDrawingCache(true);

            // view is the same object as X5WebView.this, so these cache calls act on this web
            // view.
            View view = X5WebView.this;

            // 启用绘图缓存
            view.setDrawingCacheEnabled(true);
            // 调用下面这个方法才会对视图进行绘制
            view.buildDrawingCache();
            // 再去调用getDrawingCache()方法，就可以获得视图截图
            Bitmap drawingCache = view.getDrawingCache();
            // getDrawingCache can return null, for example for a view of zero size, and in that
            // case nothing is written.
            if (null == drawingCache) {
                return false;
            }
            // Builds an immutable bitmap from the cache, which is then compressed to the file.
            Bitmap bitmap = Bitmap.createBitmap(drawingCache);
            if (null != bitmap) {
                try {
                    Date date = new Date();
                    // The pattern yields 14 digits from year down to second, so two captures
                    // within the same second share a file name and the second one overwrites the
                    // first.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
                    // The file goes to the root of external storage, which needs storage write
                    // access; a failure there lands in the catch below.
                    String path = Environment.getExternalStorageDirectory()
                            .getPath() + File.separator + "大主宰账号_" + sdf.format(date) + ".jpg";
                    Logger.Log("截图文件名：" + path);
                    File file = new File(path);
                    FileOutputStream fos = new FileOutputStream(file);

                    // Quality 90 on the 0 to 100 JPEG scale.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();

                    Toast.makeText(getContext(), "游戏账号已生成截图，请在相册中查看！",Toast.LENGTH_LONG).show();
                    // 发送刷新相册广播
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + path));
                    // The media-scanner broadcast asks the system to index the new file so it
                    // shows up in the gallery.
                    getContext().sendBroadcast(intent);
                    return true;
                } catch (Exception e) {
                    // Any exception, such as a denied storage write, is logged and reported to the
                    // page as false.
                    Logger.Log("截图错误："+e.getMessage());
                    return false;
                }
            }
            return false;

        }
    };

    /**
     * Called only from the XML-inflation constructor.
     */
    private void initWebViewSetting() {
        WebSettings webSetting = this.getSettings();
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webSetting.setJavaScriptEnabled(true);
        // Lets script open windows without a user gesture; setSupportMultipleWindows(true) below
        // goes with it.
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置可以访问文件
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        //======【start】支持网页缩放
        //支持缩放
        this.getSettings().setSupportZoom(true);
        //支持缩放
        webSetting.setBuiltInZoomControls(true);
        // 使屏幕能够自适应手机屏幕大小
        this.getSettings().setUseWideViewPort(true);
        //======【end】结束设置支持缩放

        this.getSettings().setSupportMultipleWindows(true);
        // Enables localStorage and sessionStorage for the page.
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setGeolocationEnabled(true); // 是否使用地理定位

        //======【start】设置缓存
        this.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);//插件按需开启
        // LOAD_NO_CACHE fetches every resource from the network and ignores the HTTP cache, which
        // together with the ?v= stamp from MainActivity keeps the page current.
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存

        //允许媒体自动播放
        this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        String appCacheDir = getContext()
                .getFilesDir()
                .getAbsolutePath() + "cache/";
        this.getSettings().setAppCachePath(appCacheDir);
        // Long.MAX_VALUE places no practical cap on the application cache size.
        this.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        this.getSettings().setAppCacheEnabled(true);
        //======【end】结束设置缓存
    }
}
