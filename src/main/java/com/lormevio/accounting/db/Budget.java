/*
 * Holds one budget in bk_user_budget: an amount for a week, month or year period, a reminder
 * threshold, and links to a user and a book set. ORMLite stores the foreign user and booksType
 * objects by id, but Gson skips them because they are transient. updateForeignId copies their ids
 * and the two period dates into plain string fields before serialization, and restoreForeignId
 * rebuilds id-only objects and dates from those strings afterwards, so the two calls must surround
 * any JSON round trip. The Parcel constructor and writeToParcel carry the same fields in the same
 * order, and copyMainDataFrom copies amounts and settings from another budget without touching
 * identity or dates.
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

@Since(1.1)
@DatabaseTable(tableName = "bk_user_budget")
public class Budget implements Parcelable, IForeign {

    public static final String C_BUDGET_ID = "ibid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BUDGET_MONEY = "imoney";
    public static final String C_TYPE = "itype";
    public static final String C_REMIND_MONEY = "iremindmoney";
    public static final String C_REMIND = "iremind";
    public static final String C_STATE = "istate";
    public static final String C_HAS_REMIND = "ihasremind";
    public static final String C_START_DATE = "csdate";
    public static final String C_END_DATE = "cedate";
    public static final String C_BILL_TYPE = "cbilltype";
    @Since(1.4)
    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_ADD_TIME = "ccadddate";
    public static final String C_SYNC_DATE = "cadddate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    @Since(1.6)
    public static final String C_LAST_DAY = "islastday";

    /**
     * REMIND_NO and REMIND_YES belong to the REMIND annotation, and REMIND_NONE and REMIND_ALREADY
     * belong to HAS_REMIND. Both pairs use 0 and 1, so only the annotation on a field tells them
     * apart.
     */
    public static final int STATE_NO = 0;
    public static final int STATE_YES = 1;

    public static final int TYPE_WEEK = 0;
    public static final int TYPE_MONTH = 1;
    public static final int TYPE_YEAR = 2;

    public static final int REMIND_NONE = 0;
    public static final int REMIND_ALREADY = 1;

    public static final int REMIND_NO = 0;
    public static final int REMIND_YES = 1;

    @IntDef({STATE_NO, STATE_YES})
    @Retention(RetentionPolicy.SOURCE)
    public @interface STATE {
    }

    @IntDef({REMIND_NO, REMIND_YES})
    @Retention(RetentionPolicy.SOURCE)
    public @interface REMIND {
    }

    @IntDef({REMIND_NONE, REMIND_ALREADY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface HAS_REMIND {
    }

    @IntDef({TYPE_WEEK, TYPE_MONTH, TYPE_YEAR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }

    @DatabaseField(columnName = C_BUDGET_ID, id = true)
    @SerializedName("ibid")
    private String budgetId;

    /**
     * transient keeps Gson from serializing the User object. ORMLite still stores its id in
     * cuserid, and canBeNull=false rejects a save without a user.
     */
    @DatabaseField(foreign = true, canBeNull = false, columnName = C_USER_ID)
    private transient User user;

    @DatabaseField(columnName = C_BILL_TYPE)
    @SerializedName("cbilltype")
    private String billType;

    @DatabaseField(columnName = C_BUDGET_MONEY)
    @SerializedName("imoney")
    private double budgetMoney;

    /**
     * The column default and the initializer are both 1, which is TYPE_MONTH.
     */
    @TYPE
    @DatabaseField(columnName = C_TYPE, defaultValue = "1")
    @SerializedName("itype")
    private int type = 1;

    @DatabaseField(columnName = C_REMIND_MONEY)
    @SerializedName("iremindmoney")
    private double remindMoney;

    /**
     * The column default of 1 applies only to rows inserted without this column. A budget built in
     * Java starts at 0 here and in isState until the setters are called.
     */
    @REMIND
    @DatabaseField(columnName = C_REMIND, defaultValue = "1")
    @SerializedName("iremind")
    private int isRemind;

    @STATE
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    @SerializedName("istate")
    private int isState;

    @HAS_REMIND
    @DatabaseField(columnName = C_HAS_REMIND, defaultValue = "0")
    @SerializedName("ihasremind")
    private int hasRemind;

    /**
     * Indexed and stored as yyyy-MM-dd text, so the time of day is dropped on save. The csdate and
     * cedate JSON keys are carried by the string fields startDateForSync and endDateForSync below.
     */
    @DatabaseField(index = true, columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;

    @DatabaseField(index = true, columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    @DatabaseField(columnName = C_ADD_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName("ccadddate")
    private Date addTime;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    @SerializedName("cwritedate")
    private Date updateTime;

    @DatabaseField(columnName = C_VERSION)
    @SerializedName("iversion")
    private long version;//版本号

    @DatabaseField(columnName = C_OPERATOR_TYPE)
    @SerializedName("operatortype")
    private int operationType;//操作方式

    /**
     * foreignAutoRefresh makes ORMLite load the full BooksType row whenever a budget is read.
     * transient keeps the object out of JSON, whose cbooksid key is carried by booksId instead.
     */
    @Since(1.4)
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true, foreignAutoRefresh = true, defaultValue = "0", index = true)
    private transient BooksType booksType;

    @SerializedName("islastday")
    @DatabaseField(columnName = C_LAST_DAY, defaultValue = "0")
    private int isLastDay;

    public static final Creator<Budget> CREATOR = new Creator<Budget>() {
        @Override
        public Budget createFromParcel(Parcel in) {
            return new Budget(in);
        }

        @Override
        public Budget[] newArray(int size) {
            return new Budget[size];
        }
    };

    /**
     * These are not database columns. The strings exist only for JSON; updateForeignId fills them
     * and restoreForeignId reads them.
     */
    @SerializedName("cuserid")
    private String userId;

    @SerializedName("cbooksid")
    private String booksId;

    @SerializedName("csdate")
    private String startDateForSync;
    @SerializedName("cedate")
    private String endDateForSync;

    /**
     * TYPE_MONTH matches the field initializer, so a new budget is monthly.
     */
    public Budget() {
        type = Budget.TYPE_MONTH;
    }

    public Budget(String budgetId) {
        type = Budget.TYPE_MONTH;
        this.budgetId = budgetId;
    }

    /**
     * The three int flags travel as one array, and readIntArray needs an array of the same length,
     * 3, as was written. Dates use 0 for null, so a date exactly at epoch 0 would come back as
     * null. userId, booksId and the two sync strings are not read from the parcel.
     */
    public Budget(Parcel in) {
        type = Budget.TYPE_MONTH;
        budgetId = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        budgetMoney = in.readDouble();
        type = in.readInt();
        remindMoney = in.readDouble();
        int[] temp = new int[3];
        in.readIntArray(temp);
        isRemind = temp[0];
        isState = temp[1];
        hasRemind = temp[2];
        long time = in.readLong();
        startDate = time == 0 ? null : new Date(time);
        time = in.readLong();
        endDate = time == 0 ? null : new Date(time);
        time = in.readLong();
        addTime = time == 0 ? null : new Date(time);
        time = in.readLong();
        updateTime = time == 0 ? null : new Date(time);
        version = in.readLong();
        operationType = in.readInt();
        billType = in.readString();
        booksType = in.readParcelable(BooksType.class.getClassLoader());
        isLastDay = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(budgetId);
        dest.writeParcelable(user, flags);
        dest.writeDouble(budgetMoney);
        dest.writeInt(type);
        dest.writeDouble(remindMoney);
        // Every write here must stay in step with the Parcel constructor, field by field.
        dest.writeIntArray(new int[]{isRemind, isState, hasRemind});
        dest.writeLong(startDate == null ? 0 : startDate.getTime());
        dest.writeLong(endDate == null ? 0 : endDate.getTime());
        dest.writeLong(addTime == null ? 0 : addTime.getTime());
        dest.writeLong(updateTime == null ? 0 : updateTime.getTime());
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeString(billType);
        dest.writeParcelable(booksType, flags);
        dest.writeInt(isLastDay);
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public void updateForeignId() {
        // Must run before Gson serializes this object, because user and booksType are transient
        // and their ids would otherwise be lost. Dates are formatted as yyyy-MM-dd with a fixed
        // locale, so the output does not depend on the device locale. A new formatter is built for
        // each call, so no SimpleDateFormat is shared between threads.
        this.userId = user == null ? null : user.getUserId();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        this.startDateForSync = startDate == null ? null : sdf.format(startDate);
        this.endDateForSync = endDate == null ? null : sdf.format(endDate);
        this.booksId = booksType == null ? null : booksType.getBooksId();
    }

    @Override
    public void restoreForeignId() {
        // Rebuilds user and booksType as objects holding only their ids; their other fields are
        // not loaded here. A null or empty date string gives a null date.
        user = userId == null ? null : new User(userId);
        booksType = booksId == null ? null : new BooksType(booksId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // If the start string fails to parse, neither date changes. If only the end string fails,
        // the start date has already been updated and the end date keeps its old value. In both
        // cases the exception is dropped without notice.
        try {
            Date temp = TextUtils.isEmpty(startDateForSync) ? null : sdf.parse(startDateForSync);
            startDate = temp;
            temp = TextUtils.isEmpty(endDateForSync) ? null : sdf.parse(endDateForSync);
            endDate = temp;
        } catch (Exception e) {
        }
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public int getType() {
        return type;
    }

    public void setType(@TYPE int type) {
        this.type = type;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartdate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public double getRemindMoney() {
        return remindMoney;
    }

    public void setRemindMoney(double remindMoney) {
        this.remindMoney = remindMoney;
    }

    public double getBudgetMoney() {
        return budgetMoney;
    }

    public void setBudgetMoney(double budgetMoney) {
        this.budgetMoney = budgetMoney;
    }

    public String getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(String budgetId) {
        this.budgetId = budgetId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    public int getState() {
        return isState;
    }

    public void setState(@STATE int isState) {
        this.isState = isState;
    }

    public int getRemind() {
        return isRemind;
    }

    public void setRemind(@REMIND int isRemind) {
        this.isRemind = isRemind;
    }

    public int getHasRemind() {
        return hasRemind;
    }

    public void setHasRemind(@HAS_REMIND int hasRemind) {
        this.hasRemind = hasRemind;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public int getIsLastDay() {
        return isLastDay;
    }

    public void setIsLastDay(int isLastDay) {
        this.isLastDay = isLastDay;
    }

    /**
     * Copies references, not clones, so this budget and the source then share the same User and
     * BooksType objects. budgetId, both dates, addTime, updateTime, version, operationType and
     * hasRemind are left as they were, so the target keeps its own identity and period.
     */
    public void copyMainDataFrom(Budget budget) {
        //主要数据保持一致
        user = budget.user;
        budgetMoney = budget.budgetMoney;
        remindMoney = budget.remindMoney;
        billType = budget.billType;
        type = budget.type;
        isLastDay = budget.isLastDay;
        booksType = budget.booksType;
        isState = budget.isState;
        isRemind = budget.isRemind;
    }
}
