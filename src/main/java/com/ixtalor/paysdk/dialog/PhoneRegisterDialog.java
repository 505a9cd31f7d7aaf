/*
 * Shows a phone registration step with a phone field, a code field, a send-code control, and next
 * and back controls. Builder stores a type in the arguments and the three handlers in fields, then
 * builds the dialog and adds it to a FragmentManager. As the phone field changes, a hint line
 * shows a masked copy of any valid number. Send-code passes the number, the send view and the type
 * to a FieldUpdateCallback, and next passes the number and code to a CredentialsCallback. onStart
 * sizes the window from the screen dimensions.
 */
package com.ixtalor.paysdk.dialog;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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

public class PhoneRegisterDialog extends XTBaseDialog {
    private Context context;
    /**
     * Optional; when it is null, the back control simply dismisses the dialog.
     */
    private View.OnClickListener backListener;
    /**
     * Must be set before the send control is tapped, because the click handler calls it without a
     * null check.
     */
    private FieldUpdateCallback sendCodeCallback;
    /**
     * Must be set before next is tapped, because the click handler calls it without a null check.
     */
    private CredentialsCallback verifyCallback;

    /**
     * Stays null when the dialog has no arguments or setType was not called.
     */
    private String type;

    private EditText accountInput;
    private EditText codeInput;
    private TextView sendCodeView;
    private TextView phoneView;
    private TextView nextView;
    private TextView backView;

    public PhoneRegisterDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public PhoneRegisterDialog() {
    }

    public void setBackListener(View.OnClickListener backListener) {
        this.backListener = backListener;
    }

    public void setVerifyCallback(CredentialsCallback verifyCallback) {
        this.verifyCallback = verifyCallback;
    }

    public void setSendCodeCallback(FieldUpdateCallback sendCodeCallback) {
        this.sendCodeCallback = sendCodeCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_dialog_phone_register"), container, false);

        accountInput = view.findViewById(getViewId("xt_et_account"));
        codeInput = view.findViewById(getViewId("xt_et_code"));
        sendCodeView = view.findViewById(getViewId("xt_tv_send"));
        phoneView = view.findViewById(getViewId("xt_tv_phone"));
        nextView = view.findViewById(getViewId("xt_tv_next"));
        backView = view.findViewById(getViewId("xt_tv_back"));

        Bundle dBundle = getArguments();
        if (dBundle != null) {
            // type goes as a String to the send-code callback.
            type = Objects.toString(dBundle.getCharSequence("type"), null);
        }

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after each edit and rebuilds the hint from scratch, so an empty or invalid
                // number clears it.
                String account = editable.toString().trim();

                CharSequence phone = "";
                if (!account.isEmpty()) {
                    // The substring calls below need at least seven characters, which they rely on
                    // isValidPhone to ensure.
                    if (AppUtils.isValidPhone(account)) {
                        // Masks the middle of the number: an 11-character number keeps its first
                        // three and last four characters with four asterisks between them, and two
                        // string resources wrap it.
                        SpannableString message = new SpannableString(getResources().getString(getStringRes("xt_send_verification_code")) + account.substring(0, 3) + "****" + account.substring(7, account.length()) + getResources().getString(getStringRes("xt_check_verification_code")));
                        // The colored span covers fixed offsets 12 to 23 of the combined text, so
                        // it does not follow changes in the prefix string's length, and the text
                        // must reach offset 23.
                        message.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0066ff")), 12, 23, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        phone = message;
                    }
                }

                phoneView.setText(phone);
            }
        });

        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String account = accountInput.getText().toString().trim();
                // The first argument is always an empty string here, and the send view itself is
                // passed along with the trimmed number and the type.
                sendCodeCallback.onFieldUpdated("", account, sendCodeView, type);
            }
        });

        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String account = accountInput.getText().toString().trim();
                String code = codeInput.getText().toString().trim();
                // Both values are trimmed but not checked here; validation is left to the
                // callback.
                verifyCallback.onCredentials(account, code);
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A back listener replaces the default dismiss rather than running alongside it.
                if (backListener != null) backListener.onClick(view);
                else dismiss();
            }
        });

        // No key listener is set, so with cancelable off, neither the back key nor an outside
        // touch closes this dialog.
        setCancelable(false);

        return view;
    }

    @Override
    public void onStart() {
        //设置Dialog的长宽
        Window dialogWindow = getDialog().getWindow();
        WindowManager m = dialogWindow.getWindowManager();
        Point outSize = new Point();
        m.getDefaultDisplay().getSize(outSize);

        float heightPercent = 0.694f;
        // Landscape sizes from the height; 1920x1080 gives width 0.82*1080*1.1 = 974.16, cast to
        // 974, and height 0.694*1080 = 749.52, cast to 749.
        if (outSize.x >= outSize.y) { // 横屏时
            dialogWindow.getAttributes().width = (int) (0.82f * outSize.y * 1.1);
            dialogWindow.getAttributes().height = (int) (heightPercent * outSize.y);
        } else {
            dialogWindow.getAttributes().width = (int) (0.888f * outSize.x);
            // Portrait switches to 0.698 on the width; 1080x1920 gives width 0.888*1080 = 959.04,
            // cast to 959, and height 753.84, cast to 753.
            heightPercent = 0.698f;
            dialogWindow.getAttributes().height = (int) (heightPercent * outSize.x);
        }

        dialogWindow.setGravity(Gravity.CENTER);

        // The size is set before super.onStart() shows the dialog.
        super.onStart();
    }

    /**
     * 构建器
     */
    public static class Builder {
        /**
         * Only the type goes into these arguments; the callbacks go to dialog fields, which the
         * arguments do not carry.
         */
        private Bundle args = new Bundle();

        private FieldUpdateCallback sendCodeCallback;
        private CredentialsCallback verifyCallback;
        private View.OnClickListener backListener;

        private PhoneRegisterDialog buildDialog(Context context) {
            PhoneRegisterDialog dialog = new PhoneRegisterDialog(context);
            // The arguments are attached before the add, so onCreateView can read the type.
            dialog.setArguments(args);
            dialog.setSendCodeCallback(sendCodeCallback);
            dialog.setVerifyCallback(verifyCallback);
            dialog.setBackListener(backListener);
            return dialog;
        }

        public Builder setBackListener(View.OnClickListener backListener) {
            this.backListener = backListener;
            return this;
        }

        public Builder setVerifyCallback(CredentialsCallback verifyCallback) {
            this.verifyCallback = verifyCallback;
            return this;
        }

        public Builder setSendCodeCallback(FieldUpdateCallback sendCodeCallback) {
            this.sendCodeCallback = sendCodeCallback;
            return this;
        }

        public Builder setType(CharSequence type) {
            args.putCharSequence("type", type);
            return this;
        }

        /**
         * Returns null without showing anything when fm is null; otherwise it returns the added
         * dialog.
         */
        public PhoneRegisterDialog show(Context context, FragmentManager fm) {
            if (fm == null) {
                Logger.error("PhoneRegisterDialog", "show error : fragment manager is null.");
                return null;
            }
            PhoneRegisterDialog frag = buildDialog(context);

            Logger.debug("PhoneRegisterDialog", "show SelectPTBTypeDialog.");
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(frag, "PhoneRegisterDialog");
            ft.show(frag);
            // commitAllowingStateLoss shows the dialog even after the host has saved its state,
            // though the add can then be lost on restore.
            ft.commitAllowingStateLoss();
            return frag;
        }
    }
}
