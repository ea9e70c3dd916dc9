/*
 * A summary row with two public amount fields. The constructor sets them, and they can be changed
 * directly.
 */
package com.lormevio.accounting.data.expense;

/**
 * 报销列表的汇总行：已领款 (或待报销) 合计与额外收支合计。
 */
public class ExpenseSummary implements ExpenseItem {
    public double receivedAmount;
    public double extraAmount;

    public ExpenseSummary(double receivedAmount, double extraAmount) {
        this.receivedAmount = receivedAmount;
        this.extraAmount = extraAmount;
    }
}
