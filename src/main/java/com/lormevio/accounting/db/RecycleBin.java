/*
 * Records that a charge, fund account or book type was moved to the recycle bin, as a row in
 * bk_recycle. Each entry names its source by type and that row's id in cid. ORMLite reads the
 * primary key through getRid because of useGetSet, and getRid derives it as type_cid, so recycling
 * the same item again targets the same row. The user link is transient: updateForeignId copies its
 * id into userId before Gson serializes, and restoreForeignId rebuilds an id-only User afterwards.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 账单、资金账户或账本类型的回收站
 * {@link FundAccount}
 */
@Since(2.8)
@DatabaseTable(tableName = "bk_recycle")
public class RecycleBin implements Parcelable, IForeign {

    /**
     * Allowed values of type, and the number that prefixes rid.
     */
    public static final int TYPE_CHARGE = 0;
    public static final int TYPE_FUND_ACCOUNT = 1;
    public static final int TYPE_BOOKS_TYPE = 2;

    public static final String C_RID = "rid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_TYPE = "itype";
    public static final String C_ID = "cid";
    public static final String C_ADD_DATE = "clientadddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_VERSION = "iversion";

    /**
     * The stored key field; getRid ignores it and derives the key again from type and cid.
     */
    @SerializedName(C_RID)
    @DatabaseField(columnName = C_RID, id = true, useGetSet = true)
    private String rid;//复合主键，{type}_{cid}，通过type和cid来唯一确认一条数据

    @DatabaseField(columnName = C_USER_ID, foreign = true, canBeNull = false)
    private transient User user;//所属用户

    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    @R_TYPE
    private int type;//所属类型

    @SerializedName(C_ID)
    @DatabaseField(columnName = C_ID)
    private String cid;//主键，来源于对应数据的主键

    /**
     * Stored as text with millisecond precision, in the same format as updateTime.
     */
    @SerializedName(C_ADD_DATE)
    @DatabaseField(columnName = C_ADD_DATE, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addDate;//本地创建时间
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING,
            format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;
    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * JSON-only copy of the user's id; it is not a column.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    public static final Creator<RecycleBin> CREATOR = new Creator<RecycleBin>() {
        @Override
        public RecycleBin createFromParcel(Parcel source) {
            return new RecycleBin(source);
        }

        @Override
        public RecycleBin[] newArray(int size) {
            return new RecycleBin[size];
        }
    };

    public RecycleBin() {
    }

    /**
     * Leaves rid, the dates, version and operationType unset; the key comes from getRid.
     */
    public RecycleBin(User user, @R_TYPE int type, String cid) {
        this.user = user;
        this.type = type;
        this.cid = cid;
    }

    /**
     * Reads in the same order writeToParcel writes, including version between the two dates. A
     * null date is written as 0 and comes back as a Date at epoch zero, not as null.
     */
    protected RecycleBin(Parcel in) {
        this.rid = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.type = in.readInt();
        this.cid = in.readString();
        this.addDate = new Date(in.readLong());
        this.version = in.readLong();
        this.updateTime = new Date(in.readLong());
        this.operationType = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.rid);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.type);
        dest.writeString(this.cid);
        dest.writeLong(this.addDate == null ? 0 : this.addDate.getTime());
        dest.writeLong(this.version);
        dest.writeLong(this.updateTime == null ? 0 : this.updateTime.getTime());
        dest.writeInt(this.operationType);
    }

    @Override
    public void updateForeignId() {
        userId = user == null ? null : user.getUserId();
    }

    /**
     * Treats an empty string the same as null and returns no user.
     */
    @Override
    public void restoreForeignId() {
        user = TextUtils.isEmpty(userId) ? null : new User(userId);
    }

    /**
     * Joins type and cid with an underscore: type 1 and cid "abc" give "1_abc". A null cid gives
     * "1_null", because string concatenation prints null as text.
     */
    @Keep
    public String getRid() {
        return type + "_" + cid;
    }

    //仅对sql进行调用
    @Keep
    public void setRid(String rid) {
        this.rid = rid;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @R_TYPE
    public int getType() {
        return type;
    }

    public void setType(@R_TYPE int type) {
        this.type = type;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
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
     * Prints the stored rid field, not the value getRid derives. It can therefore show null for an
     * object that was built in code and never loaded by ORMLite or Gson.
     */
    @Override
    public String toString() {
        return "RecycleBin{" +
                "rid='" + rid + '\'' +
                ", user=" + (user == null ? null : user.getUserId()) +
                ", type=" + type +
                ", cid='" + cid + '\'' +
                ", addDate=" + addDate +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                '}';
    }

    public @interface R_TYPE {
    }
}
