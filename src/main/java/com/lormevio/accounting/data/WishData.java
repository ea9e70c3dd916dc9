/*
 * Pairs a wish with one money amount. getMoney and getSavedMoney return that same value, which is
 * fixed at construction because there are no setters.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Wish;

/**
 * A wish with the money saved into it so far.
 */
public class WishData {

    private Wish wish;

    private double money;

    public WishData(Wish wish, double money) {
        this.wish = wish;
        this.money = money;
    }

    public Wish getWish() {
        return wish;
    }

    public double getMoney() {
        return money;
    }

    public double getSavedMoney() {
        return money;
    }
}
