/*
 * Gson-filled fields for a scratch-card ad: name, title, image, the text revealed by scratching,
 * the amount and the button label, all kept as strings exactly as received. show is false unless
 * the server sends true.
 */
package com.lormevio.accounting.ad.model;

/**
 * 刮刮卡广告。
 */
public class AdScratchData extends AdItem {

    private String name;
    private String title;
    private String imageUrl;
    private String scratchText;
    private String money;
    private String buttonText;
    private boolean show;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getScratchText() {
        return scratchText;
    }

    public String getMoney() {
        return money;
    }

    public String getButtonText() {
        return buttonText;
    }

    public boolean isShow() {
        return show;
    }
}
