/*
 * Pairs a wish with an integer position, both final and set only by the constructor.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.Wish;

/**
 * Wish 选择实体类
 */
public class WishSelection {

    public final Wish wish;
    public final int position;

    public WishSelection(Wish wish, int position) {
        this.wish = wish;
        this.position = position;
    }
}
