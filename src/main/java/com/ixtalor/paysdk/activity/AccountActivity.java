/*
 * Shows the signed-in user's account page. It loads profile data from the server into the shared
 * SessionModel and the header views. It also lets the user rename themselves, log out to switch
 * accounts, and replace their avatar, and it hosts sub-pages inside containerLayout through a
 * LocalActivityManager. Server calls go through HttpHelper.post with a tag string, and each
 * HttpCallback checks that tag before handling the response. Avatar replacement runs as a chain:
 * PhotoPicker returns a file, which is cropped to a circle and saved to disk; then an upload
 * configuration is fetched, the file is put to OSS on a worker thread, and the resulting URL is
 * posted back to the server. The public methods refresh, onRequestFinished and backToAccount let
 * other code reload profile data or hide the container.
 */
package com.ixtalor.paysdk.activity;

import android.Manifest;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.ixtalor.open.XTApiFactory;
import com.ixtalor.open.XTExitResult;
import com.ixtalor.paysdk.base.XTBaseActivity;
import com.ixtalor.paysdk.callback.HttpCallback;
import com.ixtalor.paysdk.dialog.ChangeNickNameDialog;
import com.ixtalor.paysdk.dialog.ConfirmDialog;
import com.ixtalor.paysdk.listener.ActionCallback;
import com.ixtalor.paysdk.listener.ResultCallback;
import com.ixtalor.paysdk.model.account.LoginSubUserModel;
import com.ixtalor.paysdk.model.account.SessionModel;
import com.ixtalor.paysdk.network.ApiUrls;
import com.ixtalor.paysdk.network.HttpHelper;
import com.ixtalor.paysdk.util.AccountManager;
import com.ixtalor.paysdk.util.AppUtils;
import com.ixtalor.paysdk.util.ExitDialog;
import com.ixtalor.paysdk.util.Logger;
import com.ixtalor.paysdk.util.PhotoPicker;
import com.ixtalor.paysdk.util.StringUtils;
import com.ixtalor.paysdk.util.ToastUtil;
import com.ixtalor.paysdk.view.CircleImageView;
import com.ixtalor.paysdk.view.PopupWindow_Paizhao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * Implements Serializable so that putExtra("accountContext", AccountActivity.this) resolves to the
 * Serializable overload, which lets each embedded page receive this activity as an extra.
 * getLayoutId, getViewId and getDrawableId are inherited from XTBaseActivity and look resources up
 * by name.
 */
public class AccountActivity extends XTBaseActivity implements Serializable {

    /**
     * These views are resolved by resource name in initViews and stay null until onCreate has
     * called it.
     */
    private TextView tvNickName, tvUsername, tvSubAccount;
    private ImageView ivChangeSubAccount;
    private CircleImageView ivHeadIcon;
    private LinearLayout ticketOverLayout, orderOverLayout, walletOverLayout;
    private RelativeLayout updatePwdLayout, bindPhoneLayout, trumpetLayout, verifiedLayout, level2PwdLayout;
    /**
     * Every embedded sub-page's decor view is added here, replacing whatever was shown before.
     * showContainer and hideContainer toggle it over the account page.
     */
    public FrameLayout containerLayout;
    /**
     * The second argument true keeps at most one embedded activity resumed at a time. The manager
     * is created with the instance so that onCreate can call dispatchCreate before any
     * startActivity call.
     */
    final LocalActivityManager localActivityManager = new LocalActivityManager(this, true);
    /**
     * Keeps the most recent nickname dialog so that changeNickNameCallback can dismiss it after
     * either a success or a failure.
     */
    private ChangeNickNameDialog changeNickNameDialog;

    /**
     * Rewritten on every tap in the avatar popup. It reflects only the write-storage check made in
     * photoClickListener.
     */
    int permissionResult;
    /**
     * Built on the upload worker thread and read by uploadToOss. It stays null until the first
     * successful upload-configuration response.
     */
    OSSClient ossClient;
    /**
     * Copied from the upload-configuration response data. The worker thread and uploadToOss read
     * them afterwards.
     */
    String bucketName, endpoint, savePath;
    /**
     * The public URL of the last uploaded avatar, built in uploadToOss's success callback.
     */
    String portraitUrl;
    /**
     * Temporary credential values from the upload configuration. Each avatar upload overwrites
     * them before the worker thread reads them.
     */
    String accessKeySecret, accessKeyId, securityToken, expiration;
    /**
     * The account-switch confirmation dialog. Both dialogCancelListener and dialogConfirmListener
     * dismiss it before doing anything else.
     */
    private ConfirmDialog confirmDialog;

    //获取用户信息回调
    HttpCallback userInfoCallback = new HttpCallback() {
        // Handles USER_INFO responses. Both requestUserInfo and loginRefreshListener post with the
        // tag "getUserInfo". On success it first copies the userInfo fields into SessionModel and
        // then renders the views from SessionModel, so the page shows exactly what was just
        // stored.
        @Override
        public void onSuccess(String jsonString, String who) {
            Logger.info("AccountActivity", who + ":请求成功:" + jsonString);
            // Responses carrying any other tag are ignored.
            if (who.equals("getUserInfo")) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    int code = json.optInt("code");
                    // Code 1 means success. Any other code only logs msg, and code 1001 is also
                    // handed to ExitDialog.handleResponseCode.
                    if (code == 1) {
                        JSONObject data = json.optJSONObject("data");
                        final JSONObject userInfo = data.optJSONObject("userInfo");
                        //保存当前用户信息
                        level2PwdStatus = userInfo.optInt("has_password");//设置二级密码状态
                        // With org.json, optString returns an empty string and optInt returns 0
                        // when a key is missing. A missing field therefore clears the stored value
                        // instead of keeping the old one.
                        SessionModel.getInstance().setUserName(userInfo.optString("username"));
                        SessionModel.getInstance().setToken(userInfo.optString("token"));
                        SessionModel.getInstance().setNickname(userInfo.optString("nickname"));
                        SessionModel.getInstance().setMobile(userInfo.optString("mobile"));
                        SessionModel.getInstance().setScore(userInfo.optInt("score"));
                        SessionModel.getInstance().setExpiresIn(userInfo.optInt("expires_in"));
                        SessionModel.getInstance().setEmail(userInfo.optString("email"));
                        SessionModel.getInstance().setIdcard(userInfo.optString("idcard"));
                        SessionModel.getInstance().setAvatar(userInfo.optString("portrait"));
                        //设置用户名字
                        tvNickName.setText(SessionModel.getInstance().getNickname());
                        // Shows the stored username after a fixed label prefix.
                        tvUsername.setText("3011账号：" + SessionModel.getInstance().getUserName());
                        // The sub-account nickname comes from LoginSubUserModel, not from this
                        // response.
                        tvSubAccount.setText(LoginSubUserModel.getInstance().getSubUserNick());
                        //设置头像
                        String avatarStr = SessionModel.getInstance().getAvatar();
                        // A non-empty avatar string is loaded through AppUtils.loadImage.
                        // Otherwise the view falls back to the drawable resource named
                        // "xt_user_icon".
                        if (!StringUtils.isEmptyOrNull(avatarStr) && !avatarStr.equals("")) {
                            AppUtils.loadImage(ivHeadIcon, avatarStr);
                        } else {
                            Logger.error("AccountActivity", "用户未设置头像使用默认头像");
                        	ivHeadIcon.setImageResource(getDrawableId("xt_user_icon"));
                        }
                        //设置绑定手机显示状态
                        if (StringUtils.isEmptyOrNull(userInfo.optString("mobile"))) {
                            bindFlag.setVisibility(View.VISIBLE);
                        } else {
                            bindFlag.setVisibility(View.GONE);
                        }
                        //设置二级密码提示显示状态
                        if (userInfo.optInt("has_password") == 0) {
                            level2PwdFlag.setVisibility(View.VISIBLE);
                        } else {
                            level2PwdFlag.setVisibility(View.GONE);
                        }
                        //监听二级密码修改点击事件
                        level2PwdLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A bound mobile number is required first. Without one, the user
                                // gets a toast and no page opens.
                                if (StringUtils.isEmptyOrNull(userInfo.optString("mobile"))) {
                                    ToastUtil.show(AccountActivity.this, "请绑定手机号");
                                    return;
                                }
                                Intent intent;
                                // Status 0 opens the page with flag false and status 1 opens it
                                // with flag true. For any other value the method returns before
                                // removeAllViews, so the current container contents stay
                                // untouched.
                                if (level2PwdStatus == 0) {
                                    containerLayout.removeAllViews();
                                    intent = new Intent(AccountActivity.this, SetLevel2PwdActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("accountContext", AccountActivity.this);
                                    intent.putExtra("flag", false);
                                } else if (level2PwdStatus == 1) {
                                    containerLayout.removeAllViews();
                                    intent = new Intent(AccountActivity.this, SetLevel2PwdActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("accountContext", AccountActivity.this);
                                    intent.putExtra("flag", true);
                                } else {
                                    return;
                                }
                                // LocalActivityManager.startActivity finishes and restarts an
                                // activity already running under the same id when the intent
                                // carries FLAG_ACTIVITY_CLEAR_TOP. Each tap therefore gets a fresh
                                // page, and its decor view becomes the container's only child.
                                containerLayout.addView(localActivityManager.startActivity("SetLevel2PwdActivity", intent).getDecorView());
                                showContainer();
                            }
                        });
                        // Logged once the views and the listener are fully updated.
                        Logger.error("AccountActivity", "个人信息获取成功");
                    } else {
                        String msg = json.optString("msg");
                        Logger.error("AccountActivity", "个人信息获取失败" + msg);
                        // Code 1001 is passed to ExitDialog, which receives this activity, the
                        // code and the server message.
                        if (code == 1001) {
                            ExitDialog.getInstance().handleResponseCode(AccountActivity.this, code, msg);
                        }
                    }
                } catch (JSONException e) {
                    Logger.error("AccountActivity", "个人信息获取异常");
                    e.printStackTrace();
                }
            }
        }

        // A cancelled request only logs. The views keep whatever they showed before.
        @Override
        public void onCancelled(Callback.CancelledException cex, String who) {
            Logger.info("AccountActivity", "onCancelled:");
        }

        // A failed request is only logged, with its tag and body. No toast is shown and the page
        // is not changed.
        @Override
        public void onError(String jsonString, String who) {
            Logger.info("AccountActivity", who + "--->onFailure:  " + jsonString);
        }
    };

    //修改昵称回调
    ResultCallback nickNameCallback = new ResultCallback() {
        // Called by ChangeNickNameDialog, registered through setCallback, with the entered
        // nickname. Without a token nothing is posted, and the dialog stays open because only
        // changeNickNameCallback dismisses it.
        @Override
        public void onResult(String nickName) {
            SessionModel sessionModel = SessionModel.getInstance();
            if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                Map<String, String> params = new HashMap<>();
                params.put("nickname", nickName);
                params.put("token", sessionModel.getToken());
                HttpHelper.post(ApiUrls.CHANGE_NICK_NAME, changeNickNameCallback, params, "changeNickName");
            }
        }
    };

    /**
     * Handles the "changeNickName" response posted by nickNameCallback.
     */
    HttpCallback changeNickNameCallback = new HttpCallback() {
        // On code 1 it stores the returned userInfo into SessionModel in the same way
        // userInfoCallback does, shows the returned nickname and dismisses the dialog. Other codes
        // dismiss the dialog too; code 1001 goes to ExitDialog and any other code shows the server
        // message in a toast.
        @Override
        public void onSuccess(String jsonString, String who) {
            if (who.equals("changeNickName")) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    int code = json.optInt("code");
                    if (code == 1) {
                        JSONObject data = json.optJSONObject("data");
                        final JSONObject userInfo = data.optJSONObject("userInfo");
                        String nickname = userInfo.optString("nickname");
                        userInfo.optString("username");
                        //保存当前用户信息
                        SessionModel.getInstance().setUserName(userInfo.optString("username"));
                        SessionModel.getInstance().setToken(userInfo.optString("token"));
                        SessionModel.getInstance().setNickname(userInfo.optString("nickname"));
                        SessionModel.getInstance().setMobile(userInfo.optString("mobile"));
                        SessionModel.getInstance().setScore(userInfo.optInt("score"));
                        SessionModel.getInstance().setExpiresIn(userInfo.optInt("expires_in"));
                        SessionModel.getInstance().setEmail(userInfo.optString("email"));
                        SessionModel.getInstance().setIdcard(userInfo.optString("idcard"));
                        SessionModel.getInstance().setAvatar(userInfo.optString("portrait"));
                        // Shows the nickname the server returned, not the text the user typed, so
                        // any server-side change to it is what appears.
                        tvNickName.setText(nickname);
                        Logger.info("AccountActivity", who + ":昵称修改成功:" + jsonString);
                        ToastUtil.show(AccountActivity.this, "昵称修改成功");
                        if (changeNickNameDialog != null) {
                            changeNickNameDialog.dismiss();
                        }
                    } else {
                        // On failure the dialog is dismissed before the message appears, so the
                        // user must reopen it to try again.
                        if (changeNickNameDialog != null) {
                            changeNickNameDialog.dismiss();
                        }
                        String msg = json.optString("msg");
                        Logger.info("AccountActivity", who + ":昵称修改失败:" + msg);
                        if (code == 1001) {
                            ExitDialog.getInstance().handleResponseCode(AccountActivity.this, code, msg);
                        } else {
                            ToastUtil.show(AccountActivity.this, "昵称修改失败:" + msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Cancellation only logs, and the dialog stays open.
        @Override
        public void onCancelled(Callback.CancelledException cex, String who) {
            Logger.info("AccountActivity", "onCancelled:");
        }

        // A transport error only logs, and the dialog stays open.
        @Override
        public void onError(String jsonString, String who) {
            Logger.info("AccountActivity", who + "--->onFailure" + jsonString);
        }
    };

    //选择头像Dialog展示保存用户头像
    private PopupWindow_Paizhao popupPaizhao;// 自定义的头像编辑弹出框
    /**
     * Replaced on each head-icon tap. photoClickListener, dispatchActivityResult and
     * onRequestPermissionsResult all use the latest instance.
     */
    private PhotoPicker photoPicker;

    //监听点击事件
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        // Handles both buttons in the avatar popup. The popup is dismissed first so that it does
        // not stay over the camera or album screen.
        @Override
        public void onClick(View v) {
            popupPaizhao.dismiss();

            // 统一检查权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                permissionResult = checkPermissions(AccountActivity.this, permissions);
            } else {
                // 6.0以下不检查
                permissionResult = PackageManager.PERMISSION_GRANTED;
            }
            // Views are matched by resource name; the "paizhao" button leads to
            // photoPicker.takePhoto.
            if (v.getId() == getViewId("paizhao")) {
                // 手机拍照
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        // 请求权限
                        String[] requested = new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
                        // Request code 2 is matched in onRequestPermissionsResult, which calls
                        // takePhoto once the first result is granted. Returning here keeps
                        // anything from opening before the user answers.
                        getParent().requestPermissions(requested, 2);
                        return;
                    }
                }
                photoPicker.takePhoto();
            } else if (v.getId() == getViewId("xiangce")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                        // 请求权限
                        String[] requested = new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
                        // Request code 1 is matched in onRequestPermissionsResult, which calls
                        // pickFromAlbum once the first result is granted.
                        getParent().requestPermissions(requested, 1);
                        return;
                    }
                }
                photoPicker.pickFromAlbum();
            }
        }
    };
    //保存用户头像
    private void saveHeadIcon(Bitmap bitmap) {
        // Runs only with a session token. It writes the bitmap to a file named by a random UUID
        // plus ".jpg" under getImageDir("xt_head_icon") and passes the file on to uploadHeadIcon.
        // On an IOException the error is logged and the upload is skipped.
        try {
            SessionModel sessionModel = SessionModel.getInstance();
            if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                String path = getImageDir("xt_head_icon").getAbsolutePath();
                String filename = UUID.randomUUID().toString() + ".jpg";
                File imageFile = new File(path, filename);
                // The boolean result is not checked; FileOutputStream creates the file anyway if
                // it is missing.
                imageFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(imageFile);

                // PNG keeps the transparent area outside the circle cut by toCircleBitmap. Android
                // ignores the quality value for lossless PNG.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                // The stream is closed before uploadHeadIcon starts, so the file is complete on
                // disk when the upload reads it.
                fos.close();
                Log.e("保存头像", "成功");
                uploadHeadIcon(imageFile, bitmap);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("保存头像", "失败");
        }
    }

    //获取上传配置后上传用户头像到阿里云
    private void uploadHeadIcon(final File imageFile, Bitmap bitmap) {
        // First posts OSS_UPLOAD_CONFIG with the tag "getOssUploadConfig" to obtain credentials
        // and the target bucket. The actual upload only starts from that callback's success
        // branch.
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            Map<String, String> params = new HashMap<>();
            params.put("token", sessionModel.getToken());
            HttpHelper.post(ApiUrls.OSS_UPLOAD_CONFIG, new HttpCallback() {
                @Override
                public void onSuccess(String jsonString, String who) {
                    if (who.equals("getOssUploadConfig")) {
                        try {
                            JSONObject json = new JSONObject(jsonString.toString());
                            int code = json.optInt("code");
                            // Code 1 stores the configuration and starts the upload thread. Any
                            // other code only logs msg, so the avatar stays shown locally but is
                            // never uploaded.
                            if (code == 1) {
                                JSONObject data = json.optJSONObject("data");
                                Logger.error("AccountActivity", "上传配置信息：" + data.toString());
                                accessKeySecret = data.optString("AccessKeySecret");
                                accessKeyId = data.optString("AccessKeyId");
                                expiration = data.optString("Expiration");
                                securityToken = data.optString("SecurityToken");
                                bucketName = data.optString("bucketName");
                                endpoint = data.optString("endpoint");
                                savePath = data.optString("savePath");
                                // The OSS client is built and the upload started on a new thread,
                                // outside the HTTP callback.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The provider wraps the three temporary credential values
                                        // from the configuration. The override only delegates to
                                        // super.
                                        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken) {
                                            @Override
                                            public OSSFederationToken getFederationToken() {
                                                return super.getFederationToken();
                                            }
                                        };

                                        // Each connection and socket read is allowed 15 seconds,
                                        // at most 5 requests may run at once, and a failed request
                                        // is retried up to 2 times.
                                        ClientConfiguration conf = new ClientConfiguration();
                                        conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
                                        conf.setSocketTimeout(15 * 1000); // socket超时15秒
                                        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
                                        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
                                        OSSLog.enableLog();
                                        // Assigned to the field before uploadToOss runs, because
                                        // uploadToOss returns immediately while ossClient is null.
                                        ossClient = new OSSClient(AccountActivity.this, endpoint, credentialProvider, conf);

                                        // The key groups uploads by day, e.g. "image/" +
                                        // four-digit year + two-digit month + two-digit day + "/"
                                        // + the UUID file name.
                                        String objectKey = "image" + "/"
                                                + AppUtils.formatNow("yyyy")
                                                + AppUtils.formatNow("MM")
                                                + AppUtils.formatNow("dd")
                                                + "/" + imageFile.getName();
                                        uploadToOss(endpoint, bucketName, objectKey, imageFile.getPath());
                                    }
                                }).start();
                            } else {
                                String msg = json.optString("msg");
                                Logger.error("AccountActivity", "获取OSS上传配置失败:" + msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(Callback.CancelledException cex, String who) {

                }

                @Override
                public void onError(String jsonString, String who) {
                    // A failed configuration request is only logged for its own tag. The user gets
                    // no message.
                    if (who.equals("getOssUploadConfig")) {
                        Logger.error("AccountActivity", "onFailure获取OSS上传配置失败:" + jsonString);
                    }
                }
            }, params, "getOssUploadConfig");
        }
    }

    /**
     * 检查权限
     *
     * @param context
     * @param permissions
     * @return 权限通过返回0，权限有问题返回-1
     */
    public static int checkPermissions(Context context, String[] permissions) {
        // Returns PERMISSION_DENIED (-1) at the first denied permission and PERMISSION_GRANTED (0)
        // only if every entry passes. Example: {A, B} with A granted and B denied returns -1 after
        // checking B; an empty array returns 0.
        PackageManager localPackageManager = context.getPackageManager();
        String str1 = context.getPackageName();
        for (String str : permissions) {
            if (PackageManager.PERMISSION_DENIED == localPackageManager.checkPermission(str, str1)) {
                Log.w("AccountActivity", "required permission not granted . permission = " + str);
                return PackageManager.PERMISSION_DENIED;
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查SDCARD是否已装载
     */
    public static boolean isSdCardMounted() {
        // SDCARD已装载,并且可以对它进行读/写访问
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
    /**
     * 目录结构
     * 父目录/子目录
     * 保存指定路径下的指定目录
     *
     * @param dir 子目录名称
     */
    public static File getImageDir(String dir) {
        // Builds root + separator + dir, where the root is external storage when it is mounted and
        // the xUtils application cache directory otherwise. Example: "xt_head_icon" becomes
        // "<root>/xt_head_icon". Missing directories are created.
        StringBuilder strDir = new StringBuilder();

        if (isSdCardMounted()) {
            strDir.append(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            strDir.append(x.app().getCacheDir().getAbsolutePath());
        }
        strDir.append(File.separator).append(dir);

        File file = new File(strDir.toString());
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 圆形头像
     *
     * @param bitmap
     * @return
     */
    public Bitmap toCircleBitmap(Bitmap bitmap) {
        // r is the shorter side. Example: 300×200 gives r = 200 and a 300×200 ARGB_8888 result
        // with a 200-wide disc at its top-left corner. The whole source is scaled into that
        // 200×200 square, and everything outside the disc stays transparent.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int r = 0;

        if (width < height) {
            r = width;
        } else {
            r = height;
        }

        // 新建一个与原图同尺寸的Bitmap
        Bitmap backgroundBp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The canvas draws into the new bitmap, so the source bitmap itself is never changed.
        Canvas canvas = new Canvas(backgroundBp);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // 设置以r为边长的正方形
        RectF rectF = new RectF(0, 0, r, r);
        // 最后通过制定的Paint画图
        canvas.drawRoundRect(rectF, r / 2, r / 2, paint);

        // 设置相交模式
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // 把图片画到矩形去
        canvas.drawBitmap(bitmap, null, rectF, paint);
        return backgroundBp;
    }

    /**
     * Registered with AccountManager in onCreate. When triggered it fetches user info exactly as
     * requestUserInfo does, and the reply goes to userInfoCallback.
     */
    ActionCallback loginRefreshListener = new ActionCallback() {
        @Override
        public void onAction() {
            SessionModel sessionModel = SessionModel.getInstance();
            if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                Map<String, String> params;
                try {
                    params = new HashMap<>();
                    params.put("token", sessionModel.getToken());
                    HttpHelper.post(ApiUrls.USER_INFO, userInfoCallback, params, "getUserInfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Cancel only closes the account-switch dialog.
     */
    private View.OnClickListener dialogCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
            }
        }
    };

    /**
     * Confirm closes the dialog, then posts CHANGE_USER_LOGOUT with the tag "ChangeUserLogout"
     * when a token exists. Without a token nothing else happens and the activity stays open.
     */
    private View.OnClickListener dialogConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (confirmDialog != null) {
                confirmDialog.dismiss();
                SessionModel sessionModel = SessionModel.getInstance();
                if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", sessionModel.getToken());
                    HttpHelper.post(ApiUrls.CHANGE_USER_LOGOUT, new HttpCallback() {

                        @Override
                        public void onSuccess(String jsonString, String who) {
                            Log.e("AccountActivity","切换账号注销成功");
                            XTApiFactory.getInstance().stopFloating(AccountActivity.this);
                            SessionModel sessionModel = SessionModel.getInstance();
                            // SessionModel is read again here, and logout runs only if a token is
                            // still present at reply time.
                            if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                                sessionModel.logout(AccountActivity.this);
                            }
                            ToastUtil.show(AccountActivity.this, "切换成功请重新登录");
                            XTExitResult exitResult = new XTExitResult();
                            exitResult.mResultCode = -5;
                            XTApiFactory.getInstance().getExitFromPersonInfo().onExitFinish(exitResult);
                            finish();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex, String who) {

                        }

                        @Override
                        public void onError(String jsonString, String who) {
                            XTExitResult exitResult = new XTExitResult();
                            exitResult.mResultCode = -6;
                            XTApiFactory.getInstance().getExitFromPersonInfo().onExitFinish(exitResult);
                            ToastUtil.show(AccountActivity.this, "退出失败");
                            Log.e("AccountActivity","切换账号注销失败");
                            finish();
                        }
                    },params,"ChangeUserLogout");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before initViews looks up views, and
        // dispatchCreate must run before any embedded page is started. The views must exist before
        // listeners are bound, and requestUserInfo goes last because its callback writes into
        // those views.
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId("xt_activity_account"));
        localActivityManager.dispatchCreate(savedInstanceState);

        // Lets other code trigger a user-info reload through AccountManager.
        AccountManager.getInstance().setLoginRefreshListener(loginRefreshListener);

        initViews();
        bindClickListeners();
        requestUserInfo();
    }

    /**
     * The unbound-phone hint, the level-two password hint and the SDK version label; all three are
     * set in initViews.
     */
    private TextView bindFlag, level2PwdFlag, versionCodeView;

    /**
     * Every view is found by resource name through getViewId. The version label shows the
     * "sdk_version" meta-data value.
     */
    private void initViews() {
        containerLayout = (FrameLayout) findViewById(getViewId("frameLayout_account_group"));
        tvNickName = (TextView) findViewById(getViewId("xt_tv_nick_name"));
        tvUsername = (TextView) findViewById(getViewId("xt_tv_username"));
        tvSubAccount = (TextView) findViewById(getViewId("xt_tv_sub_account"));
        ivChangeSubAccount = (ImageView) findViewById(getViewId("xt_iv_change_sub_account"));
        ivHeadIcon = (CircleImageView) findViewById(getViewId("xt_iv_head_icon"));
        ticketOverLayout = (LinearLayout) findViewById(getViewId("xt_ll_ticket_over"));
        orderOverLayout = (LinearLayout) findViewById(getViewId("xt_ll_order_over"));
        walletOverLayout = (LinearLayout) findViewById(getViewId("xt_ll_wallet_over"));
        updatePwdLayout = (RelativeLayout) findViewById(getViewId("xt_rl_update_password"));
        bindPhoneLayout = (RelativeLayout) findViewById(getViewId("xt_rl_binding_phone"));
        trumpetLayout = (RelativeLayout) findViewById(getViewId("xt_rl_trumpet_manage"));
        verifiedLayout = (RelativeLayout) findViewById(getViewId("xt_rl_verified"));
        level2PwdLayout = (RelativeLayout) findViewById(getViewId("xt_rl_set_level2_password"));
        bindFlag = (TextView) findViewById(getViewId("tv_bind_flag"));//未绑定手机提示
        level2PwdFlag = (TextView) findViewById(getViewId("tv_set_level2_password_flag"));//二级密码未设置提示
        versionCodeView = (TextView) findViewById(getViewId("xt_account_tv_version_code"));
        // The text comes from the "sdk_version" meta-data entry, read through
        // AppUtils.getMetaData.
        versionCodeView.setText(AppUtils.getMetaData(this, "sdk_version"));
    }

    private void bindClickListeners() {
        // The switch-account icon opens a confirmation dialog wired to dialogCancelListener and
        // dialogConfirmListener.
        ivChangeSubAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog = new ConfirmDialog.Builder()
                        .setTitle("切换账号")
                        .setContent("是否退出当前账号")
                        .setCancelListener(dialogCancelListener)
                        .setSubmitListener(dialogConfirmListener)
                        .show(AccountActivity.this, getFragmentManager());
            }
        });
        // Tapping the nickname opens the rename dialog, which reports back through
        // nickNameCallback.
        tvNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("AccountActivity","ChangeNickNameDialog");
                changeNickNameDialog = new ChangeNickNameDialog.Builder()
                        .setCallback(nickNameCallback)
                        .show(AccountActivity.this, getFragmentManager());
            }
        });
        // Each tap builds a new PhotoPicker whose result runs the circle-crop, display and save
        // chain, then shows the source-choice popup.
        ivHeadIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.error("AccountActivity", "头像点击事件");
                photoPicker = new PhotoPicker(AccountActivity.this, new PhotoPicker.OnPhotoSelectedListener() {
                    @Override
                    public void onPhotoSelected(File photoFile, Uri resultUri) {
                        // The picked file is decoded, cut to a circle, shown at once, and then
                        // saved, which starts the upload chain.
                        try {
                            FileInputStream fis = new FileInputStream(photoFile);
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            bitmap = toCircleBitmap(bitmap);
                            ivHeadIcon.setImageDrawable(new BitmapDrawable(bitmap));
                            saveHeadIcon(bitmap);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }, true);
                // 自定义的头像编辑弹出框
                popupPaizhao = new PopupWindow_Paizhao(getParent(), photoClickListener);
                // Anchored at the "xt_head_icon_rl" view, at the bottom and centered horizontally,
                // with no offset.
                popupPaizhao.showAtLocation((View) findViewById(getViewId("xt_head_icon_rl")), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });
        // Every sub-page button follows the same steps: clear the container, start the page under
        // its own id with FLAG_ACTIVITY_CLEAR_TOP so it restarts fresh, add its decor view, then
        // make the container visible.
        ticketOverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerLayout.removeAllViews();
                Intent intent = new Intent(AccountActivity.this, TicketListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("accountContext", AccountActivity.this);
                containerLayout.addView(localActivityManager.startActivity("TicketListActivity", intent).getDecorView());
                showContainer();
            }
        });
        orderOverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerLayout.removeAllViews();
                Intent intent = new Intent(AccountActivity.this, MyOrderListdActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("accountContext", AccountActivity.this);
                containerLayout.addView(localActivityManager.startActivity("MyOrderListdActivity", intent).getDecorView());
                showContainer();
            }
        });
        // Unlike the other sub-pages, the wallet page is not given an "accountContext" extra.
        walletOverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerLayout.removeAllViews();
                Intent intent = new Intent(AccountActivity.this, WalletActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                containerLayout.addView(localActivityManager.startActivity("WalletActivity", intent).getDecorView());
                showContainer();
            }
        });
        updatePwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerLayout.removeAllViews();
                Intent intent = new Intent(AccountActivity.this, ChangePwdActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("accountContext", AccountActivity.this);
                containerLayout.addView(localActivityManager.startActivity("ChangePwdActivity", intent).getDecorView());
                showContainer();
            }
        });
        bindPhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerLayout.removeAllViews();
                Intent intent = new Intent(AccountActivity.this, BindPhoneActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("accountContext", AccountActivity.this);
                containerLayout.addView(localActivityManager.startActivity("BindPhoneActivity", intent).getDecorView());
                showContainer();
            }
        });
        trumpetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerLayout.removeAllViews();
                Intent intent = new Intent(AccountActivity.this, TrumpetManageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("accountContext", AccountActivity.this);
                containerLayout.addView(localActivityManager.startActivity("TrumpetManageActivity", intent).getDecorView());
                showContainer();
            }
        });
        verifiedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerLayout.removeAllViews();
                Intent intent = new Intent(AccountActivity.this, VerifiedActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("accountContext", AccountActivity.this);
                containerLayout.addView(localActivityManager.startActivity("VerifiedActivity", intent).getDecorView());
                showContainer();
            }
        });
    }

    /**
     * Mirrors has_password from the last user-info reply. It stays 0 until a reply arrives, and
     * only 0 and 1 open a page.
     */
    public int level2PwdStatus;

    /**
     * 访问服务器获取用户信息
     */
    private void requestUserInfo() {
        // Skipped silently without a session token. The reply is handled by userInfoCallback under
        // the tag "getUserInfo".
        SessionModel sessionModel = SessionModel.getInstance();
        if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
            Map<String, String> params;
            try {
                params = new HashMap<>();
                params.put("token", sessionModel.getToken());
                HttpHelper.post(ApiUrls.USER_INFO, userInfoCallback, params, "getUserInfo");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the result to this activity's own onActivityResult first, then to the PhotoPicker
     * created on the last head-icon tap.
     */
    protected void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
        photoPicker.handleActivityResult(requestCode, resultCode, data);
    }

    //上传附件到oss服务器
    public void uploadToOss(final String endpoint, final String bucketName, final String objectKey, final String uploadFilePath) {
        // Returns without uploading when the key or path is empty or the client has not been built
        // yet.
        if (StringUtils.isEmptyOrNull(objectKey)
                || StringUtils.isEmptyOrNull(uploadFilePath)
                || ossClient == null) {
            return;
        }

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, uploadFilePath);
        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                Logger.debug("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);
            }
        });

        // The upload is asynchronous, and its completion callback is delivered by the OSS SDK.
        ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // 去掉endpoint前7个字符的协议头
                String host = endpoint.substring(7, endpoint.length());
                portraitUrl = "http://" + bucketName + "." + host + "/" + objectKey;
                Logger.error("AccountActivity", "UploadSuccess：" + portraitUrl);

                SessionModel sessionModel = SessionModel.getInstance();
                if (sessionModel != null && !StringUtils.isEmptyOrNull(sessionModel.getToken())) {
                    Map<String, String> params = new HashMap<>();
                    params.put("token", sessionModel.getToken());
                    params.put("portrait", portraitUrl);
                    // Posts the new URL to UPLOAD_PORTRAIT with the tag "uploadPortrait". The
                    // reply is only logged; SessionModel's avatar is updated only by a later
                    // user-info fetch.
                    HttpHelper.post(ApiUrls.UPLOAD_PORTRAIT, new HttpCallback() {
                        @Override
                        public void onSuccess(String jsonString, String who) {
                            if (who.equals("uploadPortrait")) {
                                try {
                                    JSONObject json = new JSONObject(jsonString);
                                    int code = json.optInt("code");
                                    String msg = json.optString("msg");
                                    json.optJSONObject("data");
                                    // Code 1 and any other code are both only logged, and the
                                    // local image is not reverted.
                                    if (code == 1) {
                                        Logger.error("AccountActivity", "头像回传服务器成功");
                                    } else {
                                        Logger.error("AccountActivity", "头像回传服务器失败：" + msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException cex, String who) {

                        }

                        @Override
                        public void onError(String jsonString, String who) {
                            // Transport errors for this tag are only logged.
                            if (who.equals("uploadPortrait")) {
                                Logger.error("AccountActivity", "头像回传服务失败：" + jsonString);
                            }
                        }
                    }, params, "uploadPortrait");
                }
            }


            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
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

    /**
     * 子页面修改资料后重新读取用户信息
     */
    public void refresh() {
        // Reloads user info so the header and hints reflect the stored profile.
        requestUserInfo();
    }

    public void onRequestFinished() {
        // Same reload as refresh; the reply goes through userInfoCallback.
        requestUserInfo();
    }

    public void backToAccount() {
        // Only hides the container; the embedded page's view stays inside it.
        hideContainer();
    }

    public void showContainer() {
        // Clickable makes the container take taps on its own area while it is shown.
        if (containerLayout != null) {
            containerLayout.setVisibility(View.VISIBLE);
            containerLayout.setClickable(true);
        }
    }

    public void hideContainer() {
        if (containerLayout != null) {
            // INVISIBLE keeps the container's layout space. Its child views remain attached until
            // the next sub-page tap calls removeAllViews.
            containerLayout.setVisibility(View.INVISIBLE);
            containerLayout.setClickable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.error("AccountActivity", "onResume");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.error("AccountActivity", "onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.error("AccountActivity", "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.error("AccountActivity", "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.error("AccountActivity", "onDestroy");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    photoPicker.pickFromAlbum();
                } else {
                    ToastUtil.show(this, "没有权限无法打开相册");
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    photoPicker.takePhoto();
                } else {
                    ToastUtil.show(this, "没有权限无法设置头像");
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    protected LocalActivityManager embeddedPages() {
        return localActivityManager;
    }
}
