/*
 * Bundles one statistics result: per-period records and income and expense totals fixed at
 * construction, plus two views set later. Those views are the list items and, when grouped by
 * member, each member's records keyed by member id. Items and memberRecords stay null until their
 * setters are called, so readers must check for null.
 */
package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The income and expense curve of the statistics screen with the totals of its range.
 */
public class FormRecord {

    /**
     * The initializer is always overwritten by the constructor argument, so this list is null if
     * null is passed in.
     */
    private List<BillRecord> records = new ArrayList<>();

    /**
     * 列表各项：按类别时为各类别，按成员时为各成员（FormPieItem.getId() 为成员 id）
     */
    private List<FormPieItem> items;

    /**
     * 按成员时：成员 id → 该成员各日的收支
     */
    private Map<String, List<BillRecord>> memberRecords;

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

    public List<FormPieItem> getItems() {
        return items;
    }

    public void setItems(List<FormPieItem> items) {
        this.items = items;
    }

    public Map<String, List<BillRecord>> getMemberRecords() {
        return memberRecords;
    }

    public void setMemberRecords(Map<String, List<BillRecord>> memberRecords) {
        this.memberRecords = memberRecords;
    }
}
