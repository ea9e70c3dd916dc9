/*
 * Holds one chart bar: a date type, its money and its period bounds. The constructor never sets
 * the percent, so it stays 0 until the caller works out each bar's share and calls setPercent.
 */
package com.lormevio.accounting.data;

import java.util.Date;

/**
 * One bar of a period chart: the larger of income and expense in the period and its share of all
 * bars.
 */
public class ChartBarItem {

    private int dateType;

    private double money;

    private float percent;

    private Date startDate;

    private Date endDate;

    public ChartBarItem(int dateType, double money, Date startDate) {
        this.dateType = dateType;
        this.money = money;
        this.startDate = startDate;
        // The end date starts equal to the start date, so a bar that covers a longer period needs
        // setEndDate afterwards.
        this.endDate = startDate;
    }

    public int getDateType() {
        return dateType;
    }

    public double getMoney() {
        return money;
    }

    /**
     * Returns the same value as getMoney; there is no separate total.
     */
    public double getTotal() {
        return money;
    }

    public float getPercent() {
        return percent;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
