/*
 * One list row kept in public fields: id, date string, name and the two amounts. The constructor
 * sets them, and they can be changed directly because none is final.
 */
package com.lormevio.accounting.data.expense;

/**
 * 报销项目的一条结算流水：日期 (yyyy-MM-dd)、已报销与待报销金额。
 */
public class ExpenseFlowData implements ExpenseItem {
    public String id;
    public String date;
    public String name;
    public double reimbursedMoney;
    public double pendingMoney;

    public ExpenseFlowData(String id, String date, String name, double reimbursedMoney, double pendingMoney) {
        this.id = id;
        this.date = date;
        this.name = name;
        this.reimbursedMoney = reimbursedMoney;
        this.pendingMoney = pendingMoney;
    }
}
