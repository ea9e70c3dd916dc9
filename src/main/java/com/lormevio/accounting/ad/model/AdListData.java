/*
 * Gson-filled title and icon for a list-row ad; available is false when the field is missing.
 */
package com.lormevio.accounting.ad.model;

/**
 * 列表行广告（图标 + 标题）。
 */
public class AdListData extends AdItem {

    private String title;
    private String iconUrl;
    private boolean available;

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isAvailable() {
        return available;
    }
}
