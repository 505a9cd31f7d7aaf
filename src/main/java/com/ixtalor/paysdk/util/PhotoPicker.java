/*
 * Starts either the camera or a content picker from the outermost Activity. The returned image is
 * turned into a file in the cache directory and handed to the listener. Camera shots are written
 * straight to a file named before the launch; album picks are copied from their content URI. With
 * crop set, that file is replaced by a square JPEG of at most 300px, turned upright by its EXIF
 * orientation. The listener gets nothing when the user cancels or a step fails.
 */
package com.ixtalor.paysdk.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照或从相册选一张图片，存到缓存目录后回调；crop为true时裁成正方形小头像。
 * 结果要由宿主Activity的onActivityResult转给handleActivityResult。
 */
public class PhotoPicker {

    private static final String TAG = "PhotoPicker";
    /**
     * These codes let handleActivityResult tell its two requests apart from others; they must not
     * clash with request codes the host Activity uses itself.
     */
    private static final int REQUEST_CAMERA = 3101;
    private static final int REQUEST_ALBUM = 3102;
    /**
     * Largest side, in pixels, of the cropped avatar.
     */
    private static final int AVATAR_SIZE = 300;

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(File photoFile, Uri resultUri);
    }

    private final Activity activity;
    private final OnPhotoSelectedListener listener;
    private final boolean crop;
    /**
     * Set by takePhoto and read when the camera result arrives; a fresh PhotoPicker has none, so a
     * camera result then gives no callback.
     */
    private File cameraFile;

    public PhotoPicker(Activity activity, OnPhotoSelectedListener listener, boolean crop) {
        // 嵌在ActivityGroup里的页面收不到结果，从最外层的Activity启动
        while (activity.getParent() != null) {
            activity = activity.getParent();
        }
        this.activity = activity;
        this.listener = listener;
        this.crop = crop;
    }

    //拍照
    public void takePhoto() {
        cameraFile = newCacheFile("camera");
        // The authority is the package name plus ".fileprovider", so the manifest must declare a
        // FileProvider with that authority whose paths cover the cache directories.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The grants let the camera app write into the app's file through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    //从相册选择
    public void pickFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results stop here without a callback.
        if (resultCode != Activity.RESULT_OK) return;

        File file;
        if (requestCode == REQUEST_CAMERA) {
            file = cameraFile;
        } else if (requestCode == REQUEST_ALBUM) {
            // An album result with no data or no URI gives null, which skips the callback.
            file = data == null || data.getData() == null ? null : copyToCache(data.getData());
        } else {
            return;
        }
        if (file != null && crop) {
            File avatar = cropAvatar(file);
            // The uncropped file is deleted even when cropping fails; file is then null and no
            // callback follows.
            file.delete();
            file = avatar;
        }
        if (file != null) {
            listener.onPhotoSelected(file, Uri.fromFile(file));
        }
    }

    private File newCacheFile(String prefix) {
        File dir = activity.getExternalCacheDir();
        // Falls back to internal cache when there is no external cache dir; the millisecond
        // timestamp keeps names apart between calls.
        if (dir == null) dir = activity.getCacheDir();
        return new File(dir, prefix + "_" + System.currentTimeMillis() + ".jpg");
    }

    //把相册返回的内容拷到缓存目录
    private File copyToCache(Uri uri) {
        File file = newCacheFile("album");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            // A provider may return no stream; that counts as failure.
            if (in == null) return null;
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8KB chunks until read returns -1.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file;
        } catch (IOException e) {
            Logger.error(TAG, "读取图片失败：" + e.getMessage());
            return null;
        } finally {
            // Both streams are closed on every way out of the copy.
            close(in);
            close(out);
        }
    }

    //按拍照方向摆正，居中裁成正方形，最大AVATAR_SIZE，存成JPEG
    private File cropAvatar(File source) {
        String path = source.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode reads width and height without loading pixels; a file that cannot
        // be decoded gives a side of 0 or less, and so null.
        BitmapFactory.decodeFile(path, options);
        int side = Math.min(options.outWidth, options.outHeight);
        if (side <= 0) return null;

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Takes the largest power of two that still leaves at least 300px: a 4000px side gives 2,
        // 4, then 8 (500px), and stops because 4000/16 = 250.
        while (side / (options.inSampleSize * 2) >= AVATAR_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;

        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int target = Math.min(size, AVATAR_SIZE);
        Matrix matrix = new Matrix();
        // Scale, then rotation; createBitmap applies both to the cropped square. An image already
        // under 300px keeps a scale of 1.
        matrix.postScale((float) target / size, (float) target / size);
        matrix.postRotate(exifRotation(path));
        // Centre crop: for a decoded 500x667 image the square starts at (0, 83) and is 500 wide,
        // and the 0.6 scale makes it 300x300.
        Bitmap avatar = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
                (bitmap.getHeight() - size) / 2, size, size, matrix, true);

        File file = newCacheFile("avatar");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Saved as JPEG at quality 90.
            avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            Logger.error(TAG, "保存头像失败：" + e.getMessage());
            return null;
        } finally {
            close(out);
        }
    }

    private int exifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are honoured; mirrored orientations and unreadable
            // EXIF give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Ignores null and swallows IOException from close, so cleanup in finally blocks does not
     * replace the method's result.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
