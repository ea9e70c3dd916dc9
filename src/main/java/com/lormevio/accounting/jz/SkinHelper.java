/*
 * Keeps downloaded skin package files in a chosen save directory and refreshes them from the
 * server's theme list. The theme list response is cached as JSON in the cache directory:
 * loadSkinListObservable replays it and then the network copy, and reDownloadSkins and
 * autoCheckAndUpdateDownloadedSkins fetch it synchronously and hand each download to
 * DownloadService. updateSkinsOnVersionChange runs once per skin marker value: it maps the
 * existing files to skin ids, deletes them all and queues fresh downloads. The save directory
 * path, the marker and the theme version live in preferences through Utility2 and are shared by
 * every method here.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.ApiService;
import com.lormevio.accounting.net.data.SkinConfigData;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import retrofit2.Call;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only static members and no instance state, so every method reads and writes the same
 * preferences, cache file and save directory.
 */
public class SkinHelper {

    /**
     * Preference key holding the skin marker compared with "2.5.0"; only clearSkinsAndMarkVersion
     * writes it, and it does so on both the success and the error path, so the rebuild runs once
     * per marker value.
     */
    private static final String SKIN_VERSION_KEY = "SKIN_VERSION";
    /**
     * Name of the JSON file under context.getCacheDir() that holds the last theme list response;
     * readSkinListFromCache and cacheSkinList both use it.
     */
    public static final String SKIN_LIST_FILE = "skinList.json";

    /**
     * Preference key for the absolute path of the chosen save directory, so later calls keep using
     * one directory rather than picking again each time.
     */
    private static final String SAVE_DIR_KEY = "SP_SKIN_SAVE_DIR";

    private static Logger logger = new Logger("SkinManageHelper");

    /**
     * Parses the file as a package archive and returns its package name, or null when
     * PackageManager cannot read it. The result is compared with the currently applied skin's
     * package name to find which downloaded file belongs to that skin.
     */
    private static String getArchivePackageName(Context context, File apk) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_ACTIVITIES);
        return packageInfo != null ? packageInfo.packageName : null;
    }

    /**
     * Returns the stored directory while it still exists. Otherwise it picks external files
     * "skins", or the internal cache dir when external storage is missing or not readable and
     * writable, and stores that path for later calls.
     */
    public static File getSkinSaveDir(Context context) {
        String strSaveDir = Utility2.getString(context, SAVE_DIR_KEY);
        if (!TextUtils.isEmpty(strSaveDir)) {
            File saveDir = new File(strSaveDir);
            // A stored path is reused only while it is still an existing directory; a deleted or
            // unmounted one falls through to a fresh choice.
            if (saveDir.isDirectory() && saveDir.exists()) {
                return saveDir;
            }
        }

        // getExternalFilesDir returns null when external storage is unavailable, which the null
        // check below covers.
        File saveDir = context.getExternalFilesDir("skins");
        if (saveDir == null || !saveDir.canRead() || !saveDir.canWrite()) {
            saveDir = context.getCacheDir();
        }

        Utility2.saveString(context, SAVE_DIR_KEY, saveDir.getAbsolutePath());
        return saveDir;
    }

    /**
     * 皮肤版本变化时，删除已下载的皮肤并重新下载，
     * 当前使用的皮肤下载完成后自动重新加载
     */
    static void updateSkinsOnVersionChange() {
        final Context context = JZApp.getAppContext();

        // Gate for the whole rebuild. Once either subscriber callback has run
        // clearSkinsAndMarkVersion, the stored value equals "2.5.0" and later calls do nothing.
        if (!"2.5.0".equals(Utility2.getString(context, SKIN_VERSION_KEY))) {
            Log.e("---", "skin version changed, try update them");

            // The current skin's package name must be read before restoreDefaultSkin. It is later
            // compared with each file's archive package name to pick the file whose download
            // should be reloaded.
            final String currentSkin = com.skin.core.SkinManager.getInstance().getSkinPackageName();
            com.skin.core.SkinManager.getInstance().restoreDefaultSkin();
            // Written in the map stage and read in the subscriber. It stays -1 when no file
            // matches the current skin, and then only a skin with id -1 would get the reload
            // callback.
            final AtomicInteger defaultSkinId = new AtomicInteger(-1);
            Observable.create(new ObservableOnSubscribe<ApiResponse<SkinConfigData>>() {
                        @Override
                        public void subscribe(ObservableEmitter<ApiResponse<SkinConfigData>> e) {

                            //重新应用皮肤图片
                            if (CustomSkinBgHelper.isDefaultSkin(currentSkin)) {
                                CustomSkinBgHelper.applyBackgroundImage(context, currentSkin);
                            }

                            // Despite the name, this is the cached list file, not a directory.
                            final File cacheDir = new File(context.getCacheDir(), SKIN_LIST_FILE);
                            try {
                                final ApiResponse<SkinConfigData> response = readSkinListFromCache(cacheDir);
                                // A missing cache or a response without data becomes an error, so
                                // the error consumer still clears the files and stores the marker,
                                // and nothing is downloaded.
                                if (response == null || response.getData() == null) {
                                    e.onError(new RuntimeException("no cache skin find.."));
                                } else {
                                    e.onNext(response);
                                }
                            } catch (Exception e1) {
                                logger.d("checkApkSkinUpdate failed!", e1);
                                e.onError(e1);
                            }

                            // When onError has already been called, the emitter ignores this
                            // onComplete.
                            e.onComplete();
                        }
                    })
                    .map(new Function<ApiResponse<SkinConfigData>, List<Integer>>() {
                        @Override
                        public List<Integer> apply(ApiResponse<SkinConfigData> response) throws Exception {
                            if (response == null) {
                                return null;
                            }

                            // Keys are the file names DownloadService.buildFileName derives from
                            // each skin URL, which is how files on disk are matched to skin ids.
                            // If two skins map to the same name, the later one's id wins.
                            final Map<String, Integer> downloadedSkins = new HashMap<>();
                            final List<SkinDetailData> skinList = response.getData().getSkins();
                            for (SkinDetailData skin : skinList) {
                                downloadedSkins.put(DownloadService.buildFileName(skin.getUrl()), skin.getId());
                            }

                            final boolean isWifi = Utility2.isWifiConnected(context);
                            final String configWifi = Utility2.getString(JZApp.getAppContext(), "SP_KEY_SYNC_ALL_NET");

                            /**
                             * 是否需要下载皮肤
                             */
                            final boolean needDownloadSkin = isWifi || configWifi != null && !"true".equals(configWifi);
                            final File saveDir = SkinHelper.getSkinSaveDir(JZApp.getAppContext());
                            if (saveDir != null && saveDir.exists() && saveDir.isDirectory()) {
                                final List<Integer> skinIdList = new ArrayList<>(downloadedSkins.size());

                                final File[] skinFiles = saveDir.listFiles();
                                for (File file : skinFiles) {
                                    if (downloadedSkins.containsKey(file.getName())) {
                                        //给默认皮肤更新
                                        if (!TextUtils.isEmpty(currentSkin)
                                                && currentSkin.equals(getArchivePackageName(context, file))) {
                                            // The current skin's file is always kept, whatever
                                            // needDownloadSkin says, and its id is recorded for
                                            // the reload callback.
                                            skinIdList.add(0, downloadedSkins.get(file.getName()));
                                            defaultSkinId.set(downloadedSkins.get(file.getName()));
                                        } else if (needDownloadSkin) {
                                            skinIdList.add(downloadedSkins.get(file.getName()));
                                        }
                                    }
                                }
                                // Example: files a (id 3, current skin) and b (id 5) on mobile
                                // data with needDownloadSkin false give [3] and a default id of 3.
                                return skinIdList;
                            }
                            return null;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Consumer<List<Integer>>() {
                        @Override
                        public void accept(List<Integer> skinIdList) throws Exception {
                            // Runs on the io thread, because no observeOn is set. Deleting must
                            // come before the re-download; deleting afterwards could remove
                            // freshly queued files.
                            clearSkinsAndMarkVersion(context);
                            if (skinIdList != null && skinIdList.size() > 0) {
                                reDownloadSkins(JZApp.getAppContext(), skinIdList, defaultSkinId.get());
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            new Logger().d("checkSkinUpdate failed!", throwable);
                            // Failures still clear the files and store the marker, so the rebuild
                            // is not retried on the next call.
                            clearSkinsAndMarkVersion(context);
                        }
                    });
        }
    }

    /**
     * Deletes every file in the save directory, installed or not, then stores the marker. The
     * marker is stored even when the directory is missing.
     */
    private static void clearSkinsAndMarkVersion(Context context) {
        final File saveDir = SkinHelper.getSkinSaveDir(JZApp.getAppContext());
        if (saveDir != null && saveDir.exists() && saveDir.isDirectory()) {
            final File[] skinFiles = saveDir.listFiles();
            for (File file : skinFiles) {
                //将已安装还是没安装的都删除，让皮肤重新下载
                file.delete();
            }
        }
        Utility2.saveString(context, SKIN_VERSION_KEY, "2.5.0");
    }

    /**
     * Needs a background thread because loadSkinListFromNet blocks. The fresh list replaces the
     * cache and stored version, and only server skins whose id is in skinIdList are queued, in the
     * server list's order.
     */
    private static void reDownloadSkins(Context context, List<Integer> skinIdList, int defaultSkinId) {
        if (skinIdList != null) {
            logger.log("reDownloadAllSkins， 默认皮肤Id=%d, 已下载皮肤Ids=%s", defaultSkinId, Arrays.toString(skinIdList.toArray()));
            try {
                final ApiResponse<SkinConfigData> response = loadSkinListFromNet(context);
                // A null response (no network or a non-2xx reply) queues nothing. Any exception
                // below is logged and swallowed.
                if (response != null) {
                    Utility2.saveString(JZApp.getAppContext(), "SP_SKIN_VERSION", response.getData().getVersion());
                    final File cacheDir = new File(context.getCacheDir(), SKIN_LIST_FILE);
                    try {
                        cacheSkinList(cacheDir, response);
                    } catch (Exception e) {
                        logger.d("cacheSkinList failed!", e);
                    }

                    final List<SkinDetailData> skinDetailData = response.getData().getSkins();
                    //重新下载之前已下载的皮肤
                    if (skinIdList.size() > 0) {
                        final File saveDir = getSkinSaveDir(context);

                        for (SkinDetailData detailData : skinDetailData) {
                            if (skinIdList.contains(detailData.getId())) {
                                final DownloadService.DownloadRequest request = new DownloadService.DownloadRequest(detailData.getUrl())
                                        .setDestDir(saveDir).setShowNotification(true)
                                        .setFileName(detailData.getName() + "皮肤");
                                // Only the download of the previously applied skin gets a
                                // callback, which loads the new file as the skin once it is ready.
                                if (detailData.getId() == defaultSkinId) {
                                    request.setCallback(new DownloadService.DownloadCallback() {
                                        @Override
                                        public void onFileReady(File downloadFile) {
                                            com.skin.core.SkinManager.getInstance().loadSkin(downloadFile.getAbsolutePath(), null);
                                        }
                                    });
                                }
                                DownloadService.enqueueDownload(context, request);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.d("reDownloadOldSkins failed!", e);
            }
        }
    }

    /**
     * Returns null when the file is absent. Gson returns null for an empty file, and parse or I/O
     * exceptions reach the caller. The stream is always closed.
     */
    private static ApiResponse<SkinConfigData> readSkinListFromCache(File cache) throws Exception {
        if (cache.exists() && cache.isFile()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cache);
                Type type = new TypeToken<ApiResponse<SkinConfigData>>() {
                }.getType();
                return new Gson().fromJson(new InputStreamReader(fis), type);
            } finally {
                Utility2.closeQuietly(fis);
            }
        }
        return null;
    }

    /**
     * FileWriter truncates, so the file always holds exactly the latest response. Write failures
     * propagate to the caller after the writer is closed.
     */
    private static void cacheSkinList(File file, ApiResponse<SkinConfigData> response) throws Exception {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            new Gson().toJson(response, writer);
        } finally {
            okhttp3.internal.Util.closeQuietly(writer);
        }
    }

    /**
     * Blocks the calling thread on Call.execute(). It returns null without a network and, through
     * Retrofit's body(), on a non-2xx reply.
     */
    private static ApiResponse<SkinConfigData> loadSkinListFromNet(Context context) throws Exception {
        if (!Utility2.isNetworkAvailable(context)) {
            return null;
        }

        final ApiService apiService = JZApp.getApiService();
        final Call<ApiResponse<SkinConfigData>> call = apiService.getThemes("2.8.2");
        return call.execute().body();
    }

    /**
     * Emits up to two items: the cached list if readable, then the network list if its code is 1.
     * No scheduler is set, so the blocking network call runs on the subscribing thread.
     */
    static Observable<ApiResponse<SkinConfigData>> loadSkinListObservable(Context context) {
        // Keeping only the application context means the deferred subscribe body does not hold on
        // to the caller's context.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new ObservableOnSubscribe<ApiResponse<SkinConfigData>>() {
            @Override
            public void subscribe(ObservableEmitter<ApiResponse<SkinConfigData>> e) {

                final File cacheDir = new File(appContext.getCacheDir(), SKIN_LIST_FILE);
                ApiResponse<SkinConfigData> response = null;
                try {
                    response = readSkinListFromCache(cacheDir);
                } catch (Exception e1) {
                    logger.d("readSkinListFromCache failed!", e1);
                }

                // Subscribers can show the cached list first, before the network request finishes.
                if (response != null) {
                    e.onNext(response);
                }

                try {
                    response = loadSkinListFromNet(appContext);
                } catch (Exception e1) {
                    // A network exception fails the stream even after the cached item was
                    // delivered.
                    e.onError(e1);
                    return;
                }

                // A null network response (no network or a non-2xx reply) ends normally with only
                // the cached item, if there was one.
                if (response != null) {
                    // Only code 1 counts as success; any other code becomes an error carrying the
                    // code and desc.
                    if (response.getCode() == 1) {
                        e.onNext(response);

                        try {
                            cacheSkinList(cacheDir, response);
                            // The version is saved only if the cache write just before it
                            // succeeds.
                            Utility2.saveString(appContext, "SP_SKIN_VERSION", response.getData().getVersion());
                        } catch (Exception e1) {
                            logger.d("cacheSkinList failed!", e1);
                        }
                    } else {
                        e.onError(new RuntimeException(
                                "loadSkinList failed! code=" + response.getCode() + "; desc=" + response.getDesc()));
                    }
                }

                e.onComplete();
            }
        });
    }

    /**
     * 在WiFi下重新下载已下载过的皮肤以获取更新，不能在UI线程调用
     */
    static void autoCheckAndUpdateDownloadedSkins() {
        // Throws on the main thread because the list request below is a blocking network call.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("不能在UI线程调用此方法");
        }

        if (!Utility2.isWifiConnected(JZApp.getAppContext())) {
            return;
        }

        try {
            final long startTime = System.currentTimeMillis();

            final ApiResponse<SkinConfigData> response = loadSkinListFromNet(JZApp.getAppContext());
            if (response != null && response.getData() != null) {
                final long endTime = System.currentTimeMillis();
                // Example: a list request that takes 3200 ms is logged and abandoned. Nothing is
                // queued and the version is not saved.
                if (endTime - startTime >= 3 * 1000) {
                    logger.d("网络状态不佳，取消更新皮肤文件->获取皮肤列表耗时%dms", endTime - startTime);
                    return;
                }
                final List<SkinDetailData> downloadedSkinList = response.getData().getSkins();
                Utility2.saveString(JZApp.getAppContext(), "SP_SKIN_VERSION", response.getData().getVersion());

                // Accepts a file only if PackageManager can parse it as an archive with a
                // non-empty package name. Parse exceptions count as rejection.
                final DownloadService.FileVerifier skinFileVerifier = new DownloadService.FileVerifier() {
                    @Override
                    public boolean verify(File file) {
                        if (file != null && file.isFile()
                                && file.exists()) {
                            try {
                                PackageInfo packageInfo = JZApp.getAppContext()
                                        .getPackageManager()
                                        .getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                                return packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName);
                            } catch (Exception e) {
                                logger.d("check file failed!", e);
                            }
                        }
                        return false;
                    }
                };

                for (SkinDetailData skinDetailData : downloadedSkinList) {
                    final String downloadFileName = DownloadService.buildFileName(skinDetailData.getUrl());
                    final File existFile = new File(getSkinSaveDir(JZApp.getAppContext()), downloadFileName);
                    // Only skins whose file already exists in the save directory are queued again,
                    // so this refreshes downloaded skins and never adds new ones.
                    if (existFile.exists() || existFile.isFile()) {
                        DownloadService.DownloadRequest request = new DownloadService.DownloadRequest(skinDetailData.getUrl(), false)
                                .setDestDir(getSkinSaveDir(JZApp.getAppContext()))
                                .setFileName(skinDetailData.getName() + "皮肤")
                                .setShowNotification(true)
                                .setVerifier(skinFileVerifier);

                        DownloadService.enqueueDownload(JZApp.getAppContext(), request);
                    }
                }
            }
        } catch (Exception e1) {
            logger.d("autoCheckAndUpdateDownloadedSkins readSkinListFromNet failed!", e1);
        }
    }
}
