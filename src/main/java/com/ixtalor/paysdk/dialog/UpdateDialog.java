/*
 * Shows an update prompt with a confirm and a cancel button; each only forwards the click to its
 * listener when one is set, and neither calls dismiss. setCancelable(false) blocks the back key
 * and outside taps. The Builder stores the href and the update flag as CharSequence arguments,
 * attaches the two listeners directly to the instance it creates, and adds that instance through a
 * fragment transaction.
 */
package com.ixtalor.paysdk.dialog;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.util.Logger;

import java.util.Objects;

// 更新界面
public class UpdateDialog extends XTBaseDialog {

    private TextView cancelButton;
    private TextView confirmButton;
    private TextView contentView;
    private Context context;
    private View.OnClickListener cancelListener;
    /**
     * Set only through the setters; either listener may stay null, and then its button does
     * nothing.
     */
    private View.OnClickListener confirmListener;

    public UpdateDialog(Context context){
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public UpdateDialog() {
    }

    /** 设置取消按钮监听器 */
    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    /** 设置确定按钮监听器 */
    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the XtTranslucentNoTitle style, unlike the sub-account and verification dialogs,
        // which use XtCustomDialog.
        setStyle(STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Logger.error("UpdateDialog","onCreateView");
        View contentView = inflater.inflate(getLayoutRes("xt_dialog_update"), container, false);
        // The local contentView is the inflated root and shadows the field, so "this." is needed
        // to assign the text view field.
        this.contentView = contentView.findViewById(getViewId("xt_tv_content"));
        cancelButton = contentView.findViewById(getViewId("xt_tv_confirm_cancel"));
        confirmButton = contentView.findViewById(getViewId("xt_tv_confirm_submit"));
        Bundle bundle = getArguments();
        String href,isup;
        if (bundle != null) {
            // Objects.toString with a null default gives null for a missing key.
            href = Objects.toString(bundle.getCharSequence("href"), null);
            isup = Objects.toString(bundle.getCharSequence("isup"), null);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(confirmListener != null){
                    confirmListener.onClick(v);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelListener != null){
                    cancelListener.onClick(v);
                }
            }
        });

        setCancelable(false);
        return contentView;
    }

    @Override
    public void onStart() {
        // No window sizing is done here, so the style and layout decide the size.
        super.onStart();
    }

    /** 构建器 */
    public static class Builder {

        /**
         * Holds only href and isup; createDialog copies the listeners straight onto the dialog.
         */
        private Bundle data;
        private View.OnClickListener cancelListener;
        private View.OnClickListener confirmListener;

        public Builder() {
            data = new Bundle();
        }

        /** 设置取消按钮监听器 */
        public Builder setCancelListener(View.OnClickListener listener){
            cancelListener = listener;
            return this;
        }

        /** 设置确定按钮监听器 */
        public Builder setConfirmListener(View.OnClickListener listener){
            confirmListener = listener;
            return this;
        }

        /** 设置href地址 */
        public Builder setHref(CharSequence href) {
            data.putCharSequence("href", href);
            return this;
        }

        /** 设置升级标志 */
        public Builder setUpdateFlag(CharSequence updateFlag) {
            data.putCharSequence("isup", updateFlag);
            return this;
        }

        /** dialog 构建 */
        private UpdateDialog createDialog(Context context) {
            UpdateDialog dialog = new UpdateDialog(context);
            dialog.setArguments(data); //设置参数
            dialog.setConfirmListener(confirmListener);
            dialog.setCancelListener(cancelListener);
            return dialog;
        }

        /** dialog 显示 */
        public UpdateDialog show(Context context, FragmentManager fragmentManager) {
            // A null manager is logged and null is returned, so callers have to check the result.
            if (fragmentManager == null) {
                Logger.error("UpdateDialog", "show error : fragment manager is null.");
                return null;
            }

            UpdateDialog dialog = createDialog(context);
            Logger.debug("UpdateDialog", "show ConfirmDialog");
            String tag = "UpdateDialog";
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The dialog is added under the tag "UpdateDialog"; commitAllowingStateLoss allows a
            // commit after the state is saved, at the risk that the transaction is lost on
            // restore.
            ft.add(dialog, tag);//这里指示为add模式
            ft.show(dialog);
            ft.commitAllowingStateLoss();
            return dialog;
        }
    }
}
