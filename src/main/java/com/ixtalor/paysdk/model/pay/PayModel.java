/*
 * Opens the payment screen for an order. startPay checks that ChannelAndGameInfo is complete and
 * that both a session token and a sub-user token exist. It then copies the game and channel ids
 * and names onto the caller's OrderInfo, stores the order and the PayCallback, and starts
 * XTChoosePayActivityOrder. getOrderInfo and getPayCallback return what the last successful
 * startPay stored. The requestListener field handles a GetUserInfo reply: it either prompts the
 * user to set a security password or opens the same payment screen.
 */
package com.ixtalor.paysdk.model.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixtalor.open.OrderInfo;
import com.ixtalor.open.PayCallback;
import com.ixtalor.paysdk.activity.MenuActivity;
import com.ixtalor.paysdk.activity.XTChoosePayActivityOrder;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.dialog.ConfirmDialog;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 单例模式
 * 启动支付页
 */
public class PayModel {
    /**
     * Created lazily without synchronization, behind a private constructor.
     */
    private static PayModel instance;
    /**
     * Context from the most recent startPay call. requestListener reuses it for toasts, the dialog
     * and activity starts.
     */
    private Context context;
    private ConfirmDialog confirmDialog;
    /**
     * Set by startPay after its checks pass, or directly by setPayCallback.
     */
    private PayCallback payCallback;

    private PayModel() {

    }

    public static PayModel getInstance() {
        if (instance == null) {
            instance = new PayModel();
        }
        return instance;
    }

    /**
     * Stays null until a startPay call passes both checks. A rejected call leaves the previous
     * order in place.
     */
    private OrderInfo orderInfo = null;

    /**
     * 启动支付页
     *
     * @param context       上下文
     * @param info          订单详情
     * @param payCallback   支付回调
     */
    public void startPay(Context context, OrderInfo info, PayCallback payCallback) {
        // The context is stored before the checks, so even a rejected call replaces the context
        // that requestListener uses.
        this.context = context;
        //检测渠道信息
        ChannelAndGameInfo channelAndGameInfo = ChannelAndGameInfo.getInstance();
        // Fails when the game id, game name, channel id or channel name is still empty after the
        // SdkDomain fallback.
        if (!channelAndGameInfo.isComplete()) {
            ToastUtil.show(context, "渠道信息异常");
            return;
        }

        //校验用户信息
        SessionModel session = SessionModel.getInstance();
        LoginSubUserModel subUser = LoginSubUserModel.getInstance();
        Logger.error("MCPayModel", "startPay");
        // Both the main-account token from SessionModel and the sub-user token from
        // LoginSubUserModel must be non-empty.
        if (session == null || StringUtils.isEmptyOrNull(session.getToken()) || subUser == null || StringUtils.isEmptyOrNull(subUser.getSubUserToken())) {
            Logger.error("MCPayModel", "用户未登录");
            ToastUtil.show(context, "用户未登录");
            return;
        }

        this.payCallback=payCallback;
        // The caller's OrderInfo is kept by reference, so the game and channel setters below act
        // on the caller's own object.
        this.orderInfo = info;
        this.orderInfo.setGameID(channelAndGameInfo.getGameId());
        this.orderInfo.setGameName(channelAndGameInfo.getGameName());
        this.orderInfo.setChannelID(channelAndGameInfo.getChannelId());
        this.orderInfo.setChannelName(channelAndGameInfo.getChannelName());

        // No FLAG_ACTIVITY_NEW_TASK is set here, unlike the MenuActivity start below. Android
        // needs that flag when starting an activity from a non-Activity context, so this context
        // should be an Activity.
        Intent intent = new Intent(this.context, XTChoosePayActivityOrder.class);
        this.context.startActivity(intent);
    }

    //已登录用户信息
    HttpCallback requestListener = new HttpCallback() {
        @Override
        public void onSuccess(String resultData, String requestTag) {
            Logger.info("MCPayModel", requestTag + ":请求成功:" + resultData);
            // Only GetUserInfo replies are handled. When code is 1, data.userInfo.has_password
            // decides between the password prompt and the payment screen.
            if (requestTag.equals("GetUserInfo")) {
                String msg = "";
                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    JSONObject dataObj = jsonObject.optJSONObject("data");

                    int status = jsonObject.optInt("code");
                    if (status == 1) {
                        // A reply with code 1 must contain data.userInfo. If either object is
                        // missing, a NullPointerException is thrown here or on the next line, and
                        // the JSONException catch below does not handle it.
                        JSONObject jsonObj = dataObj.optJSONObject("userInfo");

                        // Any value other than 1 counts as having no password, including a missing
                        // field, which optInt reads as 0.
                        if (1 != jsonObj.optInt("has_password")) {
                            ToastUtil.show(context, "未设置安全密码");
                            // This cast requires the stored context to be an Activity, because the
                            // dialog is shown through its FragmentManager.
                            Activity activity = (Activity) context;
                            // Kept in a field so that both click listeners can dismiss it.
                            confirmDialog = new ConfirmDialog.Builder()
                                    .setContent("还未设置安全密码，现在去设置？")
                                    .setTitle("设置安全密码")
                                    .setCancelListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (confirmDialog != null) {
                                                confirmDialog.dismiss();
                                            }
                                        }
                                    })
                                    .setSubmitListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(context, MenuActivity.class);
                                            // NEW_TASK lets this start succeed even when the
                                            // stored context is not an Activity.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                            if (confirmDialog != null) {
                                                confirmDialog.dismiss();
                                            }
                                        }
                                    })
                                    .show(context, activity.getFragmentManager());
                            // On this path the payment screen is not opened.
                            return;
                        }
                        Intent intent = new Intent(context, XTChoosePayActivityOrder.class);
                        context.startActivity(intent);
                    } else {
                        // msg is read only when code is not 1.
                        msg = jsonObject.optString("msg");
                        Logger.error("MCPayModel", "个人信息获取失败" + msg);
                    }
                } catch (JSONException e) {
                    Logger.error("MCPayModel", "个人信息获取异常");
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String requestTag) {
            if (requestTag.equals("GetUserInfo")) {
                Logger.info("MCPayModel", "onCancelled:");
            }
        }

        @Override
        public void onError(String ex, String requestTag) {
            if (requestTag.equals("GetUserInfo")) {
                Logger.info("MCPayModel", requestTag + "--->onFailure:  " + ex);
                // The network-error toast appears only for GetUserInfo requests. Other tags are
                // ignored.
                ToastUtil.show(context, "网络异常");
            }

        }
    };

    /**
     * Replaces the callback without touching the stored order or context.
     */
    public void setPayCallback(PayCallback payCallback){
        this.payCallback=payCallback;
    }

    public OrderInfo getOrderInfo(){
        return orderInfo;
    }

    public PayCallback getPayCallback(){
        return payCallback;
    }
}
