package com.ixtalor.paysdk.util;

import android.content.Context;

/**
 * Resource ids by name in the app's package; 0 when there is no such resource. Callers use
 * several names for one lookup (getId and getViewId, getLayout and getLayoutId, ...).
 */
public class ResourceUtil {

    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return identifier(context, name, "id");
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name);
    }

    public static int getLayoutId(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static int getLayout(Context context, String name) {
        return getLayoutId(context, name);
    }

    public static int getDrawableId(Context context, String name) {
        return identifier(context, name, "drawable");
    }

    public static int getDrawable(Context context, String name) {
        return getDrawableId(context, name);
    }

    /**
     * The colour's resource id, not the colour value.
     */
    public static int getColorId(Context context, String name) {
        return identifier(context, name, "color");
    }

    public static int getColor(Context context, String name) {
        return getColorId(context, name);
    }

    public static int getStyleId(Context context, String name) {
        return identifier(context, name, "style");
    }

    public static int getStringId(Context context, String name) {
        return identifier(context, name, "string");
    }

    public static int getAnimId(Context context, String name) {
        return identifier(context, name, "anim");
    }
}
