/*
 * Runs file downloads, update checks and APK update downloads on an IntentService worker thread,
 * one intent at a time. Callers put DownloadTask objects into a shared static queue and send one
 * intent per task; each intent handles the task at the head of that queue and then removes it.
 * downloadFile makes a conditional or ranged HTTP request using a sidecar tag file, streams the
 * body into a ".tmp" file, throttles progress into a custom notification and DownloadProgress
 * events, then checks the file and renames it into place before calling the task's callback. The
 * update check saves server data to preferences and may open an update screen or queue startup
 * resource downloads, and these come back through the same download path. A task's volatile
 * started flag is shared between claimTask, cancelDownload, onHandleIntent and the read loop, and
 * once it is set the download is skipped or stopped.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.StartupResponse;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.util.ZipUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class DownloadService extends IntentService {
    private Logger logger = new Logger("DownloadService");
    /**
     * 检查更新
     */
    private static final String CHECK_UPDATE_ACTION = "ACTION_CHECK_UPDATE";
    /**
     * Used both for a forced update and for a background Wi-Fi pre-download; onHandleIntent reads
     * the three extras below with it.
     */
    private static final String FORCE_UPDATE_ACTION = "ACTION_DOWNLOAD_UPDATE_FORCE";
    private static final String EXTRA_APK_URL = "PARAM_APK_URL";
    private static final String EXTRA_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private static final String EXTRA_VERSION_NAME = "PARAM_VERSION_NAME";

    /**
     * 下载文件
     */
    private static final String DOWNLOAD_FILE_ACTION = "ACTION_DOWNLOAD_FILE";

    /**
     * The read loop refreshes the notification and posts a state-0 event at most once per this
     * many milliseconds, not once per chunk.
     */
    private static final int PROGRESS_INTERVAL_MS = 400;

    /**
     * Both fields non-null means a progress notification is showing and updateDownloadProgress
     * writes to it; cancelNotification resets both to null.
     */
    private Notification notification;
    private RemoteViews notificationViews;
    /**
     * Created lazily in enqueueDownload, so it is null until the first enqueue; loops over it lock
     * on the vector itself because Vector only synchronizes single calls.
     */
    private static Vector<DownloadTask> taskQueue;

    /**
     * Posted through JZApp.getSettings(): state 0 from the throttled read loop, 1 after a finished
     * or unchanged (304) file, 2 on failure or a rejected verifier, 3 when the started flag stops
     * the loop.
     */
    public static class DownloadProgress {
        public final int state;//0正在下载；1下载完毕；2下载失败；3下载计划被取消
        /**
         * Fraction of the full file between 0 and 1, e.g. 512 of 2048 bytes gives 0.25; it stays 0
         * while the server sends no Content-Length.
         */
        public final float progress;
        public final DownloadTask task;

        public DownloadProgress(DownloadTask task, int state, float progress) {
            this.task = task;
            this.state = state;
            this.progress = progress;
        }
    }

    /**
     * Called on the finished .tmp file after the length check; returning false posts state 2 and
     * leaves the data under the .tmp name.
     */
    public interface FileVerifier {
        boolean verify(File file);
    }

    /**
     * Called on the worker thread with the final file, both after a fresh download and when the
     * server answers 304 for a file already saved.
     */
    public interface FileCallback {
        void onFileReady(File file);
    }

    /**
     * Equality rests on the URL alone, so enqueueDownload's remove-then-add swaps out any queued
     * task for the same URL.
     */
    public static class DownloadTask implements Serializable {
        private final String url;
        /**
         * Gates only the state-1 success event; progress, cancel and failure events are posted
         * whatever this holds.
         */
        private boolean reportEvents;
        /**
         * Null means getCacheDirectory is used, which is external cache if present, otherwise
         * internal cache.
         */
        private File destDir;
        private boolean showNotification;
        private FileCallback callback;
        private FileVerifier verifier;
        private PendingIntent contentIntent;
        /**
         * Only the notification title; the name on disk always comes from buildFileName. When
         * empty, the last URL path segment is shown.
         */
        private String fileName;
        //为true时表示下载已被取消
        volatile boolean started;

        /**
         * reportEvents defaults to true here; showNotification starts false in both constructors.
         */
        public DownloadTask(String url) {
            this.url = url;
            reportEvents = true;
        }

        public DownloadTask(String url, boolean reportEvents) {
            this.url = url;
            this.reportEvents = reportEvents;
        }

        public DownloadTask setDestDir(File destDir) {
            this.destDir = destDir;
            return this;
        }

        public DownloadTask setShowNotification(boolean show) {
            this.showNotification = show;
            return this;
        }

        public DownloadTask setCallback(FileCallback callback) {
            this.callback = callback;
            return this;
        }

        public DownloadTask setVerifier(FileVerifier verifier) {
            this.verifier = verifier;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public File getDestDir() {
            return destDir;
        }

        public boolean isShowNotification() {
            return showNotification;
        }

        public boolean isReportEvents() {
            return reportEvents;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof DownloadTask && url.equals(((DownloadTask) obj).url);
        }

        /**
         * Stored PendingIntent becomes the content intent when showDownloadNotification builds a
         * new notification.
         */
        public DownloadTask setContentIntent2(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public DownloadTask setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }
    }

    /**
     * A FileCallback under the name other callers use; either method may be implemented.
     */
    public interface DownloadCallback extends FileCallback {
        /**
         * The download only ever calls onFileReady, so this default forwards to onDownloaded; an
         * implementation overriding neither does nothing.
         */
        @Override
        default void onFileReady(File file) {
            onDownloaded(file);
        }

        default void onDownloaded(File file) {
        }
    }

    public interface DownloadListener {
        void onComplete(File file);
    }

    /**
     * A DownloadTask whose builder methods return DownloadRequest; setFile/setSaveFile put the
     * download into the file's folder.
     */
    public static class DownloadRequest extends DownloadTask {
        /**
         * Only stored and returned; the download code in this class never reads it.
         */
        private String tag;
        private boolean debug;

        public DownloadRequest(String url) {
            super(url);
        }

        public DownloadRequest(String url, boolean reportEvents) {
            super(url, reportEvents);
        }

        @Override
        public DownloadRequest setDestDir(File destDir) {
            super.setDestDir(destDir);
            return this;
        }

        @Override
        public DownloadRequest setShowNotification(boolean show) {
            super.setShowNotification(show);
            return this;
        }

        @Override
        public DownloadRequest setCallback(FileCallback callback) {
            super.setCallback(callback);
            return this;
        }

        /**
         * A DownloadCallback picks this more specific overload; it is stored as an ordinary
         * FileCallback.
         */
        public DownloadRequest setCallback(DownloadCallback callback) {
            super.setCallback(callback);
            return this;
        }

        @Override
        public DownloadRequest setVerifier(FileVerifier verifier) {
            super.setVerifier(verifier);
            return this;
        }

        @Override
        public DownloadRequest setFileName(String fileName) {
            super.setFileName(fileName);
            return this;
        }

        /**
         * Only the parent folder is kept; the saved name is still built from the URL, so
         * setFile(new File("/x/a.zip")) downloads into /x under a hashed name. A file without a
         * parent leaves destDir null and the cache folder is used.
         */
        public DownloadRequest setFile(File file) {
            return setDestDir(file.getParentFile());
        }

        public DownloadRequest setSaveFile(File file) {
            return setFile(file);
        }

        /**
         * Wraps the listener as a FileCallback; passing null clears any callback already set.
         */
        public DownloadRequest setListener(final DownloadListener listener) {
            return setCallback(listener == null ? null : new FileCallback() {
                @Override
                public void onFileReady(File file) {
                    listener.onComplete(file);
                }
            });
        }

        public DownloadRequest setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public String getTag() {
            return tag;
        }

        public DownloadRequest setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public boolean isDebug() {
            return debug;
        }
    }

    /**
     * Same as enqueueDownload; kept as another entry name.
     */
    public static void start(Context context, DownloadTask task) {
        enqueueDownload(context, task);
    }

    public static void startDownload(Context context, DownloadTask task) {
        enqueueDownload(context, task);
    }

    /**
     * No extras are needed; onHandleIntent runs checkUpdates for this action.
     */
    public static void startUpdateCheck(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(CHECK_UPDATE_ACTION);
        context.startService(intent);
    }

    /**
     * 强制更新
     */
    public static void startForceUpdate(Context context, String apkVersionName, String updateDescrip, String apkUrl) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(FORCE_UPDATE_ACTION);
        intent.putExtra(EXTRA_APK_URL, apkUrl);
        intent.putExtra(EXTRA_UPDATE_DESC, updateDescrip);
        intent.putExtra(EXTRA_VERSION_NAME, apkVersionName);
        context.startService(intent);
    }

    /**
     * The class lock only guards creating the vector. Removing before adding moves an equal-URL
     * task to the tail with the new instance. Every call sends its own intent, and since each
     * intent handles the head task, N enqueues run N head tasks in order; an intent that finds the
     * queue empty does nothing.
     */
    public static void enqueueDownload(Context context, DownloadTask task) {
        synchronized (DownloadService.class) {
            if (taskQueue == null)
                taskQueue = new Vector<>(2);
        }
        taskQueue.remove(task);
        taskQueue.add(task);
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DOWNLOAD_FILE_ACTION);
        context.startService(intent);
    }

    /**
     * Null before the first enqueue; the list is a read-only view over the live vector, so it
     * changes as tasks finish.
     */
    public static List<DownloadTask> getPendingTasks() {
        return taskQueue == null ? null : Collections.unmodifiableList(taskQueue);
    }

    /**
     * Returns true only for the first claim of a queued URL. Setting started makes the worker skip
     * that task or stop its read loop with state 3; an absent URL or one already flagged gives
     * false.
     */
    public static boolean claimTask(String url) {
        synchronized (DownloadService.class) {
            if (taskQueue != null) synchronized (taskQueue) {
                for (DownloadTask task : taskQueue) {
                    if (task.url.equals(url)) {
                        if (task.started)
                            return false;
                        task.started = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Flags the queued task for the URL so a running loop stops with state 3 or the worker skips
     * it, then deletes the finished and .tmp files at the path downloadFile would use.
     */
    public static void cancelDownload(Context context, DownloadTask task) {
        synchronized (DownloadService.class) {
            if (taskQueue != null) synchronized (taskQueue) {
                for (DownloadTask tmp : taskQueue) {
                    if (tmp.url.equals(task.url)) {
                        tmp.started = true;//就是为了标记为true
                        break;
                    }
                }
            }
            // Folder order here is task folder, then external cache, then internal cache when
            // external cache is null.
            File destDir = task.getDestDir() == null ? context.getExternalCacheDir() : task.getDestDir();
            if (destDir == null)
                destDir = context.getCacheDir();
            File destFile = new File(destDir, buildFileName(task.getUrl()));
            File tmpFile = new File(destFile.getAbsolutePath() + ".tmp");
            destFile.delete();
            tmpFile.delete();
        }
    }

    public DownloadService() {
        // Name given to the IntentService worker thread.
        super("DownloadService");
    }

    /**
     * IntentService calls this on its single worker thread, so downloads, update checks and forced
     * updates never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (CHECK_UPDATE_ACTION.equals(action)) {
            checkUpdates();
        } else if (FORCE_UPDATE_ACTION.equals(action)) {
            String apkUrl = intent.getStringExtra(EXTRA_APK_URL);
            String updateDescrip = intent.getStringExtra(EXTRA_UPDATE_DESC);
            String versionName = intent.getStringExtra(EXTRA_VERSION_NAME);
            // An empty APK URL only logs; nothing is downloaded.
            if (TextUtils.isEmpty(apkUrl))
                new Logger().error("null apk url!");
            else
                downloadAndShowApk(apkUrl, versionName, updateDescrip, true);
        } else if (DOWNLOAD_FILE_ACTION.equals(action) && taskQueue != null && taskQueue.size() > 0) {
            // The head is read without removing it, so getPendingTasks still lists it and
            // claimTask/cancelDownload can flag it while it runs.
            DownloadTask t = taskQueue.get(0);
            if (!t.started) {
                downloadFile(t);
            }
            // Removal compares by identity, not equals: if the same URL was enqueued again during
            // the download, the newer instance has already replaced t and stays queued for its own
            // intent.
            synchronized (taskQueue) {
                for (int i = 0; i < taskQueue.size(); i++) {
                    if (taskQueue.get(i) == t) {
                        taskQueue.remove(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes a progress notification left showing when the service stops.
        cancelNotification();
        super.onDestroy();
    }

    /**
     * Called once per download and only when the size is known; it builds the notification, reuses
     * one already showing, or cancels it when the task or the system has notifications off.
     */
    private void showDownloadNotification(DownloadTask task, long fileSize) {
        if (!task.showNotification)
            cancelNotification();
        else {
            //弹出通知
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            if (!manager.areNotificationsEnabled()) {//可能用户关闭了通知,则不提示
                cancelNotification();
            } else {
                boolean createNew = true;
                // The id comes from the app name string, so every download shares one notification
                // slot; notifyApkReady uses a tag and id 1 instead and does not clash.
                int notificationId = getString(R.string.app_name).hashCode();
                // Reuse only resets progress: updateDownloadProgress(0,0,0,1) gives speed 0,
                // remaining time NaN cast to 0, showing "剩余0秒".
                if (notification != null && notificationViews != null)
                    createNew = false;

                if (createNew) {
                    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.view_download_notification);
                    String fileName = task.fileName;
                    if (TextUtils.isEmpty(fileName)) {
                        fileName = task.url;
                        int pos = fileName.lastIndexOf("/");
                        if (pos != -1 && pos < fileName.length() - 1)
                            fileName = fileName.substring(pos + 1);
                    }
                    remoteViews.setTextViewText(R.id.file_name, fileName);
                    remoteViews.setTextViewText(R.id.file_size, Utility2.formatFileSize(fileSize, "0.00"));
                    notification = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.logo_white)
                            .setContentIntent(task.contentIntent)
                            .build();
                    // The expanded view field exists only from Jelly Bean; older systems get the
                    // collapsed contentView alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        notification.bigContentView = remoteViews;
                    }
                    notification.contentView = remoteViews;
                    notificationViews = remoteViews;

                    manager.notify(notificationId, notification);
                } else {
                    updateDownloadProgress(0f, 0, 0, 1);
                }
            }
        }
    }

    /**
     * Does nothing when no notification is held, so calling it twice is harmless.
     */
    private void cancelNotification() {
        if (notification != null) {
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            int notificationId = getString(R.string.app_name).hashCode();
            manager.cancel(notificationId);
            notification = null;
            notificationViews = null;
        }
    }

    /**
     * Sizes and time count only this session's bytes, so speed leaves out a resumed part. Example:
     * progress 0.25, 204800 bytes in 2000 ms, size 1024000 gives "25.0%", 102400 B/s shown as
     * "100.00K/s", and (1024000-204800)/102400 = 8, shown as "剩余8秒".
     */
    private void updateDownloadProgress(float progress, long fileSize, long downloadedSize, long elapsedTime) {
        if (notification != null && notificationViews != null) {
            notificationViews.setProgressBar(R.id.progress, 100, (int) (progress * 100), false);
            notificationViews.setTextViewText(R.id.progress_text, String.format(Locale.CHINA, "%.1f", (progress * 100)) + "%");
            //显示下载进度/速度
            double downloadSpeed = downloadedSize * 1000d / elapsedTime;//单位byte/s
            // Adding 0.5 before the int cast rounds to the nearest second, e.g. 7.6 becomes 8.
            int remainingTime = (int) ((fileSize - downloadedSize) / downloadSpeed + 0.5);
            StringBuilder sb = new StringBuilder();
            sb.append("剩余");
            // Above 60 seconds only whole minutes show, e.g. 150 s becomes "2分钟".
            if (remainingTime > 60) {
                sb.append(remainingTime / 60).append("分钟");
            } else {
                sb.append(remainingTime).append("秒");
            }
            sb.append(" 下载速度：");
            // Units step by 1024: 900 B/s shows as bytes, 2048 B/s as "2.00K/s", 3145728 B/s as
            // "3.00M/s".
            if (downloadSpeed < 1024) {
                sb.append((int) downloadSpeed).append("bytes/s");
            } else if (downloadSpeed < 1024 * 1024) {
                sb.append(String.format(Locale.getDefault(), "%.2f", downloadSpeed / 1024)).append("K/s");
            } else if (downloadSpeed < 1024 * 1024 * 1024) {
                sb.append(String.format(Locale.getDefault(), "%.2f", downloadSpeed / 1024 / 1024)).append("M/s");
            } else {
                sb.append(String.format(Locale.getDefault(), "%.2f", downloadSpeed / 1024 / 1024 / 1024)).append("G/s");
            }
            notificationViews.setTextViewText(R.id.status, sb);
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            int notificationId = getString(R.string.app_name).hashCode();
            manager.notify(notificationId, notification);
        }
    }

    /**
     * Two independent calls; a failure of one does not stop the other, and both failures are only
     * logged.
     */
    private void checkUpdates() {
        //获取应用升级信息
        JZApp.getApiService().getAboutUsData("com.geren.jz", Utility2.getString(this, "accessToken"))
                .subscribe(new Consumer<ApiResponse<AboutUsData>>() {
                    @Override
                    public void accept(ApiResponse<AboutUsData> response) throws Exception {
                        if (!response.isSuccess()) {
                            logger.error("get Update data failed!->" + response);
                        } else {
                            handleUpdateData(response.getData());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        logger.error("get Update data failed!", e);
                    }
                });
        //获取启动参数
        JZApp.getApiService().getStartData(Utility2.getInt(this, "SP_START_VERSION", 0))
                .subscribe(new Consumer<ApiResponse<StartupResponse>>() {
                    @Override
                    public void accept(ApiResponse<StartupResponse> response) throws Exception {
                        if (!response.isSuccess() || response.getData() == null) {
                            logger.error("get start data failed!->" + response);
                        } else {
                            handleStartData(response.getData());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        logger.error("get start data failed!", e);
                    }
                });
    }

    /**
     * 更新应用/客服电话
     */
    private void handleUpdateData(AboutUsData data) {
        // Contact values are saved before the version check, so they update even when no newer
        // version exists.
        Utility2.saveString(getApplicationContext(), "mqgid", data.getMqgid());
        Utility2.saveString(getApplicationContext(), "telephone", data.getTelephone());
        AboutUsData.App app = data.getApp();
        // The version is compared against "2.8.2" part by part, numerically where both parts
        // are numbers.
        boolean needUpdate = app != null && MainActivity.compareVersion(app.getVersion(), "2.8.2") > 0;
        // False when the response has no app block, or its version is not above "2.8.2".
        if (needUpdate) {
            // The four force keys are saved so the forced state survives restarts; the update
            // screen opens only when the app is in the foreground.
            if ("1".equals(app.getUpdateType())) {//1为强制更新，不更新无法使用
                Utility2.saveBoolean(JZApp.getAppContext(), "forceUpdate", true);
                Utility2.saveString(JZApp.getAppContext(), "forceUpdateUrl", app.getUrl());
                Utility2.saveString(JZApp.getAppContext(), "forceUpdateMsg", app.getDescription());
                Utility2.saveString(JZApp.getAppContext(), "forceUpdateVer", app.getVersion());
                if(ForegroundTracker.isInForeground()){
                    Intent intent = NotifyUpdateApkActivity.createDownloadIntent(this, app.getVersion(), app.getDescription(), app.getUrl(), true);
                    // NEW_TASK is needed because startActivity is called from a Service context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            } else {
                // A non-forced update clears the saved force state so an earlier forced update no
                // longer applies.
                Utility2.saveBoolean(JZApp.getAppContext(), "forceUpdate", false);
                Utility2.saveString(JZApp.getAppContext(), "forceUpdateUrl", "");
                Utility2.saveString(JZApp.getAppContext(), "forceUpdateMsg", "");
                Utility2.saveString(JZApp.getAppContext(), "forceUpdateVer", "");
                File apkDir = new File(getFilesDir(), "apk");
                // Looks for an already downloaded APK in files/apk under the buildFileName name to
                // choose between the install and download screens.
                File apkFile = new File(apkDir, buildFileName(app.getUrl()));
                boolean apkExist = apkFile.exists() && apkFile.isFile();
                if (ForegroundTracker.isInForeground()) {
                    if (apkExist) {
                        Intent intent = NotifyUpdateApkActivity.createInstallIntent(this, app.getVersion(), app.getDescription(), apkFile.getAbsolutePath());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }else {
                        Intent intent = NotifyUpdateApkActivity.createDownloadIntent(this, app.getVersion(), app.getDescription(), app.getUrl(),false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    // In the background the APK is fetched only over Wi-Fi and only if missing,
                    // through the forced-update intent with cancelable true.
                    if (!apkExist && Utility2.isWifiConnected(this))
                        DownloadService.startForceUpdate(this, app.getVersion(), app.getDescription(), app.getUrl());
                }
            }
        }
    }

    /**
     * Invitation data is saved or cleared first; then the startup resource for the type is queued
     * for download, and the startup version is saved last unless the resource data is missing.
     */
    private void handleStartData(StartupResponse startupResponse) {
        //处理邀请码信息(不需要下载文件)
        {
            StartupResponse.InvitationInfo invtitation = startupResponse.getInvitation();
            if (invtitation != null) {
                // Appending "" turns the state into a string for saveString.
                Utility2.saveString(getApplicationContext(), "SP_INVITATION_STATE", invtitation.getState() + "");
                Utility2.saveString(getApplicationContext(), "SP_INVITATION_URL", invtitation.getUrl());
            } else {
                Utility2.saveString(getApplicationContext(), "SP_INVITATION_STATE", null);
                Utility2.saveString(getApplicationContext(), "SP_INVITATION_URL", null);
            }
        }
        //处理启动参数(试图下载新的文件资源)
        StartupResponse.StartupParameter startupParameter = startupResponse.getStartupParameter();
        if (startupParameter != null) {
            // The three resource keys are cleared first and only refilled by download callbacks,
            // so while a download is pending or after it fails they stay empty.
            Utility2.saveString(this, "SP_START_BG1", "");
            Utility2.saveString(this, "SP_START_LOTTIE", "");
            Utility2.saveString(this, "SP_START_TEXTIMG", "");

            if (startupParameter.getOpen() == 1) {
                switch (startupParameter.getType()) {
                    case 0:
                        // Type 0 downloads a background image into files; the callback scales it
                        // to the screen and stores its path.
                        DownloadTask task = new DownloadTask(Utility2.toApiUrl(startupParameter.getHomeheaderbg()));
                        task.setDestDir(getFilesDir()).setCallback(new FileCallback() {
                            @Override
                            public void onFileReady(File file) {
                                if (file != null && file.exists()) {
                                    scaleImageToScreen(file);
                                    Utility2.saveString(JZApp.getAppContext(), "SP_START_BG1", file.getAbsolutePath());
                                }
                            }
                        });
                        enqueueDownload(getApplicationContext(), task);
                        break;
                    case 1:
                        if (startupParameter.getDynamicPicture() != null) {
                            // Type 1 downloads a zip into files, and the callback extracts it with
                            // unzipLottie.
                            task = new DownloadTask(Utility2.toApiUrl(startupParameter.getDynamicPicture().getZipUrl()));
                            task.setDestDir(getFilesDir()).setCallback(new FileCallback() {
                                @Override
                                public void onFileReady(File file) {
                                    //解压lottie动画zip文件
                                    unzipLottie(file);
                                }
                            });
                            enqueueDownload(getApplicationContext(), task);
                        } else {
                            //缺少资源时不保存启动版本
                            return;
                        }
                        break;
                    case 2:
                        if (startupParameter.getTextImg() != null) {
                            // Type 2 downloads an image like type 0 and also writes the text-image
                            // data as textimg.json.
                            task = new DownloadTask(Utility2.toApiUrl(startupParameter.getTextImg().getImageUrl()));
                            task.setDestDir(getFilesDir()).setCallback(new FileCallback() {
                                @Override
                                public void onFileReady(File file) {
                                    if (file != null && file.exists()) {
                                        scaleImageToScreen(file);
                                        Utility2.saveString(JZApp.getAppContext(), "SP_START_BG1", file.getAbsolutePath());
                                    }
                                }
                            });
                            enqueueDownload(getApplicationContext(), task);
                            //将json数据也保存到文件
                            File dir = getFilesDir();
                            File jsonFile = new File(dir, "textimg.json");
                            BufferedWriter writer = null;
                            try {
                                try {
                                    writer = new BufferedWriter(new FileWriter(jsonFile));
                                    new Gson().toJson(startupParameter.getTextImg(), writer);
                                } catch (Exception e) {
                                    logger.error("save textimgfile failed", e);
                                }
                            } finally {
                                // Runs in finally, so the key points at textimg.json even if
                                // writing it failed.
                                Utility2.saveString(JZApp.getAppContext(), "SP_START_TEXTIMG", Uri.fromFile(jsonFile).toString());
                                // Closing the writer also flushes the buffered JSON into the file.
                                Util.closeQuietly(writer);
                            }
                        } else {
                            //缺少资源时不保存启动版本
                            return;
                        }

                        break;
                    default:
                        break;
                }
            }
            // Saved also when open is not 1 or the type is unknown; only the two early returns
            // above skip it, so the next check sends the old version again.
            Utility2.saveInt(this, "SP_START_VERSION", startupParameter.getStartVer());
        }
    }

    /**
     * Clears the lottie folder, extracts the zip into it and stores the first ".json" file's Uri
     * under SP_START_BG1, the key the image types also use.
     */
    private void unzipLottie(File zipFile) {
        if (zipFile == null || !zipFile.exists())
            return;
        File lottieDir = new File(getFilesDir(), "lottie");
        if (!lottieDir.exists() || !lottieDir.isDirectory())
            lottieDir.mkdirs();
        // Entries are deleted before extraction so files from an earlier animation do not remain.
        File[] origin = lottieDir.listFiles();
        for (File f : origin) {
            f.delete();
        }
        try {
            ZipUtil.unzip(zipFile, lottieDir);
            File jsonFile = null;
            for (File f : lottieDir.listFiles()) {
                if (f.getName().endsWith(".json")) {
                    jsonFile = f;
                    break;
                }
            }
            if (jsonFile != null) {
                Uri uri = Uri.fromFile(jsonFile);
                Utility2.saveString(JZApp.getAppContext(), "SP_START_BG1", uri.toString());
            }
            //删除zip文件
            zipFile.delete();
        } catch (IOException e) {
            logger.error("unzip lottie anim failed!", e);
        }
    }

    /**
     * Picks a whole-number sample size from the larger of the width and height ratios, rounding up
     * when the fraction is at least 0.3, and rewrites the file as JPEG only when that size is over
     * 1. Example on 1080x1920: 1500x2000 gives ratios 1.389 and 1.042, so 1 plus 0.389 rounds up
     * to 2; 1200x2000 gives 1.111, so the file stays as is. Returns false only on an exception.
     */
    private boolean scaleImageToScreen(File file) {
        boolean success = true;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without loading pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int bw = options.outWidth;
            int bh = options.outHeight;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int sw = dm.widthPixels;
            int sh = dm.heightPixels;
            float wratio = bw / (float) sw;
            float hratio = bh / (float) sh;
            float r = Math.max(hratio, wratio);
            int ratio = (int) r;
            r -= ratio;
            if (r >= 0.3f) {
                ratio = ratio + 1;
            }
            if (ratio > 1) {
                // BitmapFactory treats inSampleSize as a power of two rounded down, so a ratio of
                // 3 decodes at half size.
                options.inSampleSize = ratio;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file));
            }
        } catch (Exception e) {
            success = false;
            logger.error("setImgToScreenSize failed!", e);
        }
        return success;
    }

    /**
     * 下载并显示安装
     */
    private void downloadAndShowApk(String url, String apkVersionName, String updateDescrip, boolean cancelable) {
        try {
            // The APK goes into an "apk" folder under external cache, with the last URL segment as
            // the notification title.
            File apkDir = new File(getExternalCacheDir(), "apk");
            String fileName = url;
            int pos = fileName.lastIndexOf("/");
            if (pos != -1 && pos < fileName.length() - 1)
                fileName = fileName.substring(pos + 1);
            DownloadTask t = new DownloadTask(url).setDestDir(apkDir).setShowNotification(true).setFileName(fileName);
            // Blocks the worker thread until the download ends; null means failed, cancelled,
            // wrong length or a 416 retry.
            File apkFile = downloadFile(t);
            if (apkFile != null && apkFile.isFile()) {
                // A downloaded APK that fails the signature check is deleted and never offered for
                // install.
                if (!hasSameSignature(apkFile)) {
                    logger.error("apk signature mismatch, url=" + url);
                    apkFile.delete();
                    return;
                }
                // In the foreground install starts at once; otherwise a notification is posted,
                // and cancelable is passed as its forceNotify flag.
                if (ForegroundTracker.isInForeground()) {
                    Utility2.installApk(getApplicationContext(), apkFile);
                } else
                    notifyApkReady(apkFile, updateDescrip, cancelable);
            }
        } catch (Exception e) {
            logger.error("downloadAndShowApk failed!", e);
        }
    }

    /**
     * False when the archive can't be read, has no signatures or another package name, or the
     * installed app has none. Signatures compare as equal-sized sets in any order: [A,B] matches
     * [B,A], but [A,A] does not match [A,B].
     */
    private boolean hasSameSignature(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null)
                return false;
            Signature[] a = archive.signatures.clone();
            Signature[] b = installed.signatures.clone();
            return a.length == b.length && Arrays.asList(a).containsAll(Arrays.asList(b))
                    && Arrays.asList(b).containsAll(Arrays.asList(a));
        } catch (Exception e) {
            logger.error("check apk signature failed!", e);
            return false;
        }
    }

    private void notifyApkReady(File apkFile, String content, boolean forceNotify) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String date = format.format(new Date());
        // Without forceNotify this shows at most once per calendar day, since the saved date must
        // differ from today's.
        if (forceNotify || !date.equals(Utility2.getString(this, "SP_KEY_UPDATE_HINT_TIME"))) {
            Utility2.saveString(this, "SP_KEY_UPDATE_HINT_TIME", date);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.fromFile(apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            // Tapping opens the APK file with the package-archive MIME type.
            PendingIntent pendingIntent = PendingIntent.
                    getActivity(this, 0, intent, 0);
            Notification notification = Utility2.buildNotification(this, pendingIntent, "已准备好安装包,点击安装", content);
            NotificationManagerCompat manager = NotificationManagerCompat.from(this);
            // Tag is the APK path and id 1, so this never replaces the progress notification.
            manager.notify(apkFile.getPath(), 1, notification);
        }
    }

    /**
     * Name is Utility2.computeHash of the whole normalized URL, plus "_" and the last segment when
     * there is one, e.g. ".../img/bg.png" becomes "<hash>_bg.png"; a URL ending in "/" gives the
     * hash alone.
     */
    public static String buildFileName(String url) {
        url = Utility2.toApiUrl(url);
        String fileName = url;
        int pos = fileName.lastIndexOf("/");
        if (pos != -1 && pos < fileName.length() - 1) {
            fileName = Utility2.computeHash(fileName, false) + "_" + fileName.substring(pos + 1);
        } else {
            fileName = Utility2.computeHash(fileName, false);
        }
        return fileName;
    }

    public static File getCacheDirectory(Context context) {
        File appCacheDir = context.getExternalCacheDir();
        // Internal cache is used when external cache is missing or absent on disk.
        if (appCacheDir == null || !appCacheDir.exists())
            appCacheDir = context.getCacheDir();
        return appCacheDir;
    }

    /**
     * Resumes into destFile+".tmp", keeping the server's ETag and Last-Modified in destFile+"_";
     * returns the final file, or null on failure, cancel, wrong length or a 416 retry.
     */
    private File downloadFile(DownloadTask task) {
        String url = task.url;
        url = Utility2.toApiUrl(url);
        File destDir = task.destDir == null ? getCacheDirectory(this) : task.destDir;
        File destFile = new File(destDir, buildFileName(url));
        boolean exists = destFile.exists() && destFile.isFile();
        File tmpFile = new File(destFile.getAbsolutePath() + ".tmp");
        // File.length gives 0 for a missing file, so a fresh download asks for "bytes=0-".
        long tmpLength = tmpFile.length();
        String[] tag = readFileTag(destFile);
        Request.Builder builder = new Request.Builder();
        // With no tag file no conditional or Range header is sent, so the server gives a full 200.
        if (tag != null) {
            try {
                // A saved file plus its tag lets the server answer 304 when nothing changed.
                if (exists) {
                    if (!TextUtils.isEmpty(tag[0]))
                        builder.header("If-None-Match", tag[0]);
                    if (!TextUtils.isEmpty(tag[1]))
                        builder.header("If-Modified-Since", tag[1]);
                }
                builder.header("Range", "bytes=" + tmpLength + "-");
                // With no finished file the range is sent with If-Range, using the ETag before
                // Last-Modified, so a changed file comes back as a full 200, not a mismatched 206.
                if (!exists && (!TextUtils.isEmpty(tag[0]) || !TextUtils.isEmpty(tag[1])))
                    builder.header("If-Range", TextUtils.isEmpty(tag[0]) ? tag[1] : tag[0]);
            } catch (Exception e) {
                //添加请求头失败时忽略,继续请求
            }
        }
        Response response = null;
        FileOutputStream fout = null;
        InputStream in = null;
        try {
            // FORCE_NETWORK skips OkHttp's cache, so only the headers built from the sidecar
            // decide whether data is sent.
            Request request = builder.get().url(url).cacheControl(CacheControl.FORCE_NETWORK).build();
            response = JZApp.getHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                // 416 means the .tmp offset is past the file end; after deleting .tmp the call
                // starts again from byte 0. This call returns null even if the retry succeeds,
                // though the retry's callback and events still run. If the delete fails there is
                // no retry.
                if (response.code() == 416)
                {
                    boolean deleted = tmpFile.delete();
                    if (deleted)//成功删除了,重新下载
                        downloadFile(task);
                    return null;
                } else if (response.code() == 304) {//304表示文件未改变
                    // A 304 reuses the saved file as a success with the callback; a 304 without
                    // that file is treated as a failure.
                    if (exists) {
                        logger.debug("文件未改变，不下载->(%s)", url);
                        if (task.reportEvents)
                            JZApp.getSettings().post(new DownloadProgress(task, 1, 1f));
                        if (task.callback != null)
                            task.callback.onFileReady(destFile);
                        return destFile;
                    } else {
                        throw new RuntimeException("unknown response code->" + response.code());
                    }
                } else {
                    throw new RuntimeException("unknown response code->" + response.code());//非预期的返回码,放弃下载
                }
            }
            //只需要考虑断点续传和完整下载2种情况(200和206)
            in = response.body().byteStream();
            long fileSize;
            long downloadedSize = tmpLength;
            boolean hasFileSize = false;
            boolean isRangeDownload = response.code() == 206;
            if (TextUtils.isEmpty(response.header("Content-Length"))) {
                // Unknown size uses half of Long.MAX_VALUE, so adding tmpLength below cannot
                // overflow; hasFileSize stays false, so progress is 0 and no notification shows.
                fileSize = Long.MAX_VALUE / 2;
            } else {
                fileSize = Long.valueOf(response.header("Content-Length"));
                hasFileSize = true;
            }
            if (isRangeDownload) {
                // For 206 Content-Length covers only the rest, e.g. 300 KB already in .tmp plus
                // 700 KB sent gives a 1000 KB total.
                fileSize += tmpLength;//断点续传
            }
            // The tag is saved before the body is read, so an interrupted download can resume with
            // If-Range matching this response; when both headers are missing the tag file is
            // deleted.
            writeFileTag(destFile, response.header("ETag"), response.header("Last-Modified"));
            if (hasFileSize)
                logger.debug("下载文件->%s,大小:%s(%s),支持断点续传%b", url, Utility2.formatFileSize(Long.valueOf(response.header("Content-Length")), "0.00"), Utility2.formatFileSize(fileSize, "0.00"), isRangeDownload);
            else
                logger.debug("下载文件->%s,大小:未知", url);
            if (!tmpFile.exists() && !tmpFile.getParentFile().exists()) {//如果父目录不存在
                if (!tmpFile.getParentFile().mkdirs()) {
                    logger.error("下载文件无法创建相关文件夹！");
                    return null;
                }
            }
            // Appends only for a 206; a 200 truncates the .tmp file and writes from the start.
            fout = new FileOutputStream(tmpFile, isRangeDownload);
            if (hasFileSize)
                showDownloadNotification(task, fileSize);

            byte[] buf = new byte[4096];
            int count = 0;
            long started = System.currentTimeMillis();
            long lastTime = started;
            while ((count = in.read(buf, 0, buf.length)) != -1) {
                fout.write(buf, 0, count);
                downloadedSize += count;
                float progress = 0f;
                if (hasFileSize)
                    progress = (float) downloadedSize / fileSize;
                // The flag is checked after every 4096-byte chunk; on cancel state 3 is posted and
                // the partial .tmp stays unless cancelDownload deleted it.
                if (task.started) {
                    JZApp.getSettings().post(new DownloadProgress(task, 3, progress));
                    break;
                }
                long now = System.currentTimeMillis();
                if ((now - lastTime) >= PROGRESS_INTERVAL_MS) {
                    // Only this session's part is passed: with 1000 KB total, 300 KB resumed and
                    // 500 KB downloaded after 2 s, this sends progress 0.5, 700 KB size, 200 KB
                    // done and 2000 ms.
                    if (hasFileSize && notification != null)
                        updateDownloadProgress(progress, fileSize - tmpLength, downloadedSize - tmpLength, now - started);
                    //回调下载进度
                    JZApp.getSettings().post(new DownloadProgress(task,0,progress));
                    lastTime = now;
                }
            }
            fout.flush();
            // A cancelled download returns without a completion or failure event; state 3 was
            // already posted.
            if (task.started)
                return null;
            if (tmpFile.exists()) {
                //校验文件
                boolean valiaded = true;
                // A short or long file returns null without a failure event, and the .tmp file is
                // kept for the next attempt.
                if (hasFileSize && tmpFile.length() != fileSize) {
                    return null;
                }
                if (task.verifier != null) {
                    valiaded = task.verifier.verify(tmpFile);
                }
                if (valiaded) {
                    // An old file that cannot be deleted now is set to be deleted on JVM exit
                    // before the rename.
                    if (exists && !destFile.delete()) {
                        destFile.deleteOnExit();
                    }
                    // If the rename fails the .tmp file itself is handed to the callback and
                    // returned.
                    if (!tmpFile.renameTo(destFile))
                        destFile = tmpFile;
                    //回调下载进度
                    if (task.reportEvents)
                        JZApp.getSettings().post(new DownloadProgress(task, 1, 1f));
                    if (task.callback != null) {
                        task.callback.onFileReady(destFile);
                    }
                    logger.info("文件下载完成，大小%s, url=%s", Utility2.formatFileSize(destFile.length(), "0.00"), url);
                    return destFile;
                } else {
                    JZApp.getSettings().post(new DownloadProgress(task, 2, 1f));
                    logger.error("下载文件校验失败！%s", url);
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            //回调下载进度
            JZApp.getSettings().post(new DownloadProgress(task, 2, 1f));
            new Logger().error("download file failed, url->" + url, e);
            return null;
        } finally {
            // Runs on every path, so each download ends with its progress notification removed.
            if (notification != null)
                cancelNotification();
            Utility2.closeQuietly(in);
            Utility2.closeQuietly(fout);
            Utility2.closeQuietly(response);
        }
    }

    /**
     * Reads two lines, ETag then Last-Modified; a missing line comes back null, which the
     * TextUtils.isEmpty checks treat as absent. Returns null when no tag file exists or reading
     * fails.
     */
    private String[] readFileTag(File destFile) {
        String[] reval = null;
        File tagFile = new File(destFile.getAbsolutePath() + "_");
        if (tagFile.exists()) {
            FileReader fs = null;
            try {
                fs = new FileReader(tagFile);
                BufferedReader reader = new BufferedReader(fs);
                reval = new String[]{reader.readLine(), reader.readLine()};
            } catch (Exception e) {
                logger.error("read tmp file tag failed!");
            } finally {
                Utility2.closeQuietly(fs);
            }
        }
        return reval;
    }

    /**
     * Writes "etag\nlastModified" with null stored as an empty line; when both are empty the tag
     * file is deleted, and the result is that delete's outcome.
     */
    private boolean writeFileTag(File destFile, String etag, String lastModified) {
        boolean writeSucc = false;
        File tagFile = new File(destFile.getAbsolutePath() + "_");
        if (TextUtils.isEmpty(etag) && TextUtils.isEmpty(lastModified)) {
            writeSucc = tagFile.delete();
        } else {
            FileWriter fs = null;
            try {
                fs = new FileWriter(tagFile, false);
                BufferedWriter writer = new BufferedWriter(fs);
                writer.write(etag == null ? "" : etag);
                writer.write('\n');
                writer.write(lastModified == null ? "" : lastModified);
                writer.flush();
                writeSucc = true;
            } catch (Exception e) {
                logger.error("read tmp file tag failed!");
            } finally {
                Utility2.closeQuietly(fs);
            }
        }
        return writeSucc;
    }
}
