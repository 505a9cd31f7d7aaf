/*
 * Lets the user enter a phone number, request an SMS code for it and submit the number with the
 * code to the server. A send click checks the number, starts a one-second Timer whose ticks are
 * posted to a Handler that shows a countdown on the send button, blocks further sends through
 * canSend until the countdown ends, and posts the code request. A text watcher keeps the code
 * field's value current, and submit checks both fields before posting the change request. Both
 * replies arrive in onSuccess and are routed by tag; a confirmed change swaps the container to
 * BindPhoneFourFragment, and onDestroy cancels any running timer.
 */
package com.ixtalor.paysdk.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

public class BindPhoneThreeFragment extends BaseFragment implements HttpCallback {
    private EditText phoneEdit;    // 手机号码
    private EditText codeEdit;     // 验证码
    private TextView sendCodeView;  // 获取验证码
    private TextView submitView;    // 完成提交
    private BindPhoneActivity activity;
    private Context context;
    private String code;
    /**
     * Taken from the send-code reply's data.verify and read only by the log line in
     * onSubmitClicked.
     */
    private int verifyType;  // 服务器返回的 verify 值

    /**
     * Boxed Boolean, false from a valid send click until the countdown reaches zero; it is checked
     * both in the click listener and again in onSendCodeClicked.
     */
    private Boolean canSend = true;     //是否能发送短信
    private Timer timer;                //计时器
    /**
     * Written from the Timer thread (decrement) and from the Handler (reset to 60).
     */
    int countdown = 60;                 //倒计时时间
    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that builds the
     * fragment; Timer ticks arrive here instead of touching the button from the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Shows the value current when the message is handled, e.g. "59s". At zero it
                // restores the button, resets to 60, allows sending again and cancels the timer;
                // the next send builds a fresh Timer.
                if (countdown > 0) {
                    sendCodeView.setText(countdown + "s");
                } else {
                    sendCodeView.setText("重新获取");
                    sendCodeView.setBackgroundResource(getDrawableRes("xt_btn_down_bg"));
                    countdown = 60;
                    canSend = true;
                    timer.cancel();
                }
            }
        }
    };

    private void initListeners() {

        sendCodeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A click while the countdown runs does nothing, with no toast.
                if (canSend) {
                    onSendCodeClicked();
                }

            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSubmitClicked();
            }
        });
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so submit reads the latest trimmed text; before any edit
                // code is still null, which the empty check in onSubmitClicked treats as missing.
                code = codeEdit.getText().toString().trim();
            }
        });
    }

    private void onSendCodeClicked() {
        String phoneNumber = phoneEdit.getText().toString().trim();
        if (canSend == false) {
            return;
        }
        if (StringUtils.isEmptyOrNull(phoneNumber)) {
            ToastUtil.show(context, "请输入手机号码");
        } else if (!AppUtils.isValidPhone(phoneNumber)) {
            ToastUtil.show(context, "请输入正确的手机号码");
        } else {
            //开启计时器
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                    if (countdown == 0) {
                        return;
                    }
                    countdown--;
                }
            };
            timer = new Timer();
            timer.schedule(timerTask, 1000, 1000);
            // The greyed background set here is swapped back by the Handler when the countdown
            // ends.
            sendCodeView.setBackgroundResource(getDrawableRes("xt_btn_down_bg_e1"));
            canSend = false;
            requestSmsCode(phoneNumber);
        }
    }

    private void onSubmitClicked() {

        String phoneNumber = phoneEdit.getText().toString().trim();
        if (StringUtils.isEmptyOrNull(phoneNumber)) {
            ToastUtil.show(context, "请输入手机号码");
        } else if (!AppUtils.isValidPhone(phoneNumber)) {
            ToastUtil.show(context, "请输入正确的手机号码");
        } else if (StringUtils.isEmptyOrNull(code)) {
            ToastUtil.show(context, "请输入短信验证码");
        } else {
            Logger.info("BindPhoneThreeFragment", "验证码：****    " + verifyType);
            // code is the trimmed text captured by the watcher, not read fresh from the field
            // here.
            requestChangeMobile(phoneNumber, code);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_fragment_bind_phone_three"), container, false);
        // context and activity are the same object; the cast requires the host activity to be a
        // BindPhoneActivity.
        context = getActivity();
        activity = (BindPhoneActivity) getActivity();

        phoneEdit = (EditText) view.findViewById(getViewId("xt_et_phone"));
        codeEdit = (EditText) view.findViewById(getViewId("xt_et_code"));
        sendCodeView = (TextView) view.findViewById(getViewId("xt_tv_send"));
        submitView = (TextView) view.findViewById(getViewId("xt_tv_submit"));


        // Must run after the views are found, because the listeners dereference them.
        initListeners();

        return view;
    }

    //验证原手机号
    private void requestChangeMobile(String phoneNumber, String code) {
        SessionModel session = SessionModel.getInstance();
        String token = session.getToken();
        // Without a session token no request is sent; only a login toast is shown.
        if (StringUtils.isEmptyOrNull(token)) {
            ToastUtil.show(context, "请登录");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        params.put("sms_code", code);
        params.put("token", token);
        // The tag must match the string onSuccess compares against, or the reply is ignored.
        HttpHelper.post(ApiUrls.CHANGE_MOBILE_FIRST, this, params, "changeMobileFirst");

    }

    //获取验证码
    private void requestSmsCode(String phoneNumber) {
        SessionModel session = SessionModel.getInstance();
        String token = session.getToken();
        if (StringUtils.isEmptyOrNull(token)) {
            ToastUtil.show(context, "请登录");
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", phoneNumber);
        params.put("username", session.getUserName());
        params.put("type", "changeMobileFirst");

        // The caller has already set canSend to false; it stays false until the Handler ends the
        // countdown.
        canSend = false;
        HttpHelper.post(ApiUrls.MANY_SEND_CODE, this, params, "manySendCode");
    }

    @Override
    public void onSuccess(String result, String tag) {
        // The user may have left the page before the reply came; nothing is left to update.
        if (getActivity() == null) {
            return;
        }
        // Tags must match the strings passed to HttpHelper.post. Any other tag is ignored.
        if (tag.equals("manySendCode")) {
            handleSendCodeResponse(result);
        }
        if (tag.equals("changeMobileFirst")) {
            Logger.info("BindPhoneThreeFragment", "验证原手机号机:" + result);
            handleChangeMobileResponse(result);
        }

    }

    private void handleChangeMobileResponse(String result) {

        try {
            JSONObject obj = new JSONObject(result);
            // optInt yields 0 and optString yields an empty string when a key is missing, so a
            // reply without code falls to the else branch and toasts msg.
            int resultCode = obj.optInt("code");
            String msg = obj.optString("msg");
            if (resultCode == 1) {
                int status = obj.optJSONObject("data").optInt("status");
                ToastUtil.show(context,msg);
                // Any status other than 1 only shows msg and leaves the user on this page.
                if (status == 1) {
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(getViewId("frameLayout_bind_phone"), new BindPhoneFourFragment());
                    transaction.commit();
                }
            }else if (resultCode == 1001) {
                // Code 1001 is handed to ExitDialog along with the host activity instead of being
                // toasted.
                ExitDialog.getInstance().handleResponseCode(getActivity(), resultCode, msg);
            }else {
                ToastUtil.show(context, msg);
            }
        } catch (JSONException e) {
            Logger.error("BindPhoneThreeFragment", "SendCode 数据解析异常");
            e.printStackTrace();
        }

    }

    private void handleSendCodeResponse(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            int resultCode = obj.optInt("code");
            if (resultCode == 1) {
                JSONObject dataObj = obj.optJSONObject("data");
                int status = dataObj.optInt("status");
                // verify is stored even when status is not 1.
                int verify = dataObj.optInt("verify");

                if (status == 1) {
                    ToastUtil.show(context, "发送验证成功");
                }
                verifyType = verify;
            } else {
                String msg = obj.optString("msg");
                ToastUtil.show(context, msg);
            }
        } catch (JSONException e) {
            Logger.error("BindPhoneThreeFragment", "SendCode 数据解析异常");
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String result, String tag) {
        // Failures are only logged; the countdown keeps running, so a new send waits until it
        // ends.
        Logger.info("BindPhoneThreeFragment", "onFailure:  " + result);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex, String tag) {
        Logger.info("BindPhoneThreeFragment", "onCancelled:");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.error("BindPhoneThreeFragment", "onDestroy");
        // Stops further ticks after the fragment is gone; timer is null if no valid send click
        // happened.
        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            handler = null;
        }
    }

}
