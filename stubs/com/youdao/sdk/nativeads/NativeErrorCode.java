/*
 * Stand-in for the Youdao ads SDK (com.youdao.sdk), which can't be had here.
 */
package com.youdao.sdk.nativeads;

/**
 * Why no ad was loaded.
 */
public enum NativeErrorCode {
    NETWORK_NO_FILL(3, "没有可展示的广告"),
    EMPTY_AD_UNIT_ID(4, "广告位id为空");

    private final int code;
    private final String message;

    NativeErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return message;
    }
}
