/*
 * Collects a line of feedback in a frameless dialog built through the Builder, which copies its
 * cancel listener and feedback callback into a new instance and adds it to a FragmentManager.
 * onCreateView binds the cancel and submit buttons and the input, and onStart sizes the window
 * from the screen's shorter side. Submitting does not close the dialog; closing is left to the
 * cancel path, the back key or the caller.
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
import com.ixtalor.paysdk.listener.FeedbackCallback;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;

/**
 * Free-text feedback dialog. A non-blank message is handed to the caller through
 * FeedbackCallback.onFeedback.
 */
public class FeedbackDialog extends XTBaseDialog {

    /**
     * Used as both the log tag and the fragment tag.
     */
    private static String TAG = "FeedbackDialog";

    /**
     * Used for the empty-input toast; null when the no-argument constructor built the dialog.
     */
    private Context context;
    /**
     * Called without a null check on a non-blank submit, so it must be set before the user can
     * submit.
     */
    private FeedbackCallback feedbackListener;

    private TextView cancelView;
    private TextView submitView;

    private View.OnClickListener cancelListener;

    private EditText feedbackInput;


    public FeedbackDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public FeedbackDialog() {
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setFeedbackListener(FeedbackCallback feedbackListener) {
        this.feedbackListener = feedbackListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes("xt_dialog_feedback"), container, false);

        cancelView = (TextView) view.findViewById(getViewId("xt_tv_feedback_cancel"));
        submitView = (TextView) view.findViewById(getViewId("xt_tv_feedback_submit"));
        feedbackInput = (EditText) view.findViewById(getViewId("xt_et_feedback"));

        // Cancel is left to the caller's listener; only without one does the dialog dismiss itself.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) cancelListener.onClick(view);
                else dismiss();
            }
        });

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is trimmed, so input of only spaces counts as empty and gets a toast
                // instead of a callback.
                String feedback = feedbackInput.getText().toString().trim();
                if (StringUtils.isEmptyOrNull(feedback)){
                    ToastUtil.show(context,"请输想反馈的问题");
                }else {
                    // The dialog stays open after the callback.
                    feedbackListener.onFeedback(feedback);
                }
            }
        });

        // Touching outside does not close it, but the key listener below still dismisses on back.
        setCancelable(false);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if(i== KeyEvent.KEYCODE_BACK){
                    dialogInterface.dismiss();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        WindowManager wm = window.getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // The size comes from the shorter side, widened by 1.1 in landscape. A 1920x1080 landscape
        // screen gives 950 x 756, and 1080x1920 portrait gives 864 x 756.
        if (point.x >= point.y){
            window.getAttributes().width = (int)(point.y * 0.8f * 1.1);
            window.getAttributes().height = (int)(point.y * 0.7f);
        }else {
            window.getAttributes().width = (int)(point.x * 0.8f);
            window.getAttributes().height = (int)(point.x * 0.7f);
        }
        window.setGravity(Gravity.CENTER);
        super.onStart();
    }

    public static class Builder{
        private FeedbackCallback feedbackListener;
        private View.OnClickListener cancelListener;
        private Bundle arguments = new Bundle();

        /**
         * The listeners are set on the new instance directly, not passed through arguments.
         */
        private FeedbackDialog createDialog(Context context){
            FeedbackDialog dialog = new FeedbackDialog(context);
            dialog.setCancelListener(cancelListener);
            dialog.setFeedbackListener(feedbackListener);
            return dialog;
        }

        public FeedbackDialog.Builder setCancelListener(View.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public FeedbackDialog.Builder setFeedbackListener(FeedbackCallback feedbackListener) {
            this.feedbackListener = feedbackListener;
            return this;
        }

        /**
         * A null manager logs and returns null. Otherwise the dialog is added under TAG and
         * committed allowing state loss.
         */
        public FeedbackDialog show(Context context, FragmentManager manager){
            if (manager == null) {
                Logger.error(TAG, "show error : fragment manager is null.");
                return null;
            }
            final FeedbackDialog dialog = this.createDialog(context);
            Logger.debug(TAG, "show " + "ChangeNickNameDialog");
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(dialog, TAG);
            ft.show(dialog);
            ft.commitAllowingStateLoss();
            return dialog;
        }
    }


}
