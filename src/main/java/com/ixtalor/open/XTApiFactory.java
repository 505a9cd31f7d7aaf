/*
 * Serves as the SDK's single shared entry point. init sets up crash capture, the xUtils runtime,
 * logging, the domain and HTTP helpers, then reports success to the caller at once. Login, pay,
 * anti-addiction and offline calls hand off to activities and model singletons. Logout, real-name
 * status, role reporting and notices post to the server through HttpHelper and act inside its
 * callbacks. The one instance holds the last context, the login and exit observers, the access
 * parameter map and a floating-window flag, which the host's lifecycle methods (onStart through
 * onDestroy) read to show or hide the floating service.
 */
package com.ixtalor.open;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.ixtalor.paysdk.activity.AuthenticationActivity;
import com.ixtalor.paysdk.activity.TransparencyActivity;
import com.ixtalor.paysdk.model.account.AntiAddictionModel;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.OffLineModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.pay.PayModel;
import com.ixtalor.paysdk.model.SdkDomain;
import com.ixtalor.paysdk.dialog.AuthenticationConfirmDialog;
import com.ixtalor.paysdk.dialog.ConfirmDialog;
import com.ixtalor.paysdk.dialog.NoticeDialog;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.util.PrefsStore;
import com.ixtalor.paysdk.util.CrashHandler;
import com.ixtalor.paysdk.util.DeviceInfo;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;
import com.ixtalor.paysdk.miui.OverlayPermissionHelper;
import com.ixtalor.paysdk.server.XTHFloatService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 工厂类
 */
public class XTApiFactory {

    private static final String TAG = "XTApiFactory";
    /**
     * Replaced by every init and startLogin call. The logout success callback, the verification
     * dialog's confirm button and onDestroy all use it, so one of those two methods must have run
     * first.
     */
    private Context mContext;
    /**
     * Kept across calls: startLogin with a null observer leaves the previous one in place.
     */
    protected XTUserObsv mUserObsv;//登陆回调接口
    /**
     * Overwritten by exitDialog and loginout, and set to null when they get a null listener. Only
     * getLogoutCallback reads it; the dialog buttons and the logout callbacks call their own
     * listener argument instead.
     */
    private XTExitObsv exitObsv;//回调接口
    /**
     * Created lazily by getInstance and never reset in this class, so every field below lives as
     * long as the instance.
     */
    private static XTApiFactory instance;
    private AnnounceTimeCallBack announceTimeCallBack;
    private XTSDKInitObsv sdkInitObsv;//初始化回调接口
    private PrefsStore mConfig;

    /**
     * Created in the constructor and never set to null here, so getMap hands out this same live
     * map and callers' writes land in it.
     */
    private Map<String, String> map = null;

    private NoticeDialog noticeDialog;
    /**
     * Overwritten by each successful initNotice response, even when the new href is empty.
     */
    private String href;
    private String title;
    private String content;

    AuthenticationConfirmDialog authenticationConfirmDialog;
    /**
     * Built on the first startFloating call with that call's context, then reused for later calls
     * with other contexts.
     */
    private OverlayPermissionHelper overlayHelper;
    /**
     * Only initExitFromPersonInfoParams sets it, and it ignores null, so once set it can't be
     * cleared through this class.
     */
    private XTExitObsv exitObsvPerson;

    /**
     * 是否显示菜单界面
     */
    private boolean showMenuActivity = false;
    private boolean isFirst = true;
    /**
     * Holds the latest exit dialog so its button listeners can dismiss it. A second exitDialog
     * call replaces the reference.
     */
    private ConfirmDialog  confirmDialog;
    /**
     * Set true only after startFloatWindow is called and false before the service is stopped, so
     * repeated start or stop calls do nothing until the state flips.
     */
    private boolean floatingIsShow = false;

    private XTApiFactory() {
        map = new HashMap<>();
    }

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static XTApiFactory getInstance() {
        if (instance == null) {
            instance = new XTApiFactory();
        }

        return instance;
    }

    /**
     * 初始化SDK
     *
     * @param mContext
     */
    public void init(Context mContext, XTSDKInitObsv sdkInitObsv) {
        // Delegates with logging turned off.
        init(mContext, sdkInitObsv, false);
    }

    /**
     * uploadCrashLog runs only after the crash handler, xUtils, SdkDomain and HttpHelper have all
     * been initialised. The observer is then called synchronously, before this method returns.
     */
    public void init(Context mContext, final XTSDKInitObsv sdkInitObsv, boolean enabled) {
        this.mContext = mContext;
        //注册全局异常捕获器
        CrashHandler.getInstance().init(mContext);
        // x.Ext.init takes the Application, reached through getApplicationContext, so any Context
        // may be passed in.
        x.Ext.init((Application) mContext.getApplicationContext());
        //开启日志记录
        Logger.enabled = enabled;
        this.sdkInitObsv = sdkInitObsv;
        //获取域名
        SdkDomain.getInstance().init(this.mContext);
        HttpHelper.init(this.mContext);
        //上传上次崩溃的日志
        CrashHandler.getInstance().uploadCrashLog();
        XTSDKInitResult initResult = new XTSDKInitResult();
        // Code 1 is set unconditionally; no path in this method reports a failure code.
        initResult.mInitErrCode = 1;
        this.sdkInitObsv.onInitFinish(initResult);
        Log.e(TAG, "调用工厂类初始化方法！");
    }

    /**
     * 进入登陆界面，并且获取回调接口
     *
     * @param mContext
     * @param mUserObsv
     */
    public void startLogin(Context mContext, final XTUserObsv mUserObsv) {
        // Returns before any field changes, so the stored observer and context stay as they were.
        if (null == mContext) {
            Logger.error(TAG, "fun#startlogin context is null");
            return;
        }
        if (null != mUserObsv) {
            this.mUserObsv = mUserObsv;
        }
        this.mContext = mContext;
        // The login flow starts in TransparencyActivity; the observer stored above is exposed to
        // it through getLoginCallback.
        Intent intent = new Intent(mContext, TransparencyActivity.class);
        this.mContext.startActivity(intent);
    }

    /**
     * 游戏支付接口
     *
     * @param context
     * @param orderInfo
     * @param payCallback
     */
    public void startPay(Context context, OrderInfo orderInfo, PayCallback payCallback) {
        // Only forwards the call; order handling and the callback belong to PayModel.
        PayModel.getInstance().startPay(context, orderInfo, payCallback);
    }

    /**
     * 游戏账号退出当前登录弹出框
     *
     * @param context
     */
    public void exitDialog(Context context, XTExitObsv listener) {
        if (null != listener) {
            this.exitObsv = listener;
            Logger.warn(TAG, "fun#exitDialog IGPExitObsv is not null");
        } else {
            this.exitObsv = null;
            Logger.warn(TAG, "fun#exitDialog IGPExitObsv is null");
        }
        if (context != null) {
            Logger.error(TAG, "fun#exitDialog context is not null");
            // The context must be an Activity. The cast throws ClassCastException otherwise, and
            // its FragmentManager hosts the dialog.
            final Activity activity = (Activity) context;
            confirmDialog = new ConfirmDialog.Builder()
                    .setTitle("退出游戏")
                    .setContent("是否退出游戏")
                    .setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                            XTExitResult exitResult = new XTExitResult();
                            // -3 means the player chose not to exit; the submit button below
                            // reports -2. A null listener just lets the dialog close with no
                            // result.
                            exitResult.mResultCode = -3;
                            if (listener != null) {
                                listener.onExitFinish(exitResult);
                            }
                        }
                    })
                    .setSubmitListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                            XTExitResult exitResult = new XTExitResult();
                            exitResult.mResultCode = -2;
                            if (listener != null) {
                                listener.onExitFinish(exitResult);
                            }
                        }
                    }).show(context, activity.getFragmentManager());
        } else {
            Logger.error(TAG, "fun#exitDialog context is null");
        }
    }

    /**
     * 防沉迷查询接口
     */
    public void requestAntiAddiction() {
        // Anti-addiction state is queried by AntiAddictionModel; onResume calls this on every
        // resume.
        AntiAddictionModel.getInstance().queryIndulge();
    }

    /**
     * 游戏账号登出 退出当前账号
     *
     * @param context
     * @param listener
     */
    public void loginout(final Context context, final XTExitObsv listener) {
        if (null == context) {
            Logger.error(TAG, "fun#loginout context is null");
            return;
        }
        if (null != listener) {
            this.exitObsv = listener;
        } else {
            this.exitObsv = null;
            Logger.warn(TAG, "fun#loginout IGPExitObsv is null");
        }
        SessionModel userModel = SessionModel.getInstance();

        // Logout is posted only when the session has a non-empty token. Otherwise the player sees
        // a not-logged-in toast and the listener is never called.
        if (userModel != null && !StringUtils.isEmptyOrNull(userModel.getToken())) {
            Map<String,String> mOperatePramMap = new HashMap<String,String>();
            mOperatePramMap.put("token", userModel.getToken());
            HttpHelper.post(ApiUrls.LOGOUT, new HttpCallback() {
                @Override
                public void onSuccess(String result, String whoRequest) {
                    // On success the floating window is stopped, then the main session and the
                    // stored sub-user are cleared before -5 is reported. The clearing uses
                    // mContext from init or startLogin, while the toast uses the caller's context.
                    stopFloating(context);
                    SessionModel.getInstance().logout(mContext);
                    LoginSubUserModel.getInstance().clearLocalSubUser(mContext);
                    ToastUtil.show(context, "注销成功");
                    XTExitResult exitResult = new XTExitResult();
                    exitResult.mResultCode = -5;
                    if (listener != null) {
                        listener.onExitFinish(exitResult);
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex, String whoRequest) {

                }

                @Override
                public void onError(String httpResultInfo, String whoRequest) {
                    XTExitResult exitResult = new XTExitResult();
                    // -6 means the logout request failed; the local session and sub-user are left
                    // as they were.
                    exitResult.mResultCode = -6;
                    if (listener != null) {
                        listener.onExitFinish(exitResult);
                    }
                }
            }, mOperatePramMap, "Logout");
        } else {
            ToastUtil.show(context, "用户未登录");
        }
    }

    /**
     * 设置支付回调
     *
     * @param payCallback
     */
    public void patchOrder(PayCallback payCallback) {
        // Only replaces the callback PayModel will use; no order is started here.
        PayModel.getInstance().setPayCallback(payCallback);
    }

    /**
     * 获得当前上下文
     *
     * @return
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * 获得登陆回调接口
     *
     * @return
     */
    public XTUserObsv getLoginCallback() {
        return mUserObsv;
    }

    /**
     * 获得登出回调接口
     *
     * @return
     */
    public XTExitObsv getLogoutCallback() {
        return exitObsv;
    }


    /**
     * 获取公告时间回调接口
     *
     */
    public void setAnnounceTimeCallBack(AnnounceTimeCallBack announceTimeCallBack) {
        // Stored for other SDK parts to read through getAnnounceTimeCallBack; nothing in this
        // class calls it.
        this.announceTimeCallBack = announceTimeCallBack;
    }

    public AnnounceTimeCallBack getAnnounceTimeCallBack() {
        if (null == announceTimeCallBack) {
            return null;
        }
        return announceTimeCallBack;
    }

    /**
     * 发送离线信息
     */
    public void offline() {
        // onStop calls this only when both the main and sub-user tokens are present.
        OffLineModel.getInstance().queryLoginTimeSum();
    }

    /**
     * 获取初始用的接入参数
     *
     * @return
     */
    public  Map<String, String> getMap() {
        // The fallback is a fresh empty map that isn't stored, so writes to it would be lost. With
        // the constructor's map this branch is not taken.
        if (map == null) {
            return new HashMap<>();
        }
        return map;
    }

    /**
     * 设置需要用到的参数
     */
    public void setParams(String promote_id, String promote_account, String game_id, String game_name, String access_key, String ip_address) {
        // Repeated calls overwrite the same six keys. Null arguments are stored as null values,
        // which HashMap allows.
        this.map.put("promote_id", promote_id);
        this.map.put("promote_account", promote_account);
        this.map.put("game_id", game_id);
        this.map.put("game_name", game_name);
        this.map.put("access_key", access_key);
        this.map.put("ip_address", ip_address);
        Logger.error(TAG, "调用初始化设置参数:  " + map.toString());
    }

    /**
     * 游戏切换账号退出界面
     *
     * @param listener
     */
    public void initExitFromPersonInfoParams(XTExitObsv listener) {
        if (null != listener) {
            this.exitObsvPerson = listener;
        }
    }

    /**
     * 返回： exitObsvPerson
     *
     * @return
     */
    public XTExitObsv getExitFromPersonInfo() {
        if (null == exitObsvPerson) {
            return null;
        }
        return exitObsvPerson;
    }

    /**
     * 启动实名认证检查
     *
     * @param context
     */
    public  void initAuthentication(Context context) {
        // Does nothing without a session token. Otherwise it asks the server for the real-name
        // status and may show the verification dialog.
        SessionModel userModel = SessionModel.getInstance();
        if (null != userModel && !StringUtils.isEmptyOrNull(userModel.getToken())) {
            checkAuthentication(userModel.getToken(), context);
        }
    }
    private  void checkAuthentication(String token, Context context) {
        Map<String,String> mOperatePramMap = new HashMap<String,String>();
        mOperatePramMap.put("token", token);
        HttpHelper.post(ApiUrls.AUTHENTICATION_STATUS,new HttpCallback(){
            @Override
            public void onSuccess(String httpResultInfo, String whoRequest) {
                // A response is handled only when whoRequest equals the tag passed as the last
                // post argument below.
                if(whoRequest.equals("getAuthenticationStatus")){
                    try {
                        JSONObject resultJson=new JSONObject(httpResultInfo);
                        int code=resultJson.optInt("code");
                        if (code==1){
                            JSONObject dataJson=resultJson.optJSONObject("data");
                            int idcard_status=dataJson.optInt("idcard_status");
                            // True when the server sent no ID number: optString returns an empty
                            // string for a missing key. Example: code 1 with data
                            // {idcard_status:1, idcard:""} shows the dialog. Status 0, any other
                            // status, or a filled idcard shows nothing.
                            boolean idcard= StringUtils.isEmptyOrNull( dataJson.optString("idcard"));
                            switch (idcard_status){
                                case 0://用户实名已关闭
                                    Logger.error("XTApiFactory","Authentication is off");
                                    break;
                                case 1://用户实名已开启
                                    if(idcard){//开启但是没有实名信息时执行开启实名认证代码
                                        Logger.error("XTApiFactory","Authentication is on");
                                        showAuthenticationDialog(context);
                                    }
                                    break;
                            }
                        }else{
                            Logger.error("XTApiFactory","getAuthenticationStatus is fail");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error("XTApiFactory","getAuthenticationStatus is Exception");
                    }
                }
            }
            @Override
            public void onCancelled(Callback.CancelledException cex, String whoRequest) {

            }
            // Network failures show no dialog and are not logged.
            @Override
            public void onError(String httpResultInfo, String whoRequest) {

            }
        },mOperatePramMap, "getAuthenticationStatus");
    }
    /**
     * The dialog is kept in a field so onResume can dismiss it once an ID card number is present; the
     * context must be an Activity for the cast and fragment manager.
     */
    private void showAuthenticationDialog(Context context) {
        Logger.error("XTApiFactory","showAuthenticationDialog");
        final Activity activity = (Activity) context;
        authenticationConfirmDialog = new AuthenticationConfirmDialog.Builder()
                .setTitle("实名认证")
                .setContent("检测到您未进行实名认证，根据国家针对未成年人保护相关规定，请您进行实名认证后进行游戏！")
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Started from mContext, not from the dialog's Activity, so the
                        // verification screen opens from whichever context init or startLogin last
                        // stored.
                        mContext.startActivity(new Intent(mContext,AuthenticationActivity.class));
                    }
                }).show(context, activity.getFragmentManager());
    }
    /**
     * 获取设备IMEI
     * @param context
     * @return
     */
    public static final String getIMEI(Context context){
        // Static pass-through. This method and the device getters below only forward to DeviceInfo
        // and never touch the singleton's fields.
        return DeviceInfo.getImei(context);
    }
    /**
     * 获取当前App VersionName
     * @param context
     * @return
     */
    public static final String getVersionName(Context context){
        return DeviceInfo.getVersionName(context) ;
    }
    /**
     * 获取当前App VersionCode
     * @param context
     * @return
     */
    public static final int getVersionCode(Context context){
        return DeviceInfo.getVersionCode(context) ;
    }
    /**
     * android系统版本号
     * @return
     */
    public static final String getRelease(){
        return DeviceInfo.getRelease() ;
    }
    /**
     * android SDK版本号
     * @return
     */
    public static final int getSDK(){
        return DeviceInfo.getSdkInt() ;
    }
    /**
     * 品牌
     * @return
     */
    public static final String getBrand(){
        return DeviceInfo.getBrand() ;
    }
    /**
     * 型号
     * @return
     */
    public static final String getModel(){
        return DeviceInfo.getModel() ;
    }
    /**
     * 产品厂商
     * @return
     */
    public static final String getFacturer(){
        return DeviceInfo.getManufacturer() ;
    }
    /**
     * 获取设备型号
     * @return
     */
    public static final String getDevice(){
        return DeviceInfo.getDevice() ;
    }
    /**
     * 产品名称
     * @return
     */
    public static final String getProduct(){
        return DeviceInfo.getProduct() ;
    }
    /**
     * 序列号
     * @return
     */
    public static final String getSerial(){
        return DeviceInfo.getSerial() ;
    }
    /**
     * android自定义设备号
     * @return
     */
    public static final String getIDFA(Context context){
        return DeviceInfo.getIdfa(context) ;
    }
    /**
     * android 基准板号
     * @return
     */
    public static final String getBoard(){
        return DeviceInfo.getBoard() ;
    }
    /**
     * android Mac地址
     * @return
     */
    public static final String getMAC(Context context){
        return DeviceInfo.getMac(context) ;
    }
    /**
     * 获取分辨率
     * @param activity
     * @return
     */
    public static final String getResolution(Activity activity){
        return DeviceInfo.getResolution(activity) ;
    }
    public static boolean isEmulator() {
        return DeviceInfo.isEmulator();
    }
    /**
     * Uses DeviceInfo's context-based check, separate from the no-argument isEmulator above.
     */
    public static boolean isEmulator2(Context context) {
        return DeviceInfo.checkEmulator(context);
    }

    /**
     * Calls after the first do nothing until stopFloating resets the flag. The helper checks
     * permission and starts the window with the given context.
     */
    public  void startFloating(Context context){
        if(!floatingIsShow){
            Logger.error(TAG,"fun#startFloating");
            if(null == overlayHelper){
                overlayHelper = new OverlayPermissionHelper(context);
            }
            overlayHelper.startFloatWindow(context);
            floatingIsShow = true;
        }
    }
    /**
     * Stops XTHFloatService directly by intent rather than through overlayHelper, and only when
     * this class has recorded that it started the window.
     */
    public void  stopFloating(Context context){
        if (floatingIsShow){
            floatingIsShow = false;
            Logger.error(TAG,"fun#stopFloating");
            context.stopService(new Intent(context, XTHFloatService.class));
        }
    }

    /**
     * With a sub-user token, the window is shown unless showMenuActivity is set, in which case it
     * is hidden. Without a sub-user token the window's state is left unchanged.
     */
    public void onStart(Context context){
        Logger.info(TAG,"onStart "+getInstance().isShowMenuActivity());
        LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
        if(null != subUserModel){
            if(!StringUtils.isEmptyOrNull(subUserModel.getSubUserToken())){
                if(getInstance().isShowMenuActivity() == false){
                    getInstance().startFloating(context);
                }else {
                    getInstance().stopFloating(context);
                }
            }
        }
    }


    public void onResume(Context context){
        Logger.info(TAG,"onResume"+getInstance().isShowMenuActivity());
        //监测注册的时候没有实名信息，当他不在进行实名的时候判断是否进行实名从而取消弹框
        SessionModel userModel =  SessionModel.getInstance();
        // The verification dialog is dismissed once the session carries an ID card number, covering a
        // user who completed verification on another screen.
        if(null != userModel){
            if (!StringUtils.isEmptyOrNull(userModel.getToken())) {
                if(!StringUtils.isEmptyOrNull(userModel.getIdcard())){
                    if(null != authenticationConfirmDialog){
                        authenticationConfirmDialog.dismiss();
                    }
                }
            }
        }
        LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
        // Unlike onStart and onRestart, this ignores showMenuActivity: a sub-user token alone
        // shows the window, and a missing one hides it.
        if(null != subUserModel && !StringUtils.isEmptyOrNull(subUserModel.getSubUserToken())){
            getInstance().startFloating(context);
        }else {
            getInstance().stopFloating(context);
        }
        // Anti-addiction status is queried again on every resume.
        getInstance().requestAntiAddiction();
    }

    public void onPause(Context context){
        Logger.info(TAG,"onPause"+getInstance().isShowMenuActivity());
        // Hides the window on every pause; onResume shows it again when a sub-user token exists.
        getInstance().stopFloating(context);
    }

    /**
     * Applies the same sub-user and menu-flag rule as onStart.
     */
    public void onRestart(Context context){
        Logger.info(TAG,"onRestart"+getInstance().isShowMenuActivity());
        LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
        if(null != subUserModel){
            if(!StringUtils.isEmptyOrNull(subUserModel.getSubUserToken())){
                if(getInstance().isShowMenuActivity() == false){
                    getInstance().startFloating(context);
                }else{
                    getInstance().stopFloating(context);
                }
            }
        }
    }

    public void onStop(Context context){
        Logger.info(TAG,"onStop"+getInstance().isShowMenuActivity());
        // The window is hidden before the offline check, whatever the tokens are.
        getInstance().stopFloating(context);
        SessionModel userModel = SessionModel.getInstance();
        LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
        if(null != userModel && null != subUserModel){
            if(!StringUtils.isEmptyOrNull(userModel.getToken()) && !StringUtils.isEmptyOrNull(subUserModel.getSubUserToken())){
                // Offline time is queried only when both the main session token and the sub-user
                // token are non-empty.
                getInstance().offline();
            }
        }
    }
    /**
     * Clears the session, the stored sub-user and the saved user_name and password entries. All of
     * this uses mContext, so init or startLogin must have run.
     */
    public void onDestroy(Context context){
        Logger.info(TAG,"onDestroy"+getInstance().isShowMenuActivity());
        getInstance().stopFloating(context);
        SessionModel.getInstance().logout(mContext);
        LoginSubUserModel.getInstance().clearLocalSubUser(mContext);
        // A new PrefsStore is built on each call and kept in mConfig.
        mConfig = new PrefsStore(mContext);
        mConfig.remove("user_name");
        mConfig.remove("password");
    }


    public boolean isShowMenuActivity() {
        return showMenuActivity;
    }

    /**
     * onStart and onRestart read this to keep the floating window hidden while the flag is set.
     */
    public void setShowMenuActivity(boolean showMenuActivity) {
        this.showMenuActivity = showMenuActivity;
    }

    /**
     * 游戏创建角色/进入游戏角色信息上传，等级升级上传
     * @param userRoleInfo
     * @param context
     */
    public void setUserPlayInfo(final UpdateRoleInfo userRoleInfo, final Context context) {
        // userRoleInfo must not be null, because toString is called before any check.
        Log.e("登陆成功上传的 userRoleInfo:",userRoleInfo.toString());
        Map<String,String> mOperatePramMap = new HashMap<String,String>();
        SessionModel userModel =  SessionModel.getInstance();
        LoginSubUserModel subUserModel = LoginSubUserModel.getInstance();
        // If either object or either token is missing, the map stays empty but the request below
        // is still posted.
        if(null != userModel && null != subUserModel){
            if (!StringUtils.isEmptyOrNull(userModel.getToken()) && !StringUtils.isEmptyOrNull(subUserModel.getSubUserToken())) {
                Logger.error(TAG, userRoleInfo.toString());
                mOperatePramMap.put("token", userModel.getToken());
                // Every null role field is sent as an empty string.
                mOperatePramMap.put("uid",subUserModel.getSubUserUid());
                mOperatePramMap.put("serverid", (null == userRoleInfo.getServerid()) ? "" : userRoleInfo.getServerid());
                mOperatePramMap.put("servername", (null == userRoleInfo.getServername()) ? "" : userRoleInfo.getServername() );
                mOperatePramMap.put("roleid", (null == userRoleInfo.getRoleid()) ? "" : userRoleInfo.getRoleid() );
                mOperatePramMap.put("rolename", (null == userRoleInfo.getRolename()) ? "" : userRoleInfo.getRolename() );
                mOperatePramMap.put("rolelevel", (null == userRoleInfo.getRolelevel()) ? "" : userRoleInfo.getRolelevel() );
                mOperatePramMap.put("roleviplevel", (null == userRoleInfo.getRoleviplevel()) ? "" : userRoleInfo.getRoleviplevel() );
                mOperatePramMap.put("rolegold", (null == userRoleInfo.getRolegold()) ? "" : userRoleInfo.getRolegold() );
                mOperatePramMap.put("rolediamond", (null == userRoleInfo.getRolediamond()) ? "" : userRoleInfo.getRolediamond() );
                mOperatePramMap.put("roleprofession", (null == userRoleInfo.getRoleprofession()) ? "" : userRoleInfo.getRoleprofession() );
                mOperatePramMap.put("reincarnationlevel", (null == userRoleInfo.getReincarnationlevel()) ? "" : userRoleInfo.getReincarnationlevel() );
                mOperatePramMap.put("combat", (null == userRoleInfo.getCombat()) ? "" : userRoleInfo.getCombat() );
                mOperatePramMap.put("extend", (null == userRoleInfo.getExtend()) ? "" : userRoleInfo.getExtend() );
            }
        }
        HttpHelper.post(ApiUrls.USER_PLAY_INFO,new HttpCallback() {

            @Override
            public void onSuccess(String httpResultInfo, String whoRequest) {
                // Both the success and failure codes only log the server's msg; nothing is
                // reported back to the game.
                if(whoRequest.equals("setUserPlayInfo")){
                    try {
                        JSONObject resultJson=new JSONObject(httpResultInfo);
                        int code=resultJson.optInt("code");
                        String msg=resultJson.optString("msg");
                        if(code==1){
                            Logger.error(TAG,"区服角色信息回传："+msg);
                        }else{
                            Logger.error(TAG,"区服角色信息回传："+msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }

            @Override
            public void onError(String httpResultInfo, String whoRequest) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex, String whoRequest) {

            }
        },mOperatePramMap, "setUserPlayInfo");
    }


    //===============================公告==================================================
    public void initNotice(final Context context){
        // The context must be an Activity. The cast runs before the request, so a non-Activity
        // fails at once rather than inside the callback.
        final Activity activity = (Activity) context;
        Map<String,String> mOperatePramMap = new HashMap<String,String>();
        SessionModel userModel =  SessionModel.getInstance();
        // Without a token the notice request is still posted, just with no parameters.
        if(null != userModel){
            if (!StringUtils.isEmptyOrNull(userModel.getToken())) {
                mOperatePramMap.put("token", userModel.getToken());
            }
        }
        HttpHelper.post(ApiUrls.GAME_NOTICE,new HttpCallback() {

            @Override
            public void onSuccess(String httpResultInfo, String whoRequest) {
                if(whoRequest.equals("getGameNotice")){
                    try {
                        JSONObject resultJson=new JSONObject(httpResultInfo);
                        int code=resultJson.optInt("code");
                        String msg=resultJson.optString("msg");
                        if(code==1){
                            JSONObject dataJson=resultJson.optJSONObject("data");
                            href=dataJson.optString("href");
                            title=dataJson.optString("title");
                            content=dataJson.optString("content");
                            // A notice is shown only when href is non-empty. Example: code 1 with
                            // data {title:"A", content:"B", href:""} only logs that there is no
                            // notice.
                            if(!StringUtils.isEmptyOrNull(href)){
                                noticeDialog = new NoticeDialog.Builder()
                                        .setTitle(title)
                                        .setContent(content)
                                        .setHref(href)
                                        .setCancelListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(noticeDialog!=null){
                                                    noticeDialog.dismiss();
                                                }
                                            }
                                        })
                                        .setConfirmListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(noticeDialog!=null){
                                                    noticeDialog.dismiss();
                                                }
                                            }

                                        })
                                        .show(context, activity.getFragmentManager());
                            }else{
                                Logger.error(TAG,"当前游戏暂无公告！");
                            }
                        }else{
                            Logger.error(TAG,msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            @Override
            public void onError(String httpResultInfo, String whoRequest) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex, String whoRequest) {

            }
        }, mOperatePramMap, "getGameNotice");
    }
}
