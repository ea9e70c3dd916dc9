/*
 * Summarizes a repayment span with a label, principal, interest, paid and unpaid amounts, and a
 * start and end period. The same object also serves as a dated group of flows: getDate returns the
 * label, setIncome writes principal and setExpense writes interest.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;

public class RepaymentSummary {
    private String label;
    /**
     * The numeric fields are public as well as exposed through accessors, so callers may change
     * them directly.
     */
    public CreditRepayment repayment;
    public double paid;
    public double unpaid;
    public double principal;
    public double interest;
    public int startPeriod;
    public int endPeriod;

    /**
     * paid, unpaid and repayment are not set here and start at 0 and null.
     */
    public RepaymentSummary(String label, double principal, double interest, int startPeriod, int endPeriod) {
        this.label = label;
        this.principal = principal;
        this.interest = interest;
        this.startPeriod = startPeriod;
        this.endPeriod = endPeriod;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** 分组日期 (yyyy-MM-dd)，即 label。 */
    public String getDate() {
        return label;
    }

    /** 流入合计，存于 principal。 */
    public void setIncome(double income) {
        this.principal = income;
    }

    /** 流出合计，存于 interest。 */
    public void setExpense(double expense) {
        this.interest = expense;
    }

    public CreditRepayment getRepayment() {
        return repayment;
    }

    public void setRepayment(CreditRepayment repayment) {
        this.repayment = repayment;
    }

    public double getPaid() {
        return paid;
    }

    public void setPaid(double paid) {
        this.paid = paid;
    }

    public double getUnpaid() {
        return unpaid;
    }

    public void setUnpaid(double unpaid) {
        this.unpaid = unpaid;
    }
}
