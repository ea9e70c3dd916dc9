/*
 * Maps the deprecated bk_user_bill table, which ties a bill type to a user within one account
 * book, and also serializes rows with Gson and as a Parcelable. The key is not stored freely:
 * getId derives it from the bill type id, a slash and the books id, ORMLite reads it through that
 * getter, and equals and hashCode use the same value. The foreign objects are transient;
 * updateForeignId moves their ids into the userId and billId mirrors and clears the objects before
 * Gson serialization, and restoreForeignId rebuilds id-only objects afterwards, so the two calls
 * must be paired.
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
 * 用户账单表
 */
@DatabaseTable(tableName = "bk_user_bill")
@Deprecated
public class UserBill implements Parcelable, IForeign {

    public static final String C_ID = "id";
    public static final String C_BILL_ID = "cbillid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_STATE = "istate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    @Since(1.3)
    public static final String C_ORDER = "iorder";
    @Since(1.9)
    public static final String C_BOOKS_ID = "cbooksid";

    /**
     * Joins the bill type id and the books id in getId; for example bill type 3 with books id b1
     * gives 3/b1.
     */
    public static final String UB_ID_SEPARATOR = "/";
    public static final Creator<UserBill> CREATOR = new Creator<UserBill>() {
        @Override
        public UserBill createFromParcel(Parcel source) {
            return new UserBill(source);
        }

        @Override
        public UserBill[] newArray(int size) {
            return new UserBill[size];
        }
    };
    /**
     * useGetSet makes ORMLite read the key through getId and write it through setId; the value
     * setId stores here is not what getId returns.
     */
    @DatabaseField(columnName = C_ID, id = true, useGetSet = true)
    private transient String id;
    @DatabaseField(columnName = C_BILL_ID, foreign = true, canBeNull = false,
            foreignAutoRefresh = true)
    private transient BillType billType;   //账单

    /**
     * Without foreignAutoRefresh, a loaded row holds a User with only its id filled.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true, canBeNull = false)
    private transient User user;//用户

    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "0")
    private int state;//状态

    @SerializedName(C_ORDER)
    @DatabaseField(columnName = C_ORDER)
    private int order;

    @SerializedName(C_BOOKS_ID)
    @DatabaseField(columnName = C_BOOKS_ID)
    private String booksId;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;
    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format =
            "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;


    //***************字段值与数据库同步值不一致问题******************
    @SerializedName(C_BILL_ID)
    private String billId;//账单id

    /**
     * Mirrors of the foreign ids above; billId is -1 rather than null when no bill type was set.
     */
    @SerializedName(C_USER_ID)
    private String userId;//用户id


    public UserBill() {


    }

    /**
     * Leaves order at 0; the next constructor differs only by also taking order.
     */
    public UserBill(BillType billType, User user, String booksId, int state, Date updateTime,
                    long version, int operationType) {
        this.billType = billType;
        this.user = user;
        this.booksId = booksId;
        this.state = state;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }
    public UserBill(BillType billType, User user, String booksId, int state, Date updateTime,
                    long version, int operationType, int order) {
        this.billType = billType;
        this.user = user;
        this.booksId = booksId;
        this.state = state;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
        this.order = order;
    }

    /**
     * Reads in writeToParcel's order; a null updateTime was written as 0, so it comes back as a
     * Date at epoch 0, not null.
     */
    protected UserBill(Parcel in) {
        this.id = in.readString();
        this.billType = in.readParcelable(BillType.class.getClassLoader());
        this.user = in.readParcelable(User.class.getClassLoader());
        this.state = in.readInt();
        this.order = in.readInt();
        this.booksId = in.readString();
        this.version = in.readLong();
        this.operationType = in.readInt();
        this.updateTime = new Date(in.readLong());
    }

    @Override
    public void updateForeignId() {
        // After this call both user and billType are null, so getId, equals, hashCode and toString
        // throw NullPointerException until restoreForeignId runs.
        userId = user == null ? null : user.getUserId();
        // Without a bill type the mirror becomes -1, which restoreForeignId turns into a BillType
        // with that id rather than null.
        billId = billType == null ? "-1" : billType.getId();

        user = null;
        billType = null;
    }

    @Override
    public void restoreForeignId() {
        user = userId == null ? null : new User(userId);
        billType = billId == null ? null : new BillType(billId);
    }

    /**
     * Needs billType set; a null booksId appears as the text null, so bill type 3 without books
     * gives 3/null.
     */
    public String getId() {
        return billType.getId() + UB_ID_SEPARATOR + booksId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BillType getBillType() {
        return billType;
    }

    public void setBillType(BillType billType) {
        this.billType = billType;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getBooksId() {
        return booksId;
    }

    /**
     * An id-only BooksType for booksId, or null when no books id is set.
     */
    public BooksType getBooksType() {
        // Builds a new BooksType on each call, so changes made to it are not written back to
        // booksId.
        return booksId == null ? null : new BooksType(booksId);
    }

    /**
     * Only the books id is kept; null clears it.
     */
    public void setBooksType(BooksType booksType) {
        this.booksId = booksType == null ? null : booksType.getBooksId();
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Dereferences billType and user, so both must be set.
     */
    @Override
    public String toString() {
        return "UserBill{" +
                "id='" + id + '\'' +
                ", billType=" + billType.getId() +
                ", user=" + user.getUserId() +
                ", state=" + state +
                ", booksId=" + booksId +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                ", order=" + order +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeParcelable(this.billType, flags);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.state);
        dest.writeInt(this.order);
        dest.writeString(this.booksId);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeLong(this.updateTime == null ? 0 : this.updateTime.getTime());
    }

    /**
     * Derived from getId, matching equals, so two bills with the same bill type and books id are
     * equal whatever their state or order.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserBill && ((UserBill) o).getId().equals(getId());
    }
}
