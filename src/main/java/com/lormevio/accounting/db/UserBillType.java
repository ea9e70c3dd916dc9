/*
 * Maps one bill category per user and books to bk_user_bill_type for ORMLite, to JSON through
 * Gson, and to a Parcel. ORMLite stores the user as a foreign object, while the JSON carries the
 * plain userId string. updateForeignId copies the id from user before serializing, and
 * restoreForeignId rebuilds user after reading JSON. setUser and the constructors keep the two in
 * step. Equality and hashing use only bill id, books id and user id, the key a row is found by. A
 * static two-way table pairs the special bill types whose charges come in pairs.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户账单类别：每个用户、每个账本一份。一行由 (cuserid, cbooksid, cbillid) 确定；cid 只是本地自增主键。
 * 特殊类别（平账、转账、借贷等，cbillid 少于 4 位）不属于任何用户和账本，cuserid 与 cbooksid 为空。
 */
@SuppressWarnings("unused")
@Since(2.6)
@DatabaseTable(tableName = "bk_user_bill_type")
public class UserBillType implements Parcelable, IForeign {

    public static final String C_ID = "cid";
    public static final String C_BILL_ID = "cbillid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_TYPE = "itype";
    public static final String C_NAME = "cname";
    public static final String C_COLOR = "ccolor";
    public static final String C_ICON = "cicoin";
    public static final String C_ORDER = "iorder";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * 收入
     */
    public static final int TYPE_IN = 0;
    /**
     * 支出
     */
    public static final int TYPE_OUT = 1;

    /**
     * Android rebuilds instances from a Parcel through the protected constructor below.
     */
    public static final Parcelable.Creator<UserBillType> CREATOR = new Parcelable.Creator<UserBillType>() {
        @Override
        public UserBillType createFromParcel(Parcel source) {
            return new UserBillType(source);
        }

        @Override
        public UserBillType[] newArray(int size) {
            return new UserBillType[size];
        }
    };

    /**
     * Paired special bill types: charges of one come with a partner charge of the other (转入/转出,
     * 借贷利息, 借贷变更, 借贷余额转入/转出), sharing a base charge id.
     */
    private static final Map<String, String> PAIR_BILL_TYPES;

    static {
        // Each pair is entered in both directions, so either side finds its partner: "3" gives "4"
        // and "4" gives "3". The map is wrapped unmodifiable because pairBillTypePartMap hands out
        // this one shared instance.
        Map<String, String> pairs = new HashMap<>();
        pairs.put("3", "4");
        pairs.put("4", "3");
        pairs.put("5", "6");
        pairs.put("6", "5");
        pairs.put("7", "8");
        pairs.put("8", "7");
        pairs.put("9", "10");
        pairs.put("10", "9");
        PAIR_BILL_TYPES = Collections.unmodifiableMap(pairs);
    }

    /**
     * Local row id. ORMLite assigns it on create, so an id carried in by JSON or set with _setId is
     * only used to address an existing row (update, createOrUpdate).
     */
    @SerializedName(C_ID)
    @DatabaseField(columnName = C_ID, generatedId = true)
    private long id;

    @SerializedName(C_BILL_ID)
    @DatabaseField(columnName = C_BILL_ID, index = true)
    private String billId;

    /**
     * JSON only; kept in step with user by updateForeignId and restoreForeignId.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * transient keeps Gson from writing or reading the User object, so after JSON parsing this is
     * null until restoreForeignId runs.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private transient User user;

    @SerializedName(C_BOOKS_ID)
    @DatabaseField(columnName = C_BOOKS_ID)
    private String booksId;

    /**
     * Matches the column default "1", so a new object and a row created without a type both mean
     * expense.
     */
    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE, defaultValue = "1")
    private int type = TYPE_OUT;

    @SerializedName(C_NAME)
    @DatabaseField(columnName = C_NAME)
    private String name;

    @SerializedName(C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

    @SerializedName(C_ICON)
    @DatabaseField(columnName = C_ICON)
    private String icon;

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

    public UserBillType() {
    }

    /**
     * Builds a User holding only the id, enough for ORMLite to write the foreign column. A null
     * userId leaves user null, as for the special types that belong to no user.
     */
    public UserBillType(String billId, String userId, String booksId) {
        this.billId = billId;
        this.userId = userId;
        this.user = userId == null ? null : new User(userId);
        this.booksId = booksId;
    }

    /**
     * Converts a row of the old bk_user_bill table: bill id, name, type, icon and color come from
     * its bill type; user, books, order, time, version and operation type from the row itself.
     */
    public static UserBillType fromOldUserBill(UserBill userBill) {
        // When the old row has no bill type, bill id, name, icon and color stay null and type
        // stays TYPE_OUT.
        UserBillType item = new UserBillType();
        BillType billType = userBill.getBillType();
        if (billType != null) {
            item.billId = billType.getId();
            item.name = billType.getName();
            item.type = billType.getType();
            item.icon = billType.getIcon();
            item.color = billType.getColor();
        }
        item.user = userBill.getUser();
        // userId is taken from the user object so the JSON field agrees with the foreign column.
        item.userId = item.user == null ? null : item.user.getUserId();
        item.booksId = userBill.getBooksId();
        item.order = userBill.getOrder();
        item.updateTime = userBill.getUpdateTime();
        item.version = userBill.getVersion();
        item.operationType = userBill.getOperationType();
        return item;
    }

    /**
     * A copy without the local row id, ready to be created as a new row.
     */
    public static UserBillType copyFrom(UserBillType src) {
        // The id is left at 0 so ORMLite generates a new one on create. The User reference is
        // shared with src, not duplicated.
        UserBillType item = new UserBillType();
        item.billId = src.billId;
        item.userId = src.userId;
        item.user = src.user;
        item.booksId = src.booksId;
        item.type = src.type;
        item.name = src.name;
        item.color = src.color;
        item.icon = src.icon;
        item.order = src.order;
        item.updateTime = src.updateTime;
        item.version = src.version;
        item.operationType = src.operationType;
        return item;
    }

    /**
     * Bill id to the bill id of its partner, for the special types whose charges come in pairs.
     */
    public static Map<String, String> pairBillTypePartMap() {
        return PAIR_BILL_TYPES;
    }

    /**
     * The read order must match writeToParcel. A null updateTime comes back as the epoch.
     */
    protected UserBillType(Parcel in) {
        // Read in exactly the order writeToParcel writes. A mismatch would shift every later
        // field.
        this.id = in.readLong();
        this.billId = in.readString();
        this.userId = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        this.booksId = in.readString();
        this.type = in.readInt();
        this.name = in.readString();
        this.color = in.readString();
        this.icon = in.readString();
        this.order = in.readInt();
        this.updateTime = new Date(in.readLong());
        this.version = in.readLong();
        this.operationType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.billId);
        dest.writeString(this.userId);
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.booksId);
        dest.writeInt(this.type);
        dest.writeString(this.name);
        dest.writeString(this.color);
        dest.writeString(this.icon);
        dest.writeInt(this.order);
        // A null time is written as 0, which is why a parcelled null comes back as the epoch
        // rather than null.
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
        // Call before Gson serializes this object so the JSON carries the current user's id.
        userId = user == null ? null : user.getUserId();
    }

    @Override
    public void restoreForeignId() {
        // Call after Gson deserializes, because the transient user field arrives null.
        user = userId == null ? null : new User(userId);
    }

    public long _getId() {
        return id;
    }

    public void _setId(long id) {
        this.id = id;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Keeps userId in step so a later JSON write does not carry a stale id.
        this.userId = user == null ? null : user.getUserId();
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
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

    private String userIdOrNull() {
        // Prefers the id on the User object and falls back to userId. This way an object parsed
        // from JSON before restoreForeignId compares equal to the same row read from the database.
        return user != null ? user.getUserId() : userId;
    }

    /**
     * Equal when user, books and bill id match, the key a bill type row is found by; the local row
     * id, name and the other fields are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserBillType)) {
            return false;
        }
        UserBillType that = (UserBillType) o;
        // Each field pair is compared with eq, so two nulls match. For example, two special types
        // with bill id "3" and no user or books are equal.
        return eq(billId, that.billId) && eq(booksId, that.booksId) && eq(userIdOrNull(), that.userIdOrNull());
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals, so equal objects hash alike. Changing bill id,
        // books id or user while the object is in a hash set or map key makes it unreachable
        // there.
        int result = billId != null ? billId.hashCode() : 0;
        result = 31 * result + (booksId != null ? booksId.hashCode() : 0);
        String uid = userIdOrNull();
        result = 31 * result + (uid != null ? uid.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UserBillType{" +
                "billId='" + billId + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", booksId='" + booksId + '\'' +
                '}';
    }
}
