/*
 * Installs itself as the process's default uncaught-exception handler and writes each crash to
 * crash_log.txt. The file holds a timestamp, app and device details, and the stack trace. init
 * records the previous default handler, registers this singleton and stores the application
 * context. On Android versions above M it may first ask an Activity for storage permission.
 * uncaughtException writes the log, then hands the crash to the previous handler or kills the
 * process itself. uploadCrashLog passes an existing log to CrashLogUploader, which deletes it once
 * the upload succeeds.
 */
package com.ixtalor.paysdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context appContext;
	/**
	 * Result of the storage permission check in init; it is set only on Android versions above M.
	 */
	int permissionState;
	private static final String crashDir = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Crash/xtsdkcrash/";

	private CrashHandler() {
	}

	/**
	 * Returns PERMISSION_DENIED as soon as any listed permission is denied, and PERMISSION_GRANTED
	 * otherwise, including for an empty array.
	 */
	public static int checkPermissions(Context mContext, String[] array) {
		PackageManager pm = mContext.getPackageManager();
		String pkg = mContext.getPackageName();
		for (String per : array) {
			if (PackageManager.PERMISSION_DENIED == pm.checkPermission(per, pkg)) {
				Log.w("CrashHandler", "required permission not granted . permission = " + per);
				return PackageManager.PERMISSION_DENIED;
			}
		}
		return PackageManager.PERMISSION_GRANTED;
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	private void writeDeviceInfo(PrintWriter printWriter) throws PackageManager.NameNotFoundException {
		PackageManager pm = appContext.getPackageManager();
		String pkg = appContext.getPackageName();
		// Throws NameNotFoundException if the package lookup fails; the general catch in
		// dumpExceptionToSDCard handles it.
		PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
		printWriter.print("App Version: ");
		printWriter.print(pi.versionName);
		printWriter.print("_");
		printWriter.println(pi.versionCode);
		printWriter.print("OS Version: ");
		printWriter.print(Build.VERSION.RELEASE);
		printWriter.print("_");
		printWriter.println(Build.VERSION.SDK_INT);
		printWriter.print("Vendor: ");
		printWriter.println(Build.MANUFACTURER);
		printWriter.print("Model: ");
		printWriter.println(Build.MODEL);
		printWriter.print("CPU ABI: ");
		final String cpuAbi;
		// SUPPORTED_ABIS exists from Lollipop on; older releases report only the single CPU_ABI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cpuAbi = Arrays.toString(Build.SUPPORTED_ABIS);
		} else {
			cpuAbi = Build.CPU_ABI;
		}
		printWriter.println(cpuAbi);
	}

	private void dumpExceptionToSDCard(Throwable ex) {
		Logger.error("CrashHandler", "进来dumpExceptionToSDCard");

		File dir = new File(crashDir);
		if (!dir.exists()) {
			boolean success = dir.mkdirs();
			Logger.error("CrashHandler", "创建目录结果" + success);
		}
		long current = System.currentTimeMillis();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
		// The file path is chosen apart from crashDir: without mounted external storage it falls
		// under the cache directory, so its parent directories are created here too.
		File file = crashLogFile();
		file.getParentFile().mkdirs();

		try {
			// FileWriter opened without append overwrites the file, so only the most recent crash
			// is kept.
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
			pw.println(time);
			writeDeviceInfo(pw);
			pw.println();
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			Log.e("CrashHandler", "dump crash info failed " + e.getMessage());
		}
	}

	public static boolean isExternalStorageMounted() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public void init(Context context) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			permissionState = checkPermissions(context,
					new String[] { "android.permission.READ_EXTERNAL_STORAGE",
							"android.permission.WRITE_EXTERNAL_STORAGE" });
			// Permission can be requested only from an Activity; with any other context the
			// handler is still installed without asking.
			if (permissionState != PackageManager.PERMISSION_GRANTED && context instanceof Activity) {
				((Activity) context).requestPermissions(
						new String[] { "android.permission.READ_EXTERNAL_STORAGE",
								"android.permission.WRITE_EXTERNAL_STORAGE" },
						1);
			}
		}
		// The previous handler is captured before this one replaces it, so uncaughtException can
		// forward to it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		appContext = context.getApplicationContext();
	}

	private File crashLogFile() {
		String logPath;

		if (CrashHandler.isExternalStorageMounted()) {
			Logger.error("CrashHandler", "有外部存储");
			// CrashLogUploader recomputes this same path on its own when it deletes the file, so
			// both places must match.
			logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Crash/xtsdkcrash/";
		} else {
			Logger.error("CrashHandler", "没有外部存储");
			logPath = appContext.getCacheDir().getAbsolutePath() + "/Crash/xtsdkcrash/";
		}
		return new File(logPath + "crash_log.txt");
	}

	/**
	 * 上次崩溃写下的日志在下次启动时上传（上传成功后 CrashLogUploader 删除它）
	 */
	public void uploadCrashLog() {
		File file = crashLogFile();
		if (file.exists()) {
			CrashLogUploader.getInstance(appContext).uploadExceptionToServer(file.getAbsolutePath(), DeviceInfo.getIdfa(appContext));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The dump is wrapped so that a failure while logging still lets the crash reach the
			// previous handler or the process kill.
			dumpExceptionToSDCard(ex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.printStackTrace();

		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "error : ", e);
			}

			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}
}
