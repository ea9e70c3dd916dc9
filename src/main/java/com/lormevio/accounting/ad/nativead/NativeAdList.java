/*
 * One page of guide items as read from JSON: the page number, whether this is the last page, and
 * the items. Each item has a title, description, image and link. lastPage is false unless the
 * server sends true.
 */
package com.lormevio.accounting.ad.nativead;

import java.util.List;

/**
 * 卡攻略的一页数据。
 */
public class NativeAdList {

    private int page;
    private boolean lastPage;
    private List<NativeAdItem> items;

    public int getPage() {
        return page;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public List<NativeAdItem> getItems() {
        return items;
    }

    /**
     * Static nested class, so Gson can create it without an outer instance.
     */
    public static class NativeAdItem {
        private String title;
        private String description;
        private String image;
        private String link;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImage() {
            return image;
        }

        public String getLink() {
            return link;
        }
    }
}
