/*
 * Represents a shared account book as one row of an ORMLite table keyed by a string book id. The
 * same fields map to JSON keys through Gson annotations and cross Android components as a
 * Parcelable. It fills the AccountBook contract, always reporting itself as a share book and
 * storing no icon. Its booksId is what equals compares and what the mark and member records in
 * this package keep as their foreign column. Parcel reading and writing share one fixed field
 * order.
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

@SuppressWarnings("unused")
@Since(2.5)
@DatabaseTable(tableName = "bk_share_books")
public class ShareBooks implements AccountBook {
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_BOOKS_NAME = "cbooksname";
    public static final String C_BOOKS_COLOR = "cbookscolor";
    public static final String C_CREATOR = "ccreator";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_ADMIN = "cadmin";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_VERSION = "iversion";
    public static final String C_PARENT_TYPE = "iparenttype";
    public static final String C_ORDER = "iorder";

    public static final Parcelable.Creator<ShareBooks> CREATOR = new Parcelable.Creator<ShareBooks>() {
        @Override
        public ShareBooks createFromParcel(Parcel source) {
            return new ShareBooks(source);
        }

        @Override
        public ShareBooks[] newArray(int size) {
            return new ShareBooks[size];
        }
    };

    /**
     * Holds 0 both from the field initializer and from the column default when an insert gives no
     * value.
     */
    @SerializedName("iparenttype")
    @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
    private int parentType = 0;

    @SerializedName("ccreator")
    @DatabaseField(columnName = C_CREATOR)
    private String creatorId;

    /**
     * This primary key is supplied by the caller, not generated, so two books saved with the same
     * id map to the same row.
     */
    @SerializedName(value = "cbooksid")
    @DatabaseField(columnName = C_BOOKS_ID, id = true)
    private String booksId;

    /**
     * Declared non-null for the database, so a book needs an admin id before it can be inserted.
     */
    @SerializedName("cadmin")
    @DatabaseField(columnName = C_ADMIN, canBeNull = false)
    private String adminId;

    @SerializedName("cbooksname")
    @DatabaseField(columnName = C_BOOKS_NAME)
    private String booksName;

    @SerializedName("cbookscolor")
    @DatabaseField(columnName = C_BOOKS_COLOR)
    private String booksColor;

    /**
     * Has no SerializedName, so Gson uses the field name itself as the JSON key, unlike its
     * neighbours.
     */
    @DatabaseField(columnName = C_ORDER)
    private int order;

    @SerializedName(value = C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName(value = "operatortype")
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Stored as text in this millisecond pattern, so the time keeps full millisecond precision in
     * the database.
     */
    @SerializedName(value = C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public ShareBooks() {
    }

    /**
     * Reads in the order writeToParcel writes. A time written as 0 for a null updateTime comes
     * back as a Date at the epoch rather than null.
     */
    protected ShareBooks(Parcel in) {
        this.booksId = in.readString();
        this.creatorId = in.readString();
        this.adminId = in.readString();
        this.booksName = in.readString();
        this.booksColor = in.readString();
        this.parentType = in.readInt();
        this.order = in.readInt();
        this.version = in.readLong();
        this.operationType = in.readInt();
        this.updateTime = new Date(in.readLong());
    }

    /**
     * Sets only the key. restoreForeignId in the mark and member classes uses this to rebuild a
     * book that carries just its id.
     */
    public ShareBooks(String booksId) {
        this.booksId = booksId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.booksId);
        dest.writeString(this.creatorId);
        dest.writeString(this.adminId);
        dest.writeString(this.booksName);
        dest.writeString(this.booksColor);
        dest.writeInt(this.parentType);
        dest.writeInt(this.order);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        // A Parcel long cannot hold null, so a missing time is written as 0.
        dest.writeLong(this.updateTime == null ? 0 : this.updateTime.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getBooksId() {
        return booksId;
    }

    @Override
    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    @Override
    public String getName() {
        return booksName;
    }

    @Override
    public void setName(String name) {
        this.booksName = name;
    }

    @Override
    public String getColor() {
        return booksColor;
    }

    /**
     * No icon is kept for share books: getIcon returns a constant and setIcon discards its
     * argument.
     */
    @Override
    public String getIcon() {
        return "";
    }

    @Override
    public void setIcon(String icon) {
        //not support
    }

    @Override
    public void setColor(String color) {
        this.booksColor = color;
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

    /**
     * Fixed to true for every instance of this class.
     */
    @Override
    public boolean isShareBook() {
        return true;
    }

    /**
     * Prints only the admin and the name; the id is left out.
     */
    @Override
    public String toString() {
        return "ShareBooks{" +
                "adminId='" + adminId + '\'' +
                ", booksName='" + booksName + '\'' +
                '}';
    }

    /**
     * Equality rests only on booksId, read through the other book's getter, so the other book's id
     * must be non-null. Objects that are not ShareBooks, including null, are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ShareBooks) {
            ShareBooks books = (ShareBooks) obj;
            return books.getBooksId().equals(booksId);
        } else {
            return false;
        }
    }
}
