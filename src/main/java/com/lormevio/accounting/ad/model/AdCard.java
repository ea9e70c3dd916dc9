/*
 * Gson-filled title and image for one scrolling card, on top of AdItem's link and order.
 */
package com.lormevio.accounting.ad.model;

/**
 * 横向滚动的卡片广告。
 */
public class AdCard extends AdItem {

    private String title;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
