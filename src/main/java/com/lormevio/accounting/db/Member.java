/*
 * Member record that a charge can be split among, mapped by ORMLite to bk_member, serialised by
 * Gson with the column names as keys, and passed as a Parcelable. Like the other IForeign types,
 * it keeps the owner as a transient User for the database and a userId string for JSON, bridged by
 * updateForeignId and restoreForeignId. Identity is the member id alone in equals and hashCode,
 * while compareTo sorts by order first and by id second, so a sorted set lists members in
 * ascending order.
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
 * 成员：一笔流水可分摊给多个成员。默认成员的id为 "用户id-0"（我）、"-1"（爱人）、"-2"（小宝宝）。
 */
@SuppressWarnings("unused")
@Since(1.5)
@DatabaseTable(tableName = "bk_member")
public class Member implements Parcelable, IForeign, Comparable<Member> {

    /**
     * Column names also serve as JSON keys, so a rename changes both schema and sync payload.
     */
    public static final String C_MEMBER_ID = "cmemberid";
    public static final String C_NAME = "cname";
    public static final String C_COLOR = "ccolor";
    public static final String C_USER_ID = "cuserid";
    public static final String C_STATE = "istate";
    @Since(1.8)
    public static final String C_ORDER = "iorder";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * 状态：1 使用中，0 已删除（隐藏）
     */
    public static final int STATE_NORMAL = 1;
    public static final int STATE_DELETED = 0;

    public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel source) {
            return new Member(source);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    /**
     * Caller-supplied primary key (id = true, not generated).
     */
    @SerializedName(C_MEMBER_ID)
    @DatabaseField(columnName = C_MEMBER_ID, id = true)
    private String memberId;

    @SerializedName(C_NAME)
    @DatabaseField(columnName = C_NAME)
    private String name;

    @SerializedName(C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

    @SerializedName(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private transient User user;

    /**
     * Starts at STATE_NORMAL in Java and defaults to 1 in the column, so both new objects and rows
     * inserted without istate count as in use.
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    private int state = STATE_NORMAL;

    /**
     * The column was added as text in database version 8; it holds whole numbers.
     */
    @SerializedName(C_ORDER)
    @DatabaseField(columnName = C_ORDER, defaultValue = "0")
    private int order;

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
     * No-arg constructor for ORMLite and Gson; state is still STATE_NORMAL from its initialiser.
     */
    public Member() {
    }

    public Member(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Leaves state at STATE_NORMAL and order at 0, and sets user but not userId, so call
     * updateForeignId before serialising.
     */
    public Member(String memberId, String name, User user, String color, Date updateTime, long version,
                  int operationType) {
        this.memberId = memberId;
        this.name = name;
        this.user = user;
        this.color = color;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * The read order must match writeToParcel. A null updateTime comes back as the epoch.
     */
    protected Member(Parcel in) {
        // userId is not in the parcel; after unparcelling, run updateForeignId if the copy will be
        // sent as JSON.
        this.memberId = in.readString();
        this.name = in.readString();
        this.color = in.readString();
        // Needs User's class loader so Android can find User's CREATOR; a null user reads back
        // null.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.state = in.readInt();
        this.order = in.readInt();
        this.updateTime = new Date(in.readLong());
        this.version = in.readLong();
        this.operationType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor field for field and type for type.
        dest.writeString(this.memberId);
        dest.writeString(this.name);
        dest.writeString(this.color);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.state);
        dest.writeInt(this.order);
        dest.writeLong(this.updateTime == null ? 0 : this.updateTime.getTime());
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void updateForeignId() {
        // Gson skips transient fields by default, so this copy is the only way the owner reaches
        // JSON; a null user clears userId.
        userId = user == null ? null : user.getUserId();
    }

    @Override
    public void restoreForeignId() {
        // Builds an id-only User from the parsed id without any database lookup; a null userId
        // leaves user null.
        user = userId == null ? null : new User(userId);
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    /**
     * Equal when the member ids match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Member)) {
            return false;
        }
        String otherId = ((Member) o).memberId;
        // Example: new Member("u-0") equals a loaded member with id "u-0" whatever its name or
        // state; two null ids are equal.
        return memberId == null ? otherId == null : memberId.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals, with a null id hashing to 0.
        return memberId == null ? 0 : memberId.hashCode();
    }

    /** Picked members are kept in a TreeSet: by order, then by id (consistent with equals). */
    @Override
    public int compareTo(Member o) {
        // Compares instead of subtracting, so extreme order values cannot overflow; example:
        // orders 1 and 3 give -1 without looking at the ids.
        if (order != o.order) {
            return order < o.order ? -1 : 1;
        }
        // Ties fall back to comparing the ids as strings, so with equal order "u-0" sorts before
        // "u-1".
        return String.valueOf(memberId).compareTo(String.valueOf(o.memberId));
    }

    @Override
    public String toString() {
        // Shows only id, name and state.
        return "Member{" +
                "memberId='" + memberId + '\'' +
                ", name='" + name + '\'' +
                ", state=" + state +
                '}';
    }
}
