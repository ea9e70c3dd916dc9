/*
 * Gson-filled title and image for one block ad, on top of AdItem's link and order.
 */
package com.lormevio.accounting.ad.model;

/**
 * 方块广告。
 */
public class AdBlockData extends AdItem {

    private String title;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
