/*
 * Records one member's place in a shared book: join and leave times, membership state, and display
 * icon and color. It is kept in an ORMLite table and synced as JSON. The database side uses a
 * foreign ShareBooks and Date fields, while JSON uses a plain book id and formatted date strings.
 * updateForeignId copies the database side into the JSON fields and restoreForeignId copies back,
 * so each must run on the matching side of serialization. The row key comes from getId, which
 * joins the book id and member id and is read by ORMLite through useGetSet.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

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

@SuppressWarnings("unused")
@Since(2.5)
@DatabaseTable(tableName = "bk_share_books_member")
public class ShareBooksMember implements Parcelable, IForeign {
    private static final String C_ID = "_id";
    public static final String C_MEMBER_ID = "cmemberid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_JOIN_DATE = "cjoindate";
    public static final String C_LEAVE_DATE = "cleavedate";
    public static final String C_STATE = "istate";
    public static final String C_ICON = "cicon";
    public static final String C_COLOR = "ccolor";

    public static final Parcelable.Creator<ShareBooksMember> CREATOR = new Parcelable.Creator<ShareBooksMember>() {
        @Override
        public ShareBooksMember createFromParcel(Parcel source) {
            return new ShareBooksMember(source);
        }

        @Override
        public ShareBooksMember[] newArray(int size) {
            return new ShareBooksMember[size];
        }
    };

    /**
     * A source-only marker for ints meant to be one of the STATE constants; it has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    public static final int STATE_NORMAL = 0;
    public static final int STATE_EXIT = 1;
    public static final int STATE_REMOVE = 2;

    @DatabaseField(columnName = C_ID, id = true, useGetSet = true)
    private transient String id; // bookId_memberId;

    @SerializedName(value = C_MEMBER_ID)
    @DatabaseField(columnName = C_MEMBER_ID)
    private String memberId;

    @SerializedName(value = C_BOOKS_ID)
    private String shareBooksForSync;

    /**
     * Stored as the book's id. foreignAutoRefresh makes ORMLite load the full book row whenever a
     * member is read.
     */
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true, foreignAutoRefresh = true)
    private transient ShareBooks shareBooks;

    /**
     * The JSON form of joinDate, as yyyy-MM-dd HH:mm:ss text. It is kept separate because the Date
     * field is transient and so left out of Gson output.
     */
    @SerializedName(value = C_JOIN_DATE)
    private String joinDateForSync;// 加入时间

    @DatabaseField(columnName = C_JOIN_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    private transient Date joinDate;// 加入时间

    @SerializedName(value = C_LEAVE_DATE)
    private String leaveDateForSync;

    @DatabaseField(columnName = C_LEAVE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    private transient Date leaveDate;//离开时间

    /**
     * New objects start at STATE_NORMAL. The value is a plain int, so nothing outside source
     * checks limits what the database or JSON holds.
     */
    @STATE
    @SerializedName(value = C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    private int state = STATE_NORMAL;

    @SerializedName(value = C_ICON)
    @DatabaseField(columnName = C_ICON)
    private String icon;

    @SerializedName(value = C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

    public ShareBooksMember() {
    }

    public ShareBooksMember(ShareBooks shareBooks, String memberId) {
        this.shareBooks = shareBooks;
        this.memberId = memberId;
    }

    @Override
    public void updateForeignId() {
        shareBooksForSync = shareBooks == null ? null : shareBooks.getBooksId();
        // The pattern has whole seconds, so milliseconds are dropped: a join at 12:00:05.900 syncs
        // as 12:00:05. Dates are formatted in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        joinDateForSync = joinDate == null ? null : format.format(joinDate);
        leaveDateForSync = leaveDate == null ? null : format.format(leaveDate);
    }

    @Override
    public void restoreForeignId() {
        // A null or empty id leaves the book null; otherwise the book is rebuilt holding only its
        // id.
        shareBooks = TextUtils.isEmpty(shareBooksForSync) ? null : new ShareBooks(shareBooksForSync);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Both dates are parsed in one try block, leave date first. If leaveDateForSync fails to
        // parse, joinDate keeps its earlier value and the error is only logged, not thrown.
        try {
            leaveDate = TextUtils.isEmpty(leaveDateForSync) ? null : format.parse(leaveDateForSync);
            joinDate = TextUtils.isEmpty(joinDateForSync) ? null : format.parse(joinDateForSync);
        } catch (Exception e) {
            Log.e("---", String.format("ShareBooksMember restoreForeignId failed! joinDate=%s, leaveDate=%s",
                    joinDateForSync, leaveDateForSync), e);
        }
    }

    /**
     * Reads in writeToParcel's order. Dates written as 0 for null come back as epoch Dates, not
     * null. The JSON sync fields are not parceled, so call updateForeignId again on a copy before
     * serializing it.
     */
    protected ShareBooksMember(Parcel in) {
        this.id = in.readString();
        this.memberId = in.readString();
        this.shareBooks = in.readParcelable(ShareBooks.class.getClassLoader());
        this.joinDate = new Date(in.readLong());
        this.state = in.readInt();
        this.icon = in.readString();
        this.color = in.readString();
        this.leaveDate = new Date(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.memberId);
        dest.writeParcelable(this.shareBooks, flags);
        dest.writeLong(this.joinDate == null ? 0 : this.joinDate.getTime());
        dest.writeInt(this.state);
        dest.writeString(this.icon);
        dest.writeString(this.color);
        dest.writeLong(this.leaveDate == null ? 0 : this.leaveDate.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Derives the key on every call, ignoring the stored id. For example, book b2 and member m7
     * give b2_m7. A null book or member throws NullPointerException, so both must be set before
     * ORMLite saves the row.
     */
    public String getId() {
        if (shareBooks == null || memberId == null)
            throw new NullPointerException("shareBooks or member is null\uff01");
        return shareBooks.getBooksId() + "_" + memberId;
    }

    /**
     * Kept for ORMLite's useGetSet; getId never reads this value.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public ShareBooks getShareBooks() {
        return shareBooks;
    }

    public void setShareBooks(ShareBooks shareBooks) {
        this.shareBooks = shareBooks;
    }

    public Date getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
    }

    @STATE
    public int getState() {
        return state;
    }

    /**
     * The STATE annotation is only a source hint, so any int passed here is stored as given.
     */
    public void setState(@STATE int state) {
        this.state = state;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Date getLeaveDate() {
        return leaveDate;
    }

    public void setLeaveDate(Date leaveDate) {
        this.leaveDate = leaveDate;
    }
}
