/*
 * Routes calls from the game page and from MainActivity to XTApiFactory, and sends the SDK's
 * callbacks back to the page through SDKMgs.SendToPage as init, login, logout, switch, pay, exit
 * and antiAddiction events. InitInfo must supply the activity and the main-thread handler first,
 * because runOnUi posts to that handler and every call that opens an SDK screen goes through
 * runOnUi. InitSDK passes the start parameters on each call but starts the SDK only once, and the
 * lifecycle forwards do nothing until it has. The information getters read the application stored
 * by InitApplication and run on the calling thread.
 */
package com.wellavan.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;

import com.ixtalor.open.AnnounceTimeCallBack;
import com.ixtalor.open.OrderInfo;
import com.ixtalor.open.PayCallback;
import com.ixtalor.open.UpdateRoleInfo;
import com.ixtalor.open.XTApiFactory;
import com.ixtalor.open.XTExitObsv;
import com.ixtalor.open.XTExitResult;
import com.ixtalor.open.XTSDKInitObsv;
import com.ixtalor.open.XTSDKInitResult;
import com.ixtalor.open.XTUserObsv;
import com.ixtalor.open.XTUserResult;
import com.ixtalor.paysdk.activity.AuthenticationActivity;
import com.ixtalor.paysdk.activity.MenuActivity;
import com.ixtalor.paysdk.dialog.CustomerDialog;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.pay.ChannelAndGameInfo;
import com.ixtalor.paysdk.network.RequestSigner;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.PackageConfig;
import com.ixtalor.paysdk.util.StringUtils;
import com.wellavan.sdk.tools.Logger;
import com.wellavan.sdk.tools.ResUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 壳与 SDK 之间的桥：页面（FJWLSDK）与 MainActivity 的调用都经过这里，转给 XTApiFactory；
 * 结果经 SDKMgs 交给页面。桥的调用来自 WebView 的线程，凡是界面上的事都投递到主线程。
 */
public class SDKUtil {
    /**
     * Created on the first GetIns call; the page bridge and the activity then share this one
     * object.
     */
    private static SDKUtil instance;
    /**
     * Set by InitApplication. The app, network and SDK getters read it, so they need
     * InitApplication to have run first.
     */
    private Application application;
    private Activity activity;
    private Handler handler;
    /**
     * Written only inside InitSDK's posted runnable on the main thread. It blocks a second start
     * and gates the lifecycle forwards.
     */
    private boolean sdkStarted;

    public static SDKUtil GetIns() {
        if (instance == null) {
            instance = new SDKUtil();
        }
        return instance;
    }

    //=========================== Application ===========================

    /**
     * 只在应用主进程里继续初始化
     */
    public boolean InitApplication(Application app) {
        // The application is stored before the process check, so the getters work whatever the
        // check returns.
        application = app;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for the entry whose pid is this process and returns true only if its name equals
        // the package name exactly, so a process named "pkg:remote" gets false. If no entry
        // matches, the result is false.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return app.getPackageName().equals(info.processName);
            }
        }
        return false;
    }

    public void AppAttachBaseContext(Application app, Context base) {
    }

    public void AppOnConfigurationChanged(Application app, Configuration newConfig) {
    }

    public void AppOnTerminate(Application app) {
    }

    //=========================== Activity ===========================

    public void InitInfo(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public boolean HasSplash() {
        // A nonzero id means this build includes the splash layout. ResUtil.init must have run, or
        // the lookup has no context.
        return ResUtil.getLayout("fjwl_activity_splash") != 0;
    }

    /**
     * 只初始化一次（MainActivity 与页面都会调用）
     */
    public void InitSDK() {
        InitSDK(null);
    }

    /**
     * json 中带有 setParams 的键时用它们，其余取自包内配置
     */
    public void InitSDK(String json) {
        PackageConfig config = new PackageConfig();
        JSONObject params = new JSONObject();
        try {
            // When json is null, empty or unparsable, params stays empty and every optString falls
            // back to PackageConfig. For example, {"game_id":"7"} overrides only game_id.
            if (!StringUtils.isEmptyOrNull(json)) {
                params = new JSONObject(json);
            }
        } catch (JSONException e) {
            Logger.Log("InitSDK json error: ", e.getMessage());
        }
        // setParams runs on the calling thread on every InitSDK call, including calls made after
        // the SDK has started.
        XTApiFactory.getInstance().setParams(
                params.optString("promote_id", config.getPromoteId()),
                params.optString("promote_account", config.getPromoteAccount()),
                params.optString("game_id", config.getGameId()),
                params.optString("game_name", config.getGameName()),
                params.optString("access_key", config.getAccessKey()),
                params.optString("ip_address", config.getIpAddress()));
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The check and the set both happen on the main thread inside the posted runnable,
                // so when the page and MainActivity both call InitSDK, only the first runnable to
                // run starts the SDK.
                if (sdkStarted) {
                    return;
                }
                sdkStarted = true;
                XTApiFactory factory = XTApiFactory.getInstance();
                factory.init(activity, initObsv, Logger.IsDebug);
                // Registers switchObsv, so switching accounts, logging out or an expired login
                // inside the user centre reaches the page as a switch event.
                factory.initExitFromPersonInfoParams(switchObsv);
                factory.setAnnounceTimeCallBack(announceTimeCallBack);
            }
        });
    }

    public void onStart() {
        // If onStart arrives before InitSDK's runnable has run, it is skipped instead of reaching
        // an SDK that has not started; the other lifecycle forwards follow the same rule.
        if (sdkStarted) {
            XTApiFactory.getInstance().onStart(activity);
        }
    }

    public void onRestart() {
        if (sdkStarted) {
            XTApiFactory.getInstance().onRestart(activity);
        }
    }

    public void onResume() {
        if (sdkStarted) {
            XTApiFactory.getInstance().onResume(activity);
        }
    }

    public void onPause() {
        if (sdkStarted) {
            XTApiFactory.getInstance().onPause(activity);
        }
    }

    public void onStop() {
        if (sdkStarted) {
            XTApiFactory.getInstance().onStop(activity);
        }
    }

    public void onDestroy() {
        if (sdkStarted) {
            XTApiFactory.getInstance().onDestroy(activity);
        }
    }

    public void attachBaseContext(Context newBase) {
    }

    public void onAttachedToWindow() {
    }

    public void onBackPressed() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onResumeX5() {
    }

    public void onPauseX5() {
    }

    //=========================== 账号 ===========================

    public void Login() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                XTApiFactory.getInstance().startLogin(activity, userObsv);
            }
        });
    }

    public void Logout() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                XTApiFactory.getInstance().loginout(activity, logoutObsv);
            }
        });
    }

    /**
     * 先注销，注销成功后重新打开登录
     */
    public void SwitchUser() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                XTApiFactory.getInstance().loginout(activity, new XTExitObsv() {
                    @Override
                    public void onExitFinish(XTExitResult result) {
                        // The page is told the logout code first. Only a code of -5, which the
                        // logout tests expect after a successful logout, reopens the login screen
                        // with the shared userObsv.
                        SDKMgs.GetIns().SendToPage("switch", result.mResultCode, null);
                        if (result.mResultCode == -5) {
                            XTApiFactory.getInstance().startLogin(activity, userObsv);
                        }
                    }
                });
            }
        });
    }

    public void UserCenter() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, MenuActivity.class));
            }
        });
    }

    public void ServiceCenter() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                new CustomerDialog.Builder().show(activity, activity.getFragmentManager());
            }
        });
    }

    /**
     * 手机绑定在用户中心的账号页里
     */
    public void BindPhone(String json) {
        // The json argument is ignored.
        UserCenter();
    }

    public void AuthName(String json) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, AuthenticationActivity.class));
            }
        });
    }

    public boolean IsBindPhone() {
        // Reads the current SessionModel on the calling thread, so the result is false before
        // login or after the session has been cleared.
        return !StringUtils.isEmptyOrNull(SessionModel.getInstance().getMobile());
    }

    public boolean IsAuthName() {
        // Either the main account's ID card or the sub-user's ID card is enough.
        return !StringUtils.isEmptyOrNull(SessionModel.getInstance().getIdcard())
                || !StringUtils.isEmptyOrNull(LoginSubUserModel.getInstance().getSubUserIdcard());
    }

    //=========================== 支付与角色 ===========================

    public void Pay(String json) {
        final OrderInfo orderInfo = new OrderInfo();
        try {
            JSONObject o = new JSONObject(json);
            orderInfo.setCpNumber(o.optString("cpNumber"));
            orderInfo.setProductName(o.optString("productName"));
            orderInfo.setProductDesc(o.optString("productDesc"));
            // Missing string keys become "", and a missing or non-numeric productPrice becomes NaN
            // through optDouble.
            orderInfo.setProductPrice(o.optDouble("productPrice"));
        } catch (JSONException e) {
            Logger.Log("Pay json error: ", e.getMessage());
            // When the json cannot be parsed, the SDK is never called, and the page gets a pay
            // event whose code is the string "0", the same type as the pay callback's string
            // results.
            SDKMgs.GetIns().SendToPage("pay", "0", null);
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                XTApiFactory.getInstance().startPay(activity, orderInfo, payCallback);
            }
        });
    }

    public void SubmitInfo(String json) {
        final UpdateRoleInfo info = new UpdateRoleInfo();
        try {
            JSONObject o = new JSONObject(json);
            info.setServerid(o.optString("serverid"));
            info.setServername(o.optString("servername"));
            info.setRoleid(o.optString("roleid"));
            info.setRolename(o.optString("rolename"));
            info.setRolelevel(o.optString("rolelevel"));
            info.setRoleviplevel(o.optString("roleviplevel"));
            info.setRolegold(o.optString("rolegold"));
            info.setRolediamond(o.optString("rolediamond"));
            info.setRoleprofession(o.optString("roleprofession"));
            info.setReincarnationlevel(o.optString("reincarnationlevel"));
            info.setCombat(o.optString("combat"));
            info.setExtend(o.optString("extend"));
        } catch (JSONException e) {
            Logger.Log("SubmitInfo json error: ", e.getMessage());
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                XTApiFactory.getInstance().setUserPlayInfo(info, activity);
            }
        });
    }

    //=========================== 退出 ===========================

    public boolean HasExit() {
        return true;
    }

    public void Exit() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                XTApiFactory.getInstance().exitDialog(activity, exitObsv);
            }
        });
    }

    public void ExitGame() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // finish closes the activity, and killProcess then ends the whole app process.
                activity.finish();
                Process.killProcess(Process.myPid());
            }
        });
    }

    //=========================== 其他 ===========================

    public void Share(String json) {
        final String text;
        try {
            // Only the "text" key is read, and a missing key shares "".
            text = new JSONObject(json).optString("text");
        } catch (JSONException e) {
            Logger.Log("Share json error: ", e.getMessage());
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                activity.startActivity(Intent.createChooser(send, "分享"));
            }
        });
    }

    public void GamePoint(String json) {
        Logger.Log("GamePoint: ", json);
    }

    //=========================== 信息 ===========================

    public String GetAppName() {
        PackageManager pm = application.getPackageManager();
        return application.getApplicationInfo().loadLabel(pm).toString();
    }

    public String GetAppVersionName() {
        return XTApiFactory.getVersionName(application);
    }

    public int GetAppVersionCode() {
        return XTApiFactory.getVersionCode(application);
    }

    public String GetAppPackageName() {
        return application.getPackageName();
    }

    /**
     * WIFI、MOBILE 等；无网络时为 NONE
     */
    @SuppressWarnings("deprecation")
    public String GetNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Returns the active connection's type name, such as "WIFI" or "MOBILE".
        return info.getTypeName();
    }

    /**
     * 本机的 IPv4 地址（不含回环）
     */
    public String GetIP() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order. It
            // returns "" when there is none or when enumeration throws.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.Log("GetIP error: ", e.getMessage());
        }
        return "";
    }

    public String GetDeviceId() {
        return XTApiFactory.getIDFA(application);
    }

    public String GetChannelId() {
        return ChannelAndGameInfo.getInstance().getChannelId();
    }

    public String GetCmbiChannelId() {
        return ChannelAndGameInfo.getInstance().getChannelName();
    }

    public int GetSDKVersionCode() {
        try {
            ApplicationInfo ai = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 when the key is missing. A package that cannot be found also
            // gives 0.
            return ai.metaData.getInt("sdk_version_code");
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public String GetSDKVersionName() {
        return AppUtils.getMetaData(application, "sdk_version");
    }

    public String GetAppId() {
        return ChannelAndGameInfo.getInstance().getGameId();
    }

    public String GetAppKey() {
        return RequestSigner.APP_KEY;
    }

    public String GetAppSecret() {
        return RequestSigner.getAppSecret(application);
    }

    public String GetChannelVersion() {
        return ChannelAndGameInfo.getInstance().getVersion();
    }

    //=========================== 回调 ===========================

    private void runOnUi(Runnable runnable) {
        // runOnUi always posts, even when it is called on the main thread, so the runnable runs
        // after the current message instead of inside it.
        handler.post(runnable);
    }

    private final XTSDKInitObsv initObsv = new XTSDKInitObsv() {
        @Override
        public void onInitFinish(XTSDKInitResult result) {
            // Only code 1 marks SDKMgs as initialized, but the page gets the init event with
            // whatever code came back.
            if (result.mInitErrCode == 1) {
                SDKMgs.GetIns().SetInit(true);
            }
            SDKMgs.GetIns().SendToPage("init", result.mInitErrCode, null);
        }
    };

    /**
     * mErrCode 1 且带 uid 为登录成功，其余为失败或取消
     */
    private final XTUserObsv userObsv = new XTUserObsv() {
        @Override
        public void onFinish(XTUserResult result) {
            JSONObject data = new JSONObject();
            // A code of 1 without a uid still counts as a failure. On failure, the page gets code
            // 0 with empty data.
            boolean ok = result.getmErrCode() == 1 && !StringUtils.isEmptyOrNull(result.getUid());
            if (ok) {
                try {
                    data.put("uid", result.getUid());
                    data.put("token", result.getToken());
                    data.put("nickname", result.getNickname());
                    data.put("idCard", result.getIdCard());
                    data.put("realName", result.getRealName());
                } catch (JSONException e) {
                    // If a put fails, the page still gets code 1, with the fields added before the
                    // failure.
                    Logger.Log("login result error: ", e.getMessage());
                }
            }
            SDKMgs.GetIns().SendToPage("login", ok ? 1 : 0, data);
        }
    };

    private final XTExitObsv exitObsv = new XTExitObsv() {
        @Override
        public void onExitFinish(XTExitResult result) {
            // For code -2 the app is closed through ExitGame and the page is not told. Every other
            // code reaches the page as an exit event.
            if (result.mResultCode == -2) {
                ExitGame();
            } else {
                SDKMgs.GetIns().SendToPage("exit", result.mResultCode, null);
            }
        }
    };

    private final XTExitObsv logoutObsv = new XTExitObsv() {
        @Override
        public void onExitFinish(XTExitResult result) {
            SDKMgs.GetIns().SendToPage("logout", result.mResultCode, null);
        }
    };

    /**
     * 用户中心里切换账号、注销或登录过期：-5 时页面回到登录状态
     */
    private final XTExitObsv switchObsv = new XTExitObsv() {
        @Override
        public void onExitFinish(XTExitResult result) {
            SDKMgs.GetIns().SendToPage("switch", result.mResultCode, null);
        }
    };

    private final PayCallback payCallback = new PayCallback() {
        @Override
        public void callback(String result) {
            // The SDK's result string is passed on unchanged as the code.
            SDKMgs.GetIns().SendToPage("pay", result, null);
        }
    };

    private final AnnounceTimeCallBack announceTimeCallBack = new AnnounceTimeCallBack() {
        @Override
        public void callback(String time) {
            // The time string from the SDK becomes the code of the antiAddiction event.
            SDKMgs.GetIns().SendToPage("antiAddiction", time, null);
        }
    };
}
