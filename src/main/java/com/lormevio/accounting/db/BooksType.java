/*
 * Personal account book record mapped by ORMLite to the bk_books_type table, written to and read
 * from JSON by Gson under the same column names, and passed between Android components as a
 * Parcelable. The owning User is stored in the database as a foreign column but in JSON only as
 * the userId string, so callers run updateForeignId before serialising and restoreForeignId after
 * parsing. Identity is the books id alone: equals and hashCode ignore every other field, and
 * isShareBook always answers false for this type.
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
 * 账本（个人账本）；主键为账本id，日常账本的id等于用户id。
 * 颜色可为两色渐变，以逗号分隔，如 "#fc6eac,#fb92bd"。
 */
@SuppressWarnings("unused")
@Since(1.4)
@DatabaseTable(tableName = "bk_books_type")
public class BooksType implements AccountBook, IForeign {

    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_BOOKS_NAME = "cbooksname";
    public static final String C_BOOKS_COLOR = "cbookscolor";
    public static final String C_ICON = "cicon";
    public static final String C_USER_ID = "cuserid";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_VERSION = "iversion";
    public static final String C_ORDER = "iorder";
    @Since(1.9)
    public static final String C_PARENT_TYPE = "iparenttype";

    /**
     * Android looks up this static field by the name CREATOR when rebuilding a BooksType from a
     * Parcel; it only delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<BooksType> CREATOR = new Parcelable.Creator<BooksType>() {
        @Override
        public BooksType createFromParcel(Parcel source) {
            return new BooksType(source);
        }

        @Override
        public BooksType[] newArray(int size) {
            return new BooksType[size];
        }
    };

    /**
     * Primary key supplied by the caller (id = true, not generatedId), so ORMLite never assigns
     * it.
     */
    @SerializedName(C_BOOKS_ID)
    @DatabaseField(columnName = C_BOOKS_ID, id = true)
    private String booksId;

    @SerializedName(C_BOOKS_NAME)
    @DatabaseField(columnName = C_BOOKS_NAME)
    private String name;

    /**
     * Stored as one raw string; this class does not split the two gradient colours.
     */
    @SerializedName(C_BOOKS_COLOR)
    @DatabaseField(columnName = C_BOOKS_COLOR)
    private String color;

    @SerializedName(C_ICON)
    @DatabaseField(columnName = C_ICON)
    private String icon;

    /**
     * JSON only; kept in step with user by updateForeignId and restoreForeignId.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * Not auto-refreshed, so a loaded user holds only its id.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private transient User user;

    /**
     * The column default gives rows inserted without an order the value 0, the same as a Java int
     * left unset.
     */
    @SerializedName(C_ORDER)
    @DatabaseField(columnName = C_ORDER, defaultValue = "0")
    private int order;

    /**
     * 账本分类：0 日常，其余见 booksTypeName_short_parentType
     */
    @SerializedName(C_PARENT_TYPE)
    @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
    private int parentType;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as text in a fixed-width pattern with milliseconds, so for four-digit years the
     * string order in the column follows time order.
     */
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    /**
     * No-arg constructor that ORMLite and Gson use to create instances before filling fields by
     * reflection.
     */
    public BooksType() {
    }

    /**
     * Id-only instance, as used for a foreign reference before the full row is loaded.
     */
    public BooksType(String booksId) {
        this.booksId = booksId;
    }

    /**
     * Leaves user, icon, version, operationType and updateTime at their defaults, so a book built
     * here has no owner until setUser is called.
     */
    public BooksType(String booksId, String name, int order, String color, int parentType) {
        this.booksId = booksId;
        this.name = name;
        this.order = order;
        this.color = color;
        this.parentType = parentType;
    }

    /**
     * Sets user but not userId; call updateForeignId before handing the object to Gson, or with
     * Gson's default settings the JSON carries no cuserid.
     */
    public BooksType(String booksId, String name, String color, int order, User user, Date updateTime,
                     long version, int operationType, String icon, int parentType) {
        this.booksId = booksId;
        this.name = name;
        this.color = color;
        this.order = order;
        this.user = user;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
        this.icon = icon;
        this.parentType = parentType;
    }

    /**
     * The read order must match writeToParcel. A null updateTime comes back as the epoch.
     */
    protected BooksType(Parcel in) {
        // userId is not part of the parcel, so a rebuilt copy has it null until updateForeignId
        // runs.
        this.booksId = in.readString();
        this.name = in.readString();
        this.color = in.readString();
        this.icon = in.readString();
        // readParcelable needs User's class loader to find User's CREATOR; a null user written by
        // writeParcelable comes back null.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.order = in.readInt();
        this.parentType = in.readInt();
        this.version = in.readLong();
        this.operationType = in.readInt();
        this.updateTime = new Date(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field written here must be read back in the same order and with the same type by
        // the Parcel constructor, or every later field is misread.
        dest.writeString(this.booksId);
        dest.writeString(this.name);
        dest.writeString(this.color);
        dest.writeString(this.icon);
        dest.writeParcelable(this.user, flags);
        dest.writeInt(this.order);
        dest.writeInt(this.parentType);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeLong(this.updateTime == null ? 0 : this.updateTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gson skips transient fields by default, so the User never reaches JSON and its id is copied
     * into userId here; a null user clears userId.
     */
    @Override
    public void updateForeignId() {
        userId = user == null ? null : user.getUserId();
    }

    @Override
    public void restoreForeignId() {
        // The User is built from the id alone; no database lookup happens here.
        user = userId == null ? null : new User(userId);
    }

    @Override
    public String getBooksId() {
        return booksId;
    }

    @Override
    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getColor() {
        return color;
    }

    @Override
    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        this.icon = icon;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public int getParentType() {
        return parentType;
    }

    @Override
    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public Date getUpdateTime() {
        return updateTime;
    }

    @Override
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public int getOperationType() {
        return operationType;
    }

    @Override
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    @Override
    public boolean isShareBook() {
        return false;
    }

    /**
     * Equal when the books ids match; a null id equals only another null id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BooksType)) {
            return false;
        }
        // Example: new BooksType("b1") equals a fully loaded book with id "b1" and a different
        // name.
        String otherId = ((BooksType) obj).booksId;
        return booksId == null ? otherId == null : booksId.equals(otherId);
    }

    /**
     * Kept in step with equals: equal ids give equal hashes, and a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return booksId == null ? 0 : booksId.hashCode();
    }

    /**
     * Prints only id, name and parentType; colour, user and sync fields are left out.
     */
    @Override
    public String toString() {
        return "BooksType{" +
                "booksId='" + booksId + '\'' +
                ", name='" + name + '\'' +
                ", parentType=" + parentType +
                '}';
    }
}
