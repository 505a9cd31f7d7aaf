/*
 * Final step of the pay-password flow: it collects a new security password twice and submits it
 * with the SMS code and phone number that the earlier step stored on SetLevel2PwdActivity. Text
 * watchers copy both inputs into pwd and repwd, and the confirm click validates them and posts the
 * request with the session token. On success, the shared callback closes the container, refreshes
 * the account context and notifies the account listener. On failure, it shows the server message
 * or, for code 1001, hands the response to ExitDialog.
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

import com.ixtalor.paysdk.activity.SetLevel2PwdActivity;
import com.ixtalor.paysdk.base.BaseFragment;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AccountManager;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 一级页面密码设置页
 */
public class SetLevel2PwdFourthFragment extends BaseFragment {

    private TextView confirmView;
    private EditText pwdEdit;
    private EditText repwdEdit;
    /**
     * Raw, untrimmed copies of the two inputs, so leading or trailing spaces count toward length
     * and equality.
     */
    private String pwd = "";
    private String repwd = "";
    /**
     * Stays empty until onCreateView reads the code from the host activity.
     */
    private String smsCode = "";

    HttpCallback callback = new HttpCallback() {

        @Override
        public void onSuccess(String result, String tag) {
            Logger.info("BindPhoneTwoFragment", tag + ":请求成功:" + result);
            // The user may have left the page before the reply came; nothing is left to update.
            if (getActivity() == null) {
                return;
            }

            // Only the "SetLevel2Pwd" tag is posted from this fragment, so other tags are logged
            // and ignored.
            if (tag.equals("SetLevel2Pwd")) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    // optInt gives 0 when "code" is missing, and that takes the generic failure
                    // branch below.
                    int code = json.optInt("code");
                    // On success: close the form back to the account page, toast, refresh the
                    // account context, clear both inputs, then notify the account listener. The
                    // listener must be non-null.
                    if (code == 1) {
                        SetLevel2PwdActivity activity = (SetLevel2PwdActivity) getActivity();
                        activity.accountContext.hideContainer();

                        ToastUtil.show(getActivity(), "设置成功");
                        activity.accountContext.refresh();

                        pwdEdit.setText("");
                        repwdEdit.setText("");
                        AccountManager.getInstance().getListener().onAction();

                    } else {
                        String msg = json.optString("msg");
                        // Code 1001 goes to ExitDialog with the server message instead of the
                        // failure toast, and the inputs are not cleared on that path.
                        if (code == 1001) {
                            ExitDialog.getInstance().handleResponseCode(getActivity(), code, msg);
                        } else {
                            // For any other code, the failure toast shows the server message, the
                            // account context is refreshed and both inputs are cleared so the user
                            // types them again.
                            SetLevel2PwdActivity activity = (SetLevel2PwdActivity) getActivity();
                            ToastUtil.show(getActivity(), "设置失败:" + msg);
                            activity.accountContext.refresh();
                            pwdEdit.setText("");
                            repwdEdit.setText("");
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is only printed: no toast, and the inputs
                    // keep their text.
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String tag) {
            Logger.info("BindPhoneTwoFragment", "onCancelled:");
        }

        @Override
        public void onError(String ex, String tag) {
            // Errors and cancellations are only logged, so the form stays as it was and the user
            // can tap confirm again.
            Logger.info("BindPhoneTwoFragment", tag + "--->onFailure:  " + ex);
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_fragment_set_level2_pwd_four"), container, false);

        pwdEdit = (EditText) view.findViewById(getViewId("xt_et_level2_pwd"));
        repwdEdit = (EditText) view.findViewById(getViewId("xt_et_level2_repwd"));


        confirmView = (TextView) view.findViewById(getViewId("xt_tv_set_level2_pwd_confirm"));
        pwd = pwdEdit.getText().toString();
        repwd = repwdEdit.getText().toString();
        // Declared final so the click listener below can read the mobile number from it. The cast
        // requires the host to be SetLevel2PwdActivity.
        final SetLevel2PwdActivity activity = (SetLevel2PwdActivity) getActivity();
        // Read once at view creation. The previous step stores the SMS code on the activity
        // through setSmsCode before replacing itself.
        smsCode = activity.getSmsCode();
        Logger.error("BindPhoneTwoFragment", "验证码:***");
        pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                pwd = pwdEdit.getText().toString();
            }
        });

        repwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                repwd = repwdEdit.getText().toString();
            }
        });


        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and the first failure wins: empty password, empty
                // confirmation, mismatch, then length. For example, "12345" typed twice passes the
                // equality check and is stopped by the length check, because 5 < 6.
                if (StringUtils.isEmptyOrNull(pwd)) {
                    ToastUtil.show(getActivity(), "请输入安全密码");
                } else if (StringUtils.isEmptyOrNull(repwd)) {
                    ToastUtil.show(getActivity(), "请再次输入安全密码");
                } else if (!pwd.equals(repwd)) {
                    ToastUtil.show(getActivity(), "两次输入的密码不一直");
                } else if(pwd.length() < 6 || repwd.length() < 6){
                    ToastUtil.show(getActivity(), "安全密码必须为6位数字");
                } else {
                    SessionModel session = SessionModel.getInstance();
                    // With no session or an empty token, the click does nothing and shows no
                    // toast.
                    if (session == null || StringUtils.isEmptyOrNull(session.getToken())) {
                        return;
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("pay_password", pwd);
                    // Sends the code as it was read at view creation. A later change on the
                    // activity is not picked up.
                    params.put("sms_code", smsCode);
                    params.put("token", session.getToken());
                    params.put("type", "modPayPassword");
                    // The phone number stored by the previous step through setMobile.
                    params.put("mobile", activity.getMobile());

                    HttpHelper.post(ApiUrls.SET_LEVEL2_PWD_URL, callback, params, "SetLevel2Pwd");
                }
            }
        });

        return view;
    }
}
