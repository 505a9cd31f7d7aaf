/*
 * Starts the floating-window service when the app may draw overlays. Otherwise it shows a toast
 * and opens a settings page where the user can grant that permission. The stored application
 * context supplies the package name, while the context passed in starts the service or the
 * settings page.
 */
package com.ixtalor.paysdk.miui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ixtalor.paysdk.server.XTHFloatService;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.ToastUtil;

/**
 * 悬浮窗权限：已授权时启动悬浮窗服务，否则引导到悬浮窗权限设置页（MIUI 有自己的权限页）。
 */
public class OverlayPermissionHelper {
    private static final String TAG = "OverlayPermissionHelper";
    private final Context context;

    public OverlayPermissionHelper(Context context) {
        // Keeping only the application context stops this helper from holding on to an activity.
        this.context = context.getApplicationContext();
    }

    public void startFloatWindow(Context context) {
        // Below API 23 the overlay permission needs no runtime grant, so the service starts
        // without a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            context.startService(new Intent(context, XTHFloatService.class));
            return;
        }
        ToastUtil.show(context, "请开启悬浮窗权限");
        Intent intent;
        // The manufacturer is compared ignoring case. A match opens that vendor's app permission
        // editor for this package, and any other device opens the standard overlay settings page
        // for this package.
        if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", this.context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + this.context.getPackageName()));
        }
        // NEW_TASK lets the settings page start even when the given context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "no overlay settings page: " + e.getMessage());
        }
    }
}
