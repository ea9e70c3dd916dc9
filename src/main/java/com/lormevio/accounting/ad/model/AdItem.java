/*
 * Base class for all ad data classes, filled by Gson. It sorts ads by ascending order, holds the
 * click url and theme link that AdClicker opens, and can add extra query parameters to the url
 * before a click.
 */
package com.lormevio.accounting.ad.model;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Map;

/**
 * 广告位里的一条广告，各种样式的广告数据都继承它：排序、跳转地址和主题标题。
 */
public class AdItem implements Comparable<AdItem> {

    protected String id;
    protected String url;
    protected int order;
    protected String themeTitle;
    protected String themeLink;
    /**
     * Stays true when the JSON leaves it out, because Gson runs the no-arg constructor of these
     * classes.
     */
    protected boolean showTheme = true;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Returns the same value as getOrder.
     */
    public int getSortOrder() {
        return order;
    }

    public String getThemeTitle() {
        return themeTitle;
    }

    public String getThemeLink() {
        return themeLink;
    }

    public boolean isShowTheme() {
        return showTheme;
    }

    /**
     * 把额外参数拼到跳转地址的查询串上（已有的同名参数不重复添加）。
     */
    public void appendExtraParams(Map<String, String> extras) {
        if (extras == null || extras.isEmpty() || TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<String, String> e : extras.entrySet()) {
            if (uri.getQueryParameter(e.getKey()) == null) {
                builder.appendQueryParameter(e.getKey(), e.getValue());
            }
        }
        url = builder.build().toString();
    }

    @Override
    public int compareTo(@NonNull AdItem o) {
        // Compares instead of subtracting, so extreme order values cannot overflow into the wrong
        // sign.
        return order < o.order ? -1 : (order == o.order ? 0 : 1);
    }
}
