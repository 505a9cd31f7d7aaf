/*
 * With no builder or context field, it takes the code from its arguments and the TokenCallback
 * from setListener, closes itself only through the receive button, and has onStart size the window
 * from the screen's shorter side.
 */
package com.ixtalor.paysdk.dialog;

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
import com.ixtalor.paysdk.listener.TokenCallback;
import com.ixtalor.paysdk.util.StringUtils;

/**
 * Shows the gift code given in its arguments under "gift_code", with a receive button.
 */
public class GiftReceiveDialog extends XTBaseDialog {

    private TextView codeView;
    private TextView receiveView;

    /**
     * Null when there are no arguments or no "gift_code" entry, in which case a tap only
     * dismisses.
     */
    private String giftCode;

    /**
     * Optional; when it is null, the receive button only dismisses.
     */
    private TokenCallback listener;

    public void setListener(TokenCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, getStyleRes("XtTranslucentNoTitle"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutRes("xt_dialog_gift_receive"), container, false);

        codeView = rootView.findViewById(getViewId("xt_gift_code"));
        receiveView = rootView.findViewById(getViewId("xt_gift_receive"));

        if (getArguments() != null) {
            giftCode = getArguments().getString("gift_code");
            codeView.setText(giftCode);
        }

        // The code is passed to the listener, if there is one, only when non-empty, and the
        // dialog is dismissed either way.
        receiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null){
                    if (!StringUtils.isEmptyOrNull(giftCode)){
                        listener.onTokenReceived(giftCode);
                    }
                }
                dismiss();
            }
        });
        // It is not cancelable and has no key listener, so back and outside touches do not close
        // it; only the receive button does.
        setCancelable(false);

        return rootView;
    }

    @Override
    public void onStart() {
        Window window = getDialog().getWindow();
        WindowManager wm = window.getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // Landscape uses point.y with the width widened by 1.1, so 1920x1080 gives 831 x 540;
        // portrait 1080x1920 gives 756 x 540.
        if (point.x >= point.y){
            window.getAttributes().width = (int)(point.y * 0.7f * 1.1);
            window.getAttributes().height = (int)(point.y * 0.5f);
        }else {
            window.getAttributes().width = (int)(point.x * 0.7f);
            window.getAttributes().height = (int)(point.x * 0.5f);
        }

        window.setGravity(Gravity.CENTER);
        super.onStart();
    }
}
