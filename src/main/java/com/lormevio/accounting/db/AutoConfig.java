/*
 * Stores a recurring bookkeeping template in two forms: as an ORMLite row in
 * bk_charge_period_config, and as Gson JSON under the same column names. It also moves between
 * Android components as a Parcelable. The user and the account are each held two ways, as foreign
 * objects for the database and as plain ids for JSON, and updateForeignId and restoreForeignId
 * convert between them. So updateForeignId must run before the template is serialised, and
 * restoreForeignId after it is parsed. setUserCharge copies a charge's fields into the template,
 * and updateUserCharge copies them back onto a charge being generated.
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

import java.util.Collection;
import java.util.Date;

/**
 * 周期记账（自动记账）模板：从 date 起按 cycle 每到期一天生成一笔流水，直到 endDate（可为空）。
 * 生成的流水 ichargetype 为 1，cid 为本模板的 iconfigid。
 */
@SuppressWarnings("unused")
@Since(1.1)
@DatabaseTable(tableName = "bk_charge_period_config")
public class AutoConfig implements Parcelable, IForeign {

    /**
     * Each column name is also a JSON key through SerializedName, so renaming one changes both the
     * table schema and the wire format.
     */
    public static final String C_CONFIG_ID = "iconfigid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_BILL_ID = "ibillid";
    public static final String C_FUND_ID = "ifunsid";
    public static final String C_MONEY = "imoney";
    public static final String C_MEMO = "cmemo";
    public static final String C_IMG_URL = "cimgurl";
    public static final String C_CYCLE = "itype";
    public static final String C_DATE = "cbilldate";
    @Since(1.9)
    public static final String C_END_DATE = "cbilldateend";
    public static final String C_STATE = "istate";
    @Since(1.5)
    public static final String C_MEMBER_IDS = "cmemberids";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * 周期：0 每天，1 工作日，2 周末，3 每周，4 每月，5 每月最后一天，6 每年
     */
    public static final int CYCLE_DAY = 0;
    public static final int CYCLE_WORKDAY = 1;
    public static final int CYCLE_WEEKEND = 2;
    public static final int CYCLE_WEEK = 3;
    public static final int CYCLE_MONTH = 4;
    public static final int CYCLE_MONTH_END = 5;
    public static final int CYCLE_YEAR = 6;

    /**
     * The creator that Parcelable requires; it delegates to the Parcel constructor so the read
     * order is kept in one place.
     */
    public static final Parcelable.Creator<AutoConfig> CREATOR = new Parcelable.Creator<AutoConfig>() {
        @Override
        public AutoConfig createFromParcel(Parcel source) {
            return new AutoConfig(source);
        }

        @Override
        public AutoConfig[] newArray(int size) {
            return new AutoConfig[size];
        }
    };

    /**
     * The primary key of the row, so it must be set before the template is created or updated in
     * the table.
     */
    @SerializedName(C_CONFIG_ID)
    @DatabaseField(columnName = C_CONFIG_ID, id = true)
    private String configId;

    /**
     * The JSON side of the user only: it is not a column, and it is kept in step with user through
     * updateForeignId and restoreForeignId.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * Transient, so Gson skips it. ORMLite stores only the user's id in the cuserid column, and a
     * row without a user cannot be saved because the column is not nullable.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true, canBeNull = false)
    private transient User user;

    @SerializedName(C_BOOKS_ID)
    @DatabaseField(columnName = C_BOOKS_ID, defaultValue = "0")
    private String booksId;

    /**
     * The bill type id. The loaded bill type object itself is kept separately in userBillType,
     * which is not a column.
     */
    @SerializedName(C_BILL_ID)
    @DatabaseField(columnName = C_BILL_ID)
    private String billId;

    /**
     * A JSON-only copy of the account id; the column itself is mapped through fundAccount.
     */
    @SerializedName(C_FUND_ID)
    private String fundId;

    /**
     * Refreshed when the template is read, but only one level deep, so the account's own foreign
     * fields are not loaded automatically.
     */
    @DatabaseField(columnName = C_FUND_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private transient FundAccount fundAccount;

    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    private double money;

    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    @SerializedName(C_IMG_URL)
    @DatabaseField(columnName = C_IMG_URL)
    private String imageUrl;

    /**
     * Holds one of the CYCLE_ constants; nothing in this class rejects other values.
     */
    @SerializedName(C_CYCLE)
    @DatabaseField(columnName = C_CYCLE)
    private int cycle;

    /**
     * 起始日期
     */
    @SerializedName(C_DATE)
    @DatabaseField(columnName = C_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date date;

    /**
     * 结束日期，为空表示一直有效
     */
    @SerializedName(C_END_DATE)
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    /**
     * 1 开启，0 关闭
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    private int state = 1;

    /**
     * 分摊成员id，以逗号分隔；为空时整笔记在 "用户id-0"（我）名下
     */
    @SerializedName(C_MEMBER_IDS)
    @DatabaseField(columnName = C_MEMBER_IDS)
    private String memberIds;

    /**
     * Stored with milliseconds, unlike the start and end dates, which keep only the day.
     */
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
     * Looked up from bk_user_bill_type for display; not a column.
     */
    private transient UserBillType userBillType;

    /**
     * The no-argument constructor that ORMLite and Gson use to build instances before filling
     * their fields.
     */
    public AutoConfig() {
    }

    /**
     * Builds a template holding only its id. State stays 1 from the field initializer, and every
     * other field keeps its default.
     */
    public AutoConfig(String configId) {
        this.configId = configId;
    }

    /**
     * The read order must match writeToParcel; a date written as -1 was null.
     */
    protected AutoConfig(Parcel in) {
        this.configId = in.readString();
        // The user, the account and the bill type are written whole with writeParcelable, so each
        // needs its class loader to be read back; a null value reads back as null.
        this.user = in.readParcelable(User.class.getClassLoader());
        this.booksId = in.readString();
        this.billId = in.readString();
        this.fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        this.money = in.readDouble();
        this.memo = in.readString();
        this.imageUrl = in.readString();
        this.cycle = in.readInt();
        // All three dates go through readDate, so a null start, end or update time survives the
        // trip.
        this.date = readDate(in);
        this.endDate = readDate(in);
        this.state = in.readInt();
        this.memberIds = in.readString();
        this.updateTime = readDate(in);
        this.version = in.readLong();
        this.operationType = in.readInt();
        // Read last because it is written last. A new field must be added at the same position in
        // both this constructor and writeToParcel.
        this.userBillType = in.readParcelable(UserBillType.class.getClassLoader());
    }

    /**
     * Reads a date written by writeDate. For example, a date of 1000 ms is written as 1000 and
     * read back as new Date(1000), while null is written as -1 and read back as null.
     */
    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.configId);
        dest.writeParcelable(this.user, flags);
        dest.writeString(this.booksId);
        dest.writeString(this.billId);
        dest.writeParcelable(this.fundAccount, flags);
        dest.writeDouble(this.money);
        dest.writeString(this.memo);
        dest.writeString(this.imageUrl);
        dest.writeInt(this.cycle);
        writeDate(dest, this.date);
        writeDate(dest, this.endDate);
        dest.writeInt(this.state);
        dest.writeString(this.memberIds);
        writeDate(dest, this.updateTime);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeParcelable(this.userBillType, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void updateForeignId() {
        // Copies the ids out of the foreign objects into the JSON-only fields; a missing user or
        // account gives a null id.
        userId = user == null ? null : user.getUserId();
        fundId = fundAccount == null ? null : fundAccount.getFundId();
    }

    @Override
    public void restoreForeignId() {
        // Rebuilds user and account objects that hold only their ids; their other fields stay
        // unset until they are loaded from the database.
        user = userId == null ? null : new User(userId);
        // TextUtils.isEmpty treats both null and an empty fund id as no account, whereas the user
        // above is dropped only when its id is null.
        if (TextUtils.isEmpty(fundId)) {
            fundAccount = null;
        } else {
            fundAccount = new FundAccount();
            fundAccount.setFundId(fundId);
        }
    }

    /**
     * Takes the template's fields from a charge: user, books, bill type, account, amount, memo,
     * image and the members it is split between. Id, cycle, dates and state stay as they are.
     */
    public void setUserCharge(UserCharge charge) {
        // The id, cycle, dates and state are left alone, so an existing template keeps its
        // schedule when it is edited from a charge.
        this.user = charge.getUser();
        this.booksId = charge.getBooksId();
        this.billId = charge.getBillId();
        this.fundAccount = charge.getFundAccount();
        this.money = charge.getMoney();
        this.memo = charge.getMemo();
        this.imageUrl = charge.getImgUrl();
        // A charge without a bill type keeps the template's current one instead of clearing it.
        if (charge.getUserBillType() != null) {
            this.userBillType = charge.getUserBillType();
        }
        Collection<MemberCharge> memberCharges = charge.getMemberCharges();
        // When the charge has no member collection, memberIds keeps its old value; when it has
        // one, the ids are rebuilt from scratch.
        if (memberCharges != null) {
            StringBuilder ids = new StringBuilder();
            for (MemberCharge memberCharge : memberCharges) {
                Member member = memberCharge.getMember();
                // Members without an id are skipped, so they leave no empty slot between commas.
                if (member == null || member.getMemberId() == null) {
                    continue;
                }
                // A comma goes before every id except the first. For example, members a and b plus
                // one with no id give "a,b".
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(member.getMemberId());
            }
            // A collection with no usable ids sets memberIds to null instead of an empty string.
            this.memberIds = ids.length() == 0 ? null : ids.toString();
        }
    }

    /**
     * Fills a charge generated from this template: user, books, bill type, account, amount, memo
     * and image. The caller sets the charge type, type id and dates.
     */
    public void updateUserCharge(UserCharge charge) {
        // Member ids are not written to the charge here, so the caller must build the charge's
        // member shares itself.
        charge.setUser(user);
        charge.setBooksId(booksId);
        charge.setBillId(billId);
        charge.setFundAccount(fundAccount);
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setImgUrl(imageUrl);
        // A template without a loaded bill type leaves the charge's existing bill type in place.
        if (userBillType != null) {
            charge.setUserBillType(userBillType);
        }
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getbillId() {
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(String memberIds) {
        this.memberIds = memberIds;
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

    public UserBillType getUserBillType() {
        return userBillType;
    }

    public void setUserBillType(UserBillType userBillType) {
        this.userBillType = userBillType;
    }

    @Override
    public String toString() {
        // Lists only the id, bill, money, cycle, start date and state, leaving out the user,
        // account, memo and member ids.
        return "AutoConfig{" +
                "configId='" + configId + '\'' +
                ", billId='" + billId + '\'' +
                ", money=" + money +
                ", cycle=" + cycle +
                ", date=" + date +
                ", state=" + state +
                '}';
    }
}
