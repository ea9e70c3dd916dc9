/*
 * Reimbursement project mapped by ORMLite to bk_expense_project, with the owner kept as a plain
 * indexed user id string rather than a foreign User. It is also Parcelable, but the parcel carries
 * only id, name, date, user id and end flag; a copy rebuilt from a parcel has updateTime null,
 * version 0 and operatorType 0.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 报销项目：报销流水可归到一个项目下，项目全部结清后 iend 为 1。
 */
@DatabaseTable(tableName = "bk_expense_project")
public class ExpenseProject implements Parcelable {

    public static final String C_ID = "cprojectid";
    public static final String C_NAME = "cprojectname";
    public static final String C_DATE = "cprojectdate";
    public static final String C_USER_ID = "cuserid";
    public static final String C_END = "iend";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final Parcelable.Creator<ExpenseProject> CREATOR = new Parcelable.Creator<ExpenseProject>() {
        @Override
        public ExpenseProject createFromParcel(Parcel source) {
            return new ExpenseProject(source);
        }

        @Override
        public ExpenseProject[] newArray(int size) {
            return new ExpenseProject[size];
        }
    };

    /**
     * Primary key supplied by the caller; ORMLite does not generate it.
     */
    @DatabaseField(id = true, columnName = C_ID)
    private String pId;

    @DatabaseField(columnName = C_NAME)
    private String pName;

    /**
     * Saved with a day-only pattern, so any time of day is dropped; a reloaded pDate is midnight
     * of that day in the default time zone.
     */
    @DatabaseField(columnName = C_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date pDate;

    /**
     * Indexed for lookups by user; not declared foreign, so nothing else is loaded with it.
     */
    @DatabaseField(columnName = C_USER_ID, index = true)
    private String userId;

    /**
     * Rows inserted without iend get 0 from the column default.
     */
    @DatabaseField(columnName = C_END, defaultValue = "0")
    private int iend;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @DatabaseField(columnName = C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE, defaultValue = "0")
    private int operatorType;

    /**
     * No-arg constructor that ORMLite needs to build rows by reflection.
     */
    public ExpenseProject() {
    }

    public ExpenseProject(String pId) {
        this.pId = pId;
    }

    protected ExpenseProject(Parcel in) {
        this.pId = in.readString();
        this.pName = in.readString();
        // -1 marks a null pDate, matching the value writeToParcel writes for it.
        long time = in.readLong();
        this.pDate = time == -1 ? null : new Date(time);
        this.userId = in.readString();
        this.iend = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pId);
        dest.writeString(this.pName);
        dest.writeLong(this.pDate == null ? -1 : this.pDate.getTime());
        dest.writeString(this.userId);
        // These five writes must stay in the same order and types as the Parcel constructor's
        // reads.
        dest.writeInt(this.iend);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getpId() {
        return pId;
    }

    public String getpName() {
        return pName;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public Date getpDate() {
        return pDate;
    }

    public void setpDate(Date pDate) {
        this.pDate = pDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getIend() {
        return iend;
    }

    public void setIend(int iend) {
        this.iend = iend;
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

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }
}
