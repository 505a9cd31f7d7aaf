/*
 * Shows a frameless, non-cancelable message dialog with a title, a text and a single confirm
 * button. The Builder puts the title and content into the fragment's arguments Bundle and keeps
 * the confirm listener as a plain field. show() builds the dialog from both and commits it in a
 * fragment transaction. onCreateView reads the arguments back into the text views and routes
 * confirm clicks to the listener, and onStart sizes the window from the display.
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

public class AuthenticationConfirmDialog extends XTBaseDialog {

    private TextView                              titleView;
    private TextView                              contentView;
    private TextView                              confirmView;

    private View.OnClickListener                  confirmListener;

    private Context                               context;

    public AuthenticationConfirmDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public AuthenticationConfirmDialog() {
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.error("AuthenticationConfirmDialog", "onCreateView");
        View view = inflater.inflate(getLayoutRes("xt_dialog_authentication"), container, false);
        titleView = view.findViewById(getViewId("xt_tv_title"));
        contentView = view.findViewById(getViewId("xt_tv_content"));
        confirmView = view.findViewById(getViewId("xt_tv_confirm_submit"));

        // The Builder always sets arguments. A title or content that was never set reads back as
        // null, which TextView shows as empty text. With no arguments at all, the layout's own
        // text stays.
        Bundle argument = getArguments();
        if (argument != null) {
            CharSequence title = argument.getCharSequence("title");
            CharSequence content = argument.getCharSequence("content");

            titleView.setText(title);
            contentView.setText(content);
        }

        // Confirm does not dismiss the dialog, and setCancelable(false) below blocks back presses
        // and outside touches. Closing it is therefore up to the listener, for example by calling
        // dismiss() on the dialog that show() returned.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
        });
        setCancelable(false);

        return view;
    }

    @Override
    public void onStart() {
        // Sizes come from the shorter display side. Landscape or square gives a width of 0.7 * 1.1
        // of y and a height of half of y, so 1920x1080 gives 831x540. Portrait gives 0.7 and 0.5
        // of x, so 1080x1920 gives 756x540.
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

        private View.OnClickListener                  confirmListener;
        private Bundle                                args            = new Bundle();

        private AuthenticationConfirmDialog createDialog(Context context) {
            AuthenticationConfirmDialog dialog = new AuthenticationConfirmDialog(context);
            dialog.setArguments(args);
            dialog.setConfirmListener(confirmListener);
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

        public Builder setConfirmListener(View.OnClickListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        /**
         * Returns null when fragmentManager is null. The commit is allowed after the host has
         * saved its state and runs later, so the dialog's views do not exist yet when show()
         * returns.
         */
        public AuthenticationConfirmDialog show(Context context, FragmentManager fragmentManager) {
            if(fragmentManager == null) {
                Logger.error("AuthenticationConfirmDialog", "show error : fragment manager is null.");
                return null;
            }
            AuthenticationConfirmDialog dialog = createDialog(context);

            Logger.debug("AuthenticationConfirmDialog", "show ConfirmDialog");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(dialog, "AuthenticationConfirmDialog");
            transaction.show(dialog);
            transaction.commitAllowingStateLoss();
            return dialog;
        }
    }

}
