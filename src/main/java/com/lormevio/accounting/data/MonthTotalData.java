/*
 * Per-month summary of income, expense, record count and day count, with an optional credit
 * repayment, credit balance and pending amount attached through setters after construction. It is
 * Parcelable so a month's figures can be handed between Android components; writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.lormevio.accounting.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.util.AppUtils;

public class MonthTotalData implements Parcelable {
    private String monthLabel;
    public double totalIncome;
    public double totalExpense;
    public int count;
    public int dayCount;
    public CreditRepayment repayment;
    public double creditBalance;
    public double pendingAmount;

    /**
     * Income and expense are rounded to two decimals by AppUtils.round only here; values assigned
     * directly to the public fields later are not rounded. repayment starts as null and
     * creditBalance and pendingAmount start as 0.0 until their setters are called.
     */
    public MonthTotalData(String monthLabel, double totalIncome, double totalExpense, int count, int dayCount) {
        this.monthLabel = monthLabel;
        this.totalIncome = AppUtils.round(2, totalIncome);
        this.totalExpense = AppUtils.round(2, totalExpense);
        this.count = count;
        this.dayCount = dayCount;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(monthLabel);
        dest.writeDouble(totalIncome);
        dest.writeDouble(totalExpense);
        dest.writeInt(count);
        dest.writeInt(dayCount);
        // Parcel.writeParcelable accepts a null repayment and readParcelable returns null for it,
        // so months without a repayment round-trip unchanged.
        dest.writeParcelable(repayment, flags);
        dest.writeDouble(creditBalance);
        dest.writeDouble(pendingAmount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order as writeToParcel; adding a field means changing both places in step.
     * Values restored here are not passed through AppUtils.round again.
     */
    protected MonthTotalData(Parcel in) {
        monthLabel = in.readString();
       totalIncome = in.readDouble();
       totalExpense = in.readDouble();
       count = in.readInt();
       dayCount = in.readInt();
        // The CreditRepayment class loader is passed so the Parcel can locate that class's
        // CREATOR.
        repayment = in.readParcelable(CreditRepayment.class.getClassLoader());
       creditBalance = in.readDouble();
       pendingAmount = in.readDouble();
    }

    public static final Creator<MonthTotalData> CREATOR = new Creator<MonthTotalData>() {
        @Override
        public MonthTotalData createFromParcel(Parcel in) {
            return new MonthTotalData(in);
        }

        @Override
        public MonthTotalData[] newArray(int size) {
            return new MonthTotalData[size];
        }
    };

    public String getMonthLabel() {
        return monthLabel;
    }

    public void setMonthLabel(String monthLabel) {
        this.monthLabel = monthLabel;
    }

    public CreditRepayment getRepayment() {
        return repayment;
    }

    public void setRepayment(CreditRepayment repayment) {
        this.repayment = repayment;
    }

    public double getCreditBalance() {
        return creditBalance;
    }

    public void setCreditBalance(double creditBalance) {
        this.creditBalance = creditBalance;
    }

    public double getPendingAmount() {
        return pendingAmount;
    }

    public void setPendingAmount(double pendingAmount) {
        this.pendingAmount = pendingAmount;
    }
}
