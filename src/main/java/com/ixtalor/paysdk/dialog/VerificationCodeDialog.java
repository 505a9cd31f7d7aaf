/*
 * Collects a phone number and a verification code. Typing a number that AppUtils.isValidPhone
 * accepts shows a hint with the middle digits masked. The send button passes the trimmed number,
 * the button itself and the type argument to the FieldUpdateCallback. The next button passes the
 * trimmed number and code to the CredentialsCallback. The Builder sets the type argument and wires
 * the three handlers onto the instance it creates, and onStart sizes the window from the display
 * by the same rule as the sub-account dialog.
 */
package com.ixtalor.paysdk.dialog;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.listener.CredentialsCallback;
import com.ixtalor.paysdk.listener.FieldUpdateCallback;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.Logger;

import java.util.Objects;

// 获取验证码界面
public class VerificationCodeDialog extends XTBaseDialog {

    private EditText accountInput;
    private EditText codeInput;
    private TextView sendButton;
    private TextView phoneHint;
    private TextView nextButton;
    private TextView backButton;
    private TextView titleView;
    private Context context;
    /**
     * Read from the "type" argument in onCreateView and passed unchanged to the send-code handler.
     */
    private String type;
    private View.OnClickListener backListener;
    private CredentialsCallback nextHandler;
    /**
     * The send and next handlers are called without null checks, so the Builder has to set both
     * before a click; the back listener may stay null.
     */
    private FieldUpdateCallback sendCodeHandler;

    public VerificationCodeDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public VerificationCodeDialog() {
    }

    /**
     * 设置返回按钮监听器
     */
    public void setBackListener(View.OnClickListener listener) {
        this.backListener = listener;
    }

    /**
     * 设置下一步按钮回调
     */
    public void setNextHandler(CredentialsCallback handler) {
        this.nextHandler = handler;
    }

    /**
     * 设置获取验证码按钮回调
     */
    public void setSendCodeHandler(FieldUpdateCallback handler) {
        this.sendCodeHandler = handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(getLayoutRes("xt_dialog_verification_code"), container, false);
        accountInput = (EditText) contentView.findViewById(getViewId("xt_et_account"));
        codeInput = (EditText) contentView.findViewById(getViewId("xt_et_code"));
        sendButton = contentView.findViewById(getViewId("xt_tv_send"));
        phoneHint = (TextView) contentView.findViewById(getViewId("xt_tv_phone"));
        nextButton = contentView.findViewById(getViewId("xt_tv_next"));
        backButton = contentView.findViewById(getViewId("xt_tv_back"));
        titleView = contentView.findViewById(getViewId("xt_tv_title"));

        Bundle bundle = getArguments();
        String title;
        if (bundle != null) {
            // The title is read with getString and applied only when present and non-empty;
            // otherwise the layout's own title text stays.
            title = bundle.getString("title");
            type = Objects.toString(bundle.getCharSequence("type"), null);
            if(title != null && !title.equals("")){
                titleView.setText(title);
            }
        }

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable S) {
                // The text is trimmed before the check, and empty or rejected input clears the
                // hint.
                String phone = S.toString().trim();
                if(!phone.isEmpty()){
                    if(AppUtils.isValidPhone(phone)){
                        // The hint keeps the first three characters and everything from index 7
                        // onward, with four asterisks between; for example, 12345678901 becomes
                        // 123****8901. substring(7) throws on text shorter than seven characters,
                        // and it is reached only after isValidPhone accepts the text.
                        SpannableString spannableString = new SpannableString(
                                getResources().getString(getStringRes("xt_send_verification_code")) + phone.substring(0, 3) +
                                        "****" +  phone.substring(7, phone.length()) +
                                        getResources().getString(getStringRes("xt_check_verification_code"))
                        );
                        // Offsets 12 to 23 are fixed, so the coloured characters shift if the
                        // length of the xt_send_verification_code text changes.
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0066ff")), 12, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        phoneHint.setText(spannableString);
                    }
                    else{
                        phoneHint.setText("");
                    }
                }
                else{
                    phoneHint.setText("");
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = accountInput.getText().toString().trim();
                // The first argument is always an empty string; the handler also receives the send
                // button view and the type argument.
                sendCodeHandler.onFieldUpdated("", tel, sendButton, type);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = accountInput.getText().toString().trim();
                String code = codeInput.getText().toString().trim();
                // Both values are trimmed but not checked here; any validation is left to the
                // handler.
                nextHandler.onCredentials(tel, code);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a back listener the dialog dismisses itself; with one, closing is left
                // to that listener.
                if (backListener != null) backListener.onClick(v);
                else dismiss();
            }
        });

        // The back key and outside taps cannot close the dialog.
        setCancelable(false);
        return contentView;
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        WindowManager windowManager = window.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point outSize = new Point();
        // Landscape sizes both sides from the height and portrait sizes both from the width. A
        // 1280x720 display gives 649x499 pixels, and a 720x1280 display gives 639x502.
        float heightPercent = 0.698f;
        display.getSize(outSize);
        if (outSize.x >= outSize.y) {
            heightPercent = 0.694f;
            // The attribute object is changed in place, with no setAttributes call, before
            // super.onStart() runs.
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = (int) (outSize.y * 0.82f * 1.1);
            attr.height = (int) (outSize.y * heightPercent);
        } else {
            WindowManager.LayoutParams attr = window.getAttributes();
            attr.width = (int) (outSize.x * 0.888f);
            attr.height = (int) (outSize.x * heightPercent);
        }
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    /** 构建器 */
    public static class Builder {

        /**
         * Holds only the type; createDialog copies the three handlers straight onto the dialog.
         */
        private Bundle data;
        private View.OnClickListener backListener;
        private CredentialsCallback nextHandler;
        private FieldUpdateCallback sendCodeHandler;

        public Builder() {
            data = new Bundle();
        }

        /**
         * 设置返回按钮回调
         */
        public Builder setBackListener(View.OnClickListener listener) {
            backListener = listener;
            return this;
        }

        /**
         * 设置下一步按钮回调
         */
        public Builder setNextHandler(CredentialsCallback handler) {
            nextHandler = handler;
            return this;
        }

        /**
         * 设置获取验证码按钮回调
         */
        public Builder setSendCodeHandler(FieldUpdateCallback handler) {
            sendCodeHandler = handler;
            return this;
        }

        /**
         * 设置验证类型
         */
        public Builder setType(CharSequence type) {
            data.putCharSequence("type", type);
            return this;
        }

        /**
         * dialog 构建
         */
        private VerificationCodeDialog createDialog(Context context) {
            VerificationCodeDialog dialog = new VerificationCodeDialog(context);
            dialog.setArguments(data); //设置参数
            dialog.setSendCodeHandler(sendCodeHandler);
            dialog.setNextHandler(nextHandler);
            dialog.setBackListener(backListener);
            return dialog;
        }

        /**
         * dialog 显示
         */
        public VerificationCodeDialog show(Context context, FragmentManager fragmentManager) {
            // A null manager is logged and null is returned, so callers have to check the result.
            if (fragmentManager == null) {
                Logger.error("VerificationCodeDialog", "show error : fragment manager is null.");
                return null;
            }
            VerificationCodeDialog dialog = createDialog(context);
            Logger.debug("VerificationCodeDialog", "show SelectPTBTypeDialog.");
            String tag = "VerificationCodeDialog";
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The dialog is added under the tag "VerificationCodeDialog"; commitAllowingStateLoss
            // allows a commit after the state is saved, at the risk that the transaction is lost
            // on restore.
            ft.add(dialog, tag);//这里指示为add模式
            ft.show(dialog);
            ft.commitAllowingStateLoss();
            return dialog;
        }
    }
}
