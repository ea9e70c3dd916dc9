package com.lormevio.accounting;

import com.lormevio.accounting.util.AppConfig;

/**
 * 补丁检查用的构建设置。
 */
public class AppConfig2 {

    /** 调试模式: 不限检查间隔, 补丁库输出调试信息。 */
    public static final boolean debugMode = AppConfig.DEBUG;

    /** 渠道名。 */
    public static final String channel = BaseBuildInfo.flavor;

    private AppConfig2() {
    }
}
