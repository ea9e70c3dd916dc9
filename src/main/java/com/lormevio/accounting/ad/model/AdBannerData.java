/*
 * Read-only data for banner ads, filled by Gson from the server's ad maps through
 * AdItem2.parseAds. It adds image, label, description and money display fields to the id, url,
 * order and theme fields inherited from AdItem. There are no setters, so the values change only
 * through parsing.
 */
package com.lormevio.accounting.ad.model;

/**
 * Banner 广告：图片横幅，或带金额说明的自定义样式。
 */
public class AdBannerData extends AdItem {

    private String title;
    private String name;
    private String imageUrl;
    private String customImageUrl;
    private String labelUrl;
    private String desc;
    private String money;
    private String moneyDesc;
    private String moneyUnit;
    private String memo;

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCustomImageUrl() {
        return customImageUrl;
    }

    public String getLabelUrl() {
        return labelUrl;
    }

    public String getDesc() {
        return desc;
    }

    public String getMoney() {
        return money;
    }

    public String getMoneyDesc() {
        return moneyDesc;
    }

    public String getMoneyUnit() {
        return moneyUnit;
    }

    public String getMemo() {
        return memo;
    }
}
