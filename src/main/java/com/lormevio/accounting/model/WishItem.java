/*
 * Groups a wish record, a boolean flag and a name into one immutable value built by the
 * constructor.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.data.WishData;

/**
 * 心愿项
 */
public class WishItem {
    public final WishData wish;
    public final boolean flag;
    public final String name;

    public WishItem(WishData wish, boolean flag, String name) {
        this.wish = wish;
        this.flag = flag;
        this.name = name;
    }
}
