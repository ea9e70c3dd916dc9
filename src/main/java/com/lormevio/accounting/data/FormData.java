/*
 * Holds one category's or account's money total with its display name, icon name and colour, plus
 * a list of period records that callers can replace through setRecords. The nested FormItem
 * carries one curve point's money, its share and the curve's largest money, so a view can scale
 * each point without rescanning the whole list.
 */
package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Money of one category or account over a range, with its period records for the curve.
 */
public class FormData {

    private String name;

    private double money;

    private String icon;

    private int color;

    /**
     * Starts as an empty list, so getRecords is non-null unless setRecords is given null.
     */
    private List<BillRecord> records = new ArrayList<>();

    public FormData(String name, double money, String icon, int color) {
        this.name = name;
        this.money = money;
        this.icon = icon;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public double getMoney() {
        return money;
    }

    public String getIcon() {
        return icon;
    }

    public int getColor() {
        return color;
    }

    public List<BillRecord> getRecords() {
        return records;
    }

    public void setRecords(List<BillRecord> records) {
        this.records = records;
    }

    /**
     * One point of a curve: its money, its share and the largest money of the curve.
     */
    public static class FormItem {

        public double money;

        public float percent;

        public double maxMoney;

        public FormItem(double money, float percent, double maxMoney) {
            this.money = money;
            this.percent = percent;
            this.maxMoney = maxMoney;
        }
    }
}
