/*
 * Gson-filled title and image for one grid cell, on top of AdItem's link and order.
 */
package com.lormevio.accounting.ad.model;

/**
 * 宫格广告。
 */
public class AdGridData extends AdItem {

    private String title;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
