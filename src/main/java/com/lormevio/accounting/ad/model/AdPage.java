/*
 * Plain holder for one ad position on the service page: titles, an analytics event id, order,
 * mode, show type and the style groups. getItems and getAdItems return the same list reference and
 * make no copy, so a change made through either one is seen by both.
 */
package com.lormevio.accounting.ad.model;

import java.util.List;

/**
 * 服务页的一个广告位：mode 1 的各组广告并入页面的广告列表，mode 2 (showType 2) 的做成分页。
 */
public class AdPage {

    private String title;
    private String subTitle;
    private String eventId;
    private int order;
    /**
     * Stored as plain ints; nothing here limits them to particular values.
     */
    private int mode;
    private int showType;
    private List<AdItem2> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    /** 广告位里的各组广告（每组一种样式）；分页和合并都用这一份。 */
    public List<AdItem2> getItems() {
        return items;
    }

    public void setItems(List<AdItem2> items) {
        this.items = items;
    }

    public List<AdItem2> getAdItems() {
        return items;
    }
}
