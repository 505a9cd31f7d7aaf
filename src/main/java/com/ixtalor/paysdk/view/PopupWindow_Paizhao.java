/*
 * Inflates the layout found by the name xt_popwindow_paizhao and wires three views inside it, so
 * that layout must contain the ids paizhao, xiangce and cancel. The caller's single listener gets
 * both the photo and album clicks and must tell them apart by view id.
 */
package com.ixtalor.paysdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ixtalor.paysdk.util.ResourceUtil;

/**
 * 选择头像的底部弹框：拍照、从相册选择、取消。点外面也会关闭。
 */
public class PopupWindow_Paizhao extends PopupWindow {

    public PopupWindow_Paizhao(Activity activity, View.OnClickListener itemClickListener) {
        super(activity);
        View view = LayoutInflater.from(activity).inflate(
                ResourceUtil.getLayoutId(activity, "xt_popwindow_paizhao"), null);
        // 拍照、相册交给调用者处理
        view.findViewById(ResourceUtil.getId(activity, "paizhao")).setOnClickListener(itemClickListener);
        view.findViewById(ResourceUtil.getId(activity, "xiangce")).setOnClickListener(itemClickListener);
        // Cancel only dismisses the popup; the caller's listener is not told.
        view.findViewById(ResourceUtil.getId(activity, "cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable let a tap outside or the back key close the popup; the
        // background drawable is what lets a PopupWindow react to those on older platform
        // versions.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Borrows the platform's input-method window animation for showing and hiding.
        setAnimationStyle(android.R.style.Animation_InputMethod);
    }
}
