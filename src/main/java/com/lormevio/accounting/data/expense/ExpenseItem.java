package com.lormevio.accounting.data.expense;

/**
 * 报销列表里的一行：汇总 (ExpenseSummary)、结算流水 (ExpenseFlowData)、报销流水 (EChargeItemData)
 * 或普通收支 (ChargeItemData)。
 */
public interface ExpenseItem {
}
