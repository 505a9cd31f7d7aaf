/*
 * Joins every argument's toString() into one error-level log message, but only while the static
 * IsDebug flag is set and at least one argument is given.
 */
package com.wellavan.sdk.tools;

import android.util.Log;

public class Logger {

    public static boolean IsDebug;

    public static void Log(Object... args) {
        if(!IsDebug || args.length < 1) {
            return;
        }
        try {
            String msg = "";
            for(Object ob : args) {
                msg += ob.toString();
            }
            Log.e("FJWL ERROR", msg);
        } catch (Exception e) {
            Log.e("FJWL ERROR", "args error!");
        }
    }
}
