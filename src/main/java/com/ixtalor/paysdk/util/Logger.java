/*
 * Wraps android.util.Log behind one static switch that silences every level. The Long variants
 * split large messages into 3000-character pieces before logging them.
 */
package com.ixtalor.paysdk.util;

import android.util.Log;

public class Logger {

  /**
   * Public and mutable: false turns off all output, including the Long variants, since they log
   * through error and info.
   */
  public static boolean enabled = true;

  public static void verbose(String tag, String text) {
    if (enabled)
      Log.v(tag, text);
  }

  public static void error(String tag, String text) {
    if (enabled)
      Log.e(tag, text);
  }

  public static void warn(String tag, String text) {
    if (enabled)
      Log.w(tag, text);
  }

  public static void debug(String tag, String text) {
    if (enabled)
      Log.d(tag, text);
  }

  public static void info(String tag, String text) {
    if (enabled)
      Log.i(tag, text);
  }

  /**
   * A 7000-character message is logged as TAG0 (0-2999), TAG3000 (3000-5999) and TAG6000
   * (6000-6999); exactly 3000 characters stays one entry under TAG.
   */
  public static void errorLong(String TAG, String msg) {
    if (msg.length() > 3000) {
      int i = 0;
      while (i < msg.length()) {
        if (i + 3000 < msg.length())
          error(TAG + i, msg.substring(i, i + 3000));
        else
          error(TAG + i, msg.substring(i, msg.length()));
        i += 3000;
      }
    } else {
      error(TAG, msg);
    }
  }

  /**
   * Same splitting as errorLong, at info level.
   */
  public static void infoLong(String TAG, String msg) {
    if (msg.length() > 3000) {
      int i = 0;
      while (i < msg.length()) {
        if (i + 3000 < msg.length())
          info(TAG + i, msg.substring(i, i + 3000));
        else
          info(TAG + i, msg.substring(i, msg.length()));
        i += 3000;
      }
    } else {
      info(TAG, msg);
    }
  }
}
