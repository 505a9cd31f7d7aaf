/*
 * Shows short toasts through one Toast kept for the process, built from the application context; a
 * new text is set on that same toast, and repeating the last text shows it again.
 */
package com.ixtalor.paysdk.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
  protected static Toast toast = null;
  private static long lastShowTime = 0;
  private static long currentTime = 0;
  private static String lastMessage = null;

  public static void show(Context context, String message) {
    showToast(context, message);
  }

  /**
   * 显示吐司
   */
  private static void showToast(Context context, String text) {
    if (toast == null) {
      toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
      toast.show();
      lastShowTime = System.currentTimeMillis();
    } else {
      currentTime = System.currentTimeMillis();
      // The first text is never stored in lastMessage, so its first repeat also goes through
      // setText.
      if (text.equals(lastMessage)) {
        if (currentTime - lastShowTime > 0) {
          toast.show();
        }
      } else {
        lastMessage = text;
        toast.setText(text);
        toast.show();
      }
    }
    lastShowTime = currentTime;
  }
}
