/*
 * Reimbursement entry kept only in memory: it carries no table or JSON annotations and moves
 * between Android components as a Parcelable. It ties a bill to an advance (payFund, payDate) and
 * a settlement (settleFund, settleDate), plus an optional project and remind, each flattened into
 * the same parcel through its own writeToParcel. A nested ExpenseProject arrives without its
 * update time, version and operator type, since that class parcels only part of itself.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 报销流水：垫付（付款账户、日期）与结算（结算账户、日期）两部分；结清后 iEnd 为 1。
 */
public class ExpenseCharge implements Parcelable {

    public static final Parcelable.Creator<ExpenseCharge> CREATOR = new Parcelable.Creator<ExpenseCharge>() {
        @Override
        public ExpenseCharge createFromParcel(Parcel source) {
            return new ExpenseCharge(source);
        }

        @Override
        public ExpenseCharge[] newArray(int size) {
            return new ExpenseCharge[size];
        }
    };

    private String id;

    private String userId;

    private String billId;

    /**
     * Amount held as a double and parcelled with writeDouble; no rounding happens in this class.
     */
    private double money;

    private String memo;

    private Date payDate;

    private FundAccount payFund;

    private Date settleDate;

    private FundAccount settleFund;

    private ExpenseProject project;

    private Remind remind;

    private int iEnd;

    private int operatorType;

    public ExpenseCharge() {
    }

    /**
     * The id has no setter, so it comes only from this constructor or from a parcel.
     */
    public ExpenseCharge(String id) {
        this.id = id;
    }

    /**
     * Reads in exactly the order writeToParcel writes; each nested object is read with its own
     * class loader so Android can find its CREATOR.
     */
    protected ExpenseCharge(Parcel in) {
        this.id = in.readString();
        this.userId = in.readString();
        this.billId = in.readString();
        this.money = in.readDouble();
        this.memo = in.readString();
        this.payDate = readDate(in);
        this.payFund = in.readParcelable(FundAccount.class.getClassLoader());
        this.settleDate = readDate(in);
        this.settleFund = in.readParcelable(FundAccount.class.getClassLoader());
        this.project = in.readParcelable(ExpenseProject.class.getClassLoader());
        this.remind = in.readParcelable(Remind.class.getClassLoader());
        this.iEnd = in.readInt();
        this.operatorType = in.readInt();
    }

    /**
     * Undoes the -1 marker that writeToParcel uses for a missing date; any other value is taken as
     * epoch milliseconds.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.userId);
        dest.writeString(this.billId);
        dest.writeDouble(this.money);
        dest.writeString(this.memo);
        // Null dates are written as -1 so readDate returns null for them; example: a charge with
        // no settleDate parcels -1 and comes back with settleDate null.
        dest.writeLong(this.payDate == null ? -1 : this.payDate.getTime());
        // writeParcelable accepts null, so an unset fund, project or remind is written as null and
        // read back as null.
        dest.writeParcelable(this.payFund, flags);
        dest.writeLong(this.settleDate == null ? -1 : this.settleDate.getTime());
        dest.writeParcelable(this.settleFund, flags);
        dest.writeParcelable(this.project, flags);
        dest.writeParcelable(this.remind, flags);
        dest.writeInt(this.iEnd);
        dest.writeInt(this.operatorType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public FundAccount getPayFund() {
        return payFund;
    }

    public void setPayFund(FundAccount payFund) {
        this.payFund = payFund;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public FundAccount getSettleFund() {
        return settleFund;
    }

    public void setSettleFund(FundAccount settleFund) {
        this.settleFund = settleFund;
    }

    public ExpenseProject getProject() {
        return project;
    }

    public void setProject(ExpenseProject project) {
        this.project = project;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public int getiEnd() {
        return iEnd;
    }

    public void setiEnd(int iEnd) {
        this.iEnd = iEnd;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }
}
