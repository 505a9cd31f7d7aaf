/*
 * Passes the pull, release and working labels, in that order, to Indicator.
 */
package com.ixtalor.paysdk.view.spring;

import android.content.Context;

/**
 * 下拉刷新的header。
 */
public class SimpleHeader extends SpringView.Indicator {

    public SimpleHeader(Context context) {
        super(context, "下拉刷新", "松开刷新", "正在刷新");
    }
}
