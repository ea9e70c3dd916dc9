/*
 * Describes one payment account as an ORMLite row in bk_fund_info, a Gson JSON object for sync and
 * an Android Parcel. Accounts can nest: the parent and the owning user are ORMLite foreign
 * objects, transient for Gson, and their ids travel in JSON through parentId and userId.
 * updateForeignId moves those objects into the id strings and clears them, and restoreForeignId
 * builds id-only objects back, so the two calls bracket any JSON work. Several getters normalise
 * stored values, turning the text order into an int and adding a leading # to gradient colors.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * 支付账号
 */
@DatabaseTable(tableName = "bk_fund_info")
public class FundAccount implements Parcelable, IForeign {

    /**
     * Column names, reused as the JSON keys of the matching fields; itype is a column only, since
     * type is transient.
     */
    public static final String C_FUND_ID = "cfundid";
    public static final String C_ACCOUNT_NAME = "cacctname";
    public static final String C_ACCOUNT_MEMO = "cmemo";
    public static final String C_ICON = "cicoin";
    public static final String C_PARENT = "cparent";
    public static final String C_USER_ID = "cuserid";
    public static final String C_COLOR = "ccolor";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_OPERATOR_TYPE = "operatortype";
    @Since(1.3)
    public static final String C_ORDER = "iorder";
    public static final String C_VERSION = "iversion";
    public static final String C_START_COLOR = "cstartcolor";
    public static final String C_END_COLOR = "cendcolor";
    @Since(1.7)
    public static final String C_DISPLAY = "idisplay";
    @Since(2.6)
    public static final String C_TYPE = "itype";

    /**
     * 支出
     */
    public static final String TYPE_OUT = "1";
    /**
     * 收入
     */
    public static final String TYPE_IN = "0";

    @StringDef({TYPE_IN, TYPE_OUT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE {
    }


    /**
     * 支付账号Id
     */
    @SerializedName("cfundid")
    @DatabaseField(columnName = C_FUND_ID, id = true)
    private String fundId;

    /**
     * 支付账号名
     */
    @SerializedName("cacctname")
    @DatabaseField(columnName = C_ACCOUNT_NAME)
    private String accountName;

    /**
     * 支付账号备注
     */
    @SerializedName("cmemo")
    @DatabaseField(columnName = C_ACCOUNT_MEMO)
    private String accountMemo;

    /**
     * 图标
     */
    @SerializedName("cicoin")
    @DatabaseField(columnName = C_ICON)
    private String icon;

    /**
     * Id strings with no column that carry the parent and user ids in JSON; see updateForeignId
     * and restoreForeignId.
     */
    @SerializedName("cparent")
    private String parentId;
    @SerializedName("cuserid")
    private String userId;

    /**
     * Through foreignAutoRefresh, ORMLite loads the parent's full row on query, while user gets
     * only its id filled in.
     */
    @DatabaseField(columnName = C_PARENT, canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount parent;

    @DatabaseField(columnName = C_USER_ID, canBeNull = true, foreign = true)
    private transient User user;

    /**
     * 支付账号颜色
     */
    @SerializedName("ccolor")
    @DatabaseField(columnName = C_COLOR)
    private String color;

    /**
     * 数据更新时间
     */
    @SerializedName("cwritedate")
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    /**
     * 操作类型
     */
    @SerializedName("operatortype")
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * Kept as text with a column default of 0; getOrder and setOrder convert it to and from int.
     */
    @SerializedName(C_ORDER)
    @DatabaseField(columnName = C_ORDER, defaultValue = "0")
    private String order;

    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    /**
     * 账户类型
     */
    @DatabaseField(columnName = C_TYPE)
    private transient String type;

    @SerializedName(C_START_COLOR)
    @DatabaseField(columnName = C_START_COLOR)
    private String startColor;

    @SerializedName(C_END_COLOR)
    @DatabaseField(columnName = C_END_COLOR)
    private String endColor;

    /**
     * Values for isDisplay; a new object starts at DISPLAY_YES and the column defaults to 1.
     */
    public static final int DISPLAY_NO = 0;
    public static final int DISPLAY_YES = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({DISPLAY_NO, DISPLAY_YES})
    public @interface DISPLAY {
    }

    /**
     * 是否是展示状态
     */
    @DatabaseField(columnName = C_DISPLAY, defaultValue = "1")
    @SerializedName(C_DISPLAY)
    private int isDisplay = DISPLAY_YES;

    public FundAccount() {
    }

    /**
     * Reads in the same order writeToParcel writes. updateTime, parentId and userId are not in the
     * parcel and come back null. The parent is read recursively with this class's loader, so a
     * whole chain of parents is rebuilt.
     */
    protected FundAccount(Parcel in) {
        fundId = in.readString();
        accountName = in.readString();
        accountMemo = in.readString();
        icon = in.readString();
        parent = in.readParcelable(getClass().getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        color = in.readString();
        order = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        isDisplay = in.readInt();
        startColor = in.readString();
        endColor = in.readString();
        type = in.readString();
    }

    public static final Creator<FundAccount> CREATOR = new Creator<FundAccount>() {
        @Override
        public FundAccount createFromParcel(Parcel in) {
            return new FundAccount(in);
        }

        @Override
        public FundAccount[] newArray(int size) {
            return new FundAccount[size];
        }
    };

    /**
     * The parent is written as a nested parcelable, so its own parent and user go with it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fundId);
        dest.writeString(accountName);
        dest.writeString(accountMemo);
        dest.writeString(icon);
        dest.writeParcelable(parent, flags);
        dest.writeParcelable(user, flags);
        dest.writeString(color);
        dest.writeString(order);
        dest.writeLong(version);
        dest.writeInt(operationType);
        dest.writeInt(isDisplay);
        dest.writeString(startColor);
        dest.writeString(endColor);
        dest.writeString(type);
    }

    /**
     * Copies the parent and user ids into their strings and then clears both objects, so getParent
     * and getUser return null until restoreForeignId runs.
     */
    @Override
    public void updateForeignId() {
        parentId = parent == null ? null : parent.getFundId();
        userId = user == null ? null : user.getUserId();
        parent = null;
        user = null;
    }

    @Override
    public void restoreForeignId() {
        // A parentId holding the text null counts as no parent, as does a real null; userId is
        // checked only for null.
        parent = parentId != null && !"null".equals(parentId) ? new FundAccount(parentId) : null;
        user = userId != null ? new User(userId) : null;
    }

    /**
     * Builds an id-only account, as restoreForeignId does for links.
     */
    public FundAccount(String fundId) {
        this.fundId = fundId;
    }

    /**
     * Base constructor that the others chain to; isDisplay keeps DISPLAY_YES, and type and order
     * stay null unless a longer form sets them.
     */
    public FundAccount(String fundId, String accountName, String accountMemo, String icon, FundAccount
            parent, User user, String color) {
        this.fundId = fundId;
        this.accountName = accountName;
        this.accountMemo = accountMemo;
        this.icon = icon;
        this.parent = parent;
        this.user = user;
        this.color = color;
    }

    public FundAccount(String fundId, String accountName, String accountMemo, String icon, FundAccount parent, User user, String color, int isDisplay) {
        this(fundId, accountName, accountMemo, icon, parent, user, color);
        this.isDisplay = isDisplay;
    }

    public FundAccount(String fundId, String accountName, String accountMemo, String icon, FundAccount parent,
                       User user, String color, int isDisplay, String startColor, String endColor) {
        this(fundId, accountName, accountMemo, icon, parent, user, color, isDisplay);
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Sets type and order but not isDisplay or the gradient colors.
     */
    public FundAccount(String fundId, String accountName, String accountMemo, String icon, FundAccount parent, User user, String color, String type, String order) {
        this(fundId, accountName, accountMemo, icon, parent, user, color);
        this.type = type;
        this.order = order;
    }


    public String getFundId() {
        return fundId;
    }

    public void setFundId(String fundId) {
        this.fundId = fundId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountMemo() {
        return accountMemo;
    }

    public void setAccountMemo(String accountMemo) {
        this.accountMemo = accountMemo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public FundAccount getParent() {
        return parent;
    }

    public void setParent(FundAccount parent) {
        this.parent = parent;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Falls back to startColor when color is null or empty and returns it raw. With color empty
     * and startColor ff8800 this gives ff8800, while getStartColor gives #ff8800.
     */
    public String getColor() {
        return TextUtils.isEmpty(color) ? startColor : color;
    }

    public void setColor(String color) {
        this.color = color;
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

    /**
     * Null or empty text gives -1 and text such as 5 gives 5. Text that is not an integer makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int getOrder() {
        return TextUtils.isEmpty(order) ? -1 : Integer.valueOf(order);
    }

    /**
     * Stores the int as text, so setOrder(3) followed by getOrder() returns 3.
     */
    public void setOrder(int order) {
        this.order = String.valueOf(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getIsDisplay() {
        return isDisplay;
    }

    /**
     * The DISPLAY annotation lets lint flag any value other than DISPLAY_NO and DISPLAY_YES.
     */
    public void setIsDisplay(@DISPLAY int isDisplay) {
        this.isDisplay = isDisplay;
    }

    /**
     * Adds a leading # when missing: ff8800 becomes #ff8800, #ff8800 and null are returned
     * unchanged, and an empty string becomes #.
     */
    public String getStartColor() {
        return startColor == null || startColor.startsWith("#") ? startColor : "#" + startColor;
    }

    public void setStartColor(String startColor) {
        this.startColor = startColor;
    }

    /**
     * Uses the same # rule as getStartColor.
     */
    public String getEndColor() {
        return endColor == null || endColor.startsWith("#") ? endColor : "#" + endColor;
    }

    public void setEndColor(String endColor) {
        this.endColor = endColor;
    }

    public String getType() {
        return type;
    }

    /**
     * The TYPE annotation lets lint flag strings other than TYPE_IN and TYPE_OUT; type is
     * persisted and parcelled but left out of JSON because it is transient.
     */
    public void setType(@TYPE String type) {
        this.type = type;
    }


    /**
     * Credit-type account kinds (信用卡 "3", 蚂蚁花呗 "16"), whose charges run in bill periods;
     * takes the id of the account's parent type.
     */
    public static boolean isCreditTypeAccount(String parentFundId) {
        // Because equals is called on the literals, a null id returns false rather than throwing.
        return "3".equals(parentFundId) || "16".equals(parentFundId);
    }
}
