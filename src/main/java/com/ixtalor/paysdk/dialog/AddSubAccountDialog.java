/*
 * Shows a frameless, non-cancelable dialog where the user types a nickname for a new sub-account.
 * Builder.show() creates the dialog with its Context and callback and commits it in a fragment
 * transaction. onCreateView later wires the space filter, the length counter and the two buttons.
 * Submit either shows a toast for empty input or hands the trimmed name to the callback, and
 * cancel only dismisses. onStart sizes the window from the display before calling super.onStart().
 */
package com.ixtalor.paysdk.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.listener.AddSubAccountCallback;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ToastUtil;

/**
 * Dialog for entering a sub-account nickname. The trimmed, non-empty name is passed to the
 * AddSubAccountCallback's onAddSubAccount() as the submit result.
 */
public class AddSubAccountDialog extends XTBaseDialog {

    private EditText                              nickNameEdit;
    private TextView                              countView;
    private TextView                              cancelView;
    private TextView                              submitView;

    private AddSubAccountCallback callback;
    /**
     * Used only for the empty-name toast; it stays null when the no-argument constructor is used.
     */
    private Context                               context;

    public AddSubAccountDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public AddSubAccountDialog() {
    }

    /**
     * Drops an insertion only when the inserted text is exactly one space, so typing a space does
     * nothing. Pasted text that merely contains spaces, such as "a b", passes, because returning
     * null keeps the source. setFilters replaces any filters the view already had.
     */
    public static void filterSpaces(EditText editText) {
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                if (source.equals(" ")) {
                    return "";
                }
                return null;
            }
        };
        editText.setFilters(new InputFilter[] { filter });
    }

    public void setCallback(AddSubAccountCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the Dialog is created, which happens after onCreate; the
        // theme is passed to the base class helper by name.
        setStyle(DialogFragment.STYLE_NO_FRAME, getStyleRes("XtCustomDialog"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_dialog_add_sub_account"), container, false);
        nickNameEdit = view.findViewById(getViewId("xt_et_nickname"));
        countView = view.findViewById(getViewId("xt_tv_count"));
        cancelView = view.findViewById(getViewId("xt_tv_cancel"));
        submitView = view.findViewById(getViewId("xt_tv_submit"));

        filterSpaces(nickNameEdit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns a pasted run of only spaces into an empty name, which gets the
                // toast. Submitting never dismisses the dialog.
                String s = nickNameEdit.getText().toString().trim();
                if(s==null || s.equals("")){
                    ToastUtil.show(context,"请输入昵称");
                }else {
                    callback.onAddSubAccount(s);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddSubAccountDialog.this.dismiss();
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
                // Shows the trimmed length over 12, so " ab " shows "2/12". It only reports the
                // length and does not limit it, and the layout's own text stays until the first
                // edit.
                String nickName = s.toString().trim();
                countView.setText(nickName.length() + "/12");
            }
        });

        // Back presses and outside touches do not close it, which leaves the cancel button as the
        // way out.
        setCancelable(false);

        return view;
    }

    @Override
    public void onStart() {
        // Both branches scale from the shorter display side. Landscape or square (x >= y) gives a
        // width of 0.82 * 1.1 of y and a height of 0.694 of y, so 1920x1080 gives 974x749.
        // Portrait gives a width of 0.888 of x and a height of 0.698 of x, so 1080x1920 gives
        // 959x753.
        Window window = getDialog().getWindow();
        WindowManager wm = window.getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        float heightScaleRatio = 0.698f;
        if ( point.x >= point.y) {
            heightScaleRatio = 0.694f;
            window.getAttributes().width = (int) ((0.82f * point.y) * 1.1);
            window.getAttributes().height = (int) (point.y * heightScaleRatio);
        } else {
            window.getAttributes().width = (int) (0.888f * point.x);
            window.getAttributes().height = (int) (point.x * heightScaleRatio);
        }
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    public static class Builder {

        private AddSubAccountCallback callback;
        private Bundle                         args            = new Bundle();

        private AddSubAccountDialog createDialog(Context context) {
            AddSubAccountDialog dialog = new AddSubAccountDialog(context);
            dialog.setCallback(callback);
            return dialog;
        }

        public Builder setCallback(AddSubAccountCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Returns null without showing anything when fragmentManager is null.
         * commitAllowingStateLoss does not fail after the host has saved its state, but the commit
         * runs later, so the returned dialog has no views yet.
         */
        public AddSubAccountDialog show(Context context, FragmentManager fragmentManager) {
            if(fragmentManager == null) {
                Logger.error("AddSubAccountDialog", "show error : fragment manager is null.");
                return null;
            }
            AddSubAccountDialog dialog = createDialog(context);
            Logger.debug("AddSubAccountDialog", "show AddSubAccountDialog");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "AddSubAccountDialog");
            transaction.show(dialog);
            transaction.commitAllowingStateLoss();
            return dialog;
        }
    }

}
