/*
 * Wraps the private SharedPreferences file named IxtaLorSDK for string values. save writes
 * synchronously with commit and returns whether the write succeeded. getString returns the given
 * default when the key is missing.
 */
package com.ixtalor.paysdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private SharedPreferences prefs = null;

    public PrefsStore(Context context) {
        try {
            prefs = context.getSharedPreferences("IxtaLorSDK", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void remove(String key) {
        // Exceptions from the edit are printed, not thrown.
        try {
            prefs.edit().remove(key).apply();
            prefs.edit().commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean save(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public String getString(String key, String value) {
        return prefs.getString(key, value);
    }

}
