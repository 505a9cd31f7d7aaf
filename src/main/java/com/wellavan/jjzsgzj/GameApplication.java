/*
 * Sets up the whole app process for the game shell. onCreate first sets the logger's debug flag
 * from the manifest's debuggable bit. It then asks the SDK singleton to initialise the application
 * and starts the Tencent X5 browser core only if that call returns true. attachBaseContext,
 * onConfigurationChanged and onTerminate each call the superclass first, then pass the same event
 * on to the SDK singleton. isInDebug is public and static, so MainActivity reuses it.
 */
package com.wellavan.jjzsgzj;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

import com.wellavan.sdk.SDKUtil;
import com.wellavan.sdk.tools.Logger;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

/**
 * 游戏应用配置Application类
 */
public class GameApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        //判断是否为调试模式，调试模式会打印详细日志
        Logger.IsDebug = isInDebug(this);
        //初始化Application，失败则不再继续
        if(!SDKUtil.GetIns().InitApplication(this)){
            return;
        }
        //X5WebView加载必要的
        initX5WebViewCore();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SDKUtil.GetIns().AppAttachBaseContext(this, base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKUtil.GetIns().AppOnConfigurationChanged(this, newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SDKUtil.GetIns().AppOnTerminate(this);
    }

    //=======================================================================
    //==========【✧✧✧✧✧✧腾讯X5WebView内核开始✧✧✧✧✧✧】===========

    /**
     * 腾讯X5内核的使用
     */
    private void initX5WebViewCore() {
        Logger.Log("初始化腾讯TBS");
        // Both callbacks only log and store nothing, so MainActivity later checks
        // getX5WebViewExtension itself to learn which core is active.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean loaded) {
                // x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                Logger.Log(" onViewInitFinished is " + loaded);
            }

            @Override
            public void onCoreInitFinished() {
                Logger.Log(" onCoreInitFinished");
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
        // preInit runs only if the core still reports not initialised right after
        // initX5Environment; it passes no callback, so its outcome is not observed.
        if (!QbSdk.isTbsCoreInited()) {
            QbSdk.preInit(getApplicationContext(), null);
        }

        // The download and install listener only logs and ignores the code and progress values it
        // receives.
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int code) {
                Logger.Log("tbs onDownloadFinish");              // 下载结束
            }

            @Override
            public void onInstallFinish(int code) {
                Logger.Log("tbs onInstallFinish");               // 安装结束
            }

            @Override
            public void onDownloadProgress(int progress) {
                Logger.Log("tbs onDownloadProgress");            // 下载进度监听
            }
        });
    }
    //================【✧✧✧✧✧✧腾讯X5WebView内核结束✧✧✧✧✧✧】===========

    /**
     * 判断是否为调试模式
     *
     * @param context 上下文对象
     * @return 是否调试模式
     */
    public static boolean isInDebug(Context context) {
        // Starts as false, so an exception while reading ApplicationInfo reports release mode
        // instead of propagating.
        boolean isDebug = false;
        try {
            // Masking the flags word with FLAG_DEBUGGABLE is non-zero only when the manifest marks
            // the app debuggable.
            isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            Logger.Log("GameApplication isInDebug error!");
        }
        Logger.Log("Debug:" + isDebug);
        return isDebug;
    }
}
