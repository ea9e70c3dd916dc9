/*
 * Gson-filled link text; show is false when the field is missing.
 */
package com.lormevio.accounting.ad.model;

/**
 * 文字链广告。
 */
public class AdTextLinkData extends AdItem {

    private String text;
    private boolean show;

    public String getText() {
        return text;
    }

    public boolean isShow() {
        return show;
    }
}
