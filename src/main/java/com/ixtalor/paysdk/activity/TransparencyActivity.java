/*
 * Runs the SDK's account screen: login, one-click and phone registration, password reset by SMS
 * code, and sub-account selection. Each one runs in a dialog whose callbacks are listener fields
 * of this activity. Server calls go through HttpHelper.post with a flag string. Login and register
 * use their own callbacks, and requestCallback sends every other reply to a handler according to
 * that flag. A successful login fills the SessionModel singleton, saves the credentials as a login
 * record and fetches the sub-account list. Choosing a sub-account closes the activity and starts
 * the floating view. Shared state includes pendingPassword, canSendCode, sendCodeTimer and
 * recordPopupShowing.
 */
package com.ixtalor.paysdk.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.open.XTUserResult;
import com.ixtalor.paysdk.adapter.LoginRecordAdapter;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.dialog.AddSubAccountDialog;
import com.ixtalor.paysdk.dialog.ForgetPasswordDialog;
import com.ixtalor.paysdk.dialog.PhoneRegisterDialog;
import com.ixtalor.paysdk.dialog.PlatformLoginDialog;
import com.ixtalor.paysdk.dialog.PlatformRegisterDialog;
import com.ixtalor.paysdk.dialog.SetPhoneRegisterPasswordDialog;
import com.ixtalor.paysdk.dialog.SubAccountDialog;
import com.ixtalor.paysdk.dialog.VerificationCodeDialog;
import com.ixtalor.paysdk.listener.AccountSubmitCallback;
import com.ixtalor.paysdk.listener.CaptchaCallback;
import com.ixtalor.paysdk.listener.LoginSubmitCallback;
import com.ixtalor.paysdk.listener.CredentialsCallback;
import com.ixtalor.paysdk.listener.AddSubAccountCallback;
import com.ixtalor.paysdk.listener.FieldUpdateCallback;
import com.ixtalor.paysdk.listener.NamePasswordCallback;
import com.ixtalor.paysdk.model.SubAccountBean;
import com.ixtalor.paysdk.model.UserInfoListBean;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.model.pay.ChannelAndGameInfo;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.CountdownTimer;
import com.ixtalor.paysdk.util.LoadingDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * 登录、注册等透明窗
 */
public class TransparencyActivity extends XTBaseActivity {
    /**
     * Static reference to the most recently created instance, set in onCreate; nothing in this
     * class resets it after finish.
     */
    public static TransparencyActivity instance;
    // 加载框
    private LoadingDialog loadingDialog;
    /**
     * Filled from the first stored login record in showLoginDialog and left empty when there is
     * none; also passed as the account into the set-password and forget-password dialogs.
     */
    private String savedUsername = "";
    /**
     * Paired with savedUsername and used only to prefill the login dialog.
     */
    private String savedPassword = "";
    /**
     * Time of the last accepted login submission, used to throttle repeated taps.
     */
    private long lastLoginClickTime = 0;

    /**
     * Accepts a submission only if more than 1000 ms have passed since the last accepted one. For
     * example, with the last at 5000 ms, a tap at 5600 ms (diff 600) is ignored and one at 6100 ms
     * (diff 1100) proceeds. The timestamp is updated before validation, so a submission that fails
     * validation still starts a new one-second window.
     */
    LoginSubmitCallback loginListener = new LoginSubmitCallback() {
        @Override
        public void onLoginSubmitted(String username, String password, boolean isLoggedIn) {
            Logger.warn("TransparencyActivity", "登录");
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - lastLoginClickTime;
            if (timeDiff > 1000) {
                lastLoginClickTime = System.currentTimeMillis();
                // validateInput shows its own toast on failure, so nothing more is needed here
                // when it returns false.
                if (validateInput(username, password).booleanValue()) {
                    login(username, password);
                }
            }
        }
    };

    // 点击关闭
    View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.warn("TransparencyActivity", "关闭");
            // Closing the login dialog ends the whole activity, not just the dialog.
            exitPage();
        }
    };

    // 注册登录框
    private PlatformLoginDialog platformLoginDialog;
    // 一键注册
    private PlatformRegisterDialog platformRegisterDialog;

    // 发送验证码的倒计时
    private CountdownTimer sendCodeTimer;
    // 检测用户是否可以进行下一步操作。例如，如果用户正在发送验证码，则他们应该在完成该过程之前不能再次发送验证码。
    private Boolean canSendCode = true;

    // 发送按钮
    private TextView codeButton;
    //---------------------------记录显示效果-------------------------------
    private PopupWindow recordPopup;
    /**
     * Tracks whether the login-record dropdown is open. recordToggleListener sets it, and the
     * popup's dismiss listener clears it, so it stays in step however the popup closes.
     */
    private boolean recordPopupShowing = false;

    // 一键注册监听器
    View.OnClickListener oneKeyRegisterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.warn("TransparencyActivity", "一键注册");
            showPlatformRegisterDialog();
        }
    };
    // 手机注册
    private PhoneRegisterDialog phoneRegisterDialog;

    // 手机注册监听器
    View.OnClickListener phoneRegisterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.warn("TransparencyActivity", "手机注册");
            showPhoneRegisterDialog();
        }
    };
    // 重置密码框
    private ForgetPasswordDialog forgetPasswordDialog;
    // 验证码对话框
    private VerificationCodeDialog verificationCodeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Created before showLoginDialog because login() shows this dialog and both login
        // callbacks dismiss it.
        loadingDialog = new LoadingDialog(this);
        // Every flow starts from the login dialog; the other dialogs open from its buttons.
        showLoginDialog();
    }

    // 忘记密码监听器
    View.OnClickListener forgetPasswordListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.warn("TransparencyActivity", "忘记密码");
            // Password reset is two steps: this dialog collects phone and SMS code, then
            // forgetPasswordNextListener opens ForgetPasswordDialog with them.
            showVerificationCodeDialog();
        }
    };
    /**
     * Password from the most recent register call. handleRegisterResult uses it to log in
     * automatically once registration succeeds. Each register call overwrites it, so two
     * registrations in flight share one value.
     */
    private String pendingPassword = "";




    /**
     * Builds the login-record dropdown under the account field. The field's parent must be a
     * LinearLayout, or the cast throws. The popup takes the parent's current width, so the field
     * must already be laid out.
     */
    private void showRecordPopup(EditText accountInput, EditText passwordInput) {
        // 创建一个布局充气器，用于将布局文件解析为 View 对象
        View popupView = LayoutInflater.from(this).inflate(getLayoutId("xt_popwind_login_record"), null);

        ListView list = (ListView) popupView.findViewById(getViewId("list"));

        // Fills the list before the popup exists, but the item-click handler installed here reads
        // recordPopup only when clicked, after it has been assigned below.
        fillRecordList(list, accountInput, passwordInput);
        LinearLayout panelLayout = (LinearLayout) accountInput.getParent();

        // 创建一个 PopupWindow 对象
        recordPopup = new PopupWindow(this);

        // 设置 PopupWindow 的布局文件
        recordPopup.setContentView(popupView);
        // 设置 PopupWindow 的宽度
        recordPopup.setWidth(panelLayout.getWidth());
        // 设置 PopupWindow 的高度，这里设置为自适应内容的高度
        recordPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // 设置 PopupWindow 是否可以点击窗口外部
        recordPopup.setOutsideTouchable(false);
        // 设置 PopupWindow 的背景
        recordPopup.setBackgroundDrawable(new BitmapDrawable());

        // 显示 PopupWindow，使其锚点位于输入框所在布局的正下方，偏移量为 [0,10]
        recordPopup.showAsDropDown(panelLayout, 0, 10);

        // 设置 PopupWindow 的 OnDismissListener 监听器
        recordPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Clears the flag however the popup closes, so the next toggle opens it again
                // instead of trying to dismiss it.
                recordPopupShowing = false;
            }
        });
    }





    /**
     * Reads back the credentials that login() wrote to preferences and stores them as a login
     * record. It is called only after a successful login reply, so the stored pair is the one that
     * just succeeded.
     */
    private void saveAccount() {
        String username = preferenceHelper.getString("user_name","");
        String password = preferenceHelper.getString("password","");
        AppUtils.saveLoginRecord(preferenceHelper, username, password);
    }

    // 点击验证码的监听器
    FieldUpdateCallback sendCodeListener = new FieldUpdateCallback() {


        // Shared by the phone-register and verification-code dialogs for their send-code buttons.
        @Override
        public void onFieldUpdated(String username, String mobile, TextView sendButton, String type) {
            // The countdown timer updates this view, so it must be set before any timer tick or
            // finish runs.
            codeButton = sendButton;
            // Must run before onSendCodeClick, which calls startTimer on the timer this rebuilds.
            startSendCodeTimer();
            onSendCodeClick(username, mobile, type);
        }
    };

    /**
     * Holds data.verify from a successful SendCode reply, converted to a string.
     */
    private String verifyId = "";

    /**
     * Second step of phone registration. Submitting goes to phoneRegisterPasswordListener, and
     * back closes every verification-related dialog through dismissAllListener.
     */
    private void showSetPasswordDialog(String phone, String code, String username) {
        setPhoneRegisterPasswordDialog = new SetPhoneRegisterPasswordDialog.SetPhoneRegisterPasswordDialogBuilder()
                .setPhone(phone)
                .setCode(code)
                .setAccount(username)
                .setSubmitCallback(phoneRegisterPasswordListener)
                .setBackListener(dismissAllListener)
                .show(this, getFragmentManager());
    }

    private SetPhoneRegisterPasswordDialog setPhoneRegisterPasswordDialog;

    // 手机号码注册监听器
    CredentialsCallback phoneRegisterNextListener = new CredentialsCallback() {
        @Override
        public void onCredentials(String phone, String code) {

            // The checks run in order: empty phone, phone format, empty code. The first failure
            // shows its toast and stops.
            if (phone.isEmpty()) {
                ToastUtil.show(TransparencyActivity.this, "请输入手机号码");
                return;
            }
            if (!AppUtils.isValidPhone(phone)) {
                ToastUtil.show(TransparencyActivity.this, "手机号码格式不正确");
                return;
            }
            if (code.isEmpty()) {
                ToastUtil.show(TransparencyActivity.this, "请输入验证码");
                return;
            }
            // Passes savedUsername as the account, which is the first stored login record or an
            // empty string.
            showSetPasswordDialog(phone,code,savedUsername);

        }
    };




    // 设置密码监听器
    AccountSubmitCallback phoneRegisterPasswordListener = new AccountSubmitCallback() {


        // Validates the two password fields in order: first empty, second empty, then mismatch.
        // Each failure shows its own toast.
        @Override
        public void onAccountSubmitted(String password, String confirmPassword, String mobile, String smsCode, String username) {
            if (password == null || password.equals("")) {
                ToastUtil.show(TransparencyActivity.this, "请设置密码");
                return;
            }
            if (confirmPassword == null || confirmPassword.equals("")) {
                ToastUtil.show(TransparencyActivity.this, "请再次输入密码");
                return;
            }
            if (!password.equals(confirmPassword)) {
                ToastUtil.show(TransparencyActivity.this, "两次密码不一致");
                return;
            }
            // Flag 2 makes register send the phone number as mobile with the SMS code and an empty
            // username. confirmPassword equals password at this point.
            register(mobile,confirmPassword,smsCode,2);

        }

    };


    // 重置密码监听器
    AccountSubmitCallback completeResetListener = new AccountSubmitCallback() {


        // Uses the same three password checks as registration, with reset-specific messages.
        @Override
        public void onAccountSubmitted(String password, String confirmPassword, String mobile, String smsCode, String username) {
            if (password == null || password.equals("")) {
                ToastUtil.show(TransparencyActivity.this, "请输入新密码");
                return;
            }
            if (confirmPassword == null || confirmPassword.equals("")) {
                ToastUtil.show(TransparencyActivity.this, "请再次输入新密码");
                return;
            }
            if (!password.equals(confirmPassword)) {
                ToastUtil.show(TransparencyActivity.this, "两次密码不一致");
                return;
            }
            Logger.error("TransparencyActivity", "completeClick");
            // The mobile, SMS code and username come from ForgetPasswordDialog, which received
            // them from the verification step.
            changePassword(password, confirmPassword,mobile,smsCode,username);

        }

    };

    // 一键注册提交监听器
    NamePasswordCallback platformRegisterListener = new NamePasswordCallback() {

        @Override
        public void onNamePasswordFilled(String username, String password) {
            // Applies the 6–15 character rule to both fields before a username registration (flag
            // 1, no SMS code).
            if (validateInput(username, password).booleanValue()) {
                register(username, password,"",1);
            }
        }

    };


    // 点击返回按钮的监听器实现
    View.OnClickListener backListener = new View.OnClickListener() {

        // Used as the one-click register dialog's back action; it finishes the whole activity.
        @Override
        public void onClick(View v) {
            exitPage();
        }
    };


    // 点击关闭监听器
    View.OnClickListener dismissRegisterListener = new View.OnClickListener() {

        // Closes only the one-click register dialog and leaves the login dialog underneath.
        @Override
        public void onClick(View v) {
            if (platformRegisterDialog != null) {
                platformRegisterDialog.dismiss();
            }
        }
    };

    /**
     * Back action for the SMS flows. It dismisses every verification, phone-register, reset and
     * set-password dialog that has been created. Dialog fields are never set back to null, so each
     * later call dismisses them again.
     */
    View.OnClickListener dismissAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (verificationCodeDialog != null) {
                verificationCodeDialog.dismiss();
                // Cancelling the countdown and resetting canSendCode lets a dialog opened later
                // send a code straight away.
                if (sendCodeTimer != null) {
                    sendCodeTimer.cancel();
                    canSendCode = true;
                }
            }

            if (phoneRegisterDialog != null) {
                if (sendCodeTimer != null) {
                    sendCodeTimer.cancel();
                    canSendCode = true;
                }
                phoneRegisterDialog.dismiss();
            }

            if (forgetPasswordDialog != null) {
                forgetPasswordDialog.dismiss();
            }
            if (setPhoneRegisterPasswordDialog != null) {
                setPhoneRegisterPasswordDialog.dismiss();
            }
        }
    };


    // 返回上一页面
    private void exitPage() {
        finish();
        Logger.warn("TransparencyActivity", "退出当前页面");
    }

    /**
     * Checks in order: username empty, password empty, username format, password format. It toasts
     * the first failure and returns false; it returns true only when all four pass. For example,
     * "abc12" fails the username format at 5 characters, while "player_01" with "pass1234" passes.
     */
    public Boolean validateInput(String name, String password) {
        if (!StringUtils.isEmptyOrNull(name)) {
            if (!StringUtils.isEmptyOrNull(password)) {
                // The whole string must be 6 to 15 ASCII letters, digits or underscores; other
                // characters, spaces included, fail.
                Pattern p = Pattern.compile("^[a-zA-Z0-9_]{6,15}$");
                Matcher nameMatcher = p.matcher(name);
                Matcher passwordMatcher = p.matcher(password);
                boolean nameValid = nameMatcher.matches();
                boolean passwordValid = passwordMatcher.matches();
                if (nameValid) {
                    if (passwordValid) {
                        return true;
                    } else {
                        ToastUtil.show(this, "密码请输入6-15位数字或英文字母");
                    }
                } else {
                    ToastUtil.show(this, "用户名请输入6-15位数字或英文字母");
                }
            } else {
                ToastUtil.show(this, "密码不能为空");
            }
        } else {
            ToastUtil.show(this, "用户名不能为空");
        }
        return false;
    }

    /**
     * Cancel action for the sub-account dialog; it deliberately does nothing here.
     */
    View.OnClickListener emptyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    private SubAccountDialog subAccountDialog;

    AddSubAccountCallback addSubAccountCallback = new AddSubAccountCallback() {


        @Override
        public void onAddSubAccount(String nickName) {
            // An empty or null nickname makes registerPlayAccount generate one.
            registerPlayAccount(nickName);
        }

    };
    private AddSubAccountDialog addSubAccountDialog;
    View.OnClickListener addSubAccountListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.info("TransparencyActivity", "添加小号");
            showAddSubAccountDialog();
        }
    };
    /**
     * Reports error code -1 with an empty uid to the game's login callback, if one is registered,
     * then finishes the activity. Network errors for login, register and the first sub-list
     * request lead here.
     */
    public void onLoginFailed() {

        XTUserResult userResult=new XTUserResult();
        userResult.setmErrCode(-1);
        userResult.setUid("");
        if (XTApiFactory.getInstance().getLoginCallback()!=null){
            XTApiFactory.getInstance().getLoginCallback().onFinish(userResult);
        }

        exitPage();

    }

    /**
     * Creates a sub-account for the current session. Without a session token it returns quietly
     * and sends nothing.
     */
    private void registerPlayAccount(String nickname) {
        SessionModel session = SessionModel.getInstance();
        if (session == null || StringUtils.isEmptyOrNull(session.getToken())) return;
        Map<String, String> params = new HashMap<>();
        params.put("token", session.getToken());
        if (nickname == null || nickname.equals("")) {
            long nowtime = System.currentTimeMillis();
            String time = nowtime + "";
            // The generated nickname is the prefix plus six digits of the current millisecond
            // time, dropping its last digit. For example, time "1234567890123" (length 13) gives
            // substring(6, 12) = "789012".
            nickname = "3011sy" + time.substring(time.length() - 7, time.length() - 1);
        }
        params.put("nickname", nickname);
        // The reply reaches requestCallback under the flag UserPlayRegister; on success that
        // closes the dialogs and refetches the list.
        HttpHelper.post(ApiUrls.USER_PLAY_REGISTER, requestCallback, params, "UserPlayRegister");
    }
    /**
     * Only login() uses this callback. Each outcome dismisses the loading dialog that login()
     * showed. A network error also reports a failed login and closes the activity, but a cancel
     * leaves the screen open.
     */
    HttpCallback loginCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result, String flag) {
            Logger.info("TransparencyActivity", flag + ":请求成功");
            loadingDialog.dismiss();
            handleLoginResult(result);
        }

        @Override
        public void onError(String ex, String flag) {
            Logger.info("TransparencyActivity", flag + "--->onFailure:  " + ex);
            loadingDialog.dismiss();
            ToastUtil.show(TransparencyActivity.this, "网络异常");
            onLoginFailed();
        }


        @Override
        public void onCancelled(Callback.CancelledException cex, String flag) {
            loadingDialog.dismiss();
            Logger.info("TransparencyActivity", "onCancelled:");
        }

    };

    /**
     * Callback for register(); it shows no loading dialog. A network error is reported to the game
     * as a failed login and ends the activity.
     */
    HttpCallback registerCallback = new HttpCallback() {

        @Override
        public void onSuccess(String result, String flag) {
            Logger.info("TransparencyActivity", flag + ":请求成功");
            // Reads pendingPassword at reply time, so it holds the value from the latest register
            // call.
            handleRegisterResult(result, pendingPassword);
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String flag) {
            Logger.info("TransparencyActivity", "onCancelled:");
        }

        @Override
        public void onError(String ex, String flag) {
            Logger.info("TransparencyActivity", flag + "--->onFailure:  " + ex);
            ToastUtil.show(TransparencyActivity.this, "网络异常");
            onLoginFailed();

        }

    };

    /**
     * Stores the password first so the reply handler can log in with it. The account string is
     * checked with AppUtils.isValidPassword, and a failure only shows a toast. Flag 1 sends the
     * account as username, and flag 2 sends it as mobile with the SMS code. Any other flag sends
     * only the password, email and promote fields.
     */
    private void register(String account, String password,String smsCode,int flag) {
        pendingPassword = password;
        Logger.warn("TransparencyActivity","string_name = "+ account);

        Map<String, String> params = new HashMap<>();
        if (AppUtils.isValidPassword(account)) {
            if (flag==1){
                params.put("mobile", "");
                params.put("sms_code", "");
                params.put("username", account);
            }else if (flag==2){
                params.put("mobile",  account);
                params.put("sms_code", smsCode);
                params.put("username", "");
            }

            params.put("password", password);
            params.put("email", "");
            // The channel id and name come from the ChannelAndGameInfo singleton, so they must be
            // set before registration.
            params.put("promote_id", ChannelAndGameInfo.getInstance().getChannelId());
            params.put("promote_account", ChannelAndGameInfo.getInstance().getChannelName());
            HttpHelper.post(ApiUrls.REGISTER, registerCallback, params, "Register");
        } else {
            ToastUtil.show(TransparencyActivity.this, "账号格式错误！");
        }
    }



    /**
     * confirmPassword is already known to equal password and is not sent. The reply is handled
     * under the flag ChangePassword.
     */
    private void changePassword(String password, String confirmPassword,String mobile,String smsCode,String username) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("sms_code", smsCode);
        params.put("password", password);
        params.put("username", username);
        HttpHelper.post(ApiUrls.CHANGE_PASSWORD, requestCallback, params, "ChangePassword");
    }

    private void login(String username, String password) {
        Logger.warn("TransparencyActivity","string_name = "+ username);
        // Stays visible until loginCallback gets a success, error or cancel.
        loadingDialog.show();//主动弹框
        //保存基础用户信息(账号密码)到本地
        preferenceHelper.save("user_name",username);
        preferenceHelper.save("password",password);

        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        HttpHelper.post(ApiUrls.LOGIN, loginCallback, params, "Login");
    }

    private void showAddSubAccountDialog() {
        addSubAccountDialog = new AddSubAccountDialog.Builder().setCallback(addSubAccountCallback).show(this, getFragmentManager());
    }

    /**
     * Adds username only when it is non-empty. The type is whatever the dialog passed through
     * sendCodeListener.
     */
    private void sendVerificationCode(String username, String mobile, String flag) {
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("type", flag);
        if (!StringUtils.isEmptyOrNull(username)) {
            params.put("username", username);
        }
        // Blocks further sends until handleSendCodeResult or the timer's onFinish sets it back to
        // true.
        canSendCode = false;//显示不可点击
        HttpHelper.post(ApiUrls.SEND_CODE, requestCallback, params, "SendCode");
    }

    /**
     * Final reset step; it is prefilled with the phone, code and account gathered earlier. Submit
     * goes to completeResetListener.
     */
    private void showForgetPasswordDialog(
            String mobile, String smsCode,
            String username) {
        forgetPasswordDialog = new ForgetPasswordDialog.Builder()
                .setListener(completeResetListener)
                .setCancelListener(dismissAllListener)
                .setPhone(mobile)
                .setAccount(username)
                .setCode(smsCode)
                .show(this, getFragmentManager());
    }

    /**
     * The reply is handled under the flag GetSubList. A network error there ends the activity
     * through onLoginFailed.
     */
    private void requestSubList(String token) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        HttpHelper.post(ApiUrls.GET_SUB_LIST, requestCallback, params, "GetSubList");
    }

    /**
     * Passes the raw reply JSON to the dialog to parse. Submitting a choice runs
     * startFloatingListener, and cancel does nothing.
     */
    private void showSubAccountDialog(String subListJson) {
        subAccountDialog = new SubAccountDialog.Builder()
                .setSubAccountData(subListJson)
                .setAddAccountListener(addSubAccountListener)
                .setSubmitListener(startFloatingListener)
                .setCancelListener(emptyClickListener)
                .show(this, getFragmentManager());
    }

    private void showLoginDialog() {
        // Which stored record prefills the dialog depends on the iteration order of the map
        // AppUtils returns.
        Map<String, String> records = AppUtils.getLoginRecords(preferenceHelper);
        if (records != null && !records.isEmpty()) {
            savedUsername = records.keySet().iterator().next();
            savedPassword = records.get(savedUsername);
        }

        platformLoginDialog = new PlatformLoginDialog.PlatformLoginDialogBuilder()
                .setAccount(savedUsername)
                .setPassword(savedPassword)
                .setLoginCallback(loginListener)
                .setForgetPasswordListener(forgetPasswordListener)
                .setRegisterListener(oneKeyRegisterListener)
                .setPhoneRegisterListener(phoneRegisterListener)
                .setCloseListener(closeListener)
                .setDropDownCallback(recordToggleListener)
                .show(this, getFragmentManager());
    }

    /**
     * Toggles the record dropdown when the login dialog's arrow is tapped: it closes the dropdown
     * if it is open and builds a fresh one otherwise.
     */
    CaptchaCallback recordToggleListener = new CaptchaCallback() {

        @Override
        public void onCaptchaRefresh(ImageView downIcon, EditText accountInput, EditText passwordInput) {
            Logger.warn("TransparencyActivity", "查看历史登录账号记录");
            if (recordPopupShowing) {
                if (recordPopup != null) {
                    recordPopup.dismiss();
                }
                recordPopupShowing = false;
            } else {
                showRecordPopup(accountInput, passwordInput);
                recordPopupShowing = true;
            }
        }
    };


    /**
     * On code 1, shows success and closes the reset and verification dialogs, and stops the
     * countdown so codes can be sent again. On any other code, shows the server's msg. A JSON
     * parse error is only logged.
     */
    private void handleChangePasswordResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 1) {
                String token = jsonObject.optJSONObject("data").optJSONObject("userInfo").optString("token");
                ToastUtil.show(TransparencyActivity.this, "重置密码成功");
                Map<String, String> params = new HashMap<>();
                params.put("token", token);
                if (forgetPasswordDialog != null) {
                    forgetPasswordDialog.dismiss();
                }
                if (verificationCodeDialog != null) {
                    verificationCodeDialog.dismiss();
                    if (sendCodeTimer != null) {
                        sendCodeTimer.cancel();
                        canSendCode = true;
                    }
                }

            } else {
                ToastUtil.show(TransparencyActivity.this, "重置密码失败：" + jsonObject.optString("msg"));
            }

        } catch (JSONException e) {
            Logger.error("TransparencyActivity", "修改密码 数据解析异常");
            e.printStackTrace();
        }
    }

    /**
     * Handles the first sub-account list after login. A non-empty list closes the register dialog
     * and shows the chooser with the raw reply. An empty or missing list starts automatic creation
     * of one sub-account under UserPlayRegister2. A code other than 1 does nothing, so the login
     * dialog stays open.
     */
    private void handleSubListResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 1) {
                JSONObject data = jsonObject.optJSONObject("data");
                JSONArray subList = data.optJSONArray("subList");
                if (subList != null && subList.length() > 0) {
                    List<SubAccountBean> list = new ArrayList<>();
                    for (int i = 0; i < subList.length(); i++) {
                        JSONObject o = subList.optJSONObject(i);
                        SubAccountBean subAccountVo = new SubAccountBean();
                        subAccountVo.setGameId(o.optInt("game_id"));
                        subAccountVo.setNickname(o.optString("nickname"));
                        subAccountVo.setUid(o.optString("uid"));
                        subAccountVo.setCreateTime(o.optString("createtime"));
                        list.add(subAccountVo);
                    }
                    if (platformRegisterDialog != null) {
                        platformRegisterDialog.dismiss();
                    }
                    showSubAccountDialog(result);
                } else {
                    // 没有小号时自动创建一个
                    SessionModel session = SessionModel.getInstance();
                    if (session == null || StringUtils.isEmptyOrNull(session.getToken()))
                        return;
                    Map<String, String> params = new HashMap<>();
                    params.put("token", session.getToken());
                    long now = System.currentTimeMillis();
                    String time = now + "";
                    // Builds the nickname the same way as registerPlayAccount: the prefix plus six
                    // digits of the millisecond time without its last digit.
                    String nickname = "3011sy" + time.substring(time.length() - 7, time.length() - 1);
                    params.put("nickname", nickname);
                    HttpHelper.post(ApiUrls.USER_PLAY_REGISTER, requestCallback, params, "UserPlayRegister2");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("TransparencyActivity", "GetSubList 数据解析异常");
        }
    }

    /**
     * On code 1, the button can be used again and verifyId is stored; status 1 also shows a
     * success toast. On any other code, the countdown is cancelled and onFinish is called
     * directly, so the button resets at once and the server's msg is shown. A JSON parse error is
     * only logged.
     */
    private void handleSendCodeResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 1) {
                JSONObject data = jsonObject.optJSONObject("data");
                int status = data.optInt("status");
                int verify = data.optInt("verify");
                if (status == 1) {
                    ToastUtil.show(TransparencyActivity.this, "发送验证成功");
                }
                canSendCode = true; //显示可以点击
                verifyId = "" + verify;
            } else {
                canSendCode = true; //显示可以点击
                sendCodeTimer.cancel();
                // After a resumed countdown shorter than 60 s, onFinish also replaces the timer
                // with a fresh 60-second one.
                sendCodeTimer.onFinish();
                ToastUtil.show(TransparencyActivity.this, "发送验证码失败:" + jsonObject.optString("msg"));
            }

        } catch (JSONException e) {
            Logger.error("TransparencyActivity", "SendCode 数据解析异常");
            e.printStackTrace();
        }
    }

    private void showPlatformRegisterDialog() {
        platformRegisterDialog = new PlatformRegisterDialog.PlatformRegisterDialogBuilder()
                .setRegisterCallback(platformRegisterListener)
                .setBackListener(backListener)
                .setCloseListener(dismissRegisterListener)
                .show(this, getFragmentManager());
    }

    /**
     * Runs the phone flow in register mode: send code, then verify, then phoneRegisterNextListener
     * opens the set-password step.
     */
    private void showPhoneRegisterDialog() {
        phoneRegisterDialog = new PhoneRegisterDialog.Builder()
                .setType("register")
                .setSendCodeCallback(sendCodeListener)
                .setVerifyCallback(phoneRegisterNextListener)
                .setBackListener(dismissAllListener)
                .show(this, getFragmentManager());
    }

    /**
     * Same send-code dialog in forgetPassword mode; Next goes to forgetPasswordNextListener.
     */
    private void showVerificationCodeDialog() {
        verificationCodeDialog = new VerificationCodeDialog.Builder()
                .setSendCodeHandler(sendCodeListener)
                .setNextHandler(forgetPasswordNextListener)
                .setBackListener(dismissAllListener)
                .setType("forgetPassword")
                .show(this, getFragmentManager());
    }

    // 重置密码监听器
    CredentialsCallback forgetPasswordNextListener = new CredentialsCallback() {
        @Override
        public void onCredentials(String phone, String code) {

            // Same phone and code checks as phone registration, leading to the reset dialog
            // instead.
            if (phone.isEmpty()) {
                ToastUtil.show(TransparencyActivity.this, "请输入手机号码");
                return;
            }
            if (!AppUtils.isValidPhone(phone)) {
                ToastUtil.show(TransparencyActivity.this, "手机号码格式不正确");
                return;
            }
            if (code.isEmpty()) {
                ToastUtil.show(TransparencyActivity.this, "请输入验证码");
                return;
            }
            showForgetPasswordDialog(phone,code,savedUsername);

        }

    };
    /**
     * Single callback for most requests. It compares the flag against each known name and calls
     * the matching handler. The sub-account chain after login is GetSubList, then
     * UserPlayRegister2 if the list is empty, then GetSubList2. Adding a sub-account by hand uses
     * UserPlayRegister, then GetSubList.
     */
    HttpCallback requestCallback = new HttpCallback() {


        @Override
        public void onSuccess(String result, String flag) {
            Logger.info("TransparencyActivity", flag + ":请求成功");

            if (flag.equals("Login")){
                handleLoginResult(result);
            }

            if (flag.equals("Register")){
                handleRegisterResult(result, pendingPassword);
            }

            if(flag.equals("SendCode")){
                handleSendCodeResult(result);
            }
            if (flag.equals("ChangePassword")) {
                Logger.error("TransparencyActivity", "ChangePassword回调成功");
                handleChangePasswordResult(result);
            }
            if (flag.equals("GetSubList")) {
                handleSubListResult(result);
            }
            // Unlike GetSubList, an empty list here opens the chooser with an empty string instead
            // of creating another sub-account. Automatic creation therefore happens at most once
            // per chain.
            if (flag.equals("GetSubList2")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONArray subList = data.optJSONArray("subList");
                        if (subList != null && subList.length() > 0) {
                            List<SubAccountBean> list = new ArrayList<>();
                            for (int i = 0; i < subList.length(); i++) {
                                JSONObject o = subList.optJSONObject(i);
                                SubAccountBean subAccountVo = new SubAccountBean();
                                subAccountVo.setGameId(o.optInt("game_id"));
                                subAccountVo.setNickname(o.optString("nickname"));
                                subAccountVo.setUid(o.optString("uid"));
                                subAccountVo.setCreateTime(o.optString("createtime"));
                                list.add(subAccountVo);
                            }
                            if (platformRegisterDialog != null) {
                                platformRegisterDialog.dismiss();
                            }
                            showSubAccountDialog(result);
                        } else {
                            if (platformRegisterDialog != null) {
                                platformRegisterDialog.dismiss();
                            }
                            showSubAccountDialog("");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("TransparencyActivity", "GetSubList 数据解析异常");
                }

            }
            // After automatic creation succeeds, refetches the list under GetSubList2 so the
            // chooser opens even if it comes back empty. A failure code does nothing.
            if (flag.equals("UserPlayRegister2")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        SessionModel session = SessionModel.getInstance();
                        if (session == null || StringUtils.isEmptyOrNull(session.getToken()))
                            return;
                        Map<String, String> params = new HashMap<>();
                        params.put("token", session.getToken());
                        HttpHelper.post(ApiUrls.GET_SUB_LIST, requestCallback, params, "GetSubList2");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("TransparencyActivity", "UserPlayRegister2 数据解析异常");
                }
            }
            // Manual sub-account creation. On success it closes the add dialog and the current
            // chooser, then requests the list again so a new chooser shows the new entry. On
            // failure it shows msg and leaves the add dialog open.
            if (flag.equals("UserPlayRegister")) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.optInt("code");
                    if (code == 1) {
                        if (addSubAccountDialog != null) {
                            addSubAccountDialog.dismiss();
                        }
                        SessionModel session = SessionModel.getInstance();
                        if (session == null || StringUtils.isEmptyOrNull(session.getToken()))
                            return;
                        if (subAccountDialog != null) {
                            subAccountDialog.dismiss();
                        }
                        requestSubList(session.getToken());
                    } else {
                        ToastUtil.show(TransparencyActivity.this, jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("TransparencyActivity", "UserPlayRegister 数据解析异常");
                }
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex, String flag) {
            Logger.info("TransparencyActivity", "onCancelled:");
        }

        @Override
        public void onError(String ex, String flag) {
            Logger.info("TransparencyActivity", flag + "--->onFailure:  " + ex);
            ToastUtil.show(TransparencyActivity.this, "网络异常");
            // Only failures of Login or GetSubList end the session; other requests just show the
            // network toast.
            if (flag.equals("Login") || flag.equals("GetSubList")) {
                onLoginFailed();
            }
        }



    };

    /**
     * On code 1, copies the userInfo fields into the SessionModel singleton. Missing keys become
     * "" or 0 through the opt getters. It then saves the login record and requests the sub-account
     * list with the new token. On any other code, it shows msg and the login dialog stays open.
     */
    private void handleLoginResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 1) {
                JSONObject data = jsonObject.optJSONObject("data");
                JSONObject userInfo = data.optJSONObject("userInfo");
                SessionModel.getInstance().setUserName(userInfo.optString("username"));
                SessionModel.getInstance().setToken(userInfo.optString("token"));
                SessionModel.getInstance().setNickname(userInfo.optString("nickname"));
                SessionModel.getInstance().setMobile(userInfo.optString("mobile"));
                SessionModel.getInstance().setScore(userInfo.optInt("score"));
                SessionModel.getInstance().setExpiresIn(userInfo.optInt("expires_in"));
                SessionModel.getInstance().setEmail(userInfo.optString("email"));
                SessionModel.getInstance().setIdcard((userInfo.optString("idcard")));
                SessionModel.getInstance().setAvatar((userInfo.optString("portrait")));
                saveAccount();
                requestSubList(SessionModel.getInstance().getToken());
            } else {
                Logger.error("TransparencyActivity", "Login 登录失败:" + result);
                ToastUtil.show(TransparencyActivity.this, jsonObject.optString("msg"));

            }
        } catch (JSONException e) {
            Logger.error("TransparencyActivity", "Login 数据解析异常");
            e.printStackTrace();
        }
    }

    /**
     * On code 1, fills SessionModel like a login, then logs in with the username the server
     * returned and the password sent to register. For phone registration that username comes only
     * from the reply. If either value is empty, no automatic login happens.
     */
    private void handleRegisterResult(String result, String password) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            if (code == 1) {
                ToastUtil.show(TransparencyActivity.this, "注册成功");
                JSONObject data = jsonObject.optJSONObject("data");
                JSONObject userInfo = data.optJSONObject("userInfo");
                SessionModel.getInstance().setUserName(userInfo.optString("username"));
                SessionModel.getInstance().setToken(userInfo.optString("token"));
                SessionModel.getInstance().setNickname(userInfo.optString("nickname"));
                SessionModel.getInstance().setMobile(userInfo.optString("mobile"));
                SessionModel.getInstance().setScore(userInfo.optInt("score"));
                SessionModel.getInstance().setExpiresIn(userInfo.optInt("expires_in"));
                SessionModel.getInstance().setEmail(userInfo.optString("email"));
                SessionModel.getInstance().setIdcard((userInfo.optString("idcard")));
                SessionModel.getInstance().setAvatar((userInfo.optString("portrait")));
                String username = SessionModel.getInstance().getUserName();
                if (!username.isEmpty() && !password.isEmpty()) {
                    login(username, password);
                }
            } else {
                Logger.error("TransparencyActivity", "Login 注册失败:" + result);
                ToastUtil.show(TransparencyActivity.this, jsonObject.optString("msg"));

            }
        } catch (JSONException e) {
            Logger.error("TransparencyActivity", "Register 数据解析异常");
            e.printStackTrace();
        }
    }

    /**
     * Finishes the activity first, then starts the floating view with the application context so
     * it does not depend on this closing activity.
     */
    View.OnClickListener startFloatingListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            exitPage();
            XTApiFactory.getInstance().startFloating(getApplicationContext());
        }

    };

    /**
     * Builds a countdown of the given length that ticks every 1000 ms; it needs codeButton to be
     * set. Each tick disables the button and shows whole seconds left, so 42500 ms shows "42s".
     * onFinish re-enables the button and sets canSendCode back to true.
     */
    public void createSendCodeTimer(final long time) {
        sendCodeTimer = new CountdownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                codeButton.setEnabled(false);
                codeButton.setBackgroundResource(getDrawableId("xt_btn_down_bg_e1"));
                codeButton.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                codeButton.setEnabled(true);
                codeButton.setText("重新获取");
                canSendCode = true;
                codeButton.setBackgroundResource(getDrawableId("xt_btn_down_bg"));
                // A timer shorter than 60000 ms was resuming a previous countdown. It is replaced
                // with a fresh full-length timer so the next send counts a whole minute.
                if (time != 60 * 1000) {
                    createSendCodeTimer(60 * 1000);
                }
            }
        };
    }

    /**
     * Does nothing while canSendCode is false, so a second tap during a pending request is
     * ignored. An empty or badly formatted phone number shows a toast. A valid one sends the code
     * and starts the countdown without a toast.
     */
    public void onSendCodeClick(String username, String mobile, String flag) {
        if (canSendCode) {
            String tip;

            if ("".equals(mobile)) {
                tip = "请输入手机号";
            } else {
                if (AppUtils.isValidPhone(mobile)) {
                    // 按钮timer 启动
                    sendVerificationCode(username, mobile, flag);
                    // sendVerificationCode has just set canSendCode to false, so false is the
                    // value passed here.
                    sendCodeTimer.startTimer(canSendCode);
                    return;//不弹吐司
                } else {
                    tip = "手机号码格式不正确";
                }
            }
            ToastUtil.show(this, tip);
        }
    }

    /**
     * Recreates the countdown each time a send button is tapped. It uses the static
     * CountdownTimer.idle and startTime to carry a countdown across dialogs.
     */
    public void startSendCodeTimer() {
        // This plain timer is replaced right away by createSendCodeTimer in both branches below.
        sendCodeTimer = new CountdownTimer(60 * 1000, 1000);

        // 上一次倒计时尚未结束时，接着上次的倒计时
        if (!CountdownTimer.idle && CountdownTimer.startTime + 60 * 1000 > System.currentTimeMillis()) {
            createSendCodeTimer(CountdownTimer.startTime + 60 * 1000 - System.currentTimeMillis());
            sendCodeTimer.startTimer(false);
        } else {
            // No countdown is running, so a full 60-second timer is created but not started;
            // onSendCodeClick starts it once the phone number is valid.
            createSendCodeTimer(60 * 1000);
        }
    }



    /**
     * Lists every stored login record, or none when the records map is null. Tapping an entry
     * fills both the account and password fields and closes the dropdown.
     */
    private void fillRecordList(ListView listView, EditText accountInput, EditText passwordInput) {
        Map<String, String> records = AppUtils.getLoginRecords(preferenceHelper);
        List<UserInfoListBean> arrayList = new ArrayList<>();
        if (records!=null){
            for (String key:records.keySet()){
                UserInfoListBean userInfo = new UserInfoListBean();
                userInfo.setUsername(key);
                userInfo.setPassword(records.get(key));
                arrayList.add(userInfo);
            }
        }
        listView.setAdapter(new LoginRecordAdapter(this, arrayList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes arrayList, the same list given to the adapter, so the entry
                // picked matches the row shown.
                UserInfoListBean bean = arrayList.get(position);
                String recordUsername = bean.getUsername();
                String recordPassword = bean.getPassword();
                accountInput.setText(recordUsername);
                passwordInput.setText(recordPassword);
                recordPopup.dismiss();
            }
        });
    }
}
