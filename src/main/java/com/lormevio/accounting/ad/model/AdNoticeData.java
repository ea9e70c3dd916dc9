/*
 * Gson-filled content and icon for a notice bar; available is false when the field is missing.
 */
package com.lormevio.accounting.ad.model;

/**
 * 公告条广告。
 */
public class AdNoticeData extends AdItem {

    private String content;
    private String iconUrl;
    private boolean available;

    public String getContent() {
        return content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isAvailable() {
        return available;
    }
}
