/*
 * Adds three things to the pie slice: a type flag fixed at construction, and an id, income and
 * expense that callers set afterwards. Until they are set, id stays null and income and expense
 * stay 0.
 */
package com.lormevio.accounting.data;

/**
 * A pie slice of the statistics screen. type is 0 for income and 1 for expense; a member slice
 * also keeps the member's income and expense apart.
 */
public class FormPieItem extends FormItem {

    private int type;

    private String id;

    private double income;

    private double expense;

    /**
     * The money passed to the superclass is the amount the slice shows; this constructor does not
     * fill the separate income and expense fields.
     */
    public FormPieItem(int type, String name, double money, String icon, int color) {
        super(name, money, icon, color);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }
}
