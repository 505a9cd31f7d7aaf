/*
 * Treats null, the empty string and the four-letter text "null" alike as empty.
 */
package com.ixtalor.paysdk.util;

public class StringUtils {
  /**
   * 检查字符串是否为空
   */
  public static boolean isEmptyOrNull(String val) {
    if (val == null || val.length() == 0 || "null".equals(val)) {
      return true;
    } else {
      return false;
    }
  }
}
