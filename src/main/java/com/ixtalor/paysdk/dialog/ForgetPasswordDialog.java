/*
 * Asks for a new password twice and hands both, together with the phone, code and account given to
 * the Builder, to an AccountSubmitCallback. The Builder puts those three values into an arguments
 * Bundle and sets the two listeners on a new dialog. onCreateView reads the arguments, binds the
 * inputs and wires the submit and back buttons, and onStart sizes the window. The dialog does not
 * dismiss itself on submit. Since it is not cancelable and sets no key listener, the only way it
 * closes itself is the back button when a cancel listener is set.
 */
package com.ixtalor.paysdk.dialog;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.listener.AccountSubmitCallback;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ToastUtil;

import java.util.Objects;

public class ForgetPasswordDialog extends XTBaseDialog {

    /**
     * Used for the format toast; null when the no-argument constructor built the dialog.
     */
    private Context context;

    private AccountSubmitCallback listener;
    private View.OnClickListener cancelListener;

    private EditText newPasswordInput;
    private EditText confirmPasswordInput;

    private TextView submitView;
    private TextView backView;
    private TextView titleView;

    /**
     * Read from the arguments in onCreateView; each stays null if its key was never set.
     */
    private String phone,account,code;

    public ForgetPasswordDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public ForgetPasswordDialog() {
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setListener(AccountSubmitCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutRes("xt_dialog_forget_password"), container, false);

        newPasswordInput = (EditText) rootView.findViewById(getViewId("xt_et_new_password"));
        confirmPasswordInput = (EditText) rootView.findViewById(getViewId("xt_et_again_new_password"));

        submitView = (TextView) rootView.findViewById(getViewId("xt_tv_submit"));
        backView = (TextView) rootView.findViewById(getViewId("xt_tv_back"));
        titleView = (TextView)rootView.findViewById(getViewId("xt_tv_title"));

        Bundle bundle = getArguments();
        if (bundle != null){
            String title = bundle.getString("set_password_title");
             // Objects.toString with a null default turns an absent CharSequence into null rather
             // than the string "null".
             phone = Objects.toString(bundle.getCharSequence("set_password_phone"), null);
             code = Objects.toString(bundle.getCharSequence("set_password_code"), null);
            account = Objects.toString(bundle.getCharSequence("account"), null);
            // The title replaces the layout's text only when it is present and non-empty.
            if (title != null && !title.equals("")) {
                titleView.setText(title);
            }
        }

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String confirmPassword = confirmPasswordInput.getText().toString().trim();
                String newPassword = newPasswordInput.getText().toString().trim();
                // Both trimmed entries must pass AppUtils.isValidUsername, and they are not
                // compared with each other here. The listener receives them in the order new,
                // confirm, then phone, code and account.
                if (AppUtils.isValidUsername(newPassword) && AppUtils.isValidUsername(confirmPassword)) {
                    // Without a listener a valid submit does nothing, and the dialog stays open
                    // either way.
                    if (listener != null){
                        listener.onAccountSubmitted(newPassword,confirmPassword,phone,code,account);
                    }
                }else {
                    ToastUtil.show(context,"输入密码格式错误");
                }
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a cancel listener the button does nothing. With one, the dialog is
                // dismissed before the listener runs.
                if (cancelListener != null) {
                    dismiss();
                    cancelListener.onClick(view);
                }
            }
        });

        // It is not cancelable and has no key listener, so back and outside touches leave it open.
        setCancelable(false);
        return rootView;
    }

    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        WindowManager wm = window.getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        float heightPercent;
        // In landscape the width is point.y * 0.82 * 1.1 and the height point.y * 0.694, so
        // 1920x1080 gives 974 x 749. In portrait they are 0.888 and 0.698 of point.x, so 1080x1920
        // gives 959 x 753.
        if (point.x >= point.y){
            heightPercent = 0.694f;
            window.getAttributes().width = (int)(point.y * 0.82f * 1.1);
            window.getAttributes().height = (int)(point.y * heightPercent);
        }else {
            heightPercent = 0.698f;
            window.getAttributes().width = (int)(point.x * 0.888f);
            window.getAttributes().height = (int)(point.x * heightPercent);
        }

        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    public static class Builder{
        private AccountSubmitCallback listener;
        private View.OnClickListener cancelListener;
        private Bundle arguments = new Bundle();

        private ForgetPasswordDialog createDialog(Context context){
            ForgetPasswordDialog dialog = new ForgetPasswordDialog(context);
            // The Builder's Bundle itself becomes the arguments, carrying phone, account and code
            // to onCreateView.
            dialog.setArguments(arguments);
            dialog.setListener(listener);
            dialog.setCancelListener(cancelListener);
            return dialog;
        }

        public Builder setCancelListener(View.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setListener(AccountSubmitCallback listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPhone(CharSequence phone) {
            // Stored as a CharSequence; onCreateView reads it back with getCharSequence.
            arguments.putCharSequence("set_password_phone",phone);
            return this;
        }

        public Builder setAccount(CharSequence account) {
            arguments.putCharSequence("account",account);
            return this;
        }

        public Builder setCode(CharSequence code) {
            arguments.putCharSequence("set_password_code",code);
            return this;
        }

        /**
         * A null manager logs and returns null. Otherwise the dialog is added under the tag
         * "ForgmentPasswordDialog" and committed allowing state loss.
         */
        public ForgetPasswordDialog show(Context context, FragmentManager manager){
            if (manager == null) {
                Logger.error("ForgmentPasswordDialog", "show error : fragment manager is null.");
                return null;
            }
            final ForgetPasswordDialog dialog = this.createDialog(context);
            Logger.debug("ForgmentPasswordDialog", "show " + "SelectPTBTypeDialog.");
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(dialog, "ForgmentPasswordDialog");
            ft.show(dialog);
            ft.commitAllowingStateLoss();
            return dialog;
        }

    }
}
