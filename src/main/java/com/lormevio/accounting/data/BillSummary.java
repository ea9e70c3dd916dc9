/*
 * Three fields behind several aliases. getDate, getDateText, getDay and getLabel all return the
 * same label. getMoney, getTotal and getAmount and their setters all read or write the same money,
 * and getCount and getChargeCount return the same count. Writing through one alias changes what
 * every other alias returns, e.g. setTotal(20) makes getAmount() return 20. The no-argument
 * constructor leaves the label null and money and count at zero.
 */
package com.lormevio.accounting.data;

/**
 * Totals of one group of charges (a day, a month or a name): the group label, the summed money
 * and the number of charges.
 */
public class BillSummary {

    private String date;

    private double money;

    private int count;

    public BillSummary() {
    }

    public BillSummary(String date, double money, int count) {
        this.date = date;
        this.money = money;
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateText() {
        return date;
    }

    public String getDay() {
        return date;
    }

    public String getLabel() {
        return date;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public double getTotal() {
        return money;
    }

    public void setTotal(double total) {
        this.money = total;
    }

    public double getAmount() {
        return money;
    }

    public void setAmount(double amount) {
        this.money = amount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getChargeCount() {
        return count;
    }
}
