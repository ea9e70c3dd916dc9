/*
 * One style group inside an ad position: the type string, how many ads to show, the group's order,
 * and the raw ad maps as Gson parsed them. Callers find the style with getAdType, then turn the
 * maps into the matching AdItem subclass with parseAds. Groups sort by ascending order.
 */
package com.lormevio.accounting.ad.model;

import com.google.gson.Gson;
import com.lormevio.accounting.ad.AdType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一个广告位里同一样式的一组广告：样式、显示条数和原始的广告数据（按样式再解析）。
 */
public class AdItem2 implements Comparable<AdItem2> {

    /**
     * Used only for the map-to-object round trip in parseAds.
     */
    private static final Gson GSON = new Gson();

    private String type;
    private int showCount;
    private int order;
    private List<Map<String, Object>> ads;

    public void setType(String type) {
        this.type = type;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setAds(List<Map<String, Object>> ads) {
        this.ads = ads;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public int compareTo(AdItem2 o) {
        return order < o.order ? -1 : (order == o.order ? 0 : 1);
    }

    /**
     * Null when the type is missing or unknown.
     */
    public AdType getAdType() {
        return AdType.of(type);
    }

    public List<Map<String, Object>> getAdList() {
        return ads;
    }

    /**
     * 显示条数；banner 样式下大于 0 表示轮播。-1 表示全部显示。
     */
    public int getShowCount() {
        return showCount;
    }

    /**
     * 把原始数据解析成该样式的数据类。
     */
    public <T extends AdItem> List<T> parseAds(Class<T> cls) {
        List<T> result = new ArrayList<>();
        // A group with no ads gives an empty list, never null.
        if (ads == null) {
            return result;
        }
        for (Map<String, Object> ad : ads) {
            // Converts each map through a JSON tree, so map keys must match the field names of the
            // target class. Numbers that were read as doubles still fill int fields.
            T item = GSON.fromJson(GSON.toJsonTree(ad), cls);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
}
