/*
 * Gson-filled display fields for this financial ad style: title, info and remark lines, icon and
 * image, button label, and a highlighted value with its suffix kept as a separate string. There
 * are no setters; parsing is the only way values get in.
 */
package com.lormevio.accounting.ad.model;

/**
 * 小赚宝理财广告。
 */
public class AdXzbData extends AdItem {

    private String title;
    private String info;
    private String remark;
    private String describe;
    private String iconUrl;
    private String imageUrl;
    private String buttonText;
    private String highlightValue;
    private String valueSuffix;

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getRemark() {
        return remark;
    }

    public String getDescribe() {
        return describe;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getHighlightValue() {
        return highlightValue;
    }

    public String getValueSuffix() {
        return valueSuffix;
    }
}
