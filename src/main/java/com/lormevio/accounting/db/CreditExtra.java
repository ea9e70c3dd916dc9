/*
 * Holds a credit card's bill day, payment due day, credit limit and reminder, stored in ORMLite
 * table bk_user_credit and sent through Gson and Parcel. The card id is not a stored field of its
 * own: getCreditId reads it from the linked FundAccount, and setCreditId builds a stub FundAccount
 * from it. The linked objects are transient, so Gson skips them and uses the string ids fundId,
 * userId and remindId instead. updateForeignId copies those ids out before serialization, and
 * restoreForeignId rebuilds stub objects from them afterwards.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

// 信用卡账单日、还款日、额度等扩展信息对象
@Since(1.7)
@DatabaseTable(tableName = "bk_user_credit")
public class CreditExtra implements Parcelable, IForeign {
    public static final String C_USER_ID = "cuserid";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_CREDIT_ID = "ccardid";
    public static final String C_PAYMENT_DUE_DATE = "crepaymentdate";
    public static final String C_BILL_DATE = "cbilldate";
    public static final String C_REMIND_ID = "cremindid";
    public static final String C_QUOTA = "iquota";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_FUND_ID = "cfundid";
    public static final String C_ADD_DATE = "cadddate";
    public static final String C_USE_BILL_DATE = "ibilldatesettlement";
    @Since(2.6)
    public static final String C_ITYPE = "itype";
    /**
     * A single shared, mutable instance built with credit id "-1", holding only the default day
     * values.
     */
    public static CreditExtra NULL_CREDIT = new CreditExtra("-1");

    public static final Creator<CreditExtra> CREATOR = new Creator<CreditExtra>() {
        @Override
        public CreditExtra createFromParcel(Parcel in) {
            return new CreditExtra(in);
        }

        @Override
        public CreditExtra[] newArray(int size) {
            return new CreditExtra[size];
        }
    };

    /**
     * With auto-refresh off, a loaded row gives a User that holds only its id.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true, foreignAutoRefresh = false)
    private transient User user;

    /**
     * Loads the linked Remind one level deep, so the Remind's own foreign fields are not
     * refreshed.
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private transient Remind remind;

    /**
     * Required column; the card id is read from this account, so most methods here expect it to be
     * set.
     */
    @DatabaseField(canBeNull = false, columnName = C_FUND_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private transient FundAccount fundAccount;

    // 信用卡ID伪装成主键
    @DatabaseField(useGetSet = true, id = true, columnName = C_CREDIT_ID)
    private transient String creditId;

    /**
     * New objects default to 10 for the payment due day and 20 for the bill day; database, Gson or
     * Parcel values replace these.
     */
    @SerializedName(C_PAYMENT_DUE_DATE)
    @DatabaseField(columnName = C_PAYMENT_DUE_DATE)
    private int paymentDueDate = 10;

    @SerializedName(C_BILL_DATE)
    @DatabaseField(columnName = C_BILL_DATE)
    private int billDate = 20;

    @SerializedName(C_USE_BILL_DATE)
    @DatabaseField(columnName = C_USE_BILL_DATE)
    private int useBillDate = 1;


    /**
     * Stored as text with milliseconds, so the column sorts and compares as a string.
     */
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    /**
     * This and the next two id fields are not columns; they are only the Gson form of the
     * transient links, filled by updateForeignId.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    @SerializedName(C_REMIND_ID)
    private String remindId;

    @SerializedName(C_FUND_ID)
    private String fundId;

    @SerializedName(C_QUOTA)
    @DatabaseField(columnName = C_QUOTA)
    private double quota;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;
    @TYPE
    @SerializedName(C_ITYPE)
    @DatabaseField(columnName = C_ITYPE)
    private int type;

    public CreditExtra() {
    }

    /**
     * Must read in the same order writeToParcel writes. Neither creditId nor the three string ids
     * travel in the Parcel, so the card id comes back only through fundAccount.
     */
    protected CreditExtra(Parcel in) {
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        remind = in.readParcelable(Remind.class.getClassLoader());
        quota = in.readDouble();
        billDate = in.readInt();
        paymentDueDate = in.readInt();
        useBillDate = in.readInt();
        version = in.readLong();
        // A null updateTime is written as 0, so it returns as a Date at the epoch, not as null.
        updateTime = new Date(in.readLong());
        operationType = in.readInt();
        type = in.readInt();
    }

    public CreditExtra(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public CreditExtra(String creditId) {
        this.creditId = creditId;
    }

    /**
     * ORMLite calls this getter for the ccardid column (useGetSet), so the stored key is the fund
     * account's id; the creditId field itself is not read here.
     */
    public String getCreditId() {
        return fundAccount.getFundId();
    }

    /**
     * ORMLite calls this when it loads a row, which replaces fundAccount with a stub that holds
     * only this id and keeps getCreditId consistent with the key.
     */
    public void setCreditId(String creditId) {
        this.creditId = creditId;
        fundAccount = new FundAccount(creditId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format shared with the Parcel constructor.
        dest.writeParcelable(fundAccount, flags);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(remind, flags);
        dest.writeDouble(quota);
        dest.writeInt(billDate);
        dest.writeInt(paymentDueDate);
        dest.writeInt(useBillDate);
        dest.writeLong(version);
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeInt(operationType);
        dest.writeInt(type);
    }

    @Override
    public void updateForeignId() {
        // Reads fundAccount without a null check, while user and remind may be null and then give
        // null ids.
        fundId = fundAccount.getFundId();
        userId = user == null ? null : user.getUserId();
        remindId = remind == null ? null : remind.getRemindId();
    }

    @Override
    public void restoreForeignId() {
        // An empty fundId falls back to creditId: fundId "" with creditId "c1" gives
        // FundAccount("c1"), and fundId "f2" gives FundAccount("f2").
        if (TextUtils.isEmpty(fundId)) {
            fundAccount = new FundAccount(creditId);
        } else {
            fundAccount = new FundAccount(fundId);
        }

        // Empty or null ids give null links, so a missing user or reminder stays absent after a
        // round trip.
        user = TextUtils.isEmpty(userId) ? null : new User(userId);
        remind = TextUtils.isEmpty(remindId) ? null : new Remind(remindId);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public double getQuota() {
        return quota;
    }

    public void setQuota(double quota) {
        this.quota = quota;
    }

    public int getBillDate() {
        return billDate;
    }

    public void setBillDate(int billDate) {
        this.billDate = billDate;
    }

    public int getPaymentDueDate() {
        return paymentDueDate;
    }

    public void setPaymentDueDate(int paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    /**
     * Keeps fundId in step with the link, so the Gson id and getCreditId both match the new
     * account.
     */
    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        this.fundId = fundAccount.getFundId();
    }

    public int getUseBillDate() {
        return useBillDate;
    }

    public void setUseBillDate(int useBillDate) {
        this.useBillDate = useBillDate;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Source-only marker for the type field; it has no members and is not kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    public static final int TYPE_CREDIT = 0;//信用卡
    public static final int TYPE_HUABEI = 1;//花呗



    /**
     * Whether the bill day itself belongs to the bill that closes on it (1) or to the next one
     * (0); the same setting as getUseBillDate.
     */
    public int getBillDateInBill() {
        return useBillDate;
    }
}
