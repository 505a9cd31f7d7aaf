/*
 * Keeps the application context in a static field set by init and passes resource-name lookups to
 * ResourceUtil. init must run before getLayout or getId.
 */
package com.wellavan.sdk.tools;

import android.content.Context;

import com.ixtalor.paysdk.util.ResourceUtil;

/**
 * 按名称查找资源（找不到时为 0）
 */
public class ResUtil {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static int getLayout(String name) {
        return ResourceUtil.getLayoutId(context, name);
    }

    public static int getId(String name) {
        return ResourceUtil.getId(context, name);
    }
}
