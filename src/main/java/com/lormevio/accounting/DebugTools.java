/*
 * Turns on StrictMode in debug builds only, and at most once per process. Both policies only write
 * violations to the log, so nothing crashes or stops when one is found.
 */
package com.lormevio.accounting;

import android.app.Application;
import android.os.StrictMode;

import com.lormevio.accounting.util.AppConfig;

/**
 * 调试版的检查工具: 打开 StrictMode, 把主线程上的磁盘、网络操作和泄漏的资源写进日志。
 */
public class DebugTools {

    private static boolean initialized;

    private DebugTools() {
    }

    /**
     * Synchronized together with the initialized flag, so repeated calls from any thread set the
     * policies at most once. Release builds return at once and leave the flag false.
     */
    public static synchronized void init(Application application) {
        if (initialized || !AppConfig.DEBUG) {
            return;
        }
        initialized = true;
        // The thread policy applies only to the thread that calls this, so it must be called on
        // the main thread to watch that thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .build());
    }
}
