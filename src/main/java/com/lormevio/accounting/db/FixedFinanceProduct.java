/*
 * Describes one fixed-term finance product record in three forms kept in step: an ORMLite row in
 * bk_fixed_finance_product, a Gson JSON object for sync, and an Android Parcel. ORMLite stores the
 * links to the user, three fund accounts and a reminder as foreign objects. Gson skips those
 * transient objects and sends plain id strings and date strings in their place. Call
 * updateForeignId before serializing to JSON so the strings reflect the objects and dates. Call
 * restoreForeignId after parsing JSON so the objects and dates are rebuilt from the strings. The
 * parcel carries the objects and dates but none of those strings.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gson skips this class when it is configured with a version below 2.8.
 */
@Since(2.8)
@DatabaseTable(tableName = "bk_fixed_finance_product")
public class FixedFinanceProduct implements Parcelable, IForeign {

    /**
     * The id strings in this group have no database column and only carry the linked objects' ids
     * in JSON; updateForeignId fills them and restoreForeignId reads them.
     */
    @SerializedName("cremindid")
    private String remindId;
    @SerializedName("cuserid")
    private String userId;
    @SerializedName("cetargetfundid")
    private String eTargetFundId;
    /**
     * The product id is the table's primary key and is sent in JSON under the same name as its
     * column.
     */
    @SerializedName("cproductid")
    @DatabaseField(columnName = C_PRODUCT_ID, id = true)
    private String productId;

    /**
     * The linked objects are transient, so Gson leaves them out. ORMLite stores each one as its id
     * in the named column, and through foreignAutoRefresh it loads the full row when this product
     * is queried.
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true, foreignAutoRefresh = true)
    private transient User user;
    @DatabaseField(columnName = C_THISFUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount thisFund;
    @DatabaseField(columnName = C_TARGETFUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount targetFund;
    @DatabaseField(columnName = C_ETARGETFUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount eTargetFund;
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    private transient Remind remind;

    /**
     * Like remindId and the others above, these have no column and are filled from targetFund and
     * thisFund by updateForeignId.
     */
    @SerializedName("ctargetfundid")
    private String targetFundId;
    @SerializedName("cthisfundid")
    private String thisFudId;

    @SerializedName("cproductname")
    @DatabaseField(columnName = C_PRODUCT_NAME)
    private String name;
    @SerializedName("imoney")
    @DatabaseField(columnName = C_MONEY)
    private double money;
    @SerializedName("cmemo")
    @DatabaseField(columnName = C_MEMO)
    private String memo;
    @SerializedName("irate")
    @DatabaseField(columnName = C_RATE)
    private double rate;
    /**
     * Here and for timeType the column default is 1, but an object built with the constructors
     * starts at 0 until set.
     */
    @SerializedName("iratetype")
    @DatabaseField(columnName = C_RATE_TYPE, defaultValue = "1")
    private int rateType;
    @SerializedName("itime")
    @DatabaseField(columnName = C_TIME)
    private int time;
    @SerializedName("itimetype")
    @DatabaseField(columnName = C_TIME_TYPE, defaultValue = "1")
    private int timeType;
    @SerializedName("interesttype")
    @DatabaseField(columnName = C_INTEREST_TYPE)
    private int interestType;

    /**
     * Stored as a yyyy-MM-dd string, so any time of day is dropped when the row is saved and read
     * back as midnight; JSON carries this date through startDateForSync instead.
     */
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;

    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    /**
     * Text copies of startDate and endDate in yyyy-MM-dd form, written by updateForeignId and
     * parsed back by restoreForeignId.
     */
    @SerializedName("cstartdate")
    private String startDateForSync;
    @SerializedName("cenddate")
    private String endDateForSync;

    /**
     * The column default of 0 matches END_NO.
     */
    @SerializedName("isend")
    @DatabaseField(columnName = C_IS_END, defaultValue = "0")
    private int isEnd;

    /**
     * The format pattern keeps this value to the millisecond in the column.
     */
    @SerializedName("cwritedate")
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    @SerializedName("iversion")
    @DatabaseField(columnName = C_VERSION)
    private long version;

    @SerializedName("operatortype")
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operatorType;

    /**
     * Column names; each JSON key in the SerializedName annotations above matches one of them.
     */
    public static final String C_PRODUCT_ID = "cproductid";
    public static final String C_REMIND_ID = "cremindid";
    public static final String C_ETARGETFUND_ID = "cetargetfundid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_TARGETFUND_ID = "ctargetfundid";
    public static final String C_THISFUND_ID = "cthisfundid";

    public static final String C_PRODUCT_NAME = "cproductname";
    public static final String C_MONEY = "imoney";
    public static final String C_MEMO = "cmemo";
    public static final String C_RATE = "irate";
    public static final String C_RATE_TYPE = "iratetype";
    public static final String C_TIME = "itime";
    public static final String C_TIME_TYPE = "itimetype";
    public static final String C_INTEREST_TYPE = "interesttype";
    public static final String C_START_DATE = "cstartdate";
    public static final String C_END_DATE = "cenddate";
    public static final String C_IS_END = "isend";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";

    public FixedFinanceProduct() {
    }

    /**
     * Builds a product that holds only its id, for use as a reference.
     */
    public FixedFinanceProduct(String productId) {
        this.productId = productId;
    }

    /**
     * Copies each linked object's id into its plain string, using null where the object is absent.
     * It also formats the two dates as yyyy-MM-dd text so that a following Gson serialization
     * carries them. The objects themselves are left in place.
     */
    @Override
    public void updateForeignId() {
        userId = user == null ? null : user.getUserId();
        thisFudId = thisFund == null ? null : thisFund.getFundId();
        targetFundId = targetFund == null ? null : targetFund.getFundId();
        eTargetFundId = eTargetFund == null ? null : eTargetFund.getFundId();
        remindId = remind == null ? null : remind.getRemindId();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        startDateForSync = startDate == null ? null : format.format(startDate);
        endDateForSync = endDate == null ? null : format.format(endDate);
    }

    /**
     * Rebuilds the linked objects from the id strings after Gson parsing. Each is a new User,
     * FundAccount or Remind built from the id alone rather than a loaded row, and a null id gives
     * a null object.
     */
    @Override
    public void restoreForeignId() {
        user = userId == null ? null : new User(userId);
        thisFund = thisFudId == null ? null : new FundAccount(thisFudId);
        targetFund = targetFundId == null ? null : new FundAccount(targetFundId);
        eTargetFund = eTargetFundId == null ? null : new FundAccount(eTargetFundId);
        remind = remindId == null ? null : new Remind(remindId);

        // An empty or null date string gives a null date. A parse error leaves the block at once:
        // a start date already parsed stays set, and the failing date and any after it keep their
        // earlier values.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            startDate = TextUtils.isEmpty(startDateForSync) ? null :
                    format.parse(startDateForSync);
            endDate = TextUtils.isEmpty(endDateForSync) ? null :
                    format.parse(endDateForSync);
        } catch (Exception e) {

        }
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one side must be
     * made on the other. The id and date strings are not in the parcel and stay null here until
     * updateForeignId runs.
     */
    protected FixedFinanceProduct(Parcel in) {
        productId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        thisFund = in.readParcelable(FundAccount.class.getClassLoader());
        targetFund = in.readParcelable(FundAccount.class.getClassLoader());
        eTargetFund = in.readParcelable(FundAccount.class.getClassLoader());
        remind = in.readParcelable(Remind.class.getClassLoader());
        name = in.readString();
        money = in.readDouble();
        memo = in.readString();
        rate = in.readDouble();
        rateType = in.readInt();
        time = in.readInt();
        timeType = in.readInt();
        interestType = in.readInt();
        startDate = readDate(in);
        endDate = readDate(in);
        isEnd = in.readInt();
        updateTime = readDate(in);
        version = in.readLong();
        operatorType = in.readInt();
    }

    /**
     * Reads a millisecond time written by writeToParcel. A value of 0 maps to null, so a date
     * exactly at the epoch also comes back null.
     */
    private static Date readDate(Parcel in) {
        long value = in.readLong();
        return value == 0 ? null : new Date(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the linked objects as nested parcelables and each date as its millisecond time.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeParcelable(user, flags);
        dest.writeParcelable(thisFund, flags);
        dest.writeParcelable(targetFund, flags);
        dest.writeParcelable(eTargetFund, flags);
        dest.writeParcelable(remind, flags);
        dest.writeString(name);
        dest.writeDouble(money);
        dest.writeString(memo);
        dest.writeDouble(rate);
        dest.writeInt(rateType);
        dest.writeInt(time);
        dest.writeInt(timeType);
        dest.writeInt(interestType);
        // A null date is written as 0, which the parcel constructor reads back as null.
        dest.writeLong((startDate == null ? 0 : startDate.getTime()));
        dest.writeLong((endDate == null ? 0 : endDate.getTime()));
        dest.writeInt(isEnd);
        dest.writeLong((updateTime == null ? 0 : updateTime.getTime()));
        dest.writeLong(version);
        dest.writeInt(operatorType);
    }

    /**
     * Android uses this to rebuild products from a Parcel through the protected constructor.
     */
    public static final Creator<FixedFinanceProduct> CREATOR = new Creator<FixedFinanceProduct>() {
        @Override
        public FixedFinanceProduct createFromParcel(Parcel in) {
            return new FixedFinanceProduct(in);
        }

        @Override
        public FixedFinanceProduct[] newArray(int size) {
            return new FixedFinanceProduct[size];
        }
    };

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public FundAccount getThisFund() {
        return thisFund;
    }

    public void setThisFund(FundAccount thisFund) {
        this.thisFund = thisFund;
    }

    public FundAccount getTargetFund() {
        return targetFund;
    }

    public void setTargetFund(FundAccount targetFund) {
        this.targetFund = targetFund;
    }

    public FundAccount getETargetFund() {
        return eTargetFund;
    }

    public void setETargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    public Remind getRemind() {
        return remind;
    }

    public void setRemind(Remind remind) {
        this.remind = remind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public int getRateType() {
        return rateType;
    }

    public void setRateType(int rateType) {
        this.rateType = rateType;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public int getInterestType() {
        return interestType;
    }

    public void setInterestType(int interestType) {
        this.interestType = interestType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getIsEnd() {
        return isEnd;
    }

    public void setIsEnd(int isEnd) {
        this.isEnd = isEnd;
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

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    /**
     * Values for isEnd, checked at compile time by the IsEnd annotation.
     */
    public static final int END_NO = 0;
    public static final int END_YES = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({END_NO, END_YES})
    public @interface IsEnd {
    }

    /**
     * Values accepted where the InterestType annotation is applied.
     */
    public static final int ONE_TIME = 0;
    public static final int EVERY_DAY = 1;

    /**
     * Period units listed by the RateTimeType annotation.
     */
    public static final int TYPE_DAY = 0;

    public static final int TYPE_MONTH = 1;

    public static final int TYPE_YEAR = 2;


    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ONE_TIME, EVERY_DAY})
    public @interface InterestType {
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_DAY, TYPE_MONTH, TYPE_YEAR})
    public @interface RateTimeType {

    }


}
