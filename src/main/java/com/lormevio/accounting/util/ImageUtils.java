/*
 * Starts the camera, album picker and system crop screens, then turns their results into readable
 * local file paths. Opening and picking share the static camera output path: it is recorded before
 * the camera starts and read back when the result arrives. Picked images go through saveImage,
 * which decodes, downsizes, rotates and writes a full image plus a thumbnail into a directory.
 * Bookkeeping images are looked up by name in the internal images directory first, then fall back
 * to the server sync address. Many public methods are plain aliases of a single implementation.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * 记账图片: 拍照、相册选图、系统裁剪, 以及本地图片的文件名、目录和地址。
 * 请求码: 528 拍照, 529 相册, 530 裁剪。
 */
public class ImageUtils {

    /**
     * Callers must route onActivityResult through handleResult with these same codes; only 528 and
     * 529 produce a path.
     */
    public static final int REQUEST_CAMERA = 528;
    public static final int REQUEST_ALBUM = 529;
    public static final int REQUEST_CROP = 530;

    /** 记账图片保存的格式 */
    public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.WEBP;

    /**
     * Folder under the app's files directory that holds saved bookkeeping images.
     */
    private static final String IMAGE_DIR = "images";
    /**
     * Folder under the cache directory that holds camera output and copies of album images.
     */
    private static final String CAMERA_DIR = "camera";
    /**
     * Inserted before the extension to form a thumbnail name, as in getImageName and
     * getThumbImageName.
     */
    private static final String THUMB_SUFFIX = "-thumb";
    private static final String SP_CAMERA_IMAGE_PATH = "SP_CAMERA_IMAGE_PATH";

    /**
     * Longest side, in pixels, of a saved full image; saveImage passes it to decodeScaled.
     */
    private static final int IMAGE_MAX_SIZE = 1920;
    /**
     * Longest side, in pixels, of a saved thumbnail.
     */
    private static final int THUMB_MAX_SIZE = 300;
    private static final int IMAGE_QUALITY = 80;
    private static final int THUMB_QUALITY = 70;
    /**
     * Width and height passed to cropImage by startCrop.
     */
    private static final int AVATAR_SIZE = 300;

    private static final Logger logger = new Logger("ImageUtils");

    /** 最近一次拍照的输出文件; 进程被回收后从偏好设置里取回 */
    private static String cameraImagePath;

    private ImageUtils() {
    }

    // ---------------- 拍照 / 相册 ----------------

    public static void takePicture(Activity activity) {
        // Camera output goes to the cache directory, not the images directory. The path is saved
        // before launching, so it can be found after the Activity or the process is recreated.
        File dir = getCameraDir(activity);
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        cameraImagePath = file.getAbsolutePath();
        Utility2.saveString(activity, SP_CAMERA_IMAGE_PATH, cameraImagePath);

        Uri output = getUriForFile(activity, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Grants each camera app access to the output address explicitly, in addition to the flags
        // on the intent.
        grantToHandlers(activity, intent, output);
        try {
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有找到可以拍照的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * takePhoto and openCamera are aliases of takePicture and record the same output path.
     */
    public static void takePhoto(Activity activity) {
        takePicture(activity);
    }

    public static void openCamera(Activity activity) {
        takePicture(activity);
    }

    public static void openAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // If no app handles ACTION_PICK on the media store, the picker falls back to the generic
        // document chooser for images.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        try {
            activity.startActivityForResult(intent, REQUEST_ALBUM);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有找到相册应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * pickFromAlbum and openGallery are aliases of openAlbum.
     */
    public static void pickFromAlbum(Activity activity) {
        openAlbum(activity);
    }

    public static void openGallery(Activity activity) {
        openAlbum(activity);
    }

    // ---------------- 选图结果 ----------------

    /**
     * 拍照(528)或相册(529)返回的图片文件路径; 取消、出错或其他请求码时为空。
     */
    public static Observable<OptionalValue<String>> handleResult(Context context, final int requestCode,
                                                                 final int resultCode, final Intent data) {
        // Uses the application context when there is one, so the deferred work holds no Activity
        // reference.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // fromCallable does nothing until subscribed, and then does its work on the subscriber's
        // thread. It may copy a file, so callers should subscribe off the main thread.
        // IOExceptions are emitted as errors.
        return Observable.fromCallable(new Callable<OptionalValue<String>>() {
            @Override
            public OptionalValue<String> call() throws Exception {
                // A cancelled request yields an empty value, not an error.
                if (resultCode != Activity.RESULT_OK) {
                    return OptionalValue.empty();
                }
                String path = null;
                // REQUEST_CROP and unknown codes leave path null and also yield an empty value.
                if (requestCode == REQUEST_CAMERA) {
                    path = readCameraResult(appContext, data);
                } else if (requestCode == REQUEST_ALBUM) {
                    path = data == null ? null : resolvePath(appContext, data.getData());
                }
                return TextUtils.isEmpty(path) ? OptionalValue.<String>empty() : OptionalValue.of(path);
            }
        });
    }

    /**
     * handleImageResult, handleGalleryResult and parseCropResult are aliases of handleResult.
     */
    public static Observable<OptionalValue<String>> handleImageResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleResult(context, requestCode, resultCode, data);
    }

    public static Observable<OptionalValue<String>> handleGalleryResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleResult(context, requestCode, resultCode, data);
    }

    public static Observable<OptionalValue<String>> parseCropResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleResult(context, requestCode, resultCode, data);
    }

    /**
     * Same result as handleResult, converted element by element with Result.from.
     */
    public static Observable<Result<String>> getPickResult(Context context, int requestCode, int resultCode, Intent data) {
        return handleResult(context, requestCode, resultCode, data)
                .map(new Function<OptionalValue<String>, Result<String>>() {
                    @Override
                    public Result<String> apply(OptionalValue<String> value) throws Exception {
                        return Result.from(value);
                    }
                });
    }

    public static Observable<Result<String>> handleCaptureResult(Context context, int requestCode, int resultCode, Intent data) {
        return getPickResult(context, requestCode, resultCode, data);
    }

    private static String readCameraResult(Context context, Intent data) throws IOException {
        // Prefers the in-memory path, then the saved preference. A file is accepted only if it
        // exists and is non-empty, because some cameras leave an empty output file when nothing
        // was captured.
        String path = cameraImagePath;
        if (TextUtils.isEmpty(path)) {
            path = Utility2.getString(context, SP_CAMERA_IMAGE_PATH);
        }
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.isFile() && file.length() > 0) {
                return path;
            }
        }
        if (data != null) {
            // 有的相机不理会 EXTRA_OUTPUT: 返回地址或者一张缩略图
            if (data.getData() != null) {
                return resolvePath(context, data.getData());
            }
            Object extra = data.getExtras() == null ? null : data.getExtras().get("data");
            // The thumbnail can only be kept when an output path is known. It is written as a JPEG
            // at quality 90 over that path.
            if (extra instanceof Bitmap && !TextUtils.isEmpty(path)) {
                writeBitmap((Bitmap) extra, new File(path), Bitmap.CompressFormat.JPEG, 90);
                return path;
            }
        }
        return null;
    }

    /** 把选图得到的地址变成可读的文件路径; 读不到文件时复制到缓存目录。 */
    private static String resolvePath(Context context, Uri uri) throws IOException {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // First tries the media store's file path column. The path is returned only if this
            // process can actually read it.
            cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            logger.w("query image path failed: %s", uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The copy's extension comes from the provider's MIME type and defaults to jpg. For
        // example, a provider reporting image/png gives album_<millis>.png in the camera cache
        // folder.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        if (TextUtils.isEmpty(extension)) {
            extension = "jpg";
        }
        File target = new File(getCameraDir(context), "album_" + System.currentTimeMillis() + "." + extension);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) {
                // A provider that opens no stream gives a null path, which handleResult reports as
                // empty.
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            Utility2.closeQuietly(in);
            Utility2.closeQuietly(out);
        }
        return target.getAbsolutePath();
    }

    // ---------------- 裁剪 ----------------

    /** 按 outputX:outputY 的比例裁剪, 结果写到 output, 返回请求码 530 */
    public static void cropImage(Activity activity, Uri source, Uri output, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // If either size is zero or negative, no aspect or output size is set and the crop is
        // free-form.
        if (outputX > 0 && outputY > 0) {
            intent.putExtra("aspectX", outputX);
            intent.putExtra("aspectY", outputY);
            intent.putExtra("outputX", outputX);
            intent.putExtra("outputY", outputY);
        }
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // The crop result is written to output, not returned in the intent. Both source and output
        // are then granted below, so the crop app can read one and write the other.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        grantToHandlers(activity, intent, source);
        grantToHandlers(activity, intent, output);
        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有找到可以裁剪图片的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /** 头像裁剪: 正方形 */
    public static void startCrop(Activity activity, Uri source, Uri output) {
        cropImage(activity, source, output, AVATAR_SIZE, AVATAR_SIZE);
    }

    private static void grantToHandlers(Context context, Intent intent, Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return;
        }
        List<ResolveInfo> handlers = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (handlers == null) {
            return;
        }
        // Grants read and write to every package that can handle the intent, because which one the
        // user will pick is not known in advance.
        for (ResolveInfo info : handlers) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    // ---------------- 地址 ----------------

    /** 7.0 起用 FileProvider 的 content:// 地址, 文件不在它的目录里时用 file:// */
    public static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return FileProvider.getUriForFile(context, context.getString(R.string.provider_authority), file);
            } catch (RuntimeException e) {
                logger.w("FileProvider can't share %s", file, e);
            }
        }
        // Used on every version before 7.0, and as the fallback when FileProvider rejects the
        // file.
        return Uri.fromFile(file);
    }

    /**
     * createFileUri and toUri are aliases of getUriForFile.
     */
    public static Uri createFileUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    public static Uri toUri(Context context, File file) {
        return getUriForFile(context, file);
    }

    /**
     * 记账图片的地址: 本地有文件时是文件, 否则是服务器上同步的图片。
     */
    public static Uri getImageUri(Context context, String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        // Full http or https names are already server addresses and are returned unchanged.
        if (imageName.startsWith("http://") || imageName.startsWith("https://")) {
            return Uri.parse(imageName);
        }
        File file = getImageFile(context, imageName);
        if (file != null) {
            return Uri.fromFile(file);
        }
        // For example, a name with no local file becomes AppConfig.getHttpDomain() +
        // AppConfig.IMAGE_SYNC_PATH + the name.
        return Uri.parse(AppConfig.getHttpDomain() + AppConfig.IMAGE_SYNC_PATH + imageName);
    }

    /**
     * Alias of getImageUri.
     */
    public static Uri getImageSource(Context context, String imageName) {
        return getImageUri(context, imageName);
    }

    /** 心愿单图片的本地文件 (完整路径, 或者图片目录下的文件名) */
    public static Uri getLocalImageUri(Context context, String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        // The file is not checked for existence; a relative name such as "a.webp" always maps to
        // images/a.webp under the files directory.
        File file = new File(imageName);
        if (!file.isAbsolute()) {
            file = new File(getImageDir(context), imageName);
        }
        return Uri.fromFile(file);
    }

    /**
     * Alias of getLocalImageUri.
     */
    public static Uri getLocalImage(Context context, String imageName) {
        return getLocalImageUri(context, imageName);
    }

    // ---------------- 文件 ----------------

    public static File getImageDir(Context context) {
        // Internal storage, created on first use. Every caller gets the same folder.
        File dir = new File(context.getFilesDir(), IMAGE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File getCameraDir(Context context) {
        // External cache is null when shared storage is unavailable; the internal cache is used
        // then.
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, CAMERA_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 图片目录里的文件; 还没转成当前格式的旧文件 (同名, 扩展名不同) 也算。找不到时为 null。
     */
    public static File getImageFile(Context context, String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        File dir = getImageDir(context);
        File file = new File(dir, imageName);
        if (file.isFile()) {
            return file;
        }
        int pos = imageName.lastIndexOf('.');
        // Only the last dot is treated as the extension. For "abc.jpg", the method first tries
        // abc.jpg itself, then abc.webp, abc.jpg, abc.jpeg and abc.png, in that order. A name
        // without a dot is used whole as the base.
        String base = pos == -1 ? imageName : imageName.substring(0, pos);
        for (String ext : new String[]{"webp", "jpg", "jpeg", "png"}) {
            File other = new File(dir, base + "." + ext);
            if (other.isFile()) {
                return other;
            }
        }
        return null;
    }

    /** key.webp, 缩略图 key-thumb.webp */
    public static String getImageName(String key, Bitmap.CompressFormat format, boolean thumb) {
        // For example, key "k" with JPEG and thumb=false gives "k.jpg".
        return key + (thumb ? THUMB_SUFFIX : "") + "." + getExtension(format);
    }

    /** x.webp 的缩略图名 x-thumb.webp */
    public static String getThumbImageName(String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return imageName;
        }
        int pos = imageName.lastIndexOf('.');
        if (pos == -1) {
            // A name without a dot just gets the suffix appended, as in "x" becoming "x-thumb".
            return imageName + THUMB_SUFFIX;
        }
        return imageName.substring(0, pos) + THUMB_SUFFIX + imageName.substring(pos);
    }

    private static String getExtension(Bitmap.CompressFormat format) {
        if (format == Bitmap.CompressFormat.PNG) {
            return "png";
        } else if (format == Bitmap.CompressFormat.JPEG) {
            return "jpg";
        }
        // Every format other than PNG and JPEG, including WEBP, maps to "webp".
        return "webp";
    }

    /**
     * 把选到的图片 (按拍摄方向转正、缩到 1920 以内) 和它的缩略图存进 dir, 名字由 key 得出。
     *
     * @return 大图的路径
     */
    public static String saveImage(String sourcePath, File dir, String key) throws IOException {
        if (TextUtils.isEmpty(sourcePath)) {
            throw new IOException("没有图片");
        }
        if (sourcePath.startsWith("file://")) {
            sourcePath = Uri.parse(sourcePath).getPath();
        }
        Bitmap image = decodeScaled(sourcePath, IMAGE_MAX_SIZE);
        if (image == null) {
            throw new IOException("无法读取图片: " + sourcePath);
        }
        // EXIF is read from the original file, since the decoded Bitmap has no orientation data.
        int degree = getImageDegree(sourcePath);
        if (degree != 0) {
            Bitmap rotated = rotateBitmap(degree, image);
            // rotateBitmap returns the same object when it could not rotate, so the original is
            // recycled only when a new one was made.
            if (rotated != image) {
                image.recycle();
            }
            image = rotated;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File imageFile = new File(dir, getImageName(key, IMAGE_FORMAT, false));
        File thumbFile = new File(dir, getImageName(key, IMAGE_FORMAT, true));
        try {
            writeBitmap(image, imageFile, IMAGE_FORMAT, IMAGE_QUALITY);
            // The thumbnail is scaled from the already rotated full image, so both files have the
            // same orientation. For example, 1920×1440 becomes 300×225.
            Bitmap thumb = scaleToFit(image, THUMB_MAX_SIZE);
            writeBitmap(thumb, thumbFile, IMAGE_FORMAT, THUMB_QUALITY);
            // scaleToFit returns its input when it is already small enough. Recycling that shared
            // Bitmap here would break the finally block below.
            if (thumb != image) {
                thumb.recycle();
            }
        } finally {
            // Recycled even when a write throws, so a failed save does not keep the decoded image
            // in memory.
            image.recycle();
        }
        return imageFile.getAbsolutePath();
    }

    private static Bitmap decodeScaled(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions. An unreadable or non-image file gives a size
        // of 0 and a null result.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int size = Math.max(options.outWidth, options.outHeight);
        if (size <= 0) {
            return null;
        }
        int sample = 1;
        // Halves the sample size until the decoded image is at most twice maxSize, then scales
        // exactly below. For example, 4000×3000 with maxSize 1920 uses sample 2, decodes about
        // 2000×1500, then scales to 1920×1440.
        while (size / sample > maxSize * 2) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = scaleToFit(bitmap, maxSize);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxSize) {
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (size <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / size;
        // Each side is at least 1 pixel, so very thin images never get a zero dimension.
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static void writeBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // compress returning false is turned into an IOException, so saveImage callers see one
            // failure type.
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("保存图片失败: " + file);
            }
            out.flush();
        } finally {
            Utility2.closeQuietly(out);
        }
    }

    // ---------------- 方向 ----------------

    /** 照片 EXIF 里记下的旋转角度: 0, 90, 180 或 270 */
    public static int getImageDegree(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag counts as normal. Flipped and transposed orientations are not handled
            // and give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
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

    /** 顺时针转 degree 度; 不用转或内存不够时返回原图 */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        // Multiples of 360, including 0, return the input object itself.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            logger.e("rotate bitmap out of memory", e);
            return bitmap;
        }
    }
}
