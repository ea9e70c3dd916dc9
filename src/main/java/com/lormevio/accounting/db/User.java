/*
 * Maps the bk_user table through ORMLite, serializes users with Gson under the column names, and
 * moves them between components as a Parcelable. The Parcel carries only the id, nickname, mobile
 * number, IMEI, real name, ID card, icon, version, operation type, userSource and signature, so
 * source, state, activeDate, updateTime and both foreign links come back null after unparceling.
 * The account book is reached through the linked UserExtra rather than a field of its own, which
 * makes a non-null userExtra a precondition for getBooksType and setBooksType. The older booksType
 * link has only a getter.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

@DatabaseTable(tableName = "bk_user")
public class User implements Parcelable {

    /**
     * Column names double as Gson keys, so each one fixes both the schema and the sync format.
     */
    public static final String C_USER_ID = "cuserid";
    public static final String C_USER_NAME = "cusername";
    public static final String C_IMEI = "cimei";
    public static final String C_MOBILE_NO = "cmobileno";
    public static final String C_REAL_NAME = "crealname";
    public static final String C_ID_CARD = "cidcard";
    @Deprecated
    public static final String C_FUND_PWD = "cfpwd";
    public static final String C_ICON = "cicon";
    public static final String C_STATE = "istate";
    public static final String C_SOURCE = "isource";
    public static final String C_ACTIVE_DATE = "cactivedate";
    public static final String C_UPDATE_TIME = "cwritedate";
    public static final String C_VERSION = "iversion";
    public static final String C_OPERATOR_TYPE = "operatortype";
    @Since(1.1)
    public static final String C_USER_SOURCE = "usersource";
    @Since(1.2)
    public static final String C_USER_SIGNATURE = "usersignature";
    @Since(1.4)
    @Deprecated
    public static final String C_BOOKS_ID = "booksType";
    @Since(1.8)
    public static final String C_USER_EXTRA = "userExtra";

    /**
     * Not referenced inside this class; they are plain string values for other code to compare
     * against.
     */
    public static final String ZHIFUBAO = "zhifubao";
    public static final String QQ = "qq";
    public static final String MOBILE = "mobile";

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
    /**
     * Primary key, assigned by the caller rather than generated.
     */
    @SerializedName(C_USER_ID)
    @DatabaseField(columnName = C_USER_ID, id = true)
    private String userId;         //用户ID
    @SerializedName(C_USER_NAME)
    @DatabaseField(columnName = C_USER_NAME)
    private String nickName;       //昵称
    @SerializedName(C_MOBILE_NO)
    @DatabaseField(columnName = C_MOBILE_NO)
    private String mobileNo;       //手机号
    /**
     * Boxed, so it stays null until set or loaded, and unlike the state column it has no database
     * default.
     */
    @SerializedName(C_SOURCE)
    @DatabaseField(columnName = C_SOURCE)
    private Integer source;            //注册来源
    @SerializedName(C_IMEI)
    @DatabaseField(columnName = C_IMEI)
    private String IMEI;           //IMEI码
    @SerializedName(C_REAL_NAME)
    @DatabaseField(columnName = C_REAL_NAME)
    private String realName;       //实名
    @SerializedName(C_ID_CARD)
    @DatabaseField(columnName = C_ID_CARD)
    private String IDCard;         //身份证号
    /**
     * Transient, so Gson never reads or writes it, and it is not parceled either; only the
     * database fills it.
     */
    @Deprecated
    @DatabaseField(columnName = C_FUND_PWD)
    private transient String fundPwd;   //资金密码
    @SerializedName(C_ICON)
    @DatabaseField(columnName = C_ICON)
    private String icon;       //头像
    /**
     * The column default is 0; the boxed field itself stays null until set or loaded.
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "0")
    private Integer state;
    /**
     * Has no SerializedName and is not transient, so Gson uses the field name activeDate as its
     * key instead of the column name.
     */
    @DatabaseField(columnName = C_ACTIVE_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date activeDate;       //激活日期
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;
    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;
    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;
    @SerializedName(C_USER_SOURCE)
    @DatabaseField(columnName = C_USER_SOURCE)
    private String userSource;
    @SerializedName(C_USER_SIGNATURE)
    @DatabaseField(columnName = C_USER_SIGNATURE)
    private String signature;
    /**
     * maxForeignAutoRefreshLevel 1 stops ORMLite from auto-refreshing foreign links nested inside
     * the loaded BooksType.
     */
    @Deprecated
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private transient BooksType booksType;

    /**
     * Loaded with the user through foreignAutoRefresh; transient, so Gson omits it, and not
     * parceled, so it is null after unparceling.
     */
    @DatabaseField(columnName = C_USER_EXTRA, foreign = true, foreignAutoRefresh = true)
    private transient UserExtra userExtra;

    public User() {
    }

    /**
     * True when either a mobile number or a nickname is present, with null and empty both counting
     * as missing; mobileNo and nickName both null give false, while any non-empty nickname alone
     * gives true.
     */
    public boolean isUserRegistered() {
        return !TextUtils.isEmpty(mobileNo) || !TextUtils.isEmpty(nickName);
    }

    /**
     * Creates an id-only user together with a UserExtra for the same id, so getBooksType and
     * setBooksType can be called on it without a database load.
     */
    public User(String userId) {
        this.userId = userId;
        this.userExtra = new UserExtra(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Deprecated
    public String getFundPwd() {
        return fundPwd;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface USER_SOURCE {

    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String imei) {
        IMEI = imei;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIDCard() {
        return IDCard;
    }

    public void setIDCard(String idCard) {
        IDCard = idCard;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Date getActiveDate() {
        return activeDate;
    }

    public void setActiveDate(Date activeDate) {
        this.activeDate = activeDate;
    }

    public String getUserSource() {
        return userSource;
    }

    public void setUserSource(String userSource) {
        this.userSource = userSource;
    }

    public String getUserSignature() {
        return signature;
    }

    public void setUserSignature(String signature) {
        this.signature = signature;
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

    @Deprecated
    @Nullable
    public BooksType getOldBooksType() {
        return booksType;
    }

    /**
     * Delegates to the UserExtra; with userExtra null, as after the no-arg or Parcel constructor,
     * this throws NullPointerException.
     */
    public AccountBook getBooksType() {
        return getUserExtra().getAccountBook();
    }

    /**
     * The book is kept on the UserExtra; this class has no field of its own for it.
     */
    public void setBooksType(AccountBook accountBook) {
        getUserExtra().setAccountBook(accountBook);
    }

    public UserExtra getUserExtra() {
        return userExtra;
    }

    public void setUserExtra(UserExtra userExtra) {
        this.userExtra = userExtra;
    }

    /**
     * Lists scalar fields only; userSource, signature, fundPwd and the foreign links are left out.
     */
    @Override
    public String toString() {
        return "User{" +
                "userId=" + userId +
                ", nickName='" + nickName + '\'' +
                ", mobileNo='" + mobileNo + '\'' +
                ", source=" + source +
                ", IMEI='" + IMEI + '\'' +
                ", realName='" + realName + '\'' +
                ", IDCard='" + IDCard + '\'' +
                ", icon='" + icon + '\'' +
                ", state=" + state +
                ", activeDate=" + activeDate +
                ", updateTime=" + updateTime +
                ", version=" + version +
                ", operationType=" + operationType +
                '}';
    }

    /**
     * Reads in the order writeToParcel writes; fields outside that list keep their Java defaults,
     * null for the boxed and object types.
     */
    protected User(Parcel in) {
        this.userId = in.readString();
        this.nickName = in.readString();
        this.mobileNo = in.readString();
        this.IMEI = in.readString();
        this.realName = in.readString();
        this.IDCard = in.readString();
        this.icon = in.readString();
        this.version = in.readLong();
        this.operationType = in.readInt();
        this.userSource = in.readString();
        this.signature = in.readString();
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.nickName);
        dest.writeString(this.mobileNo);
        dest.writeString(this.IMEI);
        dest.writeString(this.realName);
        dest.writeString(this.IDCard);
        dest.writeString(this.icon);
        dest.writeLong(this.version);
        dest.writeInt(this.operationType);
        dest.writeString(this.userSource);
        dest.writeString(this.signature);
    }

}
