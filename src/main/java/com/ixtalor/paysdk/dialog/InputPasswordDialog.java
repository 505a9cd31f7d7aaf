/*
 * Shows a frameless password entry dialog that passes the trimmed, non-empty input to a
 * TextCallback and sizes its window from the screen's shorter side. Callers go through Builder,
 * which creates the dialog with a context, hands over the callback and adds it to a
 * FragmentManager. The fragment lifecycle then runs onCreate to pick the style, onCreateView to
 * bind views and listeners, and onStart to size the window. Cancel and the back key both dismiss
 * the dialog, while submit leaves closing to the callback.
 */
package com.ixtalor.paysdk.dialog;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.listener.TextCallback;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ToastUtil;

public class InputPasswordDialog extends XTBaseDialog {
    /**
     * Set only by the one-argument constructor and used as the context for the empty-input toast.
     */
    private Context context;

    private EditText passwordInput;
    private TextView titleView;
    private TextView cancelView;
    private TextView submitView;
    /**
     * Receives the entered text on submit; Builder sets it before the fragment is added.
     */
    private TextCallback callback;

    public InputPasswordDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public InputPasswordDialog() {
    }

    public void setCallback(TextCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is looked up by name through the base class, and STYLE_NO_FRAME drops the
        // default dialog frame.
        setStyle(STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.error("InputPasswordDialog", "onCreateView");

        // The layout and view ids are resolved from string names through the base class, so these
        // names must match the resources.
        View view = inflater.inflate(getLayoutRes("xt_dialog_input_password"), container, false);

        passwordInput = view.findViewById(getViewId("xt_et_password"));
        titleView = view.findViewById(getViewId("xt_change_nickname_tv_title"));
        cancelView = view.findViewById(getViewId("xt_tv_cancel"));
        submitView = view.findViewById(getViewId("xt_tv_submit"));

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = passwordInput.getText().toString().trim();
                // Because the text is trimmed first, input of only spaces counts as empty and
                // shows the prompt toast instead of calling back.
                if (content != null && !content.equals("")) {
                    // The dialog stays open after submit; the callback decides whether to close
                    // it.
                    callback.onTextChanged(content);
                } else {
                    ToastUtil.show(context, "请输入安全密码");
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Non-cancelable blocks outside touches and the default back handling, so the key listener
        // below is what lets back close the dialog.
        setCancelable(false);

        // getDialog() is non-null here because DialogFragment creates its dialog before it calls
        // onCreateView.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    // Returning true consumes the back event; any other key returns false and
                    // passes through.
                    return true;
                } else {
                    return false;
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        //设置Dialog的长宽
        Window dialogWindow = getDialog().getWindow();
        WindowManager wm = dialogWindow.getWindowManager();
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);

        // Landscape uses the shorter side (y) for both dimensions, so the box keeps its
        // proportions across rotation.
        if (outSize.x >= outSize.y) { // 横屏时
            // For example, a 1920x1080 landscape screen gives width 0.7*1080*1.1 = 831.6, cast to
            // 831, and height 0.5*1080 = 540.
            dialogWindow.getAttributes().width = (int) (0.7f * outSize.y * 1.1);
            dialogWindow.getAttributes().height = (int) (0.5f * outSize.y);
        } else {
            // Portrait 1080x1920 gives width 0.7*1080 = 756 and height 0.5*1080 = 540.
            dialogWindow.getAttributes().width = (int) (0.7f * outSize.x);
            dialogWindow.getAttributes().height = (int) (0.5f * outSize.x);
        }
        dialogWindow.setGravity(Gravity.CENTER);

        // The attributes are set before super.onStart() shows the dialog, so the first display
        // already has this size.
        super.onStart();
    }

    /**
     * 构建器
     */
    public static class Builder {
        private Bundle args = new Bundle();
        private TextCallback callback;

        private InputPasswordDialog buildDialog(Context context) {
            InputPasswordDialog dialog = new InputPasswordDialog(context);
            dialog.setCallback(callback);
            return dialog;
        }

        public Builder setCallback(TextCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Returns null without showing anything when fm is null; otherwise it returns the added
         * fragment.
         */
        public InputPasswordDialog show(Context context, FragmentManager fm) {
            if (fm == null) {
                Logger.error("InputPasswordDialog", "show error : fragment manager is null.");
                return null;
            }
            InputPasswordDialog frag = buildDialog(context);

            Logger.debug("InputPasswordDialog", "show ChangeNickNameDialog");
            FragmentTransaction ft = fm.beginTransaction();
            // Added without a container under the tag InputPasswordDialog, so findFragmentByTag
            // can locate it later.
            ft.add(frag, "InputPasswordDialog");
            ft.show(frag);
            // commitAllowingStateLoss lets the show go through even after the host has saved its
            // state, but then the add can be lost on restore.
            ft.commitAllowingStateLoss();
            return frag;
        }
    }
}
