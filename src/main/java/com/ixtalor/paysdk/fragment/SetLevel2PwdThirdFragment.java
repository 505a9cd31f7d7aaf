/*
 * Runs a phone and SMS-code step of the pay-password flow. Tapping send requests a code for the
 * entered number and turns the send button into a 60-second countdown. Tapping next validates the
 * inputs, stores them on SetLevel2PwdActivity and swaps in SetLevel2PwdFourthFragment. Text
 * watchers keep phone and code current. canResend, set by the request path, the reply handler and
 * the timer's finish, decides whether the send button may fire again. onDestroy cancels the timer.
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
public class SetLevel2PwdThirdFragment extends BaseFragment {

    /**
     * The timer currently attached to the send button. It is rebuilt on every send tap and
     * cancelled when the fragment is destroyed.
     */
    private CountdownTimer countDownTimer;
    /**
     * Cleared when a code request is posted. It turns true again on a code-1 reply or when a
     * countdown's onFinish runs with the button present.
     */
    private Boolean canResend = true;

    private TextView sendCodeView;
    private TextView nextView;
    private EditText phoneEdit;
    private EditText codeEdit;
    /**
     * Trimmed phone text, updated after every edit of the phone field.
     */
    private String phone;
    /**
     * Trimmed code text, updated after every edit of the code field. It is read by the next button
     * and handed to the activity.
     */
    private String code;
    /**
     * Handles every reply for this fragment, choosing the handler by tag.
     */
    HttpCallback callback = new HttpCallback() {

        @Override
        public void onSuccess(String result, String tag) {
            Logger.info("SetLevel2PwdFirstFragment", tag + ":请求成功:" + result);

            // Only "SendCode" requests come from this fragment, and other tags are only logged.
            if (tag.equals("SendCode")) {
                handleSendCodeResponse(result);
            }

        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            Logger.info("SetLevel2PwdFirstFragment", "onCancelled:");
        }

        // Errors only log, so canResend stays false until the countdown finishes.
        @Override
        public void onError(String ex, String tag) {
            Logger.info("SetLevel2PwdFirstFragment", tag + "--->onFailure:  " + ex);
        }

    };


    /**
     * Without a session, or with an empty or null token, nothing is posted and canResend is left
     * as it was. The posted form has the mobile, the session username and the fixed type
     * "modPayPassword".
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

        // Set before the post, so repeated taps during the request are refused.
        canResend = false;

        HttpHelper.post(ApiUrls.SEND_CODE_URL, callback, params, "SendCode");

    }

    /**
     * 处理发送验证码返回信息
     */

    private void handleSendCodeResponse(String result) {

        try {
            JSONObject json = new JSONObject(result);
            // A missing or non-numeric "code" reads as 0 and gets no handling beyond this check.
            int code = json.optInt("code");
            if (code == 1) {
                JSONObject data = json.optJSONObject("data");
                int status = data.optInt("status");
                // The toast appears only for status 1, but sending is re-enabled for any status
                // under code 1.
                if (status == 1) {
                    ToastUtil.show(getActivity(), "发送验证成功");
                }
                // For codes other than 1, sending stays blocked until the countdown's onFinish.
                canResend = true;

            }

        } catch (JSONException e) {
            // A parse failure is logged, and canResend is left untouched.
            Logger.error("SetLevel2PwdFirstFragment", "SendCode 数据解析异常");
            e.printStackTrace();
        }

    }

    //准备60秒倒计时
    public void startCountdown() {

        // Overwritten by runCountdown on both branches, so this instance never runs.
        countDownTimer = new CountdownTimer(60000, 1000);
        //上次计时仍在60秒内时，继续计时
        if (!CountdownTimer.idle && CountdownTimer.startTime + 60000 > System.currentTimeMillis()) {
            // idle and startTime are static on CountdownTimer, shared by all instances. A start
            // 1500 ms ago gives 60000 - 1500 = 58500.
            runCountdown(CountdownTimer.startTime + 60000 - System.currentTimeMillis());
            // countDownTimer now refers to the timer that runCountdown just built with the
            // remaining milliseconds, so that timer is the one started. In the fresh 60000 case,
            // starting is left to requestVerification.
            countDownTimer.startTimer(false);
        } else {
            runCountdown(60000);
        }
    }
    // 创建倒计时，结束时恢复发送按钮

    public void runCountdown(final long duration) {
        // Runs for duration ms with 1000 ms ticks; duration also controls chaining in onFinish.
        countDownTimer = new CountdownTimer(duration, 1000) {
            @Override
            public void onFinish() {

                // Exceptions from the view updates are printed and swallowed, so the follow-up
                // timer is still built.
                try {
                    if (sendCodeView != null) {
                        sendCodeView.setEnabled(true);
                        sendCodeView.setText("重新获取");
                        // canResend is reset only inside the null check, so with no button view it
                        // stays as it was.
                        canResend = true;
                        sendCodeView.setBackgroundResource(getDrawableRes("xt_btn_down_bg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A duration other than 60000 builds one follow-up timer with 60000, which does not
                // chain further. The follow-up is not started here.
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
                        // Integer division gives whole seconds, so 12800 ms left reads "12s".
                        sendCodeView.setText((millisUntilFinished / 1000) + "s");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }


    /**
     * Runs after startCountdown on every send tap. While canResend is false, it returns without a
     * message. An empty number or one that fails AppUtils.isValidPhone gets a toast. A valid
     * number triggers the code request, then starts the prepared timer.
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
                    // canResend is false here if requestSmsCode reached the post, and still true
                    // if it bailed out for lack of a session or token. That value is passed to
                    // startTimer unchanged.
                    countDownTimer.startTimer(canResend);
                } else {
                    ToastUtil.show(getActivity(), "手机号码格式不正确");
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates this step's own layout; ids are looked up by name through BaseFragment.
        View view = inflater.inflate(getLayoutRes("xt_fragment_set_level2_pwd_three"), container, false);
        phoneEdit = (EditText) view.findViewById(getViewId("xt_et_account"));
        codeEdit = (EditText) view.findViewById(getViewId("xt_et_code"));

        sendCodeView = (TextView) view.findViewById(getViewId("xt_tv_send"));
        nextView = (TextView) view.findViewById(getViewId("xt_tv_next"));
        // Seeded from the new fields, so both strings are non-null before the first edit.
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
                // Whitespace-only input trims to "" and is rejected on next.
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
                // startCountdown must come first, because it creates the timer that
                // requestVerification starts. If the request is refused, that timer is left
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
                Logger.error("SetLevel2PwdFirstFragment", " 输入验证码：***");
                // Validation stops at the first failure, in this order: empty phone, bad phone
                // format, empty code.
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
                    // The cast throws if the host is not SetLevel2PwdActivity.
                    SetLevel2PwdActivity activity = (SetLevel2PwdActivity) getActivity();
                    // SetLevel2PwdFourthFragment reads these back.
                    activity.setSmsCode(code);
                    activity.setMobile(phone);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // Replacing without addToBackStack means back does not return to this step
                    // after moving on.
                    transaction.replace(getViewId("frameLayout_set_level2_pwd"), new SetLevel2PwdFourthFragment());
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
        // Cancels only the timer currently in the field. Earlier ones were replaced before they
        // could be kept.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
