/*
 * Passes the pull, release and working labels, in that order, to Indicator.
 */
package com.ixtalor.paysdk.view.spring;

import android.content.Context;

/**
 * 上拉加载的footer。
 */
public class SimpleFooter extends SpringView.Indicator {

    public SimpleFooter(Context context) {
        super(context, "上拉加载", "松开加载", "正在加载");
    }
}
