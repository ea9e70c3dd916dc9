/*
 * Pairs a budget with one expense total; every money field is set from that single constructor
 * argument, so expense, spendMoney, outMoney and spent always hold the same value.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.Budget;

/**
 * A budget with the money spent against it in its period.
 */
public class BudgetOutData {

    public final Budget budget;

    public final double expense;

    public final double spendMoney;

    public final double outMoney;

    public final double spent;

    public BudgetOutData(Budget budget, double expense) {
        this.budget = budget;
        this.expense = expense;
        this.spendMoney = expense;
        this.outMoney = expense;
        this.spent = expense;
    }
}
