/*
 * Holds mutable feature switches that other code reads; useSystemShare starts out false.
 */
package com.lormevio.accounting;

/**
 * 功能开关。
 */
public class Config {

    /** 分享邀请码时用系统的分享面板, 而不是应用内的分享对话框。 */
    public static boolean useSystemShare = false;

    private Config() {
    }
}
