/*
 * Shows a frameless, non-cancelable confirmation dialog with a title, a message and two buttons.
 * The Builder stores the title and content in an arguments Bundle and keeps the submit and cancel
 * listeners as plain fields. show() then builds the dialog and commits it in a fragment
 * transaction. onCreateView fills the texts from the arguments and routes each button to its
 * listener, and onStart sizes the window from the display.
 */
package com.ixtalor.paysdk.dialog;

import android.app.DialogFragment;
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
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.util.Logger;

public class ConfirmDialog extends XTBaseDialog {

    private TextView                        titleView;
    private TextView                        contentView;
    private TextView                        cancelView;
    private TextView                        submitView;

    /**
     * Both listeners are optional; a button whose listener is null does nothing when clicked.
     */
    private View.OnClickListener            submitListener;
    private View.OnClickListener            cancelListener;

    private Context                         context;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public ConfirmDialog() {
    }

    public void setSubmitListener(View.OnClickListener submitListener) {
        this.submitListener = submitListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.error("ConfirmDialog", "onCreateView");
        View view = inflater.inflate(getLayoutRes("xt_dialog_confirm"), container, false);
        titleView = view.findViewById(getViewId("xt_tv_title"));
        contentView = view.findViewById(getViewId("xt_tv_content"));
        cancelView = view.findViewById(getViewId("xt_tv_confirm_cancel"));
        submitView = view.findViewById(getViewId("xt_tv_confirm_submit"));

        // A text never set on the Builder reads back as null and shows as empty. The arguments are
        // null only when the Builder did not make the dialog, and then the layout's own text
        // stays.
        Bundle argument = getArguments();
        if (argument != null) {
            CharSequence title = argument.getCharSequence("title");
            CharSequence content = argument.getCharSequence("content");

            titleView.setText(title);
            contentView.setText(content);
        }

        // Neither button dismisses the dialog, and setCancelable(false) below also blocks back
        // presses and outside touches. The listeners must close it, for example with dismiss() on
        // the dialog that show() returned. With no listeners set, nothing on screen closes it.
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submitListener != null) {
                    submitListener.onClick(v);
                }
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });

        setCancelable(false);
        return view;
    }

    @Override
    public void onStart() {
        // Sizes come from the shorter display side. Landscape or square gives a width of 0.7 * 1.1
        // of y and a height of half of y, so 2560x1440 gives 1108x720. Portrait gives 0.7 and 0.5
        // of x, so 1440x2560 gives 1008x720.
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

        private View.OnClickListener                  submitListener;
        private View.OnClickListener                  cancelListener;
        private Bundle                                args            = new Bundle();

        /**
         * Each show() builds a new dialog that takes the args and both listeners as they are at
         * that moment.
         */
        private ConfirmDialog createDialog(Context context) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setArguments(args);
            dialog.setSubmitListener(submitListener);
            dialog.setCancelListener(cancelListener);
            return dialog;
        }

        public Builder setTitle(CharSequence title) {
            args.putCharSequence("title", title);
            return this;
        }

        public Builder setContent(CharSequence content) {
            args.putCharSequence("content", content);
            return this;
        }

        public Builder setSubmitListener(View.OnClickListener submitListener) {
            this.submitListener = submitListener;
            return this;
        }

        public Builder setCancelListener(View.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * Returns null when fragmentManager is null. The commit is deferred and allowed after the
         * host has saved its state, so the returned dialog has no views yet.
         */
        public ConfirmDialog show(Context context, FragmentManager fragmentManager) {
            if(fragmentManager == null) {
                Logger.error("ConfirmDialog", "show error : fragment manager is null.");
                return null;
            }
            ConfirmDialog dialog = createDialog(context);

            Logger.debug("ConfirmDialog", "show ConfirmDialog");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "ConfirmDialog");
            transaction.show(dialog);
            transaction.commitAllowingStateLoss();
            return dialog;
        }
    }

}
