/*
 * Shows a notice dialog with a title, a WebView that loads a page, and confirm and cancel controls
 * that forward clicks to caller listeners. Builder puts the title, content and link into an
 * arguments Bundle and keeps the listeners in fields. It then builds the fragment and adds it to a
 * FragmentManager. On view creation the dialog reads those arguments back by the same keys,
 * configures and loads the WebView, and wires the controls. onStart then sizes the window from the
 * screen dimensions. The back key dismisses the dialog; confirm and cancel only run their
 * listeners.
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
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.paysdk.base.XTBaseDialog;
import com.ixtalor.paysdk.util.Logger;

import java.util.Objects;

public class NoticeDialog extends XTBaseDialog {
    private Context context;
    /**
     * Both listeners are optional: each click handler checks for null, so a missing listener makes
     * its control do nothing.
     */
    private View.OnClickListener cancelListener;
    private View.OnClickListener confirmListener;

    // 标题
    private TextView titleView;
    /**
     * A WebView that displays the page loaded from href.
     */
    private WebView contentView;
    // 取消按钮
    private ImageView cancelView;
    // 确认按钮
    private TextView confirmView;

    // 标题
    private CharSequence title;
    // 内容
    private CharSequence contentText;
    /**
     * Read from the "herf" argument key, which setHref writes, so both places must use the same
     * spelling.
     */
    private String href;

    public NoticeDialog(Context context) {
        this.context = context;
    }

    /** For the system's restore, after which XTBaseDialog closes it. */
    public NoticeDialog() {
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.error("NoticeDialog", "onCreateView");
        View view = inflater.inflate(getLayoutRes("xt_dialog_notice"), container, false);

        titleView = view.findViewById(getViewId("xt_tv_title"));
        contentView = view.findViewById(getViewId("xt_tv_content"));
        cancelView = view.findViewById(getViewId("xt_tv_confirm_cancel"));
        confirmView = view.findViewById(getViewId("xt_tv_confirm_submit"));

        // The builder stores values with putCharSequence and they are read back as char
        // sequences, so styled text arrives too. Without arguments the title and page stay empty.
        Bundle dBundle = getArguments();
        if (dBundle != null) {
            title = dBundle.getCharSequence("title");
            contentText = dBundle.getCharSequence("content");
            // Objects.toString with a null default keeps href null when the key is missing,
            // instead of turning it into the string "null".
            href = Objects.toString(dBundle.getCharSequence("herf"), null);

            titleView.setText(title);

            WebSettings mSettings = contentView.getSettings();
            // JavaScript is enabled for the loaded page, and a later setting lets scripts open
            // windows automatically.
            mSettings.setJavaScriptEnabled(true);
            // A wide viewport together with overview mode fits the page's width into the WebView.
            mSettings.setUseWideViewPort(true);
            mSettings.setLoadWithOverviewMode(true);
            // With LOAD_NO_CACHE the page is fetched fresh each time the dialog's view is created.
            mSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 设置 缓存模式
            mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            mSettings.setSupportZoom(false); //不支持页面缩放
            mSettings.setBuiltInZoomControls(false); //设置WebView是否使用其内置的变焦机制，该机制集合屏幕缩放控件使用，默认是false，不使用内置变焦机制。
            mSettings.setDisplayZoomControls(false); // 隐藏缩放控件

            contentView.setHorizontalScrollBarEnabled(false);// 水平不显示
            contentView.setVerticalScrollBarEnabled(false); // 垂直不显示
            contentView.setScrollbarFadingEnabled(false);
            // Calling super keeps the default WebViewClient decision, so links clicked in the page
            // load inside this WebView.
            contentView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            });

            // The load starts only after the client is set, so navigation from the first page
            // already goes through that client.
            contentView.loadUrl(href);
        }

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is dismissed here; the confirm listener has to close the dialog if that
                // is wanted.
                if (confirmListener != null) confirmListener.onClick(view);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cancelListener != null) cancelListener.onClick(view);
            }
        });

        // Non-cancelable stops outside touches from closing the dialog; the key listener below
        // handles back.
        setCancelable(false);

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                    // Dismissing directly on back closes the dialog without running either
                    // listener.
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

        // Landscape sizes both sides from the screen height; 1920x1080 gives width 0.9*1080 = 972
        // and height 0.7*1080 = 756.
        if (outSize.x >= outSize.y) { // 横屏时
            dialogWindow.getAttributes().width = (int) (0.9f * outSize.y);
            dialogWindow.getAttributes().height = (int) (0.7f * outSize.y);
        } else {
            // Portrait applies swapped factors to the width; 1080x1920 gives width 756 and height
            // 972, a taller box.
            dialogWindow.getAttributes().width = (int) (0.7f * outSize.x);
            dialogWindow.getAttributes().height = (int) (0.9f * outSize.x);
        }
        dialogWindow.setGravity(Gravity.CENTER);
        // Super runs last so the sizes are in place when DialogFragment shows the dialog.
        super.onStart();
    }

    public static class Builder {
        /**
         * This bundle becomes the fragment's arguments, which carry the title, content and link.
         * The listeners are plain fields and are not carried.
         */
        private Bundle args = new Bundle();
        private View.OnClickListener confirmListener;
        private View.OnClickListener cancelListener;

        private NoticeDialog buildDialog(Context context) {
            NoticeDialog dialog = new NoticeDialog(context);
            // Arguments are attached before the fragment is added, so onCreateView can read them.
            dialog.setArguments(args);
            dialog.setConfirmListener(confirmListener);
            dialog.setCancelListener(cancelListener);
            return dialog;
        }

        public Builder setCancelListener(View.OnClickListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            args.putCharSequence("title", title);
            return this;
        }

        /**
         * Returns null and shows nothing when fm is null.
         */
        public NoticeDialog show(Context context, FragmentManager fm) {
            if (fm == null) {
                Logger.error("NoticeDialog", "show error : fragment manager is null.");
                return null;
            }
            NoticeDialog frag = buildDialog(context);

            Logger.debug("NoticeDialog", "show ConfirmDialog");
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(frag, "NoticeDialog");
            // commitAllowingStateLoss allows showing after the host has saved its state, though
            // the add can then be lost on restore.
            ft.show(frag);
            ft.commitAllowingStateLoss();
            return frag;
        }

        public Builder setConfirmListener(View.OnClickListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setHref(CharSequence href) {
            // Stored under "herf", the key that onCreateView reads back.
            args.putCharSequence("herf", href);
            return this;
        }

        public Builder setContent(CharSequence content) {
            args.putCharSequence("content", content);
            return this;
        }
    }
}
