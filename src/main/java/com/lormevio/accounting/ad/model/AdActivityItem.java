/*
 * Fields for activity and topic ads, filled by Gson. When the inherited id is empty,
 * AdClicker.reportShow uses topicId as the ad id.
 */
package com.lormevio.accounting.ad.model;

/**
 * 活动 / 话题广告。
 */
public class AdActivityItem extends AdItem {

    private String title;
    private String imageUrl;
    private String topicId;
    private String topicTitle;
    private String topicSummary;
    private String topicImage;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public String getTopicSummary() {
        return topicSummary;
    }

    public String getTopicImage() {
        return topicImage;
    }
}
