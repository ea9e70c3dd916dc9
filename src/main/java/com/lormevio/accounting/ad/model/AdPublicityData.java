/*
 * Gson-filled title, image and description. AdPublicityView shows the image, or the description
 * when there is no image, or the title when the description is empty.
 */
package com.lormevio.accounting.ad.model;

/**
 * 宣传图广告。
 */
public class AdPublicityData extends AdItem {

    private String title;
    private String imageUrl;
    private String desc;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDesc() {
        return desc;
    }
}
