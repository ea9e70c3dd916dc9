/*
 * Holds run-time switches for sync debugging; keepSyncFile is a mutable static whose default
 * follows the debug build flag.
 */
package com.lormevio.accounting;

import com.lormevio.accounting.util.AppConfig;

/**
 * 运行环境的开关。
 */
public class AppEnv {

    /** 同步时保留未压缩的 json 文件 (便于排查), 调试版默认打开。 */
    public static boolean keepSyncFile = AppConfig.DEBUG;

    private AppEnv() {
    }
}
