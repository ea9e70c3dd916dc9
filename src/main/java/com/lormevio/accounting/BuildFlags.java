/*
 * Holds build-time constants: DEBUG copies AppConfig.DEBUG, and the channel package name is null
 * in this build.
 */
package com.lormevio.accounting;

import com.lormevio.accounting.util.AppConfig;

/**
 * 构建开关。
 */
public class BuildFlags {

    public static final boolean DEBUG = AppConfig.DEBUG;

    /** 长尾渠道包的包名, 正式包为空。 */
    public static final String LONG_TAIL_PACKAGE = null;

    private BuildFlags() {
    }
}
