/*
 * Cleans up, converts and uploads locally stored charge images on a background worker, driven by
 * two intent actions. Both actions first fetch the image names that records still use, then sweep
 * the image directory: unreferenced files at least a day old are deleted, and referenced files not
 * yet in WebP are re-encoded to WebP. The upload action then pushes each pending image and its
 * thumbnail to the server and marks each one uploaded in the database only after its upload
 * succeeded.
 */
package com.lormevio.accounting.sync;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.model.TextValue;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.service.ChargeImageService;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.utils.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageSyncService extends IntentService {

    private static final String CONVERT_IMAGE_ACTION = "ACTION_CONVERT_IMAGE";
    private static final String UPLOAD_IMAGE_ACTION = "ACTION_UPLOAD_IMAGE";

    /**
     * Queues the clean-and-convert pass alone; the work runs on the IntentService worker thread,
     * not the caller's thread.
     */
    public static void startConvertImage(Context context) {
        Intent intent = new Intent(context, ImageSyncService.class);
        intent.setAction(CONVERT_IMAGE_ACTION);
        context.startService(intent);
    }

    /**
     * Queues the same cleanup pass followed by the upload of pending images.
     */
    public static void startUploadImage(Context context) {
        Intent intent = new Intent(context, ImageSyncService.class);
        intent.setAction(UPLOAD_IMAGE_ACTION);
        context.startService(intent);
    }

    Logger logger = new Logger();

    /**
     * Both the full image and its thumbnail are sent with this content type, which matches the
     * WebP files the conversion step produces.
     */
    private final MediaType webpMediaType = MediaType.parse("image/webp");

    public ImageSyncService() {
        super("ImageSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cutoff is the current time minus one calendar day, so files modified within the last
        // day are never deleted by the sweep.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        final long cutoff = calendar.getTimeInMillis();
        if (CONVERT_IMAGE_ACTION.equals(intent.getAction())) {
            cleanUnusedImages(cutoff);
        } else if (UPLOAD_IMAGE_ACTION.equals(intent.getAction())) {
            // Cleanup runs before the upload here, so referenced images are already converted to
            // WebP when their files are looked up for upload.
            cleanUnusedImages(cutoff);
            uploadImages();
        }
    }

    /**
     * Loads the images waiting for upload, flattens the list into single images, uploads each in
     * turn and, for each success, calls markImageUploaded with its image id; failures turn into a
     * plain false and leave the record unchanged.
     */
    private void uploadImages() {
        final ChargeImageService service = DaoManager2.getInstance().getChargeImageService();
        service.getImagesToUpload(getApplicationContext())
                .toFlowable()
                .flatMap(new Function<List<ChargeImage>, Flowable<ChargeImage>>() {
                    @Override
                    public Flowable<ChargeImage> apply(List<ChargeImage> chargeImages) throws Exception {
                        return Flowable.fromIterable(chargeImages);
                    }
                })
                .map(new Function<ChargeImage, Result<ChargeImage>>() {
                    @Override
                    public Result<ChargeImage> apply(ChargeImage chargeImage) throws Exception {
                        // The result is empty when the upload fails, so the next step can tell
                        // failure apart and skip the database update.
                        return Result.ofNullable(uploadImage(chargeImage) ? chargeImage : null);
                    }
                })
                .flatMap(new Function<Result<ChargeImage>, Flowable<Boolean>>() {
                    @Override
                    public Flowable<Boolean> apply(Result<ChargeImage> chargeImage) throws Exception {
                        return !chargeImage.isPresent() ? Flowable.just(false) : service.markImageUploaded(getApplicationContext(), chargeImage.get().getImageId())
                                .toFlowable();
                    }
                })
                .subscribe();
    }

    /**
     * Uploads one image and its thumbnail as two multipart parts and reports whether the server
     * answered with success; if either file cannot be resolved, nothing is sent and the result is
     * false.
     */
    private boolean uploadImage(final ChargeImage image) {
        final User user = JZApp.loadCurrentUser();
        final String userId = user.getUserId();
        final String imageName = image.getImageName();
        final String thumbName = image.getThumbImageName();
        final String imageType = String.valueOf(image.getImageType());
        final File imageFile = ImageUtils.getImageFile(getApplicationContext(), imageName);
        final File thumbFile = ImageUtils.getImageFile(getApplicationContext(), thumbName);
        if (null != imageFile && null != thumbFile) {
            // The signature covers the user id, both file names and the image type in this exact
            // order, followed by a fixed suffix. The same order has to be used on the receiving
            // side to verify it.
            final String token = userId + imageName + thumbName + imageType + "YOUR_UPLOAD_SIGN_SALT";
            final String raw = Utility2.computeHash(token, false);
            // It starts as false, so an error callback or a non-success response both leave the
            // method returning false.
            final AtomicBoolean uploadSuccess = new AtomicBoolean();
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("imageName", imageName, RequestBody.create(webpMediaType, imageFile));
            MultipartBody.Part thumbPart = MultipartBody.Part.createFormData("thumbName", thumbName, RequestBody.create(webpMediaType, thumbFile));
            JZApp.getApiService().uploadImage(imageName, thumbName, imageType, raw, imagePart, thumbPart)
                    .subscribe(new Consumer<ApiResponse<Void>>() {
                        @Override
                        public void accept(ApiResponse<Void> response) throws Exception {
                            uploadSuccess.set(response.isSuccess());
                            if (response.isSuccess()) {
                                logger.info("上传图片%s成功", imageName);
                            } else {
                                logger.error("上传图片失败！->%s", response.toString());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.error("上传图片失败", throwable);
                        }
                    });
            // The flag is read as soon as subscribe returns, so it is true only if the success
            // consumer has already run by this point.
            return uploadSuccess.get();
        }
        return false;
    }


    /**
     * 清理没有任何账单引用的图片文件
     */
    private void cleanUnusedImages(final long cutoff) {
        // The sweep needs the full list of names still in use. If that query fails, the error is
        // only logged and no file is touched.
        DaoManager2.getInstance()
                .getStatisticsDao()
                .getUsedImageNames(getApplicationContext())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> list) throws Exception {
                        convertOrDeleteFiles(list, cutoff);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("查询所有已使用的图片名出错！", throwable);
                    }
                });
    }

    /**
     * 删除所有从未或很久没有被引用过的文件，其余文件进行格式转换
     */
    private void convertOrDeleteFiles(List<String> list, long cutoff) {
        final File imageDir = ImageUtils.getImageDir(getApplicationContext());
        if (imageDir.exists() && imageDir.isDirectory()) {
            final File[] files = imageDir.listFiles();
            for (File file : files) {
                final String fileName = file.getName();
                int pos = fileName.lastIndexOf(".");
                if (pos != -1) {
                    String lastRef = fileName.substring(0, pos);
                    if (lastRef.endsWith("-thumb")) {
                        lastRef = lastRef.substring(0, lastRef.lastIndexOf("-thumb"));
                    }
                    lastRef = lastRef + ".webp";
                    // An unreferenced file is kept until its last modification is at or before the
                    // cutoff, which gives newly saved images a one-day grace period.
                    if (!list.contains(lastRef)) {
                        if (file.lastModified() <= cutoff) {
                            file.delete();
                        }
                    } else if (!fileName.endsWith(".webp")) {
                        // Only the extension changes and the thumb suffix stays, so
                        // "abc-thumb.jpg" becomes "abc-thumb.webp" in the same directory.
                        final File targetFile = new File(file.getParent(), fileName.substring(0, pos) + ".webp");
                        if (convertToWebp(file, targetFile)) {
                            //通知系统多媒体库有新文件
                            Intent mediaScan = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                            Uri uri = Uri.fromFile(targetFile);
                            mediaScan.setData(uri);
                            sendBroadcast(mediaScan);

                            TextValue textValue = new TextValue(fileName);
                            // Posts the original file name on the settings event bus so listeners
                            // learn which file was replaced.
                            JZApp.getSettings().post(textValue);
                            //删除原文件
                            logger.info("after transform oldFileLen=%d, newFileLen=%d", file.length(), targetFile.length());
                            // The original is deleted only after a successful conversion. A failed
                            // conversion leaves it in place, so the next pass tries again.
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    private boolean convertToWebp(File oldFile, File newFile) {
        // decodeFile returns null for an unreadable image, which counts as a failed conversion
        // before any target file is written.
        final Bitmap bitmap = BitmapFactory.decodeFile(oldFile.getAbsolutePath());
        if (bitmap == null) {
            return false;
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(newFile);
            // Quality is 75 on a 0–100 scale. A failed compress counts as a failed conversion,
            // so the original is kept.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.WEBP, 75, outputStream);
            outputStream.flush();
            return compressed;
        } catch (IOException e) {
            logger.error("convertImg failed", e);
        } finally {
            // Closing runs on every path, including a failed open. In that case the stream is
            // still null and nothing is closed.
            closeQuietly(outputStream);
        }
        return false;
    }

    /**
     * A failure while closing is swallowed, because the conversion result has already been
     * decided.
     */
    private static void closeQuietly(OutputStream outputStream) {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {

        }
    }
}
