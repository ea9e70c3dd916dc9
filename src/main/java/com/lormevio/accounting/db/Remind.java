/*
 * Reminder record mapped by ORMLite to bk_user_remind, serialised by Gson under the column names,
 * and passed as a Parcelable. The owner follows the IForeign pattern: a transient User for the
 * database and a userId string for JSON. Unlike the other types here, the parcel carries both
 * userId and user, and every date uses -1 for null, so a rebuilt copy keeps null dates null.
 * lastRemindDate is transient, so Gson leaves it out of JSON by default while ORMLite still stores
 * it.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 提醒：记账提醒，以及信用卡还款、借贷、心愿、定期理财等附带的提醒。
 */
@SuppressWarnings("unused")
@Since(1.7)
@DatabaseTable(tableName = "bk_user_remind")
public class Remind implements Parcelable, IForeign {

    /**
     * These names are both columns and JSON keys; C_LAST_REMIND_DATE serves only as a column
     * because its field is transient.
     */
    public static final String C_REMIND_ID = "cremindid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_NAME = "cremindname";
    public static final String C_MEMO = "cmemo";
    public static final String C_START_DATE = "cstartdate";
    public static final String C_STATE = "istate";
    public static final String C_TYPE = "itype";
    public static final String C_CYCLE = "icycle";
    public static final String C_USE_END = "iisend";
    public static final String C_LAST_REMIND_DATE = "clastreminddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * 类型：0 其他，1 记账，2 信用卡还款，3 借出（应收），4 欠款，5 心愿（储蓄目标），6 定期理财
     */
    public static final int TYPE_OTHER = 0;
    /**
     * Stored in type as plain ints; nothing in this class checks that a value is one of these.
     */
    public static final int TYPE_CHARGE = 1;
    public static final int TYPE_CREDIT = 2;
    public static final int TYPE_LOAN = 3;
    public static final int TYPE_OWED = 4;
    public static final int TYPE_WISH = 5;
    public static final int TYPE_FIXED_FINANCE = 6;

    /**
     * 周期：0 每天，1 工作日，2 周末，3 每周，4 每月，5 每月最后一天，6 每年，7 仅一次
     */
    public static final int CYCLE_DAY = 0;
    /**
     * Stored in cycle; this class does no scheduling with them.
     */
    public static final int CYCLE_WORKDAY = 1;
    public static final int CYCLE_WEEKEND = 2;
    public static final int CYCLE_WEEK = 3;
    public static final int CYCLE_MONTH = 4;
    public static final int CYCLE_MONTH_END = 5;
    public static final int CYCLE_YEAR = 6;
    public static final int CYCLE_ONCE = 7;

    public static final Parcelable.Creator<Remind> CREATOR = new Parcelable.Creator<Remind>() {
        @Override
        public Remind createFromParcel(Parcel source) {
            return new Remind(source);
        }

        @Override
        public Remind[] newArray(int size) {
            return new Remind[size];
        }
    };

    /**
     * Caller-supplied primary key, not generated.
     */
    @SerializedName(C_REMIND_ID)
    @DatabaseField(columnName = C_REMIND_ID, id = true)
    private String remindId;

    @SerializedName(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private transient User user;

    @SerializedName(C_NAME)
    @DatabaseField(columnName = C_NAME)
    private String name;

    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    /**
     * 首次提醒时间，其时分秒即每次提醒的时刻
     */
    @SerializedName(C_START_DATE)
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    private Date startDate;

    /**
     * 1 开启，0 关闭
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    private int state = 1;

    /**
     * Holds one of the TYPE_ constants.
     */
    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    private int type;

    /**
     * Holds one of the CYCLE_ constants.
     */
    @SerializedName(C_CYCLE)
    @DatabaseField(columnName = C_CYCLE)
    private int cycle;

    /**
     * 1：当月（当年）没有起始日那一天时改在月末提醒；否则顺延到有那一天的月份
     */
    @SerializedName(C_USE_END)
    @DatabaseField(columnName = C_USE_END, defaultValue = "0")
    private int useEnd;

    /**
     * 本机上次提醒的时间，只存本地，不参与同步
     */
    @DatabaseField(columnName = C_LAST_REMIND_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private transient Date lastRemindDate;

    /**
     * Unlike startDate, stored with milliseconds.
     */
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * No-arg constructor for ORMLite and Gson; state starts at 1 (on).
     */
    public Remind() {
    }

    public Remind(String remindId) {
        this.remindId = remindId;
    }

    /**
     * The read order must match writeToParcel; a date written as -1 was null.
     */
    protected Remind(Parcel in) {
        // Reads both userId and user, so a parcelled copy needs no updateForeignId call.
        this.remindId = in.readString();
        this.userId = in.readString();
        // User's class loader lets Android find User's CREATOR; a null user reads back null.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.name = in.readString();
        this.memo = in.readString();
        // startDate's column pattern stops at seconds, so a value reloaded from the database has
        // lost any milliseconds, while the parcel keeps them.
        this.startDate = readDate(in);
        this.state = in.readInt();
        this.type = in.readInt();
        this.cycle = in.readInt();
        this.useEnd = in.readInt();
        // lastRemindDate is transient for Gson yet still crosses the parcel, so a copy keeps the
        // local reminder time.
        this.lastRemindDate = readDate(in);
        this.updateTime = readDate(in);
        this.version = in.readLong();
        this.operationType = in.readInt();
    }

    /**
     * Turns the -1 marker from writeDate back into null; any other value is epoch milliseconds.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    /**
     * Example: a null lastRemindDate writes -1 and readDate returns null; a set date writes its
     * getTime() value.
     */
    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.remindId);
        dest.writeString(this.userId);
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.name);
        dest.writeString(this.memo);
        writeDate(dest, this.startDate);
        dest.writeInt(this.state);
        dest.writeInt(this.type);
        dest.writeInt(this.cycle);
        dest.writeInt(this.useEnd);
        writeDate(dest, this.lastRemindDate);
        writeDate(dest, this.updateTime);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void updateForeignId() {
        // Gson skips transient fields by default, so the owner reaches JSON only through this
        // copy; a null user clears userId.
        userId = user == null ? null : user.getUserId();
    }

    @Override
    public void restoreForeignId() {
        // Creates an id-only User without any lookup; a null userId leaves user null.
        user = userId == null ? null : new User(userId);
    }

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getUseEnd() {
        return useEnd;
    }

    public void setUseEnd(int useEnd) {
        this.useEnd = useEnd;
    }

    public Date getLastRemindDate() {
        return lastRemindDate;
    }

    /**
     * Changes only the local column; being transient, the value is not part of the JSON Gson
     * writes.
     */
    public void setLastRemindDate(Date lastRemindDate) {
        this.lastRemindDate = lastRemindDate;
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

    @Override
    public String toString() {
        // Shows id, name, type, cycle, state and startDate; memo, user and sync fields are left
        // out.
        return "Remind{" +
                "remindId='" + remindId + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", cycle=" + cycle +
                ", state=" + state +
                ", startDate=" + startDate +
                '}';
    }
}
