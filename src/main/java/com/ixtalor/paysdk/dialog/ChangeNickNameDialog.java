/*
 * Shows a frameless dialog for changing a nickname, with a trimmed-length counter, a cancel button
 * and a submit button. The Builder holds only a ResultCallback. show() creates the dialog with its
 * Context and that callback and commits it in a fragment transaction. Submit passes the trimmed
 * name to onResult, or shows a toast when the name is empty. Cancel and the back key both dismiss
 * it, while outside touches do not. onStart sizes the window from the display.
 */
package com.ixtalor.paysdk.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.ixtalor.paysdk.listener.ResultCallback;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ToastUtil;

public class ChangeNickNameDialog extends XTBaseDialog {

    private EditText                        nickNameEdit;
    private TextView                        countView;
    private TextView                        cancelView;
    private TextView                        submitView;

    private ResultCallback                  callback;
    /**
     * Used only for the empty-name toast; it stays null when the no-argument constructor is used.
     */
    private Context                         context;

    public ChangeNickNameDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public ChangeNickNameDialog() {
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_dialog_change_nickname"), container, false);
        nickNameEdit = view.findViewById(getViewId("xt_et_nickname"));
        countView = view.findViewById(getViewId("xt_tv_count"));
        cancelView = view.findViewById(getViewId("xt_tv_cancel"));
        submitView = view.findViewById(getViewId("xt_tv_submit"));

        // No space filter is installed here, so inner spaces are kept. Trim removes spaces only at
        // the ends, and an all-space entry counts as empty. Submitting does not dismiss the
        // dialog.
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickName = nickNameEdit.getText().toString().trim();
                if(nickName==null || nickName.equals("")){
                    ToastUtil.show(context,"请输入昵称");
                }else {
                    callback.onResult(nickName);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeNickNameDialog.this.dismiss();
            }
        });
        nickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the trimmed length over 8, so " abc " shows "3/8". It reports the length
                // but does not cap it.
                String nickName = s.toString().trim();
                countView.setText(nickName.length() + "/8");
            }
        });

        setCancelable(false);
        // Back key still closes the dialog even though it is not cancelable
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The key listener runs before the Dialog's own key handling, so it can close the
                // dialog even with cancel turned off. It dismisses the Dialog itself, not the
                // fragment. Returning true consumes back, and other keys return false and keep
                // their default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        return view;
    }


    @Override
    public void onStart() {
        // Sizes come from the shorter display side. Landscape or square gives a width of 0.7 * 1.1
        // of y and a height of half of y, so 1280x720 gives 554x360. Portrait gives 0.7 and 0.5 of
        // x, so 720x1280 gives 504x360.
        Window window = getDialog().getWindow();
        WindowManager wm = window.getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        if ( point.x >= point.y) {
            window.getAttributes().width = (int) ((0.7f * point.y) * 1.1);
            window.getAttributes().height = (int) (point.y * 0.5f);
        } else {
            window.getAttributes().width = (int) (0.7f * point.x);
            window.getAttributes().height = (int) (point.x * 0.5f);
        }
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    public static class Builder {

        private ResultCallback callback;
        private Bundle                         args            = new Bundle();

        private ChangeNickNameDialog createDialog(Context context) {
            ChangeNickNameDialog dialog = new ChangeNickNameDialog(context);
            dialog.setCallback(callback);
            return dialog;
        }

        public Builder setCallback(ResultCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Returns null when fragmentManager is null. The commit runs later and is allowed after
         * the host has saved its state, so the returned dialog has not built its views yet.
         */
        public ChangeNickNameDialog show(Context context, FragmentManager fragmentManager) {
            if(fragmentManager == null) {
                Logger.error("ChangeNickNameDialog", "show error : fragment manager is null.");
                return null;
            }
            ChangeNickNameDialog dialog = createDialog(context);
            Logger.debug("ChangeNickNameDialog", "show ChangeNickNameDialog");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "ChangeNickNameDialog");
            transaction.show(dialog);
            transaction.commitAllowingStateLoss();
            return dialog;
        }
    }
}
