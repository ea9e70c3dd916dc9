/*
 * An immutable snapshot of one period: its start and end dates with asset and debt totals. All of
 * them are set in the constructor and only read afterwards, since the class has no setters.
 */
package com.lormevio.accounting.data;

import java.util.Date;

/**
 * Assets and debts held in all accounts at the end of one period.
 */
public class FundPeriod {

    private Date startDate;

    private Date endDate;

    private double assets;

    private double debt;

    public FundPeriod(Date startDate, Date endDate, double assets, double debt) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.assets = assets;
        this.debt = debt;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public double getAssets() {
        return assets;
    }

    public double getDebt() {
        return debt;
    }
}
