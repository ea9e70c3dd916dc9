/*
 * Pairs a credit extra record with an optional repayment and the per-entry choices a screen edits:
 * whether it is selected, the amount, a fee and its period counts.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;

public class CreditRepaymentEntry {
    private CreditRepayment repayment;
    private CreditExtra extra;
    private boolean selected;
    private double amount;

    /**
     * fee, period, totalPeriods and paidPeriods are plain stored values; nothing in this class
     * checks that paidPeriods stays within totalPeriods.
     */
    private double fee;
    private int period;
    private int totalPeriods;
    private int paidPeriods;

    /**
     * Only the extra is required. repayment starts null, selected starts false, and amount, fee
     * and every period count start at 0 until set.
     */
    public CreditRepaymentEntry(CreditExtra extra) {
        this.extra = extra;
    }

    public CreditExtra getExtra() {
        return extra;
    }

    public void setExtra(CreditExtra extra) {
        this.extra = extra;
    }

    public CreditRepayment getRepayment() {
        return repayment;
    }

    public void setRepayment(CreditRepayment repayment) {
        this.repayment = repayment;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getFee() {
        return fee;
    }

    public void setFee(double fee) {
        this.fee = fee;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public int getTotalPeriods() {
        return totalPeriods;
    }

    public void setTotalPeriods(int totalPeriods) {
        this.totalPeriods = totalPeriods;
    }

    public int getPaidPeriods() {
        return paidPeriods;
    }

    public void setPaidPeriods(int paidPeriods) {
        this.paidPeriods = paidPeriods;
    }
}
