/*
 * Read-only holder for one entry of the activity list reply. Gson sets the private fields
 * directly, so there are no setters. The start and end dates and the state stay exactly as the
 * server sent them.
 */
package com.lormevio.accounting.net.data;

import com.lormevio.accounting.data.JsonObject;

/**
 * 活动列表的一项
 */
@JsonObject
public class ActivityItem {
    private String id;
    private String title;
    private String imageUrl;
    private String url;
    private String startDate;
    private String endDate;
    private int state;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getState() {
        return state;
    }
}
