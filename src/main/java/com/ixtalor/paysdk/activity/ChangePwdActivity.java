/*
 * Lets a logged-in user change their password and then logs them out. The commit button checks the
 * three fields locally and posts the old, new and confirmation passwords with the session token.
 * On code 1 the callback takes a token from the reply's userInfo and posts a logout with it. A
 * successful logout reply hides the account container, calls stopFloating, logs out the local
 * session, finishes this activity and reports result code -5 through the exit listener from
 * XTApiFactory; a logout error hides the container and reports -6. Other codes go to ExitDialog
 * for 1001 and to a toast otherwise.
 */
package com.ixtalor.paysdk.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.open.XTExitResult;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class ChangePwdActivity extends XTBaseActivity {

    private LinearLayout backLayout;
    private TextView titleView;
    private EditText oldPwdEdit;
    private EditText newPwdEdit;
    private EditText reNewPwdEdit;
    private Button commitButton;

    /**
     * These are read only when commit is clicked and are not trimmed, so spaces count as part of a
     * password.
     */
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;

    /**
     * Filled from the "accountContext" extra; the back button and both logout handlers dereference
     * it.
     */
    AccountActivity accountActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_change_pwd"));

        backLayout = (LinearLayout) findViewById(getViewId("ll_back"));
        titleView = (TextView) findViewById(getViewId("xt_tv_title"));
        oldPwdEdit = (EditText) findViewById(getViewId("xt_old_pwd"));
        newPwdEdit = (EditText) findViewById(getViewId("xt_new_pwd"));
        reNewPwdEdit = (EditText) findViewById(getViewId("xt_re_new_pwd"));
        commitButton = (Button) findViewById(getViewId("xt_commit_change"));

        accountActivity = (AccountActivity) getIntent().getSerializableExtra("accountContext");

        titleView.setText("修改密码");

        //Listeners
        backLayout.setOnClickListener(new View.OnClickListener() {
            // Back hides the account container instead of finishing this activity.
            @Override
            public void onClick(View v) {
                //关闭个人中心
                accountActivity.hideContainer();
            }
        });

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read afresh on each click, so the checks always see the current text.
                oldPassword = oldPwdEdit.getText().toString();
                newPassword = newPwdEdit.getText().toString();
                confirmPassword = reNewPwdEdit.getText().toString();
                // The checks stop at the first failure. Example: new "abc12345" with confirmation
                // "abc1234" stops at the mismatch toast and never reaches the format check.
                if (oldPassword.isEmpty()) {
                    ToastUtil.show(ChangePwdActivity.this, "请输入原密码");
                } else if (newPassword.isEmpty()) {
                    ToastUtil.show(ChangePwdActivity.this, "请输入新密码");
                } else if (confirmPassword.isEmpty()) {
                    ToastUtil.show(ChangePwdActivity.this, "请输入确认新密码");
                } else if(!newPassword.equals(confirmPassword)) {
                    ToastUtil.show(ChangePwdActivity.this, "两次输入的新密码不一致");
                } else if(!AppUtils.isValidUsername(newPassword) || !AppUtils.isValidUsername(confirmPassword)) {
                    ToastUtil.show(ChangePwdActivity.this, "输入密码格式错误");
                }else {
                    SessionModel sessionModel = SessionModel.getInstance();
                    // Without a session or a token the click does nothing and shows no message.
                    if (null == sessionModel || StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                        return;
                    }

                    Map<String,String> httpParams = new HashMap<>();
                    httpParams.put("token",sessionModel.getToken());
                    httpParams.put("old_password",oldPassword);
                    httpParams.put("new_password",newPassword);
                    httpParams.put("new_again_password",confirmPassword);

                    // The "changePassword" tag is what onSuccess matches to handle this reply.
                    HttpHelper.post(ApiUrls.CHANGE_PASSWORD,callback,httpParams,"changePassword");
                }
            }
        });
    }

    HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String result, String type) {

            if (type.equals("changePassword")){
                //修改密码
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A missing code reads as 0 and takes the failure branch.
                    int code = jsonObject.optInt("code");
                    if (code == 1){
                        Logger.info("ChangePwdActivity",type + "修改密码成功");
                        JSONObject dataJson = jsonObject.optJSONObject("data");
                        JSONObject userInfoJson = dataJson.optJSONObject("userInfo");
                        // The logout is sent with the token from this reply, not the one held by
                        // the session.
                        String token = userInfoJson.optString("token");

                        Map<String,String> httpParams = new HashMap<>();
                        httpParams.put("token",token);
                        // The logout request is sent only after a successful change, with its own
                        // callback and the tag "Logout".
                        HttpHelper.post(ApiUrls.LOGOUT,new HttpCallback(){
                            @Override
                            public void onSuccess(String result, String type) {
                                //注销成功，处理
                                accountActivity.hideContainer();
                                // The container is hidden before the session is logged out and
                                // this activity finished.
                                Log.e("ChangePwdActivity", "修改密码完成注销成功");
                                //官方浮标停止显示
                                XTApiFactory.getInstance().stopFloating(ChangePwdActivity.this);
                                // The local logout runs only if the session still holds a token.
                                SessionModel sessionModel = SessionModel.getInstance();
                                if (null != sessionModel && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                                    sessionModel.logout(ChangePwdActivity.this);
                                }

                                //提示
                                ToastUtil.show(ChangePwdActivity.this,"修改密码成功请重新登录");
                                //关闭当前页面
                                finish();
                                //回调CP
                                XTExitResult exitResult = new XTExitResult();
                                // -5 is reported after a completed logout and -6 after a logout
                                // error, so the listener can tell the two apart; the result
                                // carries only mResultCode.
                                exitResult.mResultCode = -5;
                                XTApiFactory.getInstance().getExitFromPersonInfo().onExitFinish(exitResult);
                            }

                            // On cancellation nothing is reported and the container stays open.
                            @Override
                            public void onCancelled(Callback.CancelledException cex, String type) {
                            }

                            @Override
                            public void onError(String result, String type) {
                                // On a logout error the local session is left as it is; only the
                                // container is hidden and -6 reported.
                                accountActivity.hideContainer();
                                //注销异常，回调CP
                                XTExitResult exitResult = new XTExitResult();
                                exitResult.mResultCode = -6;
                                XTApiFactory.getInstance().getExitFromPersonInfo().onExitFinish(exitResult);
                            }
                        },httpParams,"Logout");

                    }else {
                        String msg = jsonObject.optString("msg");
                        // Code 1001 goes to ExitDialog with the message; every other failure is
                        // logged and toasted.
                        if (code == 1001){
                            ExitDialog.getInstance().handleResponseCode(ChangePwdActivity.this,code,msg);
                        }else {
                            Logger.info("ChangePwdActivity",type+":修改密码失败:"+msg);
                            ToastUtil.show(ChangePwdActivity.this,"修改密码失败:"+msg);
                        }
                    }

                } catch (JSONException e) {
                    // A parse error only prints a stack trace; no logout is attempted.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String type) {
            Logger.info("ChangePwdActivity","onCancelled:");
        }

        @Override
        public void onError(String result, String type) {
            // Request errors are only logged, and the form keeps what was entered.
            Logger.info("ChangePwdActivity",type + "--->onFailure" + result);
        }
    };
}
