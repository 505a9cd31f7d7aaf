/*
 * Collects a new password twice and posts it to the pay-password endpoint, along with the SMS code
 * and mobile number that the hosting SetLevel2PwdActivity holds. Text watchers copy each input
 * into a field as the user types, and the click handler checks those fields rather than the views.
 * The click handler sends a request only when every local check passes and the session has a
 * token. The shared callback then parses the reply by its tag and does one of three things: it
 * closes the form, hands code 1001 to ExitDialog, or shows the failure and clears both inputs.
 * Both the setup and the callback cast the activity to SetLevel2PwdActivity, so the fragment must
 * be hosted by it.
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
 * 设置二级密码页面
 */

public class SetLevel2PwdFragment extends BaseFragment {

    private EditText pwdInput;
    private EditText rePwdInput;
    private TextView confirmButton;
    /**
     * These fields mirror the two inputs and start empty. onCreateView seeds them from the
     * inflated views, the watchers keep them current, and only the click handler reads them.
     */
    private String password="";
    private String rePassword="";
    /**
     * Read once in onCreateView from activity.getSmsCode() and sent as "sms_code" with the request.
     */
    private String smsCode="";

    /**
     * One callback serves the requests this fragment posts and tells the replies apart by the tag
     * given to HttpHelper.post. Only "SetLevel2Pwd" is handled. Cancelled and failed requests are
     * only logged, so the inputs keep what the user typed.
     */
    HttpCallback callback=new HttpCallback() {
        @Override
        public void onSuccess(String result, String tag) {
            Logger.info("BindPhoneTwoFragment", tag+":请求成功:"+result);
            // The user may have left the page before the reply came; nothing is left to update.
            if (getActivity() == null) {
                return;
            }
            if (tag.equals("SetLevel2Pwd")) {
                try {
                    // The reply is a JSON object with an integer "code" and a "msg". A body that
                    // is not JSON ends in the catch below, and the user is shown nothing.
                    JSONObject jsonObject = new JSONObject(result);
                    jsonObject.optJSONObject("data");
                    int code = jsonObject.optInt("code");
                    // On success the form closes back to the account page before the toast and
                    // onRequestFinished. The account listener is notified last, after the inputs
                    // are cleared.
                    if (code == 1) {
                        SetLevel2PwdActivity activity = (SetLevel2PwdActivity) getActivity();
                        activity.accountContext.hideContainer();
                        ToastUtil.show(getActivity(), "设置成功");
                        activity.accountContext.onRequestFinished();
                        pwdInput.setText("");
                        rePwdInput.setText("");
                        AccountManager.getInstance().getListener().onAction();


                    } else {
                        String msg = jsonObject.optString("msg");
                        // Code 1001 goes to ExitDialog together with the server message, in place
                        // of the plain failure toast.
                        if (code == 1001) {
                            ExitDialog.getInstance().handleResponseCode(getActivity(), code, msg);
                        } else {
                            // For any other code, the user sees the server message and the host is
                            // told the request is over. Clearing both inputs fires the watchers,
                            // which set password and rePassword back to "", so the user must type
                            // both again.
                            SetLevel2PwdActivity activity = (SetLevel2PwdActivity) getActivity();
                            ToastUtil.show(getActivity(), "设置失败:" + msg);
                            activity.accountContext.onRequestFinished();
                            pwdInput.setText("");
                            rePwdInput.setText("");
                        }
                    }
                } catch (JSONException e) {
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
            Logger.info("BindPhoneTwoFragment", tag+"--->onFailure:  "+ex);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle saveInstance) {
        // The layout and the view ids are resolved from string names through the BaseFragment
        // helpers getLayoutRes and getViewId.
        View view=inflater.inflate(getLayoutRes("xt_fragment_set_level2_pwd_two"),container,false);

        pwdInput= (EditText) view.findViewById(getViewId("xt_et_level2_pwd"));
        rePwdInput= (EditText) view.findViewById(getViewId("xt_et_level2_repwd"));
        confirmButton= (TextView) view.findViewById(getViewId("xt_tv_set_level2_pwd_confirm"));
        // Seed the fields from whatever the inputs hold right after inflation, so the checks see
        // the current text even if no watcher has fired yet.
        password=pwdInput.getText().toString();
        rePassword=rePwdInput.getText().toString();

        // The reference is kept final so the click handler can read the mobile number from the
        // same activity later.
        final SetLevel2PwdActivity activity= (SetLevel2PwdActivity) getActivity();
        smsCode=activity.getSmsCode();

        pwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                password=pwdInput.getText().toString();
            }
        });

        rePwdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                rePassword=rePwdInput.getText().toString();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order and stop at the first failure, each with its own toast:
                // both fields filled, both equal, then at least six characters. For example,
                // "12345" typed twice passes the first three checks and stops at the length check.
                if (StringUtils.isEmptyOrNull(password)){
                    ToastUtil.show(getActivity(),"请输入安全密码");
                    return;
                }
                if (StringUtils.isEmptyOrNull(rePassword)){
                    ToastUtil.show(getActivity(),"请再次输入安全密码");
                    return;
                }
                if (!password.equals(rePassword)){
                    ToastUtil.show(getActivity(),"两次输入的密码不一直");
                    return;
                }
                if (password.length()<6 || rePassword.length()<6){
                    ToastUtil.show(getActivity(),"安全密码必须为6位数字");
                    return;
                }
                SessionModel sessionModel=SessionModel.getInstance();
                // With no session or an empty token, the click does nothing: no request is sent
                // and no toast is shown.
                if (sessionModel!=null && !StringUtils.isEmptyOrNull(sessionModel.getToken())){
                    HashMap<String,String> params=new HashMap<>();
                    params.put("pay_password",password);
                    params.put("sms_code",smsCode);
                    params.put("token",sessionModel.getToken());
                    // The fixed type value and the SMS code read from the activity travel with the
                    // password. The tag "SetLevel2Pwd" is what the callback matches on.
                    params.put("type","modPayPassword");
                    params.put("mobile",activity.getMobile());
                    HttpHelper.post(ApiUrls.SET_PAY_PASSWORD_URL, callback, params, "SetLevel2Pwd");
                }
            }
        });
        return view;
    }
}
