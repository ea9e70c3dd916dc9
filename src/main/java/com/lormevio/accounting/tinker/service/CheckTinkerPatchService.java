/*
 * Asks the server whether a hot patch exists for this build and, if one does, downloads it and
 * hands it to Tinker to install. onHandleIntent calls fetchPatchUrl synchronously; that call posts
 * the build identifiers and returns either a URL or null. A non-empty URL starts a DownloadService
 * request, and its callback installs the saved file. Every failure during the check ends as a
 * logged exception and a null URL, so nothing is downloaded.
 */
package com.lormevio.accounting.tinker.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.data.PatchResponse;
import com.lormevio.accounting.util.ApiUrls;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.tinker.app.TinkerPatchConfig;
import com.google.gson.Gson;
import com.tencent.tinker.lib.tinker.TinkerInstaller;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Locale;

public class CheckTinkerPatchService extends IntentService {

    private Logger logger = new Logger("CheckTinkerPatchService");

    public CheckTinkerPatchService() {
        super("CheckTinkerPatchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this method on its worker thread, so the blocking HTTP call inside
        // fetchPatchUrl stays off the main thread.
        String patchUrl = fetchPatchUrl();

        if (!TextUtils.isEmpty(patchUrl)) {
            if (AppConfig.showToast)
                Toast.makeText(getApplicationContext(), "检测到更新补丁包，更新中...", Toast.LENGTH_SHORT).show();
            logger.debug("获取到tinker补丁包,地址: %s", patchUrl);
            // The patch is always saved to the same path, "tinker_patch" in the app's files
            // directory.
            DownloadService
                    .start(this, new DownloadService.DownloadRequest(AppUtils.formatUrl(patchUrl))
                            .setSaveFile(new File(getFilesDir(), "tinker_patch"))
                            .setCallback(new DownloadService.DownloadCallback() {
                                @Override
                                public void onDownloaded(File file) {
                                    // Runs once the download completes and passes the file's
                                    // absolute path to Tinker, together with the app-wide context
                                    // from JZApp.
                                    TinkerInstaller
                                            .onReceiveUpgradePatch(JZApp.getAppContext(), file.getAbsolutePath());
                                }
                            }).setTag(TinkerPatchConfig.downloadTag));
        }
    }

    private String fetchPatchUrl() {
        Response response = null;
        String patchUrl = null;
        try {
            // flavorName is URL-encoded as UTF-8 before it is added as a form field.
            Request request = new Request.Builder().url(ApiUrls.toUrl(ApiUrls.TINKER_PATCH_PATH))
                    .post(new FormBody.Builder()
                            .add("appVersion", BaseBuildInfo.versionName)
                            .add("tinker_id", BaseBuildInfo.tinkerId)
                            .add("patch_id", TinkerPatchConfig.patchId)
                            .add("flavor", URLEncoder.encode(BaseBuildInfo.flavorName, "utf-8"))
                            .build()
                    ).build();
            // execute() blocks until the server answers. A network error throws here and lands in
            // the catch below with patchUrl still null.
            response = JZApp.getOkHttpClient().newCall(request).execute();

            if (response.isSuccessful())
            {
                PatchResponse pResponse = new Gson().fromJson(new InputStreamReader(response.body().byteStream()), PatchResponse.class);
                // Only code 1 means a patch is available. Any other code, or a body that parses to
                // null, is thrown with the server's message and then logged.
                if (pResponse != null && pResponse.getCode() == 1)
                {
                    Log.d("---",pResponse.toString());
                    // If the result object is null, this line throws a NullPointerException, and
                    // the catch turns that into a null return as well.
                    patchUrl = pResponse.getResult().getUrl();
                } else
                    throw new RuntimeException(pResponse != null ? pResponse.getMessage() : "");
            }
            else
                throw new RuntimeException(String.format(Locale.getDefault(), "code=%d, message=%s", response.code(), response.message()));
        } catch (Exception e) {
            logger.error("checkTinkerPatch failed!", e);
        } finally {
            // Runs on every path. response is still null here if building or executing the request
            // threw.
            AppUtils.closeQuietly(response);
        }
        return patchUrl;
    }

}
