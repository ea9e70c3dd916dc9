/*
 * Runs two kinds of background work for the signed-in user. Sign-in sends today's date and the
 * user id to the server, stores the returned tree data, copies the tree fields into the user's
 * extra data and queues downloads of the tree images. Log upload zips a copy of the app database
 * and sends it with device details and an error message, then deletes the local copies on success.
 * Static helpers create that copy or resend one left behind, and each posts an event on the
 * settings bus when it finishes.
 */
package com.lormevio.accounting.sync;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.model.DataChangedEvent;
import com.lormevio.accounting.model.FlagMessage;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.UserTreeData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.util.ZipUtil;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class SignatureService extends IntentService {
    private static final String SIGNATURE_ACTION = "ACTION_SIGNATURE";
    private static final String USER_ID_KEY = "cuserid";
    private static final String TODAY_KEY = "today";
    /**
     * Package-visible name of the database copy. The zip path is also derived by replacing this
     * name with "bak.zip".
     */
    static final String BACKUP_DB_NAME = "bak.db";
    private static final String UPLOAD_LOG_ACTION = "ACTION_UPLOAD_LOG";
    private static final String ERROR_MSG_PARAM = "PARAM_ERROR_MSG";
    private static final String DB_FILE_PARAM = "PARAM_DB_FILE";

    public static void startSignature(Context context) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(SIGNATURE_ACTION);
        context.startService(intent);
    }

    /** Refreshes the signed-in user's tree and bean data from the server (the sign-in request). */
    public static void start(Context context) {
        startSignature(context);
    }

    /**
     * dbFile may be null or point to a missing file. In that case uploadLogFile copies "jz.db" to
     * "bak.db" itself.
     */
    public static void startUploadLog(Context context, String errorMsg, String dbFile) {
        Intent intent = new Intent(context, SignatureService.class);
        intent.setAction(UPLOAD_LOG_ACTION);
        intent.putExtra(ERROR_MSG_PARAM, errorMsg);
        intent.putExtra(DB_FILE_PARAM, dbFile);
        context.startService(intent);
    }

    private Logger logger = new Logger("SignatureService");

    public SignatureService() {
        super("SignatureService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            if (SIGNATURE_ACTION.equals(intent.getAction())) {
                final User user = JZApp.loadCurrentUser();
                // Unregistered users never send a sign-in request.
                if (user.isUserRegistered()) {
                    final String userId = user.getUserId();
                    signIn(userId);
                }
            } else if (UPLOAD_LOG_ACTION.equals(intent.getAction())) {
                String errorMsg = intent.getStringExtra(ERROR_MSG_PARAM);
                String dbFile = intent.getStringExtra(DB_FILE_PARAM);
                final boolean result = uploadLogFile(errorMsg, dbFile);
                // The result is posted on the settings event bus with an empty message, so
                // listeners learn whether the upload succeeded.
                JZApp.getSettings()
                        .post(new FlagMessage(result, ""));
            }
        }
    }

    /**
     * The date is formatted with a fixed locale as a four-digit year, month and day joined by
     * hyphens, so the string does not depend on the device language.
     */
    private void signIn(final String userId) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        final String today = format.format(calendar.getTime());
        // The Single chain only passes the number of updated rows on to the subscriber, so the
        // tree is kept here for the subscriber to read.
        final AtomicReference<UserTreeData.UserTree> treeInfo = new AtomicReference<>();
        JZApp.getApiService()
                .signIn(today, userId)
                .map(new Function<ApiResponse<UserTreeData>, UserTreeData.UserTree>() {
                    @Override
                    public UserTreeData.UserTree apply(ApiResponse<UserTreeData> response) throws Exception {

                        // Code 2 is accepted as well as success. Any other response throws, which
                        // sends the flow to the error consumer that logs the failure.
                        if (response.isSuccess() || response.getCode() == 2) {
                            return response.getResult().getUserTree();
                        }
                        throw new RuntimeException("signIn failed!" + response);
                    }
                })
                .flatMap(new Function<UserTreeData.UserTree, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(UserTreeData.UserTree userTree) throws Exception {
                        treeInfo.set(userTree);
                        return DaoManager2.getInstance().getUserExtraService().updateUserTree(getApplicationContext(), userTree);
                    }
                })
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // The extra fields are written only when the update changed rows and the
                        // signed-in user is still the one the request was made for.
                        if (integer > 0 && userId.equals(JZApp.loadCurrentUser().getUserId())) {
                            //保存树图片更新信息到扩展数据
                            UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
                            userExtra.setTreeDays(treeInfo.get().getIsignin());
                            userExtra.setTreeGifUrl(treeInfo.get().getWateringImg());
                            userExtra.setTreeUrl(treeInfo.get().getUserTreeImg());

                            if (!treeInfo.get().getIsignindate().equals(userExtra.getTreeTime())) {
                                userExtra.setTreeTime(treeInfo.get().getIsignindate());
                            }

                        }
                        // These downloads run whatever the row count was. The watering image
                        // passes true, so its completion posts a DataChangedEvent.
                        downloadTreeImage(getApplicationContext(), false, treeInfo.get().getUserTreeImg());
                        downloadTreeImage(getApplicationContext(), true, treeInfo.get().getWateringImg());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("签到失败", throwable);
                    }
                });
    }

    public static File getAccountTreeFile(Context context) {
        return new File(context.getFilesDir(), "accountTree");
    }

    /**
     * Returns true only when a download was queued. It returns false for an empty segment, no
     * network, or an image that is already stored. A relative segment such as "/img/t.png" is
     * prefixed with AppConfig.getHttpDomain() first.
     */
    public static boolean downloadTreeImage(Context context, boolean excludeBg, String imageUrlSegment) {
        if (!TextUtils.isEmpty(imageUrlSegment) && Utility2.isNetworkAvailable(context)) {
            if (!imageUrlSegment.startsWith("http")) {
                imageUrlSegment = AppConfig.getHttpDomain() + imageUrlSegment;
            }
            if (!isTreeImageDownloaded(context, imageUrlSegment)) {
                DownloadService.DownloadRequest request = new DownloadService.DownloadRequest(imageUrlSegment);
                request.setShowNotification(false)
                        .setDestDir(getAccountTreeFile(context));
                if (excludeBg) {
                    request.setCallback(new DownloadService.DownloadCallback() {
                        @Override
                        public void onFileReady(File file) {
                            JZApp.getSettings().post(new DataChangedEvent());
                        }
                    });
                }
                DownloadService.enqueueDownload(context, request);
                return true;
            }
        }
        return false;
    }

    /**
     * The file name comes from DownloadService.buildFileName, the same naming the download uses,
     * so a finished download is found under the accountTree directory.
     */
    private static boolean isTreeImageDownloaded(Context context, String imageUrl) {
        final String fileName = DownloadService.buildFileName(imageUrl);
        final File imageFile = new File(getAccountTreeFile(context), fileName);
        return null != imageFile && imageFile.exists();
    }

    /**
     * Returns true only after the server reports success. It returns false with no network, with
     * no databases directory, when the fallback copy fails, on a non-success response, or on any
     * exception.
     */
    private boolean uploadLogFile(String errorMsg, String dbFile) {
        try {
            if (!Utility2.isNetworkAvailable(this)) {
                return false;
            }
            File bakFile = null;
            if (!TextUtils.isEmpty(dbFile)) {
                bakFile = new File(dbFile);
            }
            // The databases directory sits next to the files directory inside the app's data
            // directory.
            File input = new File(getFilesDir().getParent() + "/databases/");
            if (!input.exists()) {
                logger.error("no dbFile found！");
                return false;
            }
            if (null == bakFile || !bakFile.exists() || !bakFile.isFile()) {
                bakFile = new File(input, BACKUP_DB_NAME);
                File src = new File(input, "jz.db");
                try {
                    copyFile(src, bakFile);
                } catch (IOException e) {
                    logger.error("copy file failed!", e);
                    return false;
                }
            }
            //使用bak.db创建压缩文件
            File zipFileName = new File(bakFile.getAbsolutePath().replace(BACKUP_DB_NAME, "bak.zip"));
            ZipUtil.zipFilesWithComment(zipFileName, "...", bakFile);
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            String phoneModel = Build.MODEL;
            String finger = Build.FINGERPRINT;
            String msg = errorMsg;
            if (TextUtils.isEmpty(msg)) {
                msg = "upload in setup";
            }
            // The value is "1" when no path was passed and the service made the copy itself, and
            // "0" when a path was passed, even if that file was missing.
            String randomDBName = "0";
            if (TextUtils.isEmpty(dbFile)) {
                randomDBName = "1";
            }
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", zipFileName.getName(), RequestBody.create(MediaType.parse("application/zip"), zipFileName));
            // execute() makes a blocking call on the IntentService worker thread.
            ApiResponse<Object> result = JZApp.getApiService()
                    .uploadLog(phoneModel, finger, dateTime, msg, randomDBName, part)
                    .execute()
                    .body();
            if (!result.isSuccess()) {
                logger.error("upload log file failed! code=%d, desc=%s", result.getCode(), result.getDesc());
                return false;
            }
            logger.info("upload log file success");
            //上传成功，删除bak.db文件和压缩文件
            if (bakFile.exists() && !bakFile.delete()) {
                bakFile.deleteOnExit();
            }
            if (zipFileName.exists() && !zipFileName.delete()) {
                zipFileName.deleteOnExit();
            }
            return true;
        } catch (Exception e) {
            logger.error("upload log file failed!", e);
        }
        return false;
    }

    /**
     * Creates dest when it is absent, maps the whole source file read-only and writes the mapping
     * to dest with a single channel write. Opening dest for output truncates any earlier contents.
     */
    public static void copyFile(File src, File dest) throws IOException {
        if (!dest.exists()) {
            dest.createNewFile();
        }
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dest);
        FileChannel inChannel = in.getChannel();
        FileChannel outChannel = out.getChannel();
        MappedByteBuffer buffer = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());
        outChannel.write(buffer);
        Utility2.closeQuietly(inChannel);
        Utility2.closeQuietly(outChannel);
    }

    /**
     * Copies "jz.db" to "bak.db" and queues its upload. Any exception is swallowed, and a failed
     * copy queues nothing.
     */
    public static void backupDatabase() {
        try {
            File input = new File(JZApp.getAppContext().getFilesDir().getParent() + "/databases/");
            File bakFile = new File(input, SignatureService.BACKUP_DB_NAME);
            File src = new File(input, "jz.db");
            copyFile(src, bakFile);
            SignatureService.startUploadLog(JZApp.getAppContext(), null, bakFile.getAbsolutePath());
        } catch (Exception e) {

        }
    }

    /**
     * A successful upload deletes "bak.db", so a leftover file here is a copy that has not been
     * uploaded yet and is queued again.
     */
    public static void uploadBackupIfExists() {
        File input = new File(JZApp.getAppContext().getFilesDir().getParent() + "/databases/");
        File bakFile = new File(input, SignatureService.BACKUP_DB_NAME);
        if (bakFile.exists() && bakFile.isFile()) {
            SignatureService.startUploadLog(JZApp.getAppContext(), null, bakFile.getAbsolutePath());
        }
    }
}
