/*
 * One row of the expense list, kept in plain public fields set by the constructor. Date is kept as
 * a string, and the sign of money carries its meaning.
 */
package com.lormevio.accounting.data.expense;

/**
 * 报销结算时的额外收支 (收款账户名、类别名、金额：正为多收，负为少收)。
 */
public class EChargeItemData implements ExpenseItem {
    public String id;
    public String name;
    public String fundName;
    public double money;
    public String date;

    public EChargeItemData(String id, String name, String fundName, double money, String date) {
        this.id = id;
        this.name = name;
        this.fundName = fundName;
        this.money = money;
        this.date = date;
    }
}
