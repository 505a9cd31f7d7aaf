/*
 * Page for changing the account's bound mobile number: the user enters the new number, requests an
 * SMS code and submits both with the session token. The fragment is its own HttpCallback, and
 * onSuccess picks a branch by the tag each request was posted with. The send-code countdown runs
 * on a java.util.Timer thread that only posts message 0 and decrements countdownSeconds, while the
 * Handler updates the button on its own thread. The number is read from the input on each click;
 * the code comes through a text watcher.
 */
package com.ixtalor.paysdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.paysdk.activity.BindPhoneActivity;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 绑定手机号
 */

public class BindPhoneFourFragment extends BaseFragment implements HttpCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initHost() runs first because the handlers read context and activity.
        View inflate = inflater.inflate(getLayoutRes("xt_fragment_bind_phone_four"), container, false);
        initHost();
        findViews(inflate);
        bindEvents();
        return inflate;
    }

    private Context context;
    /**
     * Cast once here, so the host must be a BindPhoneActivity; onSuccess uses this field to
     * refresh the account page.
     */
    private BindPhoneActivity activity;
    private EditText phoneInput, codeInput;
    private TextView sendButton,submitButton;

    /**
     * Set to false when a send starts and back to true only when the countdown reaches 0; a failed
     * or refused code request does not reset it.
     */
    private Boolean canSend=true;
    /**
     * A new Timer is made for each send. The handler cancels it at 0, and onDestroy cancels the
     * last one.
     */
    private Timer timer;
    private void initHost() {
        context = getActivity();
        activity = (BindPhoneActivity) getActivity();
    }
    private void findViews(View rootView) {
        phoneInput = (EditText) rootView.findViewById(getViewId("xt_et_phone"));
        codeInput = (EditText) rootView.findViewById(getViewId("xt_et_code"));
        sendButton = (TextView) rootView.findViewById(getViewId("xt_tv_send"));
        submitButton = (TextView) rootView.findViewById(getViewId("xt_tv_submit"));
    }
    private void bindEvents() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSend){
                    sendCode();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMobileChange();
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                smsCode = codeInput.getText().toString().trim();
            }
        });
    }

    /**
     * The countdown and canSend=false take effect before requestSendCode, so they still hold when
     * that method stops for a missing token.
     */
    private void sendCode() {
        String mobile = phoneInput.getText()
                .toString().trim();
        if (!canSend){
            return;
        }
        if (StringUtils.isEmptyOrNull(mobile)){
            ToastUtil.show(context,"请输入手机号码");
            return;
        }
        if (!AppUtils.isValidPhone(mobile)) {
            ToastUtil.show(context,"请输入正确的手机号码");
            return;
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so it only posts to the handler and
                // leaves every view change to handleMessage.
                handler.sendEmptyMessage(0);
                // At 0 the task stops decrementing, and the handler, on reading 0, resets the
                // counter and cancels the timer. Starting from 60, this happens after about 60
                // one-second ticks. The handler reads countdownSeconds when it handles a message,
                // not when the message was posted.
                if (countdownSeconds == 0) {
                    return;
                }
                countdownSeconds--;
            }
        };

        timer = new Timer();
        // The first tick comes after 1 s, then one every second.
        timer.schedule(timerTask, 1000, 1000);
        sendButton.setBackgroundResource(getDrawableRes("xt_btn_down_bg_e1"));
        canSend=false;
        requestSendCode(mobile);
    }
    /**
     * Stays null until the code input first changes; submitMobileChange checks it with
     * StringUtils.isEmptyOrNull before use.
     */
    private String smsCode;
    /**
     * Checks that the number is present, then its format, then that a code is present, and stops
     * with a toast at the first failure.
     */
    private void submitMobileChange() {
        String mobile = phoneInput.getText().toString().trim();
        if (StringUtils.isEmptyOrNull(mobile)) {
            ToastUtil.show(context,"请输入手机号码");
            return;
        }
        if (!AppUtils.isValidPhone(mobile)) {
            ToastUtil.show(context,"请输入正确的手机号码");
            return;
        }
        if (StringUtils.isEmptyOrNull(smsCode)) {
            ToastUtil.show(context,"请输入短信验证码");
            return;
        }
        changeMobile(mobile, smsCode);
    }

    private void changeMobile(String mobile, String smsCode) {
        String strToken = SessionModel.getInstance().getToken();
        // Without a token it asks the user to log in and posts nothing.
        if (StringUtils.isEmptyOrNull(strToken)) {
            ToastUtil.show(context,"请登录");
            return;
        }
        Map<String,String> params=new HashMap<>();
        params.put("mobile",mobile);
        params.put("sms_code",smsCode);
        params.put("token",strToken);
        // The reply arrives in onSuccess under the tag changeMobile.
        HttpHelper.post(ApiUrls.changeMobileUrl, this, params, "changeMobile");

    }
    @Override
    public void onSuccess(String response, String flag) {
        if (flag.equals("changeMobile")) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                int results = jsonObject.optInt("code");
                // Any code other than 1, including 1001, goes to ExitDialog.handleResponseCode.
                if (results == 1) {
                    jsonObject.optJSONObject("userInfo");
                    ToastUtil.show(context,"换绑成功");
                    // Only a successful reply refreshes the account page; the inputs keep what was
                    // entered.
                    activity.accountActivity.refresh();
                } else {
                    String msg = jsonObject.optString("msg");
                    ExitDialog.getInstance().handleResponseCode(getActivity(), results, msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.error("BindPhoneFourFragment", flag + ": 数据解析异常");
            }
        }
        // The tag of the send-code request posted by requestSendCode.
        if(flag.equals("manySendCode")){
            handleSendCodeResponse(response);
        }

    }

    @Override
    public void onError(String msg, String flag) {
        Logger.info("BindPhoneFourFragment", "onFailure:  " + msg);
    }
    @Override
    public void onCancelled(Callback.CancelledException cex, String flag) {
        Logger.info("BindPhoneFourFragment", "onCancelled:");
    }


    private void requestSendCode(String mobile) {
        SessionModel instance = SessionModel.getInstance();
        // A missing token stops here after sendCode has already started the countdown, so the
        // button stays locked until it reaches 0.
        if (StringUtils.isEmptyOrNull(instance.getToken())){
            ToastUtil.show(context, "请登录");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        // Sends type changeMobile, where the first bind page sends bindMobile.
        params.put("type", "changeMobile");
        canSend=false;
        HttpHelper.post(ApiUrls.sendCodeUrl, this, params, "manySendCode");
    }

    private int verifyType;
    /**
     * On code 1 it stores data.verify in verifyType and shows a toast only when status is 1;
     * otherwise it shows the server's msg. canSend is left for the countdown to reset.
     */
    private void handleSendCodeResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 1) {
                JSONObject data = jsonObject.optJSONObject("data");
                int status = data.optInt("status");
                int verify = data.optInt("verify");
                if (status == 1) {
                    ToastUtil.show(context,"发送验证成功");
                }
                verifyType = verify;
            }else {
                String msg = jsonObject.optString("msg");
                ToastUtil.show(context,msg);
            }
        } catch (JSONException e) {
            Logger.error("BindPhoneFourFragment", "SendCode 数据解析异常");
            e.printStackTrace();
        }
    }

    /**
     * The seconds shown on the send button: the timer thread decrements it and the handler resets
     * it to 60.
     */
    int countdownSeconds = 60;
    /**
     * A Handler made with no arguments runs handleMessage on the looper of the thread that builds
     * the fragment, which is how the timer thread's ticks reach the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (countdownSeconds>0){
                    sendButton.setText(countdownSeconds+"s");
                }else{
                    sendButton.setText("重新获取");
                    sendButton.setBackgroundResource(getDrawableRes("xt_btn_down_bg"));
                    countdownSeconds = 60;
                    canSend=true;
                    // This ends the Timer for this send; the next send creates a new one.
                    timer.cancel();
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Cancels the Timer so that no further ticks are scheduled, then drops the handler
        // reference.
        super.onDestroy();
        Logger.error("BindPhoneFourFragment", "onDestroy");
        if (timer != null) {
            timer.cancel();
        }
        if (handler!=null){
            handler=null;
        }
    }
}
