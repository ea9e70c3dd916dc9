/*
 * Names a native ad slot: adId, and a style code read from the JSON field style. The nested
 * annotation limits that code to 0 through 4.
 */
package com.lormevio.accounting.ad.model;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 有道原生广告位：广告位 id 与展示样式。
 */
public class AdData extends AdItem {

    /** 0 大图，1 小图，2 三图，3 视频，4 小视频 */
    @IntDef({0, 1, 2, 3, 4})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdType {
    }

    private String adId;
    @AdType
    private int style;

    public String getAdId() {
        return adId;
    }

    /**
     * Returns the style field. The nested annotation used here is not the package-level AdType
     * enum.
     */
    @AdType
    public int getAdType() {
        return style;
    }
}
