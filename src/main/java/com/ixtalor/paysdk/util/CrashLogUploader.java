/*
 * Uploads a crash log file to OSS object storage using temporary credentials fetched from the
 * SDK's server. uploadExceptionToServer posts an empty map, which HttpHelper signs, under the tag
 * getOssUploadConfigForCarshLog. When the response has code 1, it copies the credential and bucket
 * fields into static fields. On a new thread it then builds an OSSClient from those fields and
 * calls uploadFile. uploadFile starts an asynchronous put and, on success, deletes crash_log.txt
 * from the location CrashHandler writes it to. Each call overwrites the singleton's context and
 * the static configuration fields.
 */
package com.ixtalor.paysdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.model.SdkDomain;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class CrashLogUploader {
	/**
	 * Filled from the server's data object on each successful configuration response; optString
	 * leaves an empty string for any absent field.
	 */
	public static String accessKeyId;
	public static String accessKeySecret;
	public static String securityToken;

	public static String endpoint;
	public static String bucketName;

	public static String expiration;
	public static String savePath;
	/**
	 * Created only in the upload thread; uploadFile returns without uploading while it is still
	 * null.
	 */
	OSSClient ossClient;
	private static Context appContext;
	private static CrashLogUploader instance;

	public static CrashLogUploader getInstance(Context context) {
		// The context is replaced on every call, even when the instance already exists.
		appContext = context;
		if (instance == null) {
			instance = new CrashLogUploader();
		}
		return instance;
	}

	// 异步上传文件
	private void uploadFile(String endpoint, String bucketName, String objectKey, String uploadFilePath) {
		// An empty object key or file path, or a client that is not built yet, ends the upload
		// silently.
		if (StringUtils.isEmptyOrNull(objectKey) || StringUtils.isEmptyOrNull(uploadFilePath) || ossClient == null) {
			return;
		}
		PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);

		// 异步上传时可以设置进度回调
		put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
			@Override
			public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
				Logger.debug("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
			}
		});

		// Results arrive through the callbacks below; the progress callback above only logs.
		ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
			@Override
			public void onSuccess(PutObjectRequest request, PutObjectResult result) {
				Logger.error("CrashLogUtil", "crashLogPath:" + endpoint.substring(7, endpoint.length()));
				String logPath;

				// Deletes the file at a path rebuilt by the same rule as
				// CrashHandler.crashLogFile, not at uploadFilePath.
				if (CrashLogUploader.isExternalStorageMounted()) {
					Logger.error("CrashLogUtil", "有外部存储");
					logPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Crash/xtsdkcrash/crash_log.txt";
				} else {
					Logger.error("CrashLogUtil", "没有外部存储");
					logPath = appContext.getCacheDir().getAbsolutePath() + "/Crash/xtsdkcrash/crash_log.txt";
				}
				File file = new File(logPath);
				file.delete();
				Logger.error("CrashLogUtil", "崩溃上传成功！");
			}

			// Failures only log and leave the file in place, so the next uploadCrashLog call finds
			// it again.
			@Override
			public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
				// 请求异常
				if (clientException != null) {
					// 本地异常如网络异常等
					clientException.printStackTrace();
				}
				if (serviceException != null) {
					// 服务异常
					Log.e("ErrorCode", serviceException.getErrorCode());
					Log.e("RequestId", serviceException.getRequestId());
					Log.e("HostId", serviceException.getHostId());
					Log.e("RawMessage", serviceException.getRawMessage());
				}
			}
		});

	}

	public static boolean isExternalStorageMounted() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public void uploadExceptionToServer(String crashLogPath,String signcode) {
		Logger.error("CrashLogUtil", "进来uploadExceptionToServer");
		// With an empty map, the request carries only the fields RequestSigner adds.
		Map<String, String> map = new HashMap<>();

		HttpHelper.post(ApiUrls.OSS_UPLOAD_CONFIG_FOR_CRASH_LOG, new HttpCallback() {
			@Override
			public void onSuccess(String result, String tag) {
				// HttpHelper returns the tag that was given to post, so this matches the tag
				// passed at the end of this call.
				if (tag.equals("getOssUploadConfigForCarshLog")) {
					try {
						JSONObject jb = new JSONObject(result);
						// Any other code only logs the server's msg; a JSON parse error is printed
						// and the upload is skipped.
						if (jb.optInt("code") == 1) {
							final JSONObject data = jb.optJSONObject("data");
							accessKeySecret = data.optString("AccessKeySecret");
							accessKeyId = data.optString("AccessKeyId");
							expiration = data.optString("Expiration");
							securityToken = data.optString("SecurityToken");
							bucketName = data.optString("bucketName");
							endpoint = data.optString("endpoint");
							savePath = data.optString("savePath");
							// Client creation and the upload run on a new thread instead of the
							// callback thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken) {
										@Override
										public OSSFederationToken getFederationToken() {
											return super.getFederationToken();
										}
									};
									ClientConfiguration conf = new ClientConfiguration();
									conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
									conf.setSocketTimeout(15 * 1000); // socket超时15秒
									conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
									conf.setMaxErrorRetry(2); // 错误重试2次
									OSSLog.enableLog();
									ossClient = new OSSClient(appContext, endpoint, credentialProvider, conf);


									long current = System.currentTimeMillis();
									String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
									// Object key: crash_log/, then the date as yyyyMMdd, then the
									// game name, then the manufacturer and model followed by the
									// formatted time and the signcode.
									String logPath = "crash_log/"+AppUtils.formatNow("yyyy")+AppUtils.formatNow("MM")+AppUtils.formatNow("dd")+"/"
											+ SdkDomain.getInstance().getGameName()+"/"+Build.MANUFACTURER+Build.MODEL+
											time + signcode;
									uploadFile(endpoint, bucketName, logPath, crashLogPath);
								}
							}).start();

						} else {
							Logger.error("CrashLogUtil", "获取OSS上传配置失败:" + jb.optString("msg"));

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Cancellation and errors are ignored, and the log file stays for a later attempt.
			@Override
			public void onCancelled(Callback.CancelledException cex, String tag) {

			}

			@Override
			public void onError(String result, String tag) {

			}
		}, map, "getOssUploadConfigForCarshLog");
	}
}
