/*
 * Holds one lending or owing record as an ORMLite row in bk_loan, a Gson object for sync, and a
 * Parcelable for passing between Android components. The linked user, remind and fund accounts and
 * the three calendar dates are transient, so Gson skips them by default. updateForeignId must run
 * before serializing: it copies their ids and formats the dates into the plain string fields.
 * restoreForeignId must run after deserializing: it rebuilds id-only stub objects and parses the
 * dates back. The Parcel constructor and writeToParcel read and write the same fields in the same
 * order, and the amount goes through Utility2.roundDouble on both get and set.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lormevio.accounting.util.Utility2;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 借出和欠款实体类
 * 借出借款表、债权债务表
 */
@Since(1.7)
@DatabaseTable(tableName = "bk_loan")
public class LoanOwed implements Parcelable, IForeign {

    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_LOAN = 0;   //借出
    public static final int TYPE_OWED = 1;   //欠款
    public static final int TYPE_NOCHANGE = 1;
    public static final int TYPE_CHANGE = 2;

    public static final int END_NO = 0;
    public static final int END_YES = 1;

    public static final String C_LOAN_ID = "loanid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_REMIND_ID = "cremindid";
    public static final String C_LENDER = "lender";
    public static final String C_JMONEY = "jmoney";
    public static final String C_THEFUND_ID = "cthefundid";
    public static final String C_TARGETFUND_ID = "ctargetfundid";
    public static final String C_ETARGETFUND_ID = "cetarget";
    public static final String C_BORROW_DATE = "cborrowdate";
    public static final String C_REPAYMENT_DATE = "crepaymentdate";
    public static final String C_END_DATE = "cenddate";
    public static final String C_RATE = "rate";
    public static final String C_MEMO = "memo";
    public static final String C_ITYPE = "itype";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_INTEREST = "interest";
    @Since(1.9)
    public static final String C_INTERESTTYPE = "interesttype";
    public static final String C_END = "iend";

    //没有利息
    public static final int INTEREST_NO = 0;
    //有利息
    public static final int INTEREST_YES = 1;

    //朋友债务id
    @DatabaseField(columnName = C_LOAN_ID, id = true)
    @SerializedName(C_LOAN_ID)
    private String loanId;
    //用户id
    @DatabaseField(columnName = C_USER_ID, foreign = true, canBeNull = false)
    private transient User user;
    /**
     * Optional reminder link; ORMLite refreshes it on load, and JSON carries only its id through
     * remindId.
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    private transient Remind remind;
    //借款人或者借（还）款人的姓名
    @DatabaseField(columnName = C_LENDER, canBeNull = false)
    @SerializedName(C_LENDER)
    private String lenderOrBorrower;
    //借款还款额/余额
    @DatabaseField(columnName = C_JMONEY, canBeNull = false)
    @SerializedName(C_JMONEY)
    private double loanOwedMoney;
    //账户id
    @DatabaseField(columnName = C_THEFUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount thisFund;
    //还款或者归还金额到账户id
    @DatabaseField(columnName = C_TARGETFUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount targetFund;
    /**
     * Third fund-account link, loaded by ORMLite like thisFund and targetFund and sent over JSON
     * only as eTargetFundId.
     */
    @DatabaseField(columnName = C_ETARGETFUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount eTargetFund;
    //借款日期
    @DatabaseField(columnName = C_BORROW_DATE, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd")
    private transient Date loanOwedDate;
    //应还款日期
    @DatabaseField(columnName = C_REPAYMENT_DATE, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd")
    private transient Date recoverOrRePayDate;
    /**
     * Stored as a yyyy-MM-dd text column, so any time of day is lost on save; JSON carries it as
     * endDateForUpload.
     */
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd")
    private transient Date endDate;
    //利率
    @DatabaseField(columnName = C_RATE)
    @SerializedName(C_RATE)
    private double rate;
    //备注
    @DatabaseField(columnName = C_MEMO)
    @SerializedName(C_MEMO)
    private String memo;
    //类型，0代表借出，1代表欠款
    @DatabaseField(columnName = C_ITYPE)
    @SerializedName(C_ITYPE)
    private int type;
    //更新日期
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName(C_UPDATE_TIME)
    private Date writeDate;
    //版本号
    @DatabaseField(columnName = C_VERSION)
    @SerializedName(C_VERSION)
    private long version;
    //操作类型
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @SerializedName(C_OPERATOR_TYPE)
    private int operationType;
    //是否有利息
    @DatabaseField(columnName = C_INTEREST)
    @SerializedName(C_INTEREST)
    private int isInterest;
    /**
     * Int column that Gson sends under iend; neither the parcel code nor the sync code shown here
     * reads it as a boolean.
     */
    @DatabaseField(columnName = C_END)
    @SerializedName(C_END)
    private int isEnd;

    @DatabaseField(columnName = C_INTERESTTYPE, defaultValue = "0")
    @SerializedName(C_INTERESTTYPE)
    @INTERESTTYPE
    private int interestType;

    @SerializedName(C_USER_ID)
    private String userId;
    @SerializedName(C_REMIND_ID)
    private String remindId;
    @SerializedName(C_THEFUND_ID)
    private String thisFundId;
    @SerializedName(C_TARGETFUND_ID)
    private String targetFundId;
    @SerializedName(C_ETARGETFUND_ID)
    private String eTargetFundId;
    /**
     * The three date strings stand in for the transient Date fields in JSON; updateForeignId
     * writes an empty string, not null, for a missing date.
     */
    @SerializedName(C_BORROW_DATE)
    private String loanOwedDateForUpload;
    @SerializedName(C_REPAYMENT_DATE)
    private String recoverOrRePayDateForUpload;
    @SerializedName(C_END_DATE)
    private String endDateForUpload;



    /**
     * Rebuilds instances through the protected Parcel constructor, which is the read half of
     * writeToParcel.
     */
    public static final Creator<LoanOwed> CREATOR = new Creator<LoanOwed>() {
        @Override
        public LoanOwed createFromParcel(Parcel source) {
            return new LoanOwed(source);
        }

        @Override
        public LoanOwed[] newArray(int size) {
            return new LoanOwed[size];
        }
    };

    /**
     * ORMLite needs a no-argument constructor to build rows it loads from the table.
     */
    public LoanOwed() {
    }

    public LoanOwed(String loanId) {
        this.loanId = loanId;
    }

    /**
     * Turns each linked object into its id, so null links become null ids, and formats each date
     * as yyyy-MM-dd. It must be called just before Gson serializes, or the JSON carries stale or
     * missing ids.
     */
    @Override
    public void updateForeignId() {
        this.userId = user == null ? null : user.getUserId();
        this.thisFundId = thisFund == null ? null : thisFund.getFundId();
        this.targetFundId = targetFund == null ? null : targetFund.getFundId();
        this.eTargetFundId = eTargetFund == null ? null : eTargetFund.getFundId();
        this.remindId = (remind != null) ? remind.getRemindId() : null;

        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and
        // cannot be shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        loanOwedDateForUpload = loanOwedDate == null ? "" : sdf.format(loanOwedDate);
        recoverOrRePayDateForUpload = recoverOrRePayDate == null ? "" : sdf.format(recoverOrRePayDate);
        endDateForUpload = endDate == null ? "" : sdf.format(endDate);
    }

    /**
     * Replaces each link with a new object that holds only the id, never the full row, so callers
     * needing account names or balances must load them separately. A null id gives a null link.
     */
    @Override
    public void restoreForeignId() {
        user = userId == null ? null : new User(userId);
        thisFund = thisFundId == null ? null : new FundAccount(thisFundId);
        targetFund = targetFundId == null ? null : new FundAccount(targetFundId);
        eTargetFund = eTargetFundId == null ? null : new FundAccount(eTargetFundId);
        remind = remindId == null ? null : new Remind(remindId);
        // The first date that fails to parse jumps straight to the empty catch, so that date and
        // any dates after it keep their earlier values.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // An empty loan date becomes the current time, while empty repayment and end dates
            // stay null.
            loanOwedDate = TextUtils.isEmpty(loanOwedDateForUpload) ? new Date() : sdf.parse(loanOwedDateForUpload);
            recoverOrRePayDate = TextUtils.isEmpty(recoverOrRePayDateForUpload) ? null : sdf.parse
                    (recoverOrRePayDateForUpload);
            endDate = TextUtils.isEmpty(endDateForUpload) ? null : sdf.parse(endDateForUpload);
        } catch (Exception e) {
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving or adding a field on one
     * side only shifts every later read.
     */
    protected LoanOwed(Parcel in) {
        this.loanId = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.remind = in.readParcelable(Remind.class.getClassLoader());
        this.lenderOrBorrower = in.readString();
        this.loanOwedMoney = in.readDouble();
        this.thisFund = in.readParcelable(FundAccount.class.getClassLoader());
        this.targetFund = in.readParcelable(FundAccount.class.getClassLoader());
        this.eTargetFund = in.readParcelable(FundAccount.class.getClassLoader());
        this.rate = in.readDouble();
        this.memo = in.readString();
        this.type = in.readInt();
        this.version = in.readLong();
        this.operationType = in.readInt();
        this.isInterest = in.readInt();
        this.isEnd = in.readInt();
        // A null date is written as 0, and 0 is read back as null.
        // For example, a null endDate returns as null.
        this.loanOwedDate = readDate(in);
        this.recoverOrRePayDate = readDate(in);
        this.endDate = readDate(in);
        this.writeDate = readDate(in);
        // interestType is the last value in the parcel, matching the final write in writeToParcel.
        this.interestType = in.readInt();
    }

    /**
     * Maps the 0 sentinel back to null. A real Date at epoch zero is written as 0 too, so it also
     * comes back as null.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == 0 ? null : new Date(time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each linked object is written with writeParcelable, so User, Remind and FundAccount must
     * themselves be Parcelable for this to compile.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.loanId);
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.remind, flags);
        dest.writeString(this.lenderOrBorrower);
        dest.writeDouble(this.loanOwedMoney);
        dest.writeParcelable(this.thisFund, flags);
        dest.writeParcelable(this.targetFund, flags);
        dest.writeParcelable(this.eTargetFund, flags);
        dest.writeDouble(this.rate);
        dest.writeString(this.memo);
        dest.writeInt(this.type);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeInt(this.isInterest);
        dest.writeInt(this.isEnd);
        // A null date is written as 0, which readDate turns back into null.
        dest.writeLong(this.loanOwedDate == null ? 0 : this.loanOwedDate.getTime());
        dest.writeLong(this.recoverOrRePayDate == null ? 0 : this.recoverOrRePayDate.getTime());
        dest.writeLong(this.endDate == null ? 0 : this.endDate.getTime());
        dest.writeLong(this.writeDate == null ? 0 : this.writeDate.getTime());
        dest.writeInt(this.interestType);
    }

    public String getLoanId() {
        return loanId;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getLenderOrBorrower() {
        return lenderOrBorrower;
    }

    public void setLenderOrBorrower(String lenderOrBorrower) {
        this.lenderOrBorrower = lenderOrBorrower;
    }

    /**
     * ORMLite fills the field directly, without this setter, so the getter also passes the value
     * through Utility2.roundDouble with 2. Rows loaded from the table then come out the same way
     * as values set in code.
     */
    public double getLoanOwedMoney() {
        return Utility2.roundDouble(2, loanOwedMoney);
    }

    public void setLoanOwedMoney(double loanOwedMoney) {
        this.loanOwedMoney = Utility2.roundDouble(2, loanOwedMoney);
    }

    public Date getLoanOwedDate() {
        return loanOwedDate;
    }

    public void setLoanOwedDate(Date loanOwedDate) {
        this.loanOwedDate = loanOwedDate;
    }

    public Date getRecoverOrRePayDate() {
        return recoverOrRePayDate;
    }

    public void setRecoverOrRePayDate(Date recoverOrRePayDate) {
        this.recoverOrRePayDate = recoverOrRePayDate;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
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

    public int getIsInterest() {
        return isInterest;
    }

    public void setIsInterest(int isInterest) {
        this.isInterest = isInterest;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(int isEnd) {
        this.isEnd = isEnd;
    }

    public FundAccount getThisFund() {
        return thisFund;
    }

    public void setThisFund(FundAccount thisFund) {
        this.thisFund = thisFund;
    }

    public FundAccount getTargetFund() {
        return targetFund;
    }

    public void setTargetFund(FundAccount targetFund) {
        this.targetFund = targetFund;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public FundAccount geteTargetFund() {
        return eTargetFund;
    }

    public void seteTargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    public int getInterestType() {
        return interestType;
    }

    /**
     * The annotation is a marker only; any int is accepted.
     */
    public void setInterestType(@INTERESTTYPE int interestType) {
        this.interestType = interestType;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface END {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface INTEREST {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface INTERESTTYPE{
    }
}
