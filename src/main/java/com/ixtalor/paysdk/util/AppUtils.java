/*
 * Static helpers: number and date formatting, pixel conversion, manifest meta-data lookup, regex
 * input checks, ID-number parsing, and a login list kept as JSON under "login_list" in a
 * PrefsStore, which getLoginRecords reads and both save methods overwrite. Downloads run from
 * downloadFile, which keeps the target inside its folder, through an asynchronous xUtils GET whose
 * callbacks drive a TextView used as a button, to installApk, which opens the file with the system
 * package installer.
 */
package com.ixtalor.paysdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 工具类
 */

public class AppUtils {
  private static String TAG = "Utils";

  /**
   * Rounds to two decimals by formatting and reparsing, using DecimalFormat's default HALF_EVEN
   * mode, so 3.14159 gives 3.14. Locale.US keeps '.' as the decimal separator, which
   * Double.parseDouble requires.
   */
  public static double formatDouble(double value) {
    DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));

    String ret = df.format(value);

    return Double.parseDouble(ret);
  }

  /**
   * 获取当前屏幕宽度
   */
  public static int getScreenWidth(Activity activity) {
    return activity.getWindowManager().getDefaultDisplay().getWidth();
  }

  /**
   * 获取当前屏幕高度
   */
  public static int getScreenHeight(Activity activity) {
    return activity.getWindowManager().getDefaultDisplay().getHeight();
  }

  /**
   * Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3dp at density
   * 1.5 is 4.5 + 0.5, giving 5px.
   */
  public static int dp2px(Context context, float dpVal) {
    return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5F);
  }

  /**
   * Zero or negative times give an empty string; otherwise the day is written as yyyy-MM-dd in the
   * default time zone.
   */
  public static String formatDate(long timeMillis) {
    if (timeMillis <= 0) return "";
    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
    return formater.format(new Date(timeMillis));
  }

  /**
   * <p>获取META-DATA元素的数据</p>
   *
   * @param context 上下文
   * @param name    META-DATA元素名称
   * @return 获取到的数据, 不存在时返回null
   */
  public static String getMetaData(Context context, String name) {
    String metaData = null;
    // A null context or empty name returns null, as does a key absent from the meta-data bundle;
    // only a NameNotFoundException yields an empty string.
    if (null == context || StringUtils.isEmptyOrNull(name)) return metaData;

    try {
      PackageManager pm = context.getPackageManager();
      if (null != pm) {
        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        if (null != ai && null != ai.metaData) metaData = ai.metaData.getString(name);
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      metaData = "";
    }

    return metaData;
  }

  /**
   * 隐藏账号密码
   */
  public static String maskString(String password, int head, int mask) {
    // The first head and last mask characters stay and everything between becomes stars:
    // "abcdef1234" with head 3 and mask 2 gives involve 5, middle "def12" and result "abc*****34".
    // The pattern spans the whole length, so any non-word character stops it matching and the
    // input comes back unchanged.
    int involve = password.length() - head - mask;

    String pattern = String.format("(\\w{%d})(\\w{%d})(\\w{%d})", head, involve, mask);
    String middle = password.replaceAll(pattern, "$2");
    String stars = middle.replaceAll("\\w", "*");

    return password.replaceAll(pattern, String.format("$1%s$3", stars));
  }

  //取出保存的登录记录
  public static Map<String, String> getLoginRecords(PrefsStore prefsStore) {
    // An absent or empty value returns null rather than an empty map. Parsing into LinkedHashMap
    // keeps the stored order, which saveLoginRecord sets with the latest name first.
    String json = prefsStore.getString("login_list", "");

    Gson gson = new Gson();
    Map<String, String> loginRecords = null;
    if (json != null && !json.equals(""))
      loginRecords = gson.fromJson(json, LinkedHashMap.class);

    //只记录账号，不记录密码
    Logger.info(TAG, "登录记录：" + (loginRecords == null ? null : loginRecords.keySet()));

    return loginRecords;
  }

  //保存登录记录
  public static void saveLoginRecord(PrefsStore prefsStore, String name, String pd) {
    Gson gson = new Gson();
    String json = prefsStore.getString("login_list", "");

    Map<String, String> loginRecords = null;

    // Rebuilt so the saved name comes first, followed by the older entries in stored order minus
    // any old entry for that name: stored {b, c} saving a gives {a, b, c}, saving c gives {c, b}.
    Map<String, String> newLoginRecords = new LinkedHashMap<String, String>();

    if (json != null && !json.equals("")) {
      loginRecords = gson.fromJson(json, Map.class);

      //只记录账号，不记录密码
      Logger.info(TAG, "取出的登录记录：" + loginRecords.keySet());

      boolean flag = loginRecords.containsKey(name); //登录的账号是否已在原登录记录里
      newLoginRecords.put(name, pd);
      if (!flag) {
        //之前没有选择保存的
        for (String key : loginRecords.keySet()) {
          newLoginRecords.put(key, loginRecords.get(key));
        }
      } else {
        //之前有选择保存该账号
        for (String key : loginRecords.keySet()) {
          if (!key.equals(name)) {
            newLoginRecords.put(key, loginRecords.get(key));
          }
        }
      }

    } else {
      newLoginRecords.put(name, pd);
    }

    String rec = gson.toJson(newLoginRecords);

    Logger.info(TAG, "存入的新登录记录：" + newLoginRecords.keySet());

    prefsStore.save("login_list", rec);
  }

  //保存登录记录
  public static void saveLoginRecords(PrefsStore prefsStore, Map<String, String> loginRecords) {
    Gson gson = new Gson();

    String rec = gson.toJson(loginRecords);

    Logger.info(TAG, "存入的新登录记录：" + (loginRecords == null ? null : loginRecords.keySet()));

    prefsStore.save("login_list", rec);
  }

  //判断用户名是否合法
  public static boolean isValidUsername(String name) {
    if (TextUtils.isEmpty(name)) return false;

    // A letter then 5 to 17 letters, digits or underscores, 6 to 18 characters in all: "a12345"
    // passes, "1abcde" fails.
    String regex = "^[a-zA-Z]\\w{5,17}$";

    return name.matches(regex);
  }

  //判断是否是合法密码
  public static boolean isValidPassword(String password) {
    if (TextUtils.isEmpty(password)) return false;

    // 5 to 19 letters, digits, underscores or hyphens; the lookahead rejects only a leading
    // underscore.
    String regex = "^(?!_)[a-zA-Z0-9_-]{5,19}$";

    return password.matches(regex);
  }

  //判断是否有外部存储
  public static boolean isExternalStorageMounted() {
    String state = android.os.Environment.getExternalStorageState();

    if (state.equals(android.os.Environment.MEDIA_MOUNTED))
      return true;
    return false;
  }

  //图片异步加载
  public static void loadImage(ImageView imageView, String imageUrl) {
    x.image().bind(imageView, imageUrl, ImageOptionsFactory.createImageOptions());
  }

  public static void downloadFile(final Context context, String url, final String fileName, View view) {
    // The view must be a TextView, used as the download button: disabled while waiting, starting
    // or loading, and re-enabled with the confirm text on success or error.
    final TextView textView = ((TextView) view);

    String fileDir;
    if (AppUtils.isExternalStorageMounted()) {
      Logger.error(TAG, "有外部存储");

      fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleSDK/down/";
    } else {
      Logger.error(TAG, "没有外部存储");

      fileDir = context.getCacheDir().getAbsolutePath() + "/ExampleSDKDown/down/";
    }

    String savePath = fileDir + fileName;
    // fileName is joined raw, so a name like "../x.apk" would resolve outside fileDir; comparing
    // canonical paths rejects that before any request is made.
    if (!isInsideDir(fileDir, savePath)) {
      Logger.error(TAG, "文件名无效：" + fileName);
      return;
    }
    RequestParams requestParams = new RequestParams(url);
    requestParams.setHeader("referer", "https://api.example");
    requestParams.setAutoResume(true);
    requestParams.setAutoRename(false);
    requestParams.setCancelFast(true);
    requestParams.setSaveFilePath(savePath);
    Logger.error(TAG, "游戏存放路径：" + savePath);
    x.http().get(requestParams, new Callback.ProgressCallback() {
      public void onFileDownloaded(File file) {
        textView.setClickable(true);
        textView.setText("确认");
        String savePath = file.getAbsolutePath();
        Log.e("下载成功++++++++", "下载成功++++++++");
        AppUtils.installApk(context, savePath, fileName);
      }


      @Override
      public void onCancelled(Callback.CancelledException cex) {

      }

      @Override
      public void onError(Throwable ex, boolean isOnCallback) {
        textView.setClickable(true);
        textView.setText("确认");
        Logger.error(TAG, "下载失败:" + ex.getMessage());
      }

      @Override
      public void onFinished() {

      }

      @Override
      public void onLoading(long total, long current, boolean isDownloading) {
        textView.setClickable(false);
        textView.setText("下载中");
        Logger.error(TAG, "大小：" + total + "      进度：" + current);
      }

      @Override
      public void onStarted() {
        textView.setClickable(false);
        Logger.error(TAG, "开始下载");
      }

      @Override
      public void onSuccess(Object result) {
        onFileDownloaded((File) result);
      }

      @Override
      public void onWaiting() {
        textView.setClickable(false);
        Logger.error(TAG, "准备下载");
      }
    });
  }

  // 安装/打开app
  private static void installApk(Context context, String apkPath, String fileName) {
    AppUtils.chmodFile(apkPath);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    Uri uriData;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      //7.0及以上通过FileProvider提供文件Uri
      File file = new File(apkPath);
      uriData = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } else {
      uriData = Uri.fromFile(new File(apkPath));
    }

    intent.setDataAndType(uriData, "application/vnd.android.package-archive");
    context.startActivity(intent);
  }

  private static boolean isInsideDir(String dir, String path) {
    try {
      // The trailing separator stops a sibling such as "downX" from passing as inside "down"; an
      // IOException counts as outside.
      String base = new File(dir).getCanonicalPath() + File.separator;
      return new File(path).getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  private static void chmodFile(String dir) {
    // 644:所有用户可读，仅所有者可写
    String[] cmd = {"chmod", "644", dir};
    Runtime runtime = Runtime.getRuntime();
    try {
      runtime.exec(cmd);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 手机号
   */
  public static boolean isValidPhone(String phone) {
    if (TextUtils.isEmpty(phone)) {
      return false;
    }

    // 11 digits: 1, a non-zero digit, then nine more; matches() covers the whole string.
    String regex = "[1][123456789]\\d{9}";
    return phone.matches(regex);
  }

  /**
   * 身份证号格式校验（15位或18位，18位末位可为X）
   */
  public static boolean isValidIdCard(String idCard) {
    // Upper-casing lets a trailing lowercase x pass; only the shape is checked, not the check
    // digit or the date.
    String regex = "(^\\d{15}$)|(^\\d{17}([0-9]|X)$)";
    if (idCard.toUpperCase().matches(regex)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * 中文姓名（汉字、汉字间加点号）
   */
  public static boolean isValidChineseName(String name) {

    // With a dot, exactly one · or • must sit between two runs of ideographs in U+4E00 to U+9FA5;
    // a second dot, or one at either end, fails.
    if (name.contains("·") || name.contains("•")) {
      String regex = "^[\\u4e00-\\u9fa5]+[·•][\\u4e00-\\u9fa5]+$";
      if (name.matches(regex)) {
        return true;
      } else {
        return false;
      }
    } else {
      String regex = "^[\\u4e00-\\u9fa5]+$";
      if (name.matches(regex)) {
        return true;
      } else {
        return false;
      }
    }

  }

  /**
   * 当前时间
   */
  public static String formatNow(String dateType) {
    SimpleDateFormat sdf = new SimpleDateFormat(dateType, Locale.getDefault());
    return sdf.format(new Date());
  }

/**
 * 解析身份证号码（出生日期、年龄、性别）
 */
public static Map<String, String> parseIdCard(String idCardCode) {
  boolean isNum = true;

  Calendar calendar = Calendar.getInstance();
  int year = calendar.get(Calendar.YEAR);

  char[] chars = idCardCode.toCharArray();
  if (chars.length == 15) {
    // Each loop tests the previous character before updating isNum, so a non-digit returns an
    // empty map only when another character follows it; a non-digit in the last checked place
    // leaves isNum false and reaches the all-empty result below. The 18-digit loop skips the final
    // check character, which may be X.
    for (int i = 0; i < chars.length; i++) {
      if (isNum == false) {
        return new HashMap<>();

      }
      isNum = Character.isDigit(chars[i]);
    }
  } else if (chars.length == 18) {
    for (int i = 0; i < chars.length - 1; i++) {
      if (isNum == false) {
        return new HashMap<>();

      }
      isNum = Character.isDigit(chars[i]);
    }
  }

  // Other lengths leave isNum true but match neither branch below, giving empty birthday, age and
  // sexCode.
  String birthday = "";
  String gender = "F";
  String age = "";

  // For 15 digits the two-digit year at index 6 is read as 19xx: digits "850312" there give
  // 1985-03-12. The last three digits decide sex, odd meaning M.
  if (isNum && idCardCode.length() == 15) {
    //是纯数字并且是15位身份证号
    //获取出生日期
    birthday = "19" + idCardCode.substring(6, 8) + "-" + idCardCode.substring(8, 10) + "-" + idCardCode.substring(10, 12);

    //获取性别
    int numb = Integer.parseInt(idCardCode.substring(idCardCode.length() - 3, idCardCode.length()));
    if (numb % 2 != 0) {
      gender = "M";
    }

    //获取年龄
    age = "" + (year - Integer.parseInt("19" + idCardCode.substring(6, 8)));

  } else if (isNum && idCardCode.length() == 18) {
    //是纯数字并且是18位身份证号
    //获取出生日期
    birthday = idCardCode.substring(6, 10) + "-" + idCardCode.substring(10, 12) + "-" + idCardCode.substring(12, 14);
    //获取性别
    int numb = Integer.parseInt(idCardCode.substring(idCardCode.length() - 4, idCardCode.length() - 1));
    // For 18 digits the three digits before the check character decide sex; an even value keeps
    // the F default.
    if (numb % 2 != 0) {
      gender = "M";
    }
    //获取年龄
    age = "" + (year - Integer.parseInt(idCardCode.substring(6, 10)));

  } else {
    gender = "";
  }

  // Age is the current year minus the birth year, ignoring month and day.
  Map<String, String> idCardInfo = new HashMap<>();
  idCardInfo.put("birthday", birthday);
  idCardInfo.put("age", age);
  idCardInfo.put("sexCode", gender);// M ：男，F：女

  return idCardInfo;
}
}
