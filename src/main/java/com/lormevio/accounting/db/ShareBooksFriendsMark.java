/*
 * Keeps a private note one user gives to a friend inside a shared book, stored with ORMLite and
 * synced as JSON through Gson. The row key is composed from the user, book and friend ids by
 * getMarkId, and ORMLite reads it through the getter because of useGetSet. In the database the
 * book is a foreign ShareBooks; in JSON it is the plain id in booksIdForSync. Call updateForeignId
 * before serializing and restoreForeignId after deserializing so the two forms agree. Gson leaves
 * transient fields out by default, so the book reaches JSON only through the sync field.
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

import java.util.Date;

/**
 * 共享账本标签，用于存储给账本中的好友取的临时标签名称,只作用于自己
 */
@SuppressWarnings("unused")
@Since(2.5)
@DatabaseTable(tableName = "bk_share_books_friends_mark")
public class ShareBooksFriendsMark implements Parcelable, IForeign {
    public static final String C_MARK_ID = "markId";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_FRIEND_ID = "cfriendid";
    public static final String C_MARK = "cmark";
    public static final String C_VERSION = "iversion";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final Parcelable.Creator<ShareBooksFriendsMark> CREATOR = new Parcelable.Creator<ShareBooksFriendsMark>() {
        @Override
        public ShareBooksFriendsMark createFromParcel(Parcel source) {
            return new ShareBooksFriendsMark(source);
        }

        @Override
        public ShareBooksFriendsMark[] newArray(int size) {
            return new ShareBooksFriendsMark[size];
        }
    };

    /**
     * 格式为 userId_booksId_friendId
     */
    @DatabaseField(id = true, columnName = C_MARK_ID, useGetSet = true)
    private transient String markId;

    /**
     * 设置该好友备注的用户
     */
    @SerializedName(value = C_USER_ID)
    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    private String userId;

    /**
     * Exists only for JSON and has no database column; updateForeignId fills it.
     */
    @SerializedName(value = C_BOOKS_ID)
    private String booksIdForSync;

    /**
     * The column holds only the book's id. foreignAutoRefresh is not set, so a loaded mark's book
     * carries just that id.
     */
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true)
    private transient ShareBooks shareBooks;

    @SerializedName(value = C_FRIEND_ID)
    @DatabaseField(columnName = C_FRIEND_ID, canBeNull = false)
    private String friendId;

    @SerializedName(value = C_MARK)
    @DatabaseField(columnName = C_MARK)
    private String mark;

    @SerializedName(value = C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName(value = C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @SerializedName(value = C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    public ShareBooksFriendsMark() {
    }

    /**
     * Sets the three parts of the key. A mark built with the no-argument constructor needs all
     * three setters called before getMarkId can succeed.
     */
    public ShareBooksFriendsMark(String userId, ShareBooks shareBooks, String friendId) {
        this.userId = userId;
        this.shareBooks = shareBooks;
        this.friendId = friendId;
    }

    /**
     * The field order must match writeToParcel. booksIdForSync is not parceled, so call
     * updateForeignId on a copy before serializing it.
     */
    protected ShareBooksFriendsMark(Parcel in) {
        this.markId = in.readString();
        this.shareBooks = in.readParcelable(ShareBooks.class.getClassLoader());
        this.userId = in.readString();
        this.friendId = in.readString();
        this.mark = in.readString();
        this.version = in.readLong();
        // A null time was written as 0, so it returns as the epoch date rather than null.
        this.updateTime = new Date(in.readLong());
        this.operationType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.markId);
        dest.writeParcelable(this.shareBooks, flags);
        dest.writeString(this.userId);
        dest.writeString(this.friendId);
        dest.writeString(this.mark);
        dest.writeLong(this.version);
        dest.writeLong(this.updateTime == null ? 0 : this.updateTime.getTime());
        dest.writeInt(this.operationType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void updateForeignId() {
        // Copies the book's id into the JSON field, or null when no book is set.
        booksIdForSync = shareBooks == null ? null : shareBooks.getBooksId();
    }

    @Override
    public void restoreForeignId() {
        // Rebuilds a book holding only its id. A null or empty id leaves the book null.
        shareBooks = TextUtils.isEmpty(booksIdForSync) ? null : new ShareBooks(booksIdForSync);
    }

    /**
     * Derives the key on every call instead of reading markId. For example, user u1, book b2 and
     * friend f3 give u1_b2_f3. Any missing part throws IllegalArgumentException, so a save that
     * reads the key through this getter fails.
     */
    public String getMarkId() {
        if (userId == null || shareBooks == null || friendId == null) {
            throw new IllegalArgumentException("user,shareBooks or friend is null!");
        }
        return userId + "_" + shareBooks.getBooksId() + "_" + friendId;
    }

    /**
     * Stores the value, but getMarkId never reads it back.
     */
    public void setMarkId(String markId) {
        this.markId = markId;
    }

    public ShareBooks getShareBooks() {
        return shareBooks;
    }

    public void setShareBooks(ShareBooks shareBooks) {
        this.shareBooks = shareBooks;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFriendId() {
        return friendId;
    }

    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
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
}
