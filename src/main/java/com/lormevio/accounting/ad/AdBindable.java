/*
 * Lets a caller bind ads through any of three method names. The default setData forwards to bind,
 * bind forwards to bindAds, and bindAds forwards back to setData. So every implementation must
 * override at least one of the three.
 */
package com.lormevio.accounting.ad;

import java.util.List;

/**
 * 能显示一组广告的视图。各视图的方法名不同（setData / bind / bindAds），
 * 三个方法互相转调，实现其中一个即可，调用哪一个都会到达它。
 */
public interface AdBindable<T> {

    default void setData(List<T> ads, String source) {
        bind(ads, source);
    }

    default void bind(List<T> ads, String source) {
        bindAds(ads, source);
    }

    default void bindAds(List<T> ads, String source) {
        setData(ads, source);
    }
}
