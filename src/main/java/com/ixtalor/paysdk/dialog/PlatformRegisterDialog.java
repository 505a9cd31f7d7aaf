/*
 * Shows a registration dialog that suggests a generated account name and collects a password. The
 * builder holds the close, back and register callbacks, passes them with an empty argument Bundle
 * to a new dialog, and adds that dialog to the given FragmentManager. On register, the trimmed
 * password must pass AppUtils.isValidPassword before the account and password go to the callback;
 * otherwise a toast is shown. Back and close forward to their listener, or dismiss the dialog when
 * none is set. onStart sizes the window from the screen dimensions.
 */
package com.ixtalor.paysdk.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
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
import com.ixtalor.paysdk.listener.NamePasswordCallback;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ToastUtil;

public class PlatformRegisterDialog extends XTBaseDialog {

    private RelativeLayout closeLayout, lookPwdLayout;
    private EditText accountEdit, passwordEdit;
    private TextView registerText,backText;
    private ImageView lookPwdIcon;
    /**
     * Optional; when null, the back or close tap dismisses the dialog instead.
     */
    private OnClickListener closeListener,backListener;
    private NamePasswordCallback registerCallback;
    private String placeholderText = "";
    /**
     * Set only by the one-argument constructor; used for the format toast and to load the eye-icon
     * drawables.
     */
    private Context context;

    public PlatformRegisterDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public PlatformRegisterDialog() {
    }

    public void setCloseListener(OnClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setRegisterCallback(NamePasswordCallback registerCallback) {
        this.registerCallback = registerCallback;
    }

    public void setBackListener(OnClickListener backListener) {
        this.backListener = backListener;
    }

    public static class PlatformRegisterDialogBuilder {
        /**
         * No builder method writes to this Bundle, so the dialog always receives empty arguments.
         */
        private Bundle arguments = new Bundle();
        private OnClickListener closeListener,backListener;
        private NamePasswordCallback registerCallback;

        public PlatformRegisterDialogBuilder() {
        }


        public PlatformRegisterDialogBuilder setCloseListener(OnClickListener closeListener) {
            this.closeListener = closeListener;
            return this;
        }

        public PlatformRegisterDialogBuilder setRegisterCallback(NamePasswordCallback registerCallback) {
            this.registerCallback = registerCallback;
            return this;
        }

        public PlatformRegisterDialogBuilder setBackListener(OnClickListener backListener) {
            this.backListener = backListener;
            return this;
        }

        private PlatformRegisterDialog build(Context context) {
            final PlatformRegisterDialog dialog = new PlatformRegisterDialog(context);
            dialog.setArguments(arguments);
            dialog.setRegisterCallback(registerCallback);
            dialog.setCloseListener(closeListener);
            dialog.setBackListener(backListener);
            return dialog;
        }

        /**
         * Returns null and logs when fragmentManager is null. Otherwise it adds the dialog under
         * the tag "PlatformRegisterDialog" with commitAllowingStateLoss, which does not throw
         * after the host's state is saved.
         */
        public PlatformRegisterDialog show(Context context, FragmentManager fragmentManager) {
            if (fragmentManager == null) {
                Logger.error("PlatformRegisterDialog", "show error : fragment manager is null.");
                return null;
            }
            final PlatformRegisterDialog dialog = build(context);
            Logger.debug("PlatformRegisterDialog", "show PlatformRegisterDialog.");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "PlatformRegisterDialog");
            transaction.show(dialog);
            transaction.commitAllowingStateLoss();
            return dialog;

        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the Dialog is created, which is why it sits in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_dialog_platform_register"), container, false);
        accountEdit = (EditText) view.findViewById(getViewId("xt_et_account"));
        passwordEdit = (EditText) view.findViewById(getViewId("xt_et_password"));
        closeLayout = (RelativeLayout) view.findViewById(getViewId("xt_rl_close"));
        registerText = (TextView) view.findViewById(getViewId("xt_tv_register"));
        backText = (TextView) view.findViewById(getViewId("xt_tv_back"));
        lookPwdLayout = (RelativeLayout) view.findViewById(getViewId("xt_rl_look_pwd"));
        lookPwdIcon = (ImageView) view.findViewById(getViewId("xt_iv_look_pwd"));
        //随机生成账号
        String ms = System.currentTimeMillis() + "";
        // Takes six digits from the current millisecond time, from the seventh-to-last digit up to
        // but not including the last. A time string ending in 9876543 gives "sy987654". The user
        // can still edit the name before registering.
        String account = ms.substring(ms.length() - 7, ms.length() - 1);
        accountEdit.setText("sy" + account);

        //密码显示
        lookPwdLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility(passwordEdit);
            }
        });
        //注册
        registerText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the password is validated; the account is sent as trimmed text, even when
                // empty.
                String account = accountEdit.getText().toString().trim();
                String password = passwordEdit.getText().toString().trim();
                //校验密码是否合法
                if (AppUtils.isValidPassword(password)) {
                    // registerCallback has no null check, so it must be set before the register
                    // button is tapped.
                    registerCallback.onNamePasswordFilled(account, password);
                } else {
                    ToastUtil.show(context, "输入密码格式错误");
                }
            }
        });
        //返回
        backText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a listener is set it runs instead of dismiss, so closing the dialog is then
                // up to the listener.
                if (backListener != null) backListener.onClick(v);
                else dismiss();
            }
        });
        //关闭
        closeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as back: a set close listener replaces the default dismiss.
                if (closeListener != null) closeListener.onClick(v);
                else dismiss();
            }
        });

        // The dialog cannot be dismissed by back press or an outside tap, so only the back and
        // close buttons leave it.
        setCancelable(false);
        return view;
    }

    @Override
    public void onStart() {
        // Same sizing as the login dialog. At 1920x1080 landscape the window is 974x749, and in
        // 1080x1920 portrait it is 959x753, with the height based on the width.
        Window dialogWindow = this.getDialog().getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay(); //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        Point screenSize = new Point(); // 屏幕宽高
        d.getSize(screenSize);
        float heightPercent = 0.698F;
        if (screenSize.x >= screenSize.y) {
            //横屏
            p.width = (int) (screenSize.y * 0.82F * 1.1);
            heightPercent = 0.694F;
            p.height = (int) (screenSize.y * heightPercent);
        } else {
            //竖屏
            p.width = (int) (screenSize.x * 0.888F);
            p.height = (int) (screenSize.x * heightPercent);
        }
        dialogWindow.setGravity(Gravity.CENTER);//居中显示
        super.onStart();
    }

    /**
     * 切换密码是否可见
     */
    private void togglePasswordVisibility(EditText et_view) {
        int i = et_view.getInputType();
        // Only an exact 0x91 (text, visible password) counts as "visible". Any other input type
        // becomes 0x91, so the first tap always reveals the password.
        if ((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) == i) {
            et_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et_view.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Drawables are loaded through the context field, which only the one-argument
            // constructor sets.
            lookPwdIcon.setImageDrawable(context.getResources().getDrawable(getDrawableRes("xt_password_unlook")));
        } else {
            et_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            et_view.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            lookPwdIcon.setImageDrawable(context.getResources().getDrawable(getDrawableRes("xt_password_look")));
        }
        // 光标的位置 不干的话每次切换后光标都位于第一位，体验不是很好
        et_view.setSelection(et_view.getText().toString().length());
    }

}
