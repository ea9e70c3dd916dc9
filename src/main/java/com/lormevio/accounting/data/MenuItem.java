/*
 * Describes one row of a menu list. The icon resource, icon uri, divider flag and name are fixed
 * at construction. The dot flag, subtitle and click listener have setters, so a row already shown
 * can be changed without building a new item.
 */
package com.lormevio.accounting.data;

import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.view.View;

/**
 * One row of the "更多" menu. iconRes 0 marks a row from the server whose icon is loaded from
 * iconUri.
 */
public class MenuItem {

    /**
     * Annotated as a drawable resource id so lint can check callers. Android never issues 0 as a
     * resource id, so 0 cannot be confused with a real drawable.
     */
    @DrawableRes
    private final int iconRes;
    private final boolean divider;
    private final Uri iconUri;
    private boolean showDot;
    private final String name;
    private String subTitle;
    /**
     * May be null. The constructor stores whatever is passed, and setClickListener can replace it
     * later.
     */
    private View.OnClickListener clickListener;

    /**
     * Parameters follow field order. Only showDot, subTitle and clickListener can change after
     * this, because the other four fields are final.
     */
    public MenuItem(@DrawableRes int iconRes, boolean divider, Uri iconUri, boolean showDot, String name,
                    String subTitle, View.OnClickListener clickListener) {
        this.iconRes = iconRes;
        this.divider = divider;
        this.iconUri = iconUri;
        this.showDot = showDot;
        this.name = name;
        this.subTitle = subTitle;
        this.clickListener = clickListener;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * true: a thin divider above the row; false: a gap before it.
     */
    public boolean hasDivider() {
        return divider;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public boolean isShowDot() {
        return showDot;
    }

    public void setShowDot(boolean showDot) {
        this.showDot = showDot;
    }

    public String getName() {
        return name;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
