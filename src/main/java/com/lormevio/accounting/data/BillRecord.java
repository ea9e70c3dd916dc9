/*
 * A plain mutable value: public fields set by the constructor and open to change afterwards.
 * Income and expense are kept separately rather than as a net figure.
 */
package com.lormevio.accounting.data;

/**
 * Income and expense of one period of a curve; date is the first day of the period, yyyy-MM-dd.
 */
public class BillRecord {

    public double income;

    public double expense;

    public String date;

    public BillRecord(double income, double expense, String date) {
        this.income = income;
        this.expense = expense;
        this.date = date;
    }
}
