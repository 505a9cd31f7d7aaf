/*
 * Shows a login dialog fragment with account and password fields. The nested builder puts an
 * optional prefilled account and password into the fragment's arguments, copies its listeners and
 * callbacks onto a new dialog through the setters, and adds it to the given FragmentManager.
 * onCreateView reads the arguments back and wires each button to its listener. It also watches the
 * account field, so typing an account found in the saved login records fills in that record's
 * password. onStart sizes the window from the screen before the base class shows it, and the eye
 * button switches the password between masked and plain input.
 */
package com.ixtalor.paysdk.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.listener.CaptchaCallback;
import com.ixtalor.paysdk.listener.LoginSubmitCallback;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class PlatformLoginDialog extends XTBaseDialog {

    /**
     * Tap areas for close, show-password and the account drop-down; like the other view fields
     * they are looked up in onCreateView and stay null until the view exists.
     */
    private RelativeLayout closeLayout,lookPwdLayout,downLayout;

    private EditText passwordEdit,accountEdit;
    private TextView loginText,akeyRegisterText,forgetPasswordText,phoneRegisterText;
    private ImageView lookPwdIcon,downIcon;
    /**
     * Prefill values from the arguments; they become null when a key is absent. The login click
     * reads the edit fields instead of these.
     */
    private String account = "",password = "";
    /**
     * Listeners and callbacks are plain fields set after construction, so unlike the arguments
     * Bundle they are not part of the fragment's saved state.
     */
    private LoginSubmitCallback loginCallback;
    private OnClickListener forgetPasswordListener,registerListener,phoneRegisterListener,closeListener;
    private CaptchaCallback dropDownCallback;
    /**
     * Set only by the one-argument constructor; togglePasswordVisibility loads its drawables
     * through it.
     */
    private Context context;

    public PlatformLoginDialog(Context context){
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public PlatformLoginDialog() {
    }

    public void setForgetPasswordListener(OnClickListener listener) {
        forgetPasswordListener = listener;
    }

    public void setDropDownCallback(CaptchaCallback dropDownCallback) {
        this.dropDownCallback = dropDownCallback;
    }

    public void setLoginCallback(LoginSubmitCallback callback) {
        loginCallback = callback;
    }

    public void setRegisterListener(OnClickListener registerListener) {
        this.registerListener = registerListener;
    }

    public void setPhoneRegisterListener(OnClickListener phoneRegisterListener) {
        this.phoneRegisterListener = phoneRegisterListener;
    }

    public void setCloseListener(OnClickListener closeListener) {
        this.closeListener = closeListener;
    }
    /**
     * Account and password go into an argument Bundle that the dialog reads in onCreateView, while
     * listeners stay in builder fields until build hands them to the new dialog.
     */
    public static class PlatformLoginDialogBuilder {
        private Bundle arguments = new Bundle();
        private OnClickListener forgetPasswordListener,registerListener,phoneRegisterListener,closeListener;
        private CaptchaCallback dropDownCallback;
        private LoginSubmitCallback loginCallback;

        public PlatformLoginDialogBuilder() {}

        public PlatformLoginDialogBuilder setAccount(final CharSequence account) {
            arguments.putCharSequence("account", account);
            return this;
        }
        public PlatformLoginDialogBuilder setPassword(final CharSequence password) {
            arguments.putCharSequence("password", password);
            return this;
        }
        public PlatformLoginDialogBuilder setForgetPasswordListener(OnClickListener forgetPasswordListener) {
            this.forgetPasswordListener = forgetPasswordListener;
            return this;
        }
        public PlatformLoginDialogBuilder setRegisterListener(OnClickListener registerListener) {
            this.registerListener = registerListener;
            return this;
        }
        public PlatformLoginDialogBuilder setPhoneRegisterListener(OnClickListener phoneRegisterListener) {
            this.phoneRegisterListener = phoneRegisterListener;
            return this;
        }
        public PlatformLoginDialogBuilder setCloseListener(OnClickListener closeListener) {
            this.closeListener = closeListener;
            return this;
        }
        public PlatformLoginDialogBuilder setDropDownCallback(CaptchaCallback dropDownCallback) {
            this.dropDownCallback = dropDownCallback;
            return this;
        }

        public PlatformLoginDialogBuilder setLoginCallback(LoginSubmitCallback callback) {
            this.loginCallback = callback;
            return this;
        }

        private PlatformLoginDialog build(Context context) {
            final PlatformLoginDialog dialog = new PlatformLoginDialog(context);
            dialog.setArguments(arguments);
            dialog.setLoginCallback(loginCallback);
            dialog.setForgetPasswordListener(forgetPasswordListener);
            dialog.setRegisterListener(registerListener);
            dialog.setPhoneRegisterListener(phoneRegisterListener);
            dialog.setCloseListener(closeListener);
            dialog.setDropDownCallback(dropDownCallback);
            return dialog;
        }
        /**
         * Returns null and logs an error when fragmentManager is null. Otherwise it adds the
         * dialog under the tag "PlatformLoginDialog" and commits with commitAllowingStateLoss,
         * which does not throw when the host's state is already saved.
         */
        public PlatformLoginDialog show(Context context,FragmentManager fragmentManager) {
            if (fragmentManager == null) {
                Logger.error("PlatformLoginDialog","show error : fragment manager is null.");
                return null;
            }
            final PlatformLoginDialog dialog = build(context);
           Logger.debug("PlatformLoginDialog","show PlatformLoginDialog.");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "PlatformLoginDialog");
            transaction.show(dialog);
            transaction.commitAllowingStateLoss();
            return dialog;

        }


    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style using a theme resolved by name through getStyleRes; setStyle has to run
        // here, before the Dialog is created, to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_dialog_platform_login"), container, false);
        Bundle bundle = getArguments();
        if(bundle != null){
            // Both values are stored with putCharSequence; a missing key reads as null.
            account = Objects.toString(bundle.getCharSequence("account"), null);
            password = Objects.toString(bundle.getCharSequence("password"), null);
        }

        // Every view is resolved by resource name through getViewId, so each of these names must
        // exist in the inflated layout.
        closeLayout = (RelativeLayout) view.findViewById(getViewId("xt_rl_close"));
        lookPwdLayout = (RelativeLayout) view.findViewById(getViewId("xt_rl_look_pwd"));
        downLayout = (RelativeLayout) view.findViewById(getViewId("xt_rl_down"));
        accountEdit = (EditText) view.findViewById(getViewId("xt_edit_account"));
        passwordEdit = (EditText) view.findViewById(getViewId("xt_edit_password"));
        loginText = (TextView) view.findViewById(getViewId("xt_tv_login"));
        akeyRegisterText = (TextView) view.findViewById(getViewId("xt_tv_akey_register"));
        phoneRegisterText = (TextView) view.findViewById(getViewId("xt_tv_phone_register"));
        forgetPasswordText = (TextView) view.findViewById(getViewId("xt_tv_forget_password"));
        downIcon = (ImageView) view.findViewById(getViewId("xt_iv_down"));
        lookPwdIcon = (ImageView) view.findViewById(getViewId("xt_rl_look_pwd_icon"));

        // Only non-empty values are prefilled. This happens before the account TextWatcher is
        // added below, so setting the account here does not start the record lookup that would
        // replace the prefilled password.
        if(!StringUtils.isEmptyOrNull(account)) {
            //设置默认账号
            accountEdit.setText(account);
        }

        if(!StringUtils.isEmptyOrNull(password)) {
            //设置默认密码
            passwordEdit.setText(password);
        }
        //关闭
        closeLayout.setVisibility(View.INVISIBLE);
        // Each optional listener is null-checked, so a tap on a control whose listener was never
        // set does nothing.
        closeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(closeListener != null) {
                    closeListener.onClick(v);
                }
            }
        });
        //账号下拉
        downLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dropDownCallback != null) {
                    // The callback receives the arrow icon and both edit fields so it can change
                    // them itself; the dialog does nothing else on this tap.
                    dropDownCallback.onCaptchaRefresh(downIcon,accountEdit,passwordEdit);
                }
            }
        });

        //密码显示
        lookPwdLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility(passwordEdit);
            }
        });
        //登录
        loginText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals shadow the account and password fields: what is submitted is the
                // current trimmed text, not the builder's prefill.
                String account = accountEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();

                // loginCallback has no null check, so setLoginCallback, directly or through the
                // builder, must run before the login button is tapped. The third argument is
                // always false from this dialog.
                loginCallback.onLoginSubmitted(account,password,false);
            }
        });
        //一键注册
        akeyRegisterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(registerListener != null) {
                    registerListener.onClick(v);
                }
            }
        });
        //手机注册
        phoneRegisterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(phoneRegisterListener != null) {
                    phoneRegisterListener.onClick(v);
                }
            }
        });
        //忘记密码
        forgetPasswordText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(forgetPasswordListener != null) {
                    forgetPasswordListener.onClick(v);
                }
            }
        });
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

              //获取已经记录的账号密码
                Map<String,String> map =  AppUtils.getLoginRecords(loader);
               //当前输入的账号
                String nowName = editable.toString().trim();
                // The loop only raises a flag on an exact, case-sensitive match of the trimmed
                // input. map.get then uses the same trimmed key, so typing "abc " finds a record
                // stored under "abc".
                boolean findUserName = false;
                if(map != null ) {
                    Iterator<String> iter = map.keySet().iterator();
                    while (iter.hasNext()) {
                        String userName = iter.next();
                        if(userName.equals(nowName)) {
                            findUserName = true;
                        }
                    }
                }
                if(findUserName) {

                    passwordEdit.setText(map.get(nowName));
                }else {
                    // Any text with no matching record, an empty field included, clears the
                    // password. Changing one character of a recorded account therefore wipes the
                    // password that was filled in or typed.
                    passwordEdit.setText("");
                }
            }
        });
        setCancelable(false);//点击屏幕dialog 不消失

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Sizes are written into the window's attribute object before super.onStart(), so they are
        // in place when the dialog is shown.
        Window dialogWindow = this.getDialog().getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay(); //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        Point screenSize = new Point(); // 屏幕宽高
        d.getSize(screenSize);
        float heightPercent = 0.698F;
        // Landscape, square screens included, uses the screen height for both sides. At 1920x1080
        // the width is (int)(1080*0.82*1.1)=974 and the height is (int)(1080*0.694)=749. In
        // portrait at 1080x1920 the width is (int)(1080*0.888)=959. The height also comes from the
        // width, (int)(1080*0.698)=753, so it does not follow the screen height.
        if(screenSize.x >= screenSize.y) {
            //横屏
            p.width = (int)(screenSize.y * 0.82F * 1.1);
            heightPercent = 0.694F;
            p.height = (int) (screenSize.y * heightPercent);
        }else {
            //竖屏
            p.width = (int)(screenSize.x * 0.888F);
            p.height = (int) (screenSize.x * heightPercent);
        }
        dialogWindow.setGravity(Gravity.CENTER);//居中显示
        super.onStart();
    }

    /**
     * 切换密码是否可见
     */
    private void togglePasswordVisibility(EditText et_view) {
        // Only an exact 0x91 (text, visible password) is treated as "visible"; it switches to 0x81
        // (text, password) with the masking transformation. Any other value, including one with
        // extra flag bits, is switched to 0x91 and shown in plain text.
        int i = et_view.getInputType();
        if((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == i) {
            et_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et_view.setTransformationMethod(PasswordTransformationMethod.getInstance());

            // Drawables are looked up by name through getDrawableRes and loaded from the context
            // field, which only the one-argument constructor sets.
            lookPwdIcon.setImageDrawable(context.getResources().getDrawable(getDrawableRes("xt_password_unlook")));
        }else {
            et_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            et_view.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

            lookPwdIcon.setImageDrawable(context.getResources().getDrawable(getDrawableRes("xt_password_look")));
        }
        // 光标的位置 不干的话每次切换后光标都位于第一位，体验不是很好
        et_view.setSelection(et_view.getText().toString().length());
    }

}
