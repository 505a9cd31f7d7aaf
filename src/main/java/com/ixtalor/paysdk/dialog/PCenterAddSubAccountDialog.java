/*
 * Collects a nickname in a dialog with a live length counter, and refuses blank input with a toast
 * on submit. There is no builder here, so setCallback must be called before the submit control is
 * used. onCreateView takes the context from the host activity and wires the views and listeners,
 * and onStart sizes the window from the screen dimensions. Cancel closes only the dialog, while
 * the back key finishes the whole host activity.
 */
package com.ixtalor.paysdk.dialog;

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
import com.ixtalor.paysdk.listener.AddSubAccountCallback;
import com.ixtalor.paysdk.util.ToastUtil;

/**
 * Dialog for entering a sub-account nickname. The trimmed name is passed to callback.onAddSubAccount.
 */
public class PCenterAddSubAccountDialog extends XTBaseDialog {
    private Context context;

    private EditText nicknameInput;
    private TextView countView;
    private TextView cancelView;
    private TextView submitView;

    private AddSubAccountCallback callback;

    public void setCallback(AddSubAccountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_dialog_add_sub_account"), container, false);
        // The context comes from the host activity at view creation, since this class has no
        // constructor that receives one.
        context = getActivity();

        nicknameInput = view.findViewById(getViewId("xt_et_nickname"));
        countView = view.findViewById(getViewId("xt_tv_count"));
        cancelView = view.findViewById(getViewId("xt_tv_cancel"));
        submitView = view.findViewById(getViewId("xt_tv_submit"));

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = nicknameInput.getText().toString().trim();
                // Trimmed input of only spaces counts as empty and shows the toast instead of
                // calling back.
                if (content != null && !content.equals("")) {
                    // The dialog stays open after submit; closing is left to the callback.
                    callback.onAddSubAccount(content);
                } else {
                    ToastUtil.show(context, "请输入昵称");
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Only afterTextChanged does any work; TextWatcher requires the other two methods.
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String nickname = editable.toString().trim();
                // The counter shows the trimmed length over 12, so "  abc " shows "3/12"; this
                // code only displays the count and does not cut the text.
                countView.setText(nickname.length() + "/12");
            }
        });

        setCancelable(false);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Unlike cancel, back ends the host activity rather than just the dialog, and
                    // it consumes the event.
                    getActivity().finish();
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
            // Portrait uses a slightly larger height factor on the width; 1080x1920 gives width
            // 0.888*1080 = 959.04, cast to 959, and height 0.698*1080 = 753.84, cast to 753.
            heightPercent = 0.698f;
            dialogWindow.getAttributes().height = (int) (heightPercent * outSize.x);
        }

        dialogWindow.setGravity(Gravity.CENTER);

        // The size is set before super.onStart() shows the dialog.
        super.onStart();
    }
}
