/*
 * Read-only data for the financial product ad style, filled by Gson through AdItem2.parseAds from
 * JSON fields with the same names. The number fields are kept as strings exactly as received.
 * highlight is false when the field is missing.
 */
package com.lormevio.accounting.ad.model;

/**
 * 理财产品广告（名称、收益数字、说明和按钮）。
 */
public class AdBcmsData extends AdItem {

    private String name;
    private String iconUrl;
    private String num;
    private String numExplain;
    private String opiTop;
    private String opiBelow;
    private String opiLeft;
    private String opiRight;
    private String buttonText;
    private boolean highlight;

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getNum() {
        return num;
    }

    public String getNumExplain() {
        return numExplain;
    }

    public String getOpiTop() {
        return opiTop;
    }

    public String getOpiBelow() {
        return opiBelow;
    }

    public String getOpiLeft() {
        return opiLeft;
    }

    public String getOpiRight() {
        return opiRight;
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean isHighlight() {
        return highlight;
    }
}
