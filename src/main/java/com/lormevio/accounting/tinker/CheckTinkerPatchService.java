/*
 * Checks a server for a hot-fix patch for this build and, if one is offered, downloads it and
 * hands the file to Tinker to install. onHandleIntent runs on the IntentService worker thread, so
 * the blocking network call in fetchPatchUrl runs there, while the debug toast is posted to the UI
 * handler. A timestamp kept in preferences limits checks to one every three minutes outside debug
 * mode.
 */
package com.lormevio.accounting.tinker;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.utils.PrefUtil;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.net.data.PatchInfo;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;

public class CheckTinkerPatchService extends IntentService {

    /**
     * Preference key for the epoch-millisecond time of the last check, stored as a decimal string.
     */
    private static final String lastCheckTimeKey = "LAST_CHECK_PATCH_TIME";

    private Logger logger = new Logger("CheckTinkerPatchService");

    public CheckTinkerPatchService() {
        super("CheckTinkerPatchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AppUtils.isNetworkAvailable(this)) return;
        String lastCheckTimeStr = PrefUtil.getString(this, lastCheckTimeKey);
        // A missing value counts as 0, so the first check always passes the throttle.
        long lastCheckTime = TextUtils.isEmpty(lastCheckTimeStr) ? 0 : Long.valueOf(lastCheckTimeStr);
        long now = System.currentTimeMillis();
        // outside debug mode, check at most once every three minutes
        if (!AppConfig2.debugMode && now - lastCheckTime < 3 * 60 * 1000) {
            return;
        }
        // The time is saved before the request, so a check that fails or finds no patch still
        // starts a new wait. For example, a call 100 000 ms after the last check is under 180 000
        // and returns above.
        PrefUtil.putString(this, lastCheckTimeKey, String.valueOf(now));
        final String url = fetchPatchUrl();
        if (!TextUtils.isEmpty(url)) {
            if (AppConfig2.debugMode) {
                JZApp.getDefaultUIHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "检测到更新补丁包，更新中...", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            logger.debug("获取到tinker补丁包,地址: %s", url);
            // The patch is always written to the same file in the app's files directory, and its
            // path goes to TinkerInstaller once the download completes.
            DownloadService.DownloadRequest request = new DownloadService.DownloadRequest(AppUtils.formatUrl(url))
                    .setFile(new File(getFilesDir(), "tinker_patch"))
                    .setListener(new DownloadService.DownloadListener() {
                        @Override
                        public void onComplete(File file) {
                            TinkerInstaller.onReceiveUpgradePatch(JZApp.getAppContext(), file.getAbsolutePath());
                        }
                    }).setDebug(AppConfig2.debugMode);
            DownloadService.startDownload(this, request);
        }
    }

    /**
     * Returns the patch URL for this version, commit, channel and flavor. It returns null when the
     * response is unsuccessful or has no result, or when any Throwable is thrown, and then nothing
     * is downloaded.
     */
    private String fetchPatchUrl() {
        String url = null;
        try {
            NetResponse<PatchInfo> response = JZApp.getJzNetApi()
                    .checkTinkerPatch(BaseBuildInfo.versionName, BaseBuildInfo.commitHash, AppConfig2.channel, BaseBuildInfo.flavor)
                    .blockingGet();
            if (response.isSuccess() && response.getResult() != null) {
                PatchInfo patchInfo = response.getResult();
                url = patchInfo.getUrl();
            }
        } catch (final Throwable ignored) {
        }
        return url;
    }
}
