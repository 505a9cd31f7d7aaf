/*
 * Runs the phone-check step of the pay-password flow: the user enters a phone number, taps send to
 * request an SMS code while the send button counts down from 60 seconds, then taps next. Text
 * watchers copy the phone and code fields into the phone and code strings. canResend is shared by
 * the click handler, the HTTP callback and the timer, and decides whether another send is allowed.
 * On next, the phone and code are validated and stored on the host SetLevel2PwdActivity, and
 * SetLevel2PwdFragment replaces this fragment in the same container.
 */
package com.ixtalor.paysdk.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.paysdk.activity.SetLevel2PwdActivity;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.CountdownTimer;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 一级页面手机验验证码页
 */
public class SetLevel2PwdFirstFragment extends BaseFragment {

    /**
     * Holds the most recently built timer: startCountdown and runCountdown replace it,
     * requestVerification starts it and onDestroy cancels it.
     */
    private CountdownTimer countDownTimer;
    /**
     * Gates requestVerification. It is cleared just before a send request is posted, and set again
     * when a reply with code 1 arrives or when a countdown finishes.
     */
    private Boolean canResend = true;

    private TextView sendCodeView;
    private TextView nextView;
    private EditText phoneEdit;
    private EditText codeEdit;
    /**
     * Trimmed copy of the phone field, kept current by a text watcher so the click handlers do not
     * read the view.
     */
    private String phone;
    /**
     * Trimmed copy of the code field, kept current the same way. It is seeded from the field at
     * view creation, so it is not null once the view exists.
     */
    private String code;
    /**
     * One callback serves every request this fragment posts, and replies are routed by the tag
     * string passed to HttpHelper.post.
     */
    HttpCallback callback = new HttpCallback() {

        @Override
        public void onSuccess(String result, String tag) {
            Logger.info("SetLevel2PwdFirstFragment", tag + ":请求成功:" + result);

            // Only the "SendCode" tag is posted here, so a reply with any other tag is logged and
            // otherwise ignored.
            if (tag.equals("SendCode")) {
                handleSendCodeResponse(result);
            }

        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            Logger.info("SetLevel2PwdFirstFragment", "onCancelled:");
        }

        // A failed or cancelled request is only logged, and canResend stays false until the
        // countdown's onFinish sets it again.
        @Override
        public void onError(String ex, String tag) {
            Logger.info("SetLevel2PwdFirstFragment", tag + "--->onFailure:  " + ex);
        }

    };


    /**
     * Returns silently, leaving canResend unchanged, when there is no session or its token is
     * empty or null. The request carries the phone, username and type but not the token.
     */
    private void requestSmsCode(String phone) {
        SessionModel session = SessionModel.getInstance();
        if (session == null || StringUtils.isEmptyOrNull(session.getToken())) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        params.put("username", session.getUserName());
        params.put("type", "modPayPassword");

        // Cleared before posting, so a second tap while this request is pending is refused by
        // requestVerification.
        canResend = false;

        HttpHelper.post(ApiUrls.SEND_CODE_URL, callback, params, "SendCode");

    }

    /**
     * 处理发送验证码返回信息
     */

    private void handleSendCodeResponse(String result) {

        try {
            JSONObject json = new JSONObject(result);
            // optInt yields 0 when "code" is absent or not numeric, and that is handled like any
            // other non-1 code.
            int code = json.optInt("code");

            if (code == 1) {
                JSONObject data = json.optJSONObject("data");
                int status = data.optInt("status");
                // A status other than 1 shows no toast but still re-enables sending below.
                if (status == 1) {
                    ToastUtil.show(getActivity(), "发送验证成功");
                }
                // Reached for code 1 whatever the status. For any other code, canResend stays
                // false until the countdown ends.
                canResend = true;

            }

        } catch (JSONException e) {
            // Malformed JSON is only logged, and canResend keeps its value.
            Logger.error("SetLevel2PwdFirstFragment", "SendCode 数据解析异常");
            e.printStackTrace();
        }

    }

    //准备60秒倒计时
    public void startCountdown() {

        // Both branches below call runCountdown, which replaces this instance before anything
        // starts it.
        countDownTimer = new CountdownTimer(60000, 1000);
        //上次计时仍在60秒内时，继续计时
        if (!CountdownTimer.idle && CountdownTimer.startTime + 60000 > System.currentTimeMillis()) {
            // CountdownTimer.idle and startTime are static, so a countdown begun by another
            // instance carries over here. For example, a start 2000 ms ago passes 60000 - 2000 =
            // 58000 as duration.
            runCountdown(CountdownTimer.startTime + 60000 - System.currentTimeMillis());
            // runCountdown has already reassigned countDownTimer, so this starts the resumed timer
            // with the remaining time. The 60000 branch below leaves its timer for
            // requestVerification to start.
            countDownTimer.startTimer(false);
        } else {
            runCountdown(60000);
        }
    }
    // 创建倒计时，结束时恢复发送按钮

    public void runCountdown(final long duration) {
        // The timer runs duration ms with 1000 ms ticks. duration also decides whether onFinish
        // chains another timer.
        countDownTimer = new CountdownTimer(duration, 1000) {
            @Override
            public void onFinish() {

                // Any exception from the view or resource calls is printed and swallowed, so the
                // chaining step below still runs.
                try {
                    if (sendCodeView != null) {
                        sendCodeView.setEnabled(true);
                        sendCodeView.setText("重新获取");
                        // Sending is re-enabled only when the button view exists. With
                        // sendCodeView null, canResend is not reset here.
                        canResend = true;
                        sendCodeView.setBackgroundResource(getDrawableRes("xt_btn_down_bg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any duration but 60000 creates one more timer with 60000, which does not chain
                // again. That new timer is assigned here but not started.
                if (duration != 60000) {
                    runCountdown(60000);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

                try {
                    if (sendCodeView != null) {
                        sendCodeView.setEnabled(false);
                        sendCodeView.setBackgroundResource(getDrawableRes("xt_btn_down_bg_e1"));
                        // Shows whole seconds by integer division, so 45300 ms left shows "45s"
                        // and 999 ms shows "0s".
                        sendCodeView.setText((millisUntilFinished / 1000) + "s");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }


    /**
     * The send button calls this right after startCountdown. It does nothing while canResend is
     * false. Otherwise it rejects an empty or badly formatted number with a toast, and for a valid
     * one requests the code and starts the timer that startCountdown prepared.
     */
    public void requestVerification(String number) {
        Logger.error("SetLevel2PwdFirstFragment", "getYanzheng:" + number);
        if (canResend) {
            if ("".equals(number)) {
                ToastUtil.show(getActivity(), "请输入手机号");
            } else {

                //验证手机号码是否格式正确
                if (AppUtils.isValidPhone(number)) {
                    requestSmsCode(number);
                    // requestSmsCode sets canResend false just before posting, and leaves it true
                    // when it returns early for a missing session or token. Whichever value it
                    // holds is passed to startTimer.
                    countDownTimer.startTimer(canResend);
                } else {
                    ToastUtil.show(getActivity(), "手机号码格式不正确");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are resolved by name through the BaseFragment helpers.
        View view = inflater.inflate(getLayoutRes("xt_fragment_set_level2_pwd_first"), container, false);
        phoneEdit = (EditText) view.findViewById(getViewId("xt_et_account"));
        codeEdit = (EditText) view.findViewById(getViewId("xt_et_code"));

        sendCodeView = (TextView) view.findViewById(getViewId("xt_tv_send"));
        nextView = (TextView) view.findViewById(getViewId("xt_tv_next"));
        // Seeds the cached strings from the freshly inflated fields, so they are non-null before
        // any watcher fires.
        phone = phoneEdit.getText().toString().trim();
        code = codeEdit.getText().toString().trim();

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so a code typed as "  " becomes "" and counts as missing on next.
                code = codeEdit.getText().toString().trim();
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                phone = phoneEdit.getText().toString().trim();
            }
        });

        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: startCountdown builds countDownTimer first, so
                // requestVerification has a timer to start. A refused request leaves the new timer
                // unstarted.
                startCountdown();
                requestVerification(phone);
            }
        });

        //下一步
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.error("SetLevel2PwdFirstFragment", "tvNext:" + phone);
                Logger.error("SetLevel2PwdFirstFragment", "输入验证码：***");
                // Checks run in order: empty phone, phone format, then empty code. The first
                // failure shows its toast and stops.
                if ("".equals(phone)) {
                    ToastUtil.show(getActivity(), "请输入手机号");
                    return;
                }

                if (!AppUtils.isValidPhone(phone)) {
                    ToastUtil.show(getActivity(), "手机号码格式不正确");
                    return;
                }
                if (code.equals("")) {
                    ToastUtil.show(getActivity(), "请输入验证码");
                } else {
                    // Requires the host to be a SetLevel2PwdActivity, since the cast throws for
                    // any other activity. The stored code and mobile are for the step that
                    // replaces this one.
                    SetLevel2PwdActivity activity = (SetLevel2PwdActivity) getActivity();
                    activity.setSmsCode(code);
                    activity.setMobile(phone);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Swaps the fragment in the frameLayout_set_level2_pwd container. No
                    // back-stack entry is added, so back does not return to this step.
                    transaction.replace(getViewId("frameLayout_set_level2_pwd"), new SetLevel2PwdFragment());
                    transaction.commit();
                }
            }
        });

        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error("SetLevel2PwdFirstFragment", "onDestroy");
        // Only the latest timer is cancelled, because earlier instances were already replaced in
        // the field.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
