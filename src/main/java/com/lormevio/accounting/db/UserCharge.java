/*
 * Represents one bookkeeping charge, the row of bk_user_charge. ORMLite persists it, Gson
 * serializes it for sync under the C_ keys, and it passes between Android components as a
 * Parcelable. The user, fund account and day are real objects for the database, but they are
 * transient, so Gson never sees them. Before serialization, updateForeignId copies them into
 * userId, fundId and dateForSync and clears them. After deserialization, restoreForeignId rebuilds
 * them, so the two calls must bracket any Gson round trip. Equality and hashing depend only on
 * chargeId.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

@DatabaseTable(tableName = "bk_user_charge")
public class UserCharge implements Parcelable, IForeign, Cloneable {

    /**
     * Values for the int type field. Nothing in this class checks that a stored value is one of
     * them, and TYPE_NORMAL, 0, is what a new charge holds because int fields start at zero.
     */
    public static final int TYPE_CONFIG = 1;
    public static final int TYPE_LOAN = 2;
    public static final int TYPE_REPAYMENT = 3;
    public static final int TYPE_TRANSFER = 4;
    public static final int TYPE_CYCLE_TRANSFER = 5;
    //智享账本共享账单记录类型
    public static final int TYPE_SHARE_BOOK_CHARGE = 6;
    //定期理财记录
    public static final int TYPE_FIXED_FIN_PRODUCT = 7;
    //普通账单
    public static final int TYPE_NORMAL = 0;
    public static final String C_BILL_ID = "ibillid";
    public static final String C_FID = "ifunsid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_CHARGE_ID = "ichargeid";
    public static final String C_MONEY = "imoney";
    public static final String C_DATE = "cbilldate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    @Since(1.1)
    public static final String C_MEMO = "cmemo";
    @Since(1.1)
    public static final String C_IMG_URL = "cimgurl";
    @Since(1.1)
    public static final String C_THUMBURL = "thumburl";
    @Since(1.4)
    public static final String C_BOOKS_ID = "cbooksid";
    @Since(1.8)
    public static final String C_C_ADD_DATE = "clientadddate";
    @Since(1.9)
    public static final String C_TYPE = "ichargetype";
    @Since(1.9)
    public static final String C_TYPE_ID = "cid";
    @Since(2.1)
    public static final String C_DETAIL_DATE = "cdetaildate";
    //已经废弃的分区类型
    @Deprecated
    @Since(1.1)
    public static final String C_CONFIG_ID = "iconfigid";
    @Deprecated
    @Since(1.7)
    public static final String C_LOAN_ID = "loanid";

    /**
     * Shared by every instance and created on first use by updateForeignId or restoreForeignId. It
     * formats only the day, matching the yyyy-MM-dd column format of date.
     */
    private static SimpleDateFormat dateFormat;

    @SerializedName(C_CHARGE_ID)
    @DatabaseField(id = true, columnName = C_CHARGE_ID)
    private String chargeId;

    /**
     * Transient, so Gson skips it. ORMLite stores only the user's id in cuserid, and without auto
     * refresh a loaded charge gets a User holding just that id. userId below carries the same id
     * for sync.
     */
    @DatabaseField(foreign = true, canBeNull = false, columnName = C_USER_ID)
    private transient User user;

    @SerializedName(C_USER_ID)
    private String userId;

    @SerializedName(C_MONEY)
    @DatabaseField(defaultValue = "0", columnName = C_MONEY)
    private double money;

    @SerializedName(C_BILL_ID)
    @DatabaseField(canBeNull = false, columnName = C_BILL_ID, index = true)
    private String billId;

    /**
     * With auto refresh, ORMLite loads the whole fund account row whenever a charge is queried,
     * unlike user above. fundId is its sync-side copy.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, columnName = C_FID, index = true)
    private transient FundAccount fundAccount;

    @SerializedName(C_FID)
    private String fundId;

    /**
     * Stored as yyyy-MM-dd text, so any time of day set here is lost on a database round trip.
     * dateForSync holds the same day as a string for Gson.
     */
    @DatabaseField(index = true, columnName = C_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private transient Date date;

    @SerializedName(C_DATE)
    private String dateForSync;

    @SerializedName(C_MEMO)
    @Since(1.1)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    @SerializedName(C_IMG_URL)
    @Since(1.1)
    @DatabaseField(columnName = C_IMG_URL)
    private String imgUrl;

    @SerializedName(C_THUMBURL)
    @Since(1.1)
    @DatabaseField(columnName = C_THUMBURL)
    private String imgThumbUrl;

    @SerializedName(C_CONFIG_ID)
    @Since(1.1)
    @DatabaseField(columnName = C_CONFIG_ID)
    @Deprecated
    private String autoConfigId;

    @SerializedName(C_BOOKS_ID)
    @DatabaseField(index = true, defaultValue = "0", columnName = C_BOOKS_ID)
    @Since(1.4)
    private String booksId;

    @SerializedName(C_LOAN_ID)
    @DatabaseField(columnName = C_LOAN_ID)
    @Since(1.7)
    @Deprecated
    private String loanId;

    /**
     * Kept to the millisecond as text, unlike date. updateTime below uses the same format.
     */
    @SerializedName(C_C_ADD_DATE)
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS", columnName = C_C_ADD_DATE)
    @Since(1.8)
    private Date clientAddDate;

    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    @Since(1.9)
    private int type;

    @SerializedName(C_TYPE_ID)
    @DatabaseField(columnName = C_TYPE_ID)
    @Since(1.9)
    private String typeId;

    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS", columnName = C_UPDATE_TIME)
    private Date updateTime;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    @SerializedName(C_DETAIL_DATE)
    @DatabaseField(columnName = C_DETAIL_DATE)
    private String detailTime;

    /**
     * Neither stored nor serialized. It is set through setUserBillType, which also updates billId.
     */
    private transient UserBillType billType;

    /**
     * Held only in memory: no column, Gson key or parcel slot carries it.
     */
    private transient Collection<MemberCharge> memberCharges;

    public UserCharge() {
    }

    public UserCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * Fills only the string ids. The foreign objects stay null until restoreForeignId builds them
     * from userId and fundId.
     */
    public UserCharge(String chargeId, String userId, String booksId, String billId, String fundId) {
        this.chargeId = chargeId;
        this.userId = userId;
        this.booksId = booksId;
        this.billId = billId;
        this.fundId = fundId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added to one must go
     * in at the same place in the other. userId, fundId and dateForSync are not carried, and each
     * of the three dates is rebuilt as a non-null Date.
     */
    protected UserCharge(Parcel in) {
        chargeId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        billId = in.readString();
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        money = in.readDouble();
        date = new Date(in.readLong());
        memo = in.readString();
        imgUrl = in.readString();
        imgThumbUrl = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        updateTime = new Date(in.readLong());
        booksId = in.readString();
        clientAddDate = new Date(in.readLong());
        type = in.readInt();
        typeId = in.readString();
        detailTime = in.readString();
        billType = in.readParcelable(UserBillType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        dest.writeParcelable(user, flags);
        dest.writeString(billId);
        dest.writeParcelable(fundAccount, flags);
        dest.writeDouble(money);
        // A null date is written as the current time, so after a parcel round trip a charge that
        // had no date comes back dated to the moment it was written. The same holds for updateTime
        // and clientAddDate below.
        dest.writeLong(date == null ? System.currentTimeMillis() : date.getTime());
        dest.writeString(memo);
        dest.writeString(imgUrl);
        dest.writeString(imgThumbUrl);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeLong(updateTime == null ? System.currentTimeMillis() : updateTime.getTime());
        dest.writeString(booksId);
        dest.writeLong(clientAddDate == null ? System.currentTimeMillis() : clientAddDate.getTime());
        dest.writeInt(type);
        dest.writeString(typeId);
        dest.writeString(detailTime);
        dest.writeParcelable(billType, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserCharge> CREATOR = new Creator<UserCharge>() {
        @Override
        public UserCharge createFromParcel(Parcel in) {
            return new UserCharge(in);
        }

        @Override
        public UserCharge[] newArray(int size) {
            return new UserCharge[size];
        }
    };

    @Override
    public void updateForeignId() {
        userId = user == null ? null : user.getUserId();
        fundId = fundAccount == null ? null : fundAccount.getFundId();
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
        dateForSync = date == null ? "" : dateFormat.format(date);
        user = null;
        fundAccount = null;
        date = null;
    }

    /**
     * Reverses updateForeignId: rebuilds user and fundAccount as objects holding only their id,
     * and parses dateForSync back into date at day precision. A null userId or fundId leaves the
     * matching object null.
     */
    @Override
    public void restoreForeignId() {
        user = userId == null ? null : new User(userId);
        fundAccount = fundId == null ? null : new FundAccount(fundId);
        try {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            }
            // An empty or malformed dateForSync throws ParseException, which is swallowed, so date
            // keeps whatever value it had before. A null dateForSync is not parsed, and date also
            // keeps its value.
            if (dateForSync != null) {
                date = dateFormat.parse(dateForSync);
            }
        } catch (ParseException ignored) {
        }
    }

    /**
     * Decided purely by the length of billId: a billId of "1" gives true, and "1001" gives false.
     */
    public boolean isSpecialTypeCharge() {
        return billId.length() < 4;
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

    public void setMoney(Double money) {
        this.money = money;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public String getImgThumbUrl() {
        return imgThumbUrl;
    }

    public void setImgThumbUrl(String imgThumbUrl) {
        this.imgThumbUrl = imgThumbUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public Collection<MemberCharge> getMemberCharges() {
        return memberCharges;
    }

    public void setMemberCharges(Collection<MemberCharge> memberCharges) {
        this.memberCharges = memberCharges;
    }

    public Date getClientAddDate() {
        return clientAddDate;
    }

    public void setClientAddDate(Date clientAddDate) {
        this.clientAddDate = clientAddDate;
    }

    public static String getcChargeId() {
        return C_CHARGE_ID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    @Deprecated
    public String getLoanId() {
        return loanId;
    }

    @Deprecated
    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    @Deprecated
    public String getAutoConfigId() {
        return autoConfigId;
    }

    @Deprecated
    public void setAutoConfigId(String autoConfigId) {
        this.autoConfigId = autoConfigId;
    }

    public String getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(String detailTime) {
        this.detailTime = detailTime;
    }

    public UserBillType getUserBillType() {
        return billType;
    }

    /**
     * Keeps billId in step with the bill type: setting a type copies its id, and null clears
     * billId too.
     */
    public void setUserBillType(UserBillType billType) {
        this.billType = billType;
        this.billId = billType == null ? null : billType.getBillId();
    }

    /**
     * Source-retention marker with no members, meant for int values drawn from the TYPE_
     * constants. It has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    /**
     * How a charge was sorted on the analyse screen's cards: 0 not sorted yet, 1 to 3 the card it
     * was put on. Source retention only.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ORGANIZE_TYPE {
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same User, FundAccount, Date,
     * bill type and member collection objects, and changing a Date in place affects both. Because
     * the class implements Cloneable, the catch branch does not run.
     */
    @Override
    public UserCharge clone() {
        UserCharge tmp;
        try {
            tmp = (UserCharge) super.clone();
        } catch (CloneNotSupportedException e) {
            tmp = null;
        }
        return tmp;
    }

    /**
     * Two charges are equal when their chargeId strings match, whatever their other fields.
     * hashCode uses the same id, so sets and maps treat them consistently.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof UserCharge && ((UserCharge) o).chargeId.equals(chargeId));

    }

    @Override
    public int hashCode() {
        return chargeId.hashCode();
    }

    @Override
    public String toString() {
        return "UserCharge{" +
                "chargeId='" + chargeId + '\'' +
                ", user=" + user +
                ", userId='" + userId + '\'' +
                ", money=" + money +
                ", billId=" + billId +
                ", fundAccount=" + fundAccount +
                ", fundId='" + fundId + '\'' +
                ", date=" + date +
                ", dateForSync='" + dateForSync + '\'' +
                ", memo='" + memo + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", imgThumbUrl='" + imgThumbUrl + '\'' +
                ", autoConfigId='" + autoConfigId + '\'' +
                ", booksId=" + booksId +
                ", booksId='" + booksId + '\'' +
                ", loanId='" + loanId + '\'' +
                ", clientAddDate=" + clientAddDate +
                ", type=" + type +
                ", typeId='" + typeId + '\'' +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                ", detailTime=" + detailTime +
                ", memberCharges=" + memberCharges +
                '}';
    }
}
