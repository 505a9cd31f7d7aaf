/*
 * Shows the step that sets a password for a phone registration, with two password fields and
 * submit and back buttons. The builder stores the phone, code and account values in the arguments
 * and passes the submit callback and back listener to the dialog's setters. onCreateView reads
 * those three values back. Submit forwards both passwords with them once each password passes
 * AppUtils.isValidPassword, and shows a toast otherwise. Back dismisses the dialog and then
 * notifies its listener, and onStart sizes the window from the screen.
 */
package com.ixtalor.paysdk.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class SetPhoneRegisterPasswordDialog extends XTBaseDialog {
    
    private EditText newPasswordEdit,againPasswordEdit;
    private TextView submitText,backText;
    private Context context;
    /**
     * Read from the arguments in onCreateView; any key the builder did not set stays null and is
     * passed to the callback as null.
     */
    private String phone,code,account;
    private AccountSubmitCallback submitCallback;
    /**
     * When null the back tap does nothing. Because the dialog is not cancelable, it then stays
     * until something outside this class dismisses it.
     */
    private OnClickListener backListener;

    public SetPhoneRegisterPasswordDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public SetPhoneRegisterPasswordDialog() {
    }

    public void setBackListener(OnClickListener backListener) {
        this.backListener = backListener;
    }

    public void setSubmitCallback(AccountSubmitCallback submitCallback) {
        this.submitCallback = submitCallback;
    }

    public static class SetPhoneRegisterPasswordDialogBuilder {
        private Bundle arguments = new Bundle();
        private AccountSubmitCallback submitCallback;
        private OnClickListener backListener;

        public SetPhoneRegisterPasswordDialogBuilder() {
        }

        public SetPhoneRegisterPasswordDialogBuilder setBackListener(OnClickListener backListener) {
            this.backListener = backListener;
            return this;
        }

        public SetPhoneRegisterPasswordDialogBuilder setSubmitCallback(AccountSubmitCallback submitCallback) {
            this.submitCallback = submitCallback;
            return this;
        }

        /**
         * The keys written here, "set_password_phone", "set_password_code" and "account", must
         * match the ones read in onCreateView.
         */
        public SetPhoneRegisterPasswordDialogBuilder setPhone(final CharSequence phone) {
            arguments.putCharSequence("set_password_phone", phone);
            return this;
            
        }
        public SetPhoneRegisterPasswordDialogBuilder setCode(final CharSequence code) {
            arguments.putCharSequence("set_password_code", code);
            return this;
        }
        public SetPhoneRegisterPasswordDialogBuilder setAccount(final CharSequence account) {
            arguments.putCharSequence("account", account);
            return this;
        }
        
        
        private SetPhoneRegisterPasswordDialog build(Context context) {
            final SetPhoneRegisterPasswordDialog dialog = new SetPhoneRegisterPasswordDialog(context);
            dialog.setArguments(arguments);
            dialog.setSubmitCallback(submitCallback);
            dialog.setBackListener(backListener);
            return dialog;
        }

        /**
         * Returns null and logs when fragmentManager is null. Otherwise it adds the dialog under
         * its class name as tag and commits with commitAllowingStateLoss.
         */
        public SetPhoneRegisterPasswordDialog show(Context context,FragmentManager fragmentManager) {
            if (fragmentManager == null) {
                Logger.error("SetPhoneRegisterPasswordDialog","show error : fragment manager is null.");
                return null;
            }
            final SetPhoneRegisterPasswordDialog dialog = build(context);
            Logger.debug("SetPhoneRegisterPasswordDialog","show SelectPTBTypeDialog.");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "SetPhoneRegisterPasswordDialog");
            transaction.show(dialog);
            transaction.commitAllowingStateLoss();
            return dialog;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate so the style applies before the Dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME,getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_dialog_set_phone_register_password"),container,false);
        
        newPasswordEdit = (EditText) view.findViewById(getViewId("xt_et_new_password"));
        againPasswordEdit = (EditText) view.findViewById(getViewId("xt_et_again_new_password"));
        submitText = (TextView) view.findViewById(getViewId("xt_tv_submit"));
        backText = (TextView) view.findViewById(getViewId("xt_tv_back"));

        Bundle bundle = getArguments();
        if(bundle != null) {
            // Objects.toString with a null default keeps a missing key as null rather than the
            // text "null".
            phone = Objects.toString(bundle.getCharSequence("set_password_phone"), null);
            code = Objects.toString(bundle.getCharSequence("set_password_code"), null);
            account = Objects.toString(bundle.getCharSequence("account"), null);
        }
        submitText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String againPassword = againPasswordEdit.getText().toString().trim();
                String newPassword = newPasswordEdit.getText().toString().trim();
                //校验密码是否合法
                if(AppUtils.isValidPassword(newPassword) && AppUtils.isValidPassword(againPassword)) {
                    if(submitCallback != null) {
                        submitCallback.onAccountSubmitted(newPassword,againPassword,phone,code,account);
                    }
				}else {
                    ToastUtil.show(context,"输入密码格式错误");
				}
			}
		});

        backText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(backListener != null) {
                    // Dismiss is requested before the listener runs, so the listener acts after
                    // this dialog has begun closing.
                    dismiss();
                    backListener.onClick(v);
                }
            }
        });
        // Back press and outside taps do not close the dialog, so only the back button or outside
        // code ends it.
        setCancelable(false);
        return view;
    }

    @Override
    public void onStart() {
        // Same sizing as the other dialogs: 974x749 at 1920x1080 landscape and 959x753 at
        // 1080x1920 portrait, set before super.onStart() shows the window.
        Window dialogWindow = this.getDialog().getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay(); //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        Point screenSize = new Point(); // 屏幕宽高
        d.getSize(screenSize);
        float heightPercent = 0.698F;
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


}
