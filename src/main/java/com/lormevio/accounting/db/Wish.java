/*
 * Models one savings goal as a row of the bk_wish table through ORMLite. The same object is
 * exchanged as JSON through Gson and passed between Android components as a Parcelable. The owning
 * User and optional Remind are transient objects used only by the database mapping, so the userId
 * and remindId strings carry them in JSON. Call updateForeignId before serializing to copy the ids
 * out of the objects, and restoreForeignId after deserializing to rebuild id-only stubs. Start and
 * end dates stay yyyy-MM-dd strings and are parsed to Date only when read. When Gson is built with
 * a version below 2.7, the @Since annotation excludes this type.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 许愿实体类
 */
@Since(2.7)
@DatabaseTable(tableName = "bk_wish")
public class Wish implements Parcelable, IForeign {
    /**
     * 愿望类型：默认
     */
    public static final int TYPE_DEF = 0;
    /**
     * 愿望类型：一次性愿望
     */
    public static final int TYPE_ONE = 1;
    /**
     * 愿望类型：定期愿望
     */
    public static final int TYPE_TWO = 2;
    /**
     * 愿望类型：定额愿望
     */
    public static final int TYPE_THREE = 3;

    /**
     * Values of the status column; 0 is also the column default, so a row inserted without a
     * status reads back as STATUS_UNDERWAY.
     */
    public static final int STATUS_UNDERWAY = 0;
    public static final int STATUS_FINISH = 1;
    public static final int STATUS_STOP = 2;

    /**
     * Source retention means these annotations only drive lint checks on the annotated getters and
     * setters; at runtime setWishType and setStatus store any int unchanged.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_DEF, TYPE_ONE, TYPE_TWO, TYPE_THREE})
    public @interface WishType {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATUS_UNDERWAY, STATUS_FINISH, STATUS_STOP})
    public @interface Status {

    }

    /**
     * Each name is both the database column name and the JSON key through the annotations below,
     * so renaming one changes the table schema and the sync format together.
     */
    public static final String C_WISH_ID = "wishid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_WISH_NAME = "wishname";
    public static final String C_WISH_MONEY = "wishmoney";
    public static final String C_WISH_IMAGE = "wishimage";
    public static final String C_WISH_TYPE = "wishtype";
    public static final String C_REMIND_ID = "remindid";
    public static final String C_START_DATE = "startdate";
    public static final String C_END_DATE = "enddate";
    public static final String C_STATUS = "status";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_DATE = "cwritedate";
    public static final String C_ORDER = "corder";

    @DatabaseField(columnName = C_WISH_ID, id = true)
    @SerializedName(C_WISH_ID)
    private String wishId;

    /**
     * Transient keeps Gson from serializing the User object, while ORMLite stores its id in
     * cuserid and, with foreignAutoRefresh, reloads the full user on query.
     */
    @DatabaseField(columnName = C_USER_ID, foreignAutoRefresh = true, canBeNull = false, foreign = true)
    private transient User user;
    /**
     * Not a database field: it exists only to carry the user id in JSON, filled by updateForeignId
     * and read by restoreForeignId.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_WISH_NAME)
    @SerializedName(C_WISH_NAME)
    private String wishName;

    @DatabaseField(columnName = C_WISH_MONEY)
    @SerializedName(C_WISH_MONEY)
    private double wishMoney;

    @DatabaseField(columnName = C_WISH_IMAGE)
    @SerializedName(C_WISH_IMAGE)
    private String wishImage;

    @DatabaseField(columnName = C_WISH_TYPE, defaultValue = "0")
    @SerializedName(C_WISH_TYPE)
    private int wishType;

    /**
     * Nullable, unlike user, so a wish may have no reminder; remindId then stays null through both
     * id-sync methods.
     */
    @DatabaseField(columnName = C_REMIND_ID, foreignAutoRefresh = true, foreign = true)
    private transient Remind remind;
    @SerializedName(C_REMIND_ID)
    private String remindId;

    /**
     * Kept as a yyyy-MM-dd string in both the database and JSON; only getStartDate turns it into a
     * Date.
     */
    @DatabaseField(columnName = C_START_DATE)
    @SerializedName(C_START_DATE)
    private String startDate;

    @DatabaseField(columnName = C_END_DATE)
    @SerializedName(C_END_DATE)
    private String endDate;

    @DatabaseField(columnName = C_STATUS, defaultValue = "0")
    @SerializedName(C_STATUS)
    private int status;

    /**
     * Stored as text with millisecond precision, for example 2018-06-01 14:30:05.123.
     */
    @DatabaseField(columnName = C_UPDATE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss" +
            ".SSS")
    @SerializedName(C_UPDATE_DATE)
    private Date writeDate;

    @DatabaseField(columnName = C_VERSION)
    @SerializedName(C_VERSION)
    private long version;

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @SerializedName(C_OPERATOR_TYPE)
    private int operationType;

    @DatabaseField(columnName = C_ORDER)
    private int order;

    public Wish() {
    }

    public Wish(String wishId) {
        this.wishId = wishId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other, or every later field decodes as the wrong value. userId and remindId
     * are not parceled, so they stay null here until updateForeignId runs.
     */
    protected Wish(Parcel in) {
        wishId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        wishName = in.readString();
        wishMoney = in.readDouble();
        wishImage = in.readString();
        wishType = in.readInt();
        remind = in.readParcelable(Remind.class.getClassLoader());
        startDate = in.readString();
        endDate = in.readString();
        status = in.readInt();
        // A null write date was written as 0, so it comes back as a Date at the epoch rather than
        // null.
        writeDate = new Date(in.readLong());
        version = in.readLong();
        operationType = in.readInt();
        order = in.readInt();
    }

    public static final Creator<Wish> CREATOR = new Creator<Wish>() {
        @Override
        public Wish createFromParcel(Parcel in) {
            return new Wish(in);
        }

        @Override
        public Wish[] newArray(int size) {
            return new Wish[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void updateForeignId() {
        userId = user == null ? null : user.getUserId();
        remindId = remind != null ? remind.getRemindId() : null;
    }

    @Override
    public void restoreForeignId() {
        this.user = userId == null ? null : new User(userId);
        this.remind = remindId != null ? new Remind(remindId) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wishId);
        // writeParcelable records the class name and then the object itself, so the full User and
        // Remind are nested, and a null reminder is written as null.
        dest.writeParcelable(user, flags);
        dest.writeString(wishName);
        dest.writeDouble(wishMoney);
        dest.writeString(wishImage);
        dest.writeInt(wishType);
        dest.writeParcelable(remind, flags);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeInt(status);
        dest.writeLong(writeDate == null ? 0 : writeDate.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeInt(order);
    }

    public String getWishId() {
        return wishId;
    }

    public void setWishId(String wishId) {
        this.wishId = wishId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getWishName() {
        return wishName;
    }

    public void setWishName(String wishName) {
        this.wishName = wishName;
    }

    public double getWishMoney() {
        return wishMoney;
    }

    public void setWishMoney(double wishMoney) {
        this.wishMoney = wishMoney;
    }

    public String getWishImage() {
        return wishImage;
    }

    public void setWishImage(String wishImage) {
        this.wishImage = wishImage;
    }

    @WishType
    public int getWishType() {
        return wishType;
    }

    public void setWishType(@WishType int wishType) {
        this.wishType = wishType;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    /**
     * Builds a new formatter on each call and returns null for a null or empty string or one that
     * fails to parse; for example "2018-06-01" gives midnight local time on that day.
     * SimpleDateFormat is lenient by default, so "2018-13-01" rolls over to January 2019 rather
     * than failing.
     */
    public Date getStartDate() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (!TextUtils.isEmpty(startDate)) {
            try {
                return df.parse(startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Same parsing as getStartDate, applied to the end date.
     */
    public Date getEndDate() {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (!TextUtils.isEmpty(endDate)) {
            try {
                return df.parse(endDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Status
    public int getStatus() {
        return status;
    }

    public void setStatus(@Status int status) {
        this.status = status;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

}
