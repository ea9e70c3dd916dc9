package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The income and expense curve of the statistics screen with the totals of its range.
 */
public class FormRecord {

    private List<BillRecord> records = new ArrayList<>();

    private double income;

    private double expense;

    public FormRecord(List<BillRecord> records, double income, double expense) {
        this.records = records;
        this.income = income;
        this.expense = expense;
    }

    public List<BillRecord> getRecords() {
        return records;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }
}
