/*
 * Stand-in for the Youdao ads SDK (com.youdao.sdk), which can't be had here.
 */
package com.youdao.sdk.video;

import com.youdao.sdk.nativeads.NativeResponse;

/**
 * The video part of a native ad.
 */
public class NativeVideoAd {

    private final NativeResponse nativeResponse;
    private final String videoUrl;
    private final String clkUrl;

    public NativeVideoAd(NativeResponse nativeResponse, String videoUrl, String clkUrl) {
        this.nativeResponse = nativeResponse;
        this.videoUrl = videoUrl;
        this.clkUrl = clkUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public NativeResponse getNativeResponse() {
        return nativeResponse;
    }

    public String getClkUrl() {
        return clkUrl;
    }
}
