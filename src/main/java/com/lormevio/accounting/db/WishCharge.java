/*
 * Models one deposit into or withdrawal from a wish's savings as a row of bk_wish_charge through
 * ORMLite. The same object is exchanged as JSON through Gson and passed as a Parcelable. The
 * parent Wish, the owning User and the bill date are transient, so JSON carries them as wishId,
 * userId and the dateForSync string instead. updateForeignId fills those fields from the objects
 * before serialization, and restoreForeignId rebuilds id-only stubs and reparses the date after
 * deserialization. Both methods share one lazily created static formatter.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 许愿资金流水实体类（储蓄或提取）
 */
@Since(2.7)
@DatabaseTable(tableName = "bk_wish_charge")
public class WishCharge implements Parcelable, IForeign {

    /**
     * 储蓄
     */
    public static final int TYPE_IN = 0;
    /**
     * 提取
     */
    public static final int TYPE_OUT = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_IN, TYPE_OUT})
    public @interface TYPE {

    }


    public static final String C_CHARGE_ID = "chargeid";

    public static final String C_WISH_ID = "wishid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_MONEY = "money";

    public static final String C_MEMO = "memo";

    public static final String C_TYPE = "itype";

    public static final String C_BILL_DATE = "cbilldate";

    public static final String C_UPDATE_DATE = "cwritedate";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * Shared by all instances and created on first use by either id-sync method, so formatting and
     * parsing always use the same yyyy-MM-dd pattern.
     */
    private static SimpleDateFormat dateFormat;


    @DatabaseField(columnName = C_CHARGE_ID, id = true)
    @SerializedName(C_CHARGE_ID)
    private String chargeId;

    /**
     * Required in the database, so saving a charge without a wish breaks the NOT NULL constraint.
     */
    @DatabaseField(columnName = C_WISH_ID, canBeNull = false, foreignAutoRefresh = true, foreign = true)
    private transient Wish wish;

    @SerializedName(C_WISH_ID)
    private String wishId;

    @DatabaseField(columnName = C_USER_ID, canBeNull = false, foreignAutoRefresh = true, foreign = true)
    private transient User user;
    @SerializedName(C_USER_ID)
    private String userId;

    @DatabaseField(columnName = C_MONEY)
    @SerializedName(C_MONEY)
    private double money;

    @DatabaseField(columnName = C_MEMO)
    @SerializedName(C_MEMO)
    private String memo;

    @DatabaseField(columnName = C_TYPE)
    @SerializedName(C_TYPE)
    private int type;

    /**
     * Stored as an indexed yyyy-MM-dd string, so any time of day is dropped in the database.
     */
    @DatabaseField(columnName = C_BILL_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd", index = true)
    private transient Date billDate;

    /**
     * JSON form of billDate, kept in step only by the two id-sync methods.
     */
    @SerializedName(C_BILL_DATE)
    private String dateForSync;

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


    public WishCharge() {
    }

    public WishCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * Example: a billDate of 2018-06-01 14:30 becomes "2018-06-01", while a null billDate becomes
     * an empty string rather than null.
     */
    @Override
    public void updateForeignId() {
        userId = user == null ? null : user.getUserId();
        wishId = wish != null ? wish.getWishId() : null;
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
        dateForSync = billDate == null ? "" : dateFormat.format(billDate);
    }

    @Override
    public void restoreForeignId() {
        this.user = userId == null ? null : new User(userId);
        this.wish = wishId != null ? new Wish(wishId) : null;
        try {
            if (dateFormat == null) {

                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            }
            // An empty dateForSync, as written for a null billDate, fails to parse; the exception
            // is swallowed and billDate keeps its previous value. A parsed "2018-06-01" becomes
            // midnight local time, so a time of day set earlier does not survive the round trip.
            if (dateForSync != null) {
                billDate = dateFormat.parse(dateForSync);
            }
        } catch (ParseException ignored) {

        }
    }

    /**
     * Mirrors the field order of writeToParcel; wishId, userId and dateForSync are not parceled
     * and stay null until updateForeignId runs.
     */
    protected WishCharge(Parcel in) {
        chargeId = in.readString();
        wish = in.readParcelable(Wish.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        money = in.readDouble();
        memo = in.readString();
        type = in.readInt();
        // Null dates were written as 0, so both come back as the epoch rather than null.
        billDate = new Date(in.readLong());
        writeDate = new Date(in.readLong());
        version = in.readLong();
        operationType = in.readInt();
    }

    public static final Creator<WishCharge> CREATOR = new Creator<WishCharge>() {
        @Override
        public WishCharge createFromParcel(Parcel in) {
            return new WishCharge(in);
        }

        @Override
        public WishCharge[] newArray(int size) {
            return new WishCharge[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        // The parent Wish is nested through its own writeToParcel, so its user and reminder are
        // written as well.
        dest.writeParcelable(wish, flags);
        dest.writeParcelable(user, flags);
        dest.writeDouble(money);
        dest.writeString(memo);
        dest.writeInt(type);
        dest.writeLong(billDate == null ? 0 : billDate.getTime());
        dest.writeLong(writeDate == null ? 0 : writeDate.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
    }

    public Wish getWish() {
        return wish;
    }

    public void setWish(Wish wish) {
        this.wish = wish;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * The annotation is a lint-only check; setType stores any int at runtime.
     */
    @TYPE
    public int getType() {
        return type;
    }

    public void setType(@TYPE int type) {
        this.type = type;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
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
}
