/*
 * Persists a recurring transfer between two fund accounts as an ORMLite row in bk_transfer_cycle,
 * serializes it with Gson for sync, and passes it between Android components as a Parcelable. The
 * user, both accounts and the start and end days are transient, so Gson skips them; their values
 * travel instead in the string mirror fields, which carry the same column names. updateForeignId
 * fills the mirrors from the objects and must run before Gson writes the object, and
 * restoreForeignId rebuilds the objects and dates from the mirrors after Gson reads it. The Parcel
 * path is separate and writes the objects themselves.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 固定重复转账
 */

@Since(2.0)
@DatabaseTable(tableName = "bk_transfer_cycle")
public class TransferCycle implements Parcelable, IForeign {

    /**
     * Each name is both the ORMLite column and the Gson key, so renaming one changes the table
     * schema and the sync format together.
     */
    public static final String C_CYCLE_ID = "icycleid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_OUT_ACCOUNT = "ctransferoutaccountid";
    public static final String C_IN_ACCOUNT = "ctransferinaccountid";
    public static final String C_MONEY = "imoney";
    public static final String C_MEMO = "cmemo";
    public static final String C_STATE = "istate";
    public static final String C_CYCLE_TYPE = "icycletype";
    public static final String C_START_DATE = "cbegindate";
    public static final String C_END_DATE = "cenddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_ADD_TIME = "clientadddate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    /**
     * 手续费，从转出账户另外扣除
     */
    @Since(2.7)
    public static final String C_POUNDAGE = "ipoundage";

    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<TransferCycle> CREATOR = new Parcelable.Creator<TransferCycle>() {
        @Override
        public TransferCycle createFromParcel(Parcel source) {
            return new TransferCycle(source);
        }

        @Override
        public TransferCycle[] newArray(int size) {
            return new TransferCycle[size];
        }
    };
    /**
     * Primary key of the table; it is a String supplied by the caller through the id constructor
     * or setCycleId, not generated by the database.
     */
    @SerializedName(C_CYCLE_ID)
    @DatabaseField(id = true, columnName = C_CYCLE_ID)
    private String cycleId;

    /**
     * Stored as the user's id in cuserid and loaded back as a full User through
     * foreignAutoRefresh; transient, so Gson leaves it to the userId mirror, as the two account
     * fields below leave theirs to outAccountId and inAccountId.
     */
    @DatabaseField(foreign = true, columnName = C_USER_ID, canBeNull = false, foreignAutoRefresh = true)
    private transient User user;

    @DatabaseField(foreign = true, columnName = C_OUT_ACCOUNT, canBeNull = false, foreignAutoRefresh = true)
    private transient FundAccount outAccount;

    @DatabaseField(foreign = true, columnName = C_IN_ACCOUNT, canBeNull = false, foreignAutoRefresh = true)
    private transient FundAccount inAccount;

    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY, canBeNull = false)
    private double money;

    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    /**
     * New cycles start open (STATE_OPEN, 1); STATE_CLOSE is 0.
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE)
    private int state = STATE_OPEN;

    /**
     * Defaults to ONLY_ONE (-1); note that 0, the plain int default, is EVERY_DAY.
     */
    @SerializedName(C_CYCLE_TYPE)
    @DatabaseField(columnName = C_CYCLE_TYPE)
    private int cycleType = ONLY_ONE;

    /**
     * Stored as a day-only string, so any time of day is dropped when written; transient, with
     * startDateForSync carrying it to Gson.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private transient Date startDate;

    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private transient Date endDate;

    /**
     * Kept to the millisecond as text; unlike the day fields it is not transient, so Gson
     * serializes the Date directly under cwritedate.
     */
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @SerializedName(C_ADD_TIME)
    @DatabaseField(columnName = C_ADD_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addTime;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * The column default is 0, and as a primitive double the field is also 0 until set.
     */
    @SerializedName(C_POUNDAGE)
    @DatabaseField(columnName = C_POUNDAGE, defaultValue = "0")
    private double poundage;

    //***************字段值与数据库同步值不一致问题******************
    @SerializedName(C_START_DATE)
    private String startDateForSync;
    /**
     * Like startDateForSync above, a yyyy-MM-dd string, or empty when there is no date, written by
     * updateForeignId and read by restoreForeignId.
     */
    @SerializedName(C_END_DATE)
    private String endDateForSync;
    /**
     * Id mirrors of user, outAccount and inAccount; setters on the objects do not touch them, so
     * they only catch up when updateForeignId runs.
     */
    @SerializedName(C_USER_ID)
    private String userId;
    @SerializedName(C_OUT_ACCOUNT)
    private String outAccountId;
    @SerializedName(C_IN_ACCOUNT)
    private String inAccountId;

    public TransferCycle() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field on one side only
     * shifts every later read and corrupts the rest.
     */
    protected TransferCycle(Parcel in) {
        this.cycleId = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.outAccount = in.readParcelable(FundAccount.class.getClassLoader());
        this.inAccount = in.readParcelable(FundAccount.class.getClassLoader());
        this.money = in.readDouble();
        this.memo = in.readString();
        this.state = in.readInt();
        this.cycleType = in.readInt();
        // A date is carried as epoch milliseconds, with -1 for null, so 0 comes back as 1970-01-01 rather than null.
        this.startDate = readDate(in);
        this.endDate = readDate(in);
        this.updateTime = readDate(in);
        this.addTime = readDate(in);
        this.version = in.readLong();
        this.operationType = in.readInt();
        this.poundage = in.readDouble();
    }

    /**
     * Each call consumes one long, so it must be called once per date, in the same order the dates
     * were written.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    /**
     * Every other field keeps its default, including state open and cycle type ONLY_ONE.
     */
    public TransferCycle(String cycleId) {
        this.cycleId = cycleId;
    }

    @Override
    public void updateForeignId() {
        // A null object gives a null mirror, which restoreForeignId turns back into a null object.
        userId = user == null ? null : user.getUserId();
        outAccountId = outAccount == null ? null : outAccount.getFundId();
        inAccountId = inAccount == null ? null : inAccount.getFundId();

        // A new formatter on each call; SimpleDateFormat is not thread-safe, so one shared
        // instance would need locking.
        SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // A null date becomes an empty string, which restoreForeignId reads back as null.
        startDateForSync = startDate == null ? "" : formatDay.format(startDate);
        endDateForSync = endDate == null ? "" : formatDay.format(endDate);
    }

    @Override
    public void restoreForeignId() {
        // Any exception, such as a ParseException from a malformed day string, is swallowed;
        // statements after the failing one are skipped, so the fields they would set keep their
        // previous values.
        try {
            // Rebuilds each foreign object from its id alone through the id constructors; a null
            // mirror gives a null object.
            user = userId == null ? null : new User(userId);
            outAccount = outAccountId == null ? null : new FundAccount(outAccountId);
            inAccount = inAccountId == null ? null : new FundAccount(inAccountId);

            SimpleDateFormat formatDay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // TextUtils.isEmpty treats both null and an empty mirror as no date, so either one
            // restores null.
            startDate = TextUtils.isEmpty(startDateForSync) ? null : formatDay.parse(startDateForSync);
            endDate = TextUtils.isEmpty(endDateForSync) ? null : formatDay.parse(endDateForSync);
        } catch (Exception ignore) {

        }
    }

    //仅一次
    public static final int ONLY_ONE = -1;
    //每天
    public static final int EVERY_DAY = 0;
    //每工作日
    public static final int EVERY_WORK_DAY = 1;
    //每周六、日
    public static final int EVERY_WEEKEND = 2;
    //每周
    public static final int EVERY_WEEK = 3;
    //每月
    public static final int EVERY_MONTH = 4;
    //每月最后一天
    public static final int EVERY_MONTH_LAST_DAY = 5;
    //每年
    public static final int EVERY_YEAR = 6;

    /**
     * Marker annotations kept only in source; they declare no values and enforce no checks.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CYCLE {
    }

    /**
     * Values stored in istate; STATE_OPEN is the field default.
     */
    public static final int STATE_CLOSE = 0;

    public static final int STATE_OPEN = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the parcel constructor. Dates go out as epoch milliseconds through
     * getTime(), and a null date as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cycleId);
        // Nested parcelables are written with their class name, which is why the constructor reads
        // them back with a matching class loader.
        dest.writeParcelable(this.user, flags);
        dest.writeParcelable(this.outAccount, flags);
        dest.writeParcelable(this.inAccount, flags);
        dest.writeDouble(this.money);
        dest.writeString(this.memo);
        dest.writeInt(this.state);
        dest.writeInt(this.cycleType);
        dest.writeLong(this.startDate == null ? -1 : this.startDate.getTime());
        dest.writeLong(this.endDate == null ? -1 : this.endDate.getTime());
        dest.writeLong(this.updateTime == null ? -1 : this.updateTime.getTime());
        dest.writeLong(this.addTime == null ? -1 : this.addTime.getTime());
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeDouble(this.poundage);
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public FundAccount getOutAccount() {
        return outAccount;
    }

    public void setOutAccount(FundAccount outAccount) {
        this.outAccount = outAccount;
    }

    public FundAccount getInAccount() {
        return inAccount;
    }

    public void setInAccount(FundAccount inAccount) {
        this.inAccount = inAccount;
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

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCycleType() {
        return cycleType;
    }

    public void setCycleType(int cycleType) {
        this.cycleType = cycleType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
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

    public double getPoundage() {
        return poundage;
    }

    public void setPoundage(double poundage) {
        this.poundage = poundage;
    }

    /**
     * The user's id, also when only the sync mirror is set.
     */
    public String getUserId() {
        // Prefers the live object's id, so after setUser the result follows the new user even
        // before updateForeignId runs; the mirror is used only while user is null.
        return user != null ? user.getUserId() : userId;
    }

    /**
     * Sets the user as an id-only User.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        // Keeps mirror and object in step, and null clears both; the User built here carries only
        // the id plus a UserExtra for the same id.
        this.user = userId == null ? null : new User(userId);
    }
}
