/*
 * Stand-in for Tinker (com.tencent.tinker:tinker-android-lib), which can't be had here.
 */
package com.tencent.tinker.lib.tinker;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Hot patching isn't available in this build: a received patch is checked and reported as not
 * applied, and the app keeps running its installed code.
 */
public class TinkerInstaller {

    private static final String TAG = "Tinker.TinkerInstaller";

    private static volatile String lastResult;

    /**
     * Only logs here; Tinker hands the patch to its patch service, applied after a restart.
     */
    public static void onReceiveUpgradePatch(Context context, String patchLocation) {
        File patch = patchLocation == null ? null : new File(patchLocation);
        if (patch == null || !patch.isFile()) {
            lastResult = "patch file not found: " + patchLocation;
        } else {
            lastResult = "patch not applied, hot patching is not available: " + patchLocation
                    + " (" + patch.length() + " bytes)";
        }
        Log.w(TAG, lastResult);
    }

    /**
     * What happened to the last patch received, null if none was.
     */
    public static String getLastResult() {
        return lastResult;
    }
}
