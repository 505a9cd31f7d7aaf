/*
 * Static readers of device, build and app-package details. Only getIdfa keeps state, and it keeps
 * its id in preferences. Failures in the IMEI and MAC lookups are logged through Logger and turned
 * into empty strings. A missing own package in packageInfo becomes an IllegalStateException.
 */
package com.ixtalor.paysdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

/**
 * 设备与应用信息
 */
public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    /**
     * The IMEI needs READ_PHONE_STATE and is closed to apps since Android 10: "" then.
     */
    @SuppressWarnings("deprecation")
    public static String getImei(Context context) {
        // The SDK check comes first, so on Android 10 and later the permission is never queried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            // A null id from getDeviceId also becomes "".
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            Logger.error(TAG, "getImei: " + e.getMessage());
            return "";
        }
    }

    /**
     * Reads the app's own PackageInfo; that package is expected to exist, so NameNotFoundException
     * is rethrown unchecked.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName(Context context) {
        return packageInfo(context).versionName;
    }

    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        // The int versionCode, read from the same PackageInfo as getVersionName.
        return packageInfo(context).versionCode;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    @SuppressWarnings("deprecation")
    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * A device id of the SDK's own: made once and kept in the SDK's preferences.
     */
    public static String getIdfa(Context context) {
        PrefsStore store = new PrefsStore(context);
        // The stored id is read first; when it is missing or empty a random UUID is made and saved
        // under the same key, so later calls read that one back.
        String id = store.getString("device_id", "");
        if (StringUtils.isEmptyOrNull(id)) {
            id = UUID.randomUUID().toString();
            store.save("device_id", id);
        }
        return id;
    }

    /**
     * The Wi-Fi interface's hardware address, "" when there is none.
     */
    public static String getMac(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only the interface named wlan0 that has a hardware address counts; every other
                // interface is skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0") || mac == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Each byte becomes two upper-case hex digits, joined by colons: bytes 0x0A
                    // and 0xFF give "0A:FF".
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // Any exception while listing or reading interfaces is logged, and the method falls
            // through to "".
            Logger.error(TAG, "getMac: " + e.getMessage());
        }
        return "";
    }

    public static String getResolution(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The display's pixel size as width x height, for example "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static boolean isEmulator() {
        // True as soon as any one of these build-string checks matches.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("sdk");
    }

    /**
     * Emulators report the operator "Android" and have no real telephony.
     */
    public static boolean checkEmulator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as an empty operator name, so then only the build checks
        // decide.
        String operator = tm == null ? "" : tm.getNetworkOperatorName();
        return isEmulator() || "android".equalsIgnoreCase(operator);
    }
}
