/*
 * First page for binding a mobile number to the logged-in account: the user enters a number, asks
 * for an SMS code, then submits the number and the code. Text watchers keep the phone and code
 * fields in step with the inputs, and the click handlers read those fields. Both server requests
 * share requestCallback, which tells the send-code reply from the bind reply by tag. The send
 * button's countdown reads CountdownTimer's static idle and startTime state, so a countdown that
 * is already running resumes with its remaining time. canSend blocks new code requests until a
 * send-code reply succeeds or the countdown ends.
 */
package com.ixtalor.paysdk.fragment;

import android.os.Bundle;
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
import com.ixtalor.paysdk.util.AccountManager;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.CountdownTimer;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 绑定手机号
 */
public class BindPhoneFirstFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflate = inflater.inflate(getLayoutRes("xt_fragment_bind_phone_first"), container, false);
        findViews(inflate);
        // Seeds the fields from the inputs' current text so that the handlers see a string rather
        // than null before the user types; bindPhoneNext calls code.equals on it.
        phone = phoneInput.getText().toString().trim();
        code = codeInput.getText().toString().trim();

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
                code = codeInput.getText().toString().trim();
            }
        });

        phoneInput.addTextChangedListener(new TextWatcher() {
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
                phone = phoneInput.getText().toString().trim();
            }
        });

        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // startCountdown runs first so that countDownTimer holds a timer when
            // validateAndSendCode starts it. When no countdown is running it only builds the
            // timer, so a rejected number leaves the button as it was.
            startCountdown();
            validateAndSendCode(phone);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindPhoneNext();
            }
        });

        return inflate;
    }

    /**
     * Checks the number first and then the code, showing a toast for the first problem found. The
     * bind request goes out only when SessionModel has an instance whose token is not rejected by
     * StringUtils.isEmptyOrNull; otherwise nothing is sent and no message is shown.
     */
    private void bindPhoneNext() {
        Logger.error("BindPhoneFirstFragment", "tvNext:" + phone);
        if ("".equals(phone)) {
            ToastUtil.show(getActivity(), "请输入手机号");
        } else if (!AppUtils.isValidPhone(phone)) {
            ToastUtil.show(getActivity(), "手机号码格式不正确");
        } else{
            if (!code.equals("")) {
                SessionModel instance = SessionModel.getInstance();
                if (instance != null && !StringUtils.isEmptyOrNull(instance.getToken())) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("mobile",phone);
                    params.put("sms_code", "" + code);
                    params.put("token",instance.getToken());
                    params.put("type", "");
                    // The tag bindPhone picks the bind branch in requestCallback.onSuccess.
                    HttpHelper.post(ApiUrls.bindPhoneUrl, requestCallback, params, "bindPhone");
                }
            }else {
                ToastUtil.show(getActivity(), "请输入验证码");
            }
        }
    }

    private EditText phoneInput, codeInput;
    private TextView sendCodeView, nextButton;
    /**
     * Cleared when a code request is posted, and set again by a successful send-code reply or when
     * the countdown finishes; validateAndSendCode is the only place that reads it.
     */
    private Boolean canSend=true;
    private CountdownTimer countDownTimer;
    private String phone,code;
    /**
     * Shared by the send-code and bind requests, and the tag passed to HttpHelper.post picks the
     * branch in onSuccess. Errors and cancellations only log, so after a failed code request
     * canSend stays false until the countdown ends.
     */
    HttpCallback requestCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result, String tag) {
            Logger.info("BindPhoneFirstFragment", tag + ":请求成功:" + result);
            // The user may have left the page before the reply came; nothing is left to update.
            if (getActivity() == null) {
                return;
            }
            if (tag.equals("SendCode")) {
                handleSendCodeResponse(result);
            }
            if (tag.equals("bindPhone")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject.optJSONObject("data");
                    // This int shadows the String field code for the rest of the try block, so
                    // phone here is the field but code is the server's status.
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        // The host must be a BindPhoneActivity, or this cast throws.
                        BindPhoneActivity bindPhoneActivity = (BindPhoneActivity) getActivity();
                        bindPhoneActivity.mobile = phone;
                        // Still 0 if no send-code reply has succeeded yet.
                        bindPhoneActivity.setVerifyType(verifyType);
                        bindPhoneActivity.showPage(1);
                        ToastUtil.show(getActivity(), "绑定成功");
                        bindPhoneActivity.accountActivity.refresh();
                        phoneInput.setText("");
                        codeInput.setText("");
                        // Notifies the listener registered with AccountManager that the bind
                        // succeeded.
                        AccountManager.getInstance().getListener().onAction();
                    } else {
                        String msg = jsonObject.optString("msg");
                        // 1001 goes to ExitDialog with the server message. Any other failure shows
                        // a toast, refreshes the account page and clears both inputs.
                        if (code ==1001){
                            ExitDialog.getInstance().handleResponseCode(getActivity(), code, msg);
                        }else {
                            BindPhoneActivity bindPhoneActivity = (BindPhoneActivity) getActivity();
                            ToastUtil.show(getActivity(), "绑定失败:" + msg);
                            bindPhoneActivity.accountActivity.refresh();
                            phoneInput.setText("");
                            codeInput.setText("");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            Logger.info("BindPhoneFirstFragment", "onCancelled:");
        }
        @Override
        public void onError(String result, String tag) {
            Logger.info("BindPhoneFirstFragment", tag + "--->onFailure:  " + result);
        }
    };

    /**
     * Taken from data.verify in a successful send-code reply and passed to the activity after a
     * successful bind.
     */
    private int verifyType;

    private void requestVerifyCode(String phone) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("type", "bindMobile");
        // Cleared before posting so that further taps send no second request while this one is
        // pending.
        canSend=false;
        HttpHelper.post(ApiUrls.sendCodeUrl, requestCallback, params, "SendCode");
    }
    /**
     * On code 1 it reads status and verify from data, shows a toast only when status is 1, and
     * sets canSend again; onTick keeps the button disabled while the countdown runs. Any other
     * code shows the server's msg.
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
                    ToastUtil.show(getActivity(), "发送验证成功");
                }
                canSend=true;
                verifyType = verify;
            }else {
                String msg = jsonObject.optString("msg");
                ToastUtil.show(getActivity(), "绑定失败:" + msg);
            }
        } catch (JSONException e) {
            Logger.error("BindPhoneFirstFragment", "SendCode 数据解析异常");
            e.printStackTrace();
        }
    }

    /**
     * Chooses between a fresh countdown and a resumed one from CountdownTimer's shared state. For
     * example, a countdown started 20 s ago gives 60000 - 20000 = 40000 ms, and that timer starts
     * here at once. An idle or expired countdown builds a full 60 s timer, which
     * validateAndSendCode starts only after the number passes its checks.
     */
    public void startCountdown() {
        // createCountdown replaces this timer in both branches.
        countDownTimer = new CountdownTimer(60000, 1000);
        if (CountdownTimer.idle || CountdownTimer.startTime + 60000 <= System.currentTimeMillis()) {
            createCountdown(60000);
        } else {
            createCountdown(CountdownTimer.startTime + 60000 - System.currentTimeMillis());
            countDownTimer.startTimer(false);
        }
    }

    /**
     * Builds a timer of timeRemaining ms ticking each second but does not start it; callers start
     * it.
     */
    public void createCountdown(final long timeRemaining) {
        countDownTimer = new CountdownTimer(timeRemaining, 1000) {
            @Override
            public void onTick(long timeLeft) {
                try {
                    if (sendCodeView != null) {
                        sendCodeView.setEnabled(false);
                        sendCodeView.setBackgroundResource(getDrawableRes("xt_btn_down_bg_e1"));
                        // Shows whole seconds left, so 59400 ms is shown as 59s.
                        sendCodeView.setText((timeLeft / 1000) + "s");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFinish() {
                try {
                    if (sendCodeView != null) {
                        sendCodeView.setEnabled(true);
                        sendCodeView.setText("重新获取");
                        canSend=true;
                        sendCodeView.setBackgroundResource(getDrawableRes("xt_btn_down_bg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A countdown built with 60000 schedules no further one; any other value builds one
                // more.
                if (timeRemaining != 60000) {
                    // Leaves countDownTimer holding an unstarted full-length timer.
                    createCountdown(60000);
                }
            }
        };
    }

    /**
     * Does nothing while canSend is false. For a valid number, requestVerifyCode has just cleared
     * canSend, so startTimer always receives false here.
     */
    public void validateAndSendCode(String mobile) {
        Logger.error("BindPhoneFirstFragment", "getYanzheng:" + mobile);
        if (canSend){
            if ("".equals(mobile)) {
                ToastUtil.show(getActivity(), "请输入手机号");
            } else if(AppUtils.isValidPhone(mobile)){
                requestVerifyCode(mobile);
                countDownTimer.startTimer(canSend);
            } else {
                ToastUtil.show(getActivity(), "手机号码格式不正确");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error("BindPhoneFirstFragment", "onDestroy");
        // countDownTimer is still null if the send button was never tapped.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    /**
     * Views are found by resource name, so the layout must define these ids.
     */
    private void findViews(View mRootView) {
        phoneInput = (EditText) mRootView.findViewById(getViewId("xt_et_account"));
        codeInput = (EditText) mRootView.findViewById(getViewId("xt_et_code"));
        sendCodeView = (TextView) mRootView.findViewById(getViewId("xt_tv_send"));
        nextButton = (TextView) mRootView.findViewById(getViewId("xt_tv_next"));
    }
}
