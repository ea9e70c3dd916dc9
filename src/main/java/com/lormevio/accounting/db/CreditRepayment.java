/*
 * Records one credit card repayment or instalment plan: the card, the repaying user, the repayment
 * month, the amount, the fee rate and the instalment count, stored in table bk_credit_repayment.
 * ORMLite sees the foreign objects and Date fields, and Gson sees string mirrors of them
 * (creditId, userId, applyDateForSync, repaymentMonthForSync). Call updateForeignId before Gson
 * serialization: it fills the mirrors and then clears the user and card links. Call
 * restoreForeignId after deserialization: it rebuilds stub links and parses the dates back. Parcel
 * carries the ORM side only, with none of the string mirrors.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 信用卡还款（分期）记录
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
@Since(1.9)
@DatabaseTable(tableName = "bk_credit_repayment")
public class CreditRepayment implements Parcelable, IForeign {

  // 静态常量
  public static final String C_REPAYMENT_ID = "crepaymentid";
  public static final String C_CARD_ID = "ccardid";
  public static final String C_USER_ID = "cuserid";
  public static final String C_REPAYMENT_MONTH = "crepaymentmonth";
  public static final String C_POUNDAGE_RATE = "ipoundagerate";
  public static final String C_REPAYMENT_MONEY = "repaymentmoney";
  public static final String C_APPLY_DATE = "capplydate";
  public static final String C_MEMO = "cmemo";
  public static final String C_INSTALMENT_COUNT = "iinstalmentcount";
  public static final String C_OPERATOR_TYPE = "operatortype";
  public static final String C_UPDATE_TIME = "cwritedate";
  public static final String C_VERSION = "iversion";

  // 基本字段
  @DatabaseField(id = true, columnName = C_REPAYMENT_ID)
  @SerializedName(C_REPAYMENT_ID)
  private String repaymentId;
  // The ccardid column refers to CreditExtra, whose key column is also ccardid, and the card is
  // loaded automatically.
  @DatabaseField(columnName = C_CARD_ID, foreign = true, foreignAutoRefresh = true)
  private transient CreditExtra creditExtra;
  @DatabaseField(columnName = C_USER_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
  private transient User user;
  // Stored as "yyyy-MM" text, so any day or time part is lost on save; transient, so Gson uses
  // repaymentMonthForSync.
  @DatabaseField(dataType = DataType.DATE_STRING, columnName = C_REPAYMENT_MONTH, format = "yyyy-MM")
  private transient Date repaymentMonth;
  @DatabaseField(columnName = C_POUNDAGE_RATE)
  @SerializedName(C_POUNDAGE_RATE)
  private double poundageRate;
  @DatabaseField(columnName = C_REPAYMENT_MONEY)
  @SerializedName(C_REPAYMENT_MONEY)
  private double repaymentMoney;
  // Stored as "yyyy-MM-dd" text, so any time of day is lost; Gson uses applyDateForSync.
  @DatabaseField(dataType = DataType.DATE_STRING, columnName = C_APPLY_DATE, format = "yyyy-MM-dd")
  private transient Date applyDate;
  @DatabaseField(columnName = C_MEMO)
  @SerializedName(C_MEMO)
  private String memo;
  @DatabaseField(columnName = C_INSTALMENT_COUNT)
  @SerializedName(C_INSTALMENT_COUNT)
  private int instalmentCount;
  @DatabaseField(columnName = C_OPERATOR_TYPE)
  @SerializedName(C_OPERATOR_TYPE)
  private int operatorType;
  @DatabaseField(dataType = DataType.DATE_STRING, columnName = C_UPDATE_TIME, format = "yyyy-MM-dd HH:mm:ss.SSS")
  @SerializedName(C_UPDATE_TIME)
  private Date writeDate;
  @DatabaseField(columnName = C_VERSION)
  @SerializedName(C_VERSION)
  private long version;

  // 服务器字段
  @SerializedName(C_REPAYMENT_MONTH)
  private String repaymentMonthForSync;
  @SerializedName(C_CARD_ID)
  private String creditId;
  @SerializedName(C_USER_ID)
  private String userId;
  @SerializedName(C_APPLY_DATE)
  private String applyDateForSync;


  public CreditRepayment() {
  }

  public CreditRepayment(String repaymentId) {
    this.repaymentId = repaymentId;
  }


  // Reads fields in exactly the order writeToParcel writes them. Dates go through
  // readSerializable, so a null Date stays null.
  protected CreditRepayment(Parcel in) {
    repaymentId = in.readString();
    creditExtra = in.readParcelable(CreditExtra.class.getClassLoader());
    user = in.readParcelable(User.class.getClassLoader());
    instalmentCount = in.readInt();
    repaymentMoney = in.readDouble();
    poundageRate = in.readDouble();
    applyDate = (Date) in.readSerializable();
    memo = in.readString();
    repaymentMonth = (Date) in.readSerializable();
    operatorType = in.readInt();
    writeDate = (Date) in.readSerializable();
    version = in.readLong();
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(repaymentId);
    // Nests the card's own Parcel form, which carries its fund account, so getCreditId still works
    // on the copy.
    dest.writeParcelable(creditExtra, flags);
    dest.writeParcelable(user, flags);
    dest.writeInt(instalmentCount);
    dest.writeDouble(repaymentMoney);
    dest.writeDouble(poundageRate);
    dest.writeSerializable(applyDate);
    dest.writeString(memo);
    dest.writeSerializable(repaymentMonth);
    dest.writeInt(operatorType);
    dest.writeSerializable(writeDate);
    dest.writeLong(version);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<CreditRepayment> CREATOR = new Creator<CreditRepayment>() {
    @Override
    public CreditRepayment createFromParcel(Parcel in) {
      return new CreditRepayment(in);
    }

    @Override
    public CreditRepayment[] newArray(int size) {
      return new CreditRepayment[size];
    }
  };


  @Override
  public void updateForeignId() {
    userId = (user == null) ? null : user.getUserId();
    // CreditExtra.getCreditId reads the card's fund account, so a card without one cannot be
    // handled here.
    creditId = (creditExtra == null) ? null : creditExtra.getCreditId();
    // Formats with Locale.CHINA, while restoreForeignId parses with the device default locale.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    // A null date becomes "", and restoreForeignId turns "" back into null, so null dates survive
    // a Gson round trip.
    applyDateForSync = applyDate == null ? "" : format.format(applyDate);
    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
    repaymentMonthForSync = repaymentMonth == null ? "" : format1.format(repaymentMonth);

    // Clears the links after their ids are copied, so this object has no user or card until
    // restoreForeignId runs, and a Parcel written in between carries null for both.
    user = null;
    creditExtra = null;
  }

  @Override
  public void restoreForeignId() {
    user = userId == null ? null : new User(userId);
    // A new CreditExtra starts with no fund account, and its getCreditId reads one, so the next
    // line attaches an account with the same id.
    creditExtra = creditId == null ? null : new CreditExtra(creditId);
    if (creditExtra != null) {
      creditExtra.setFundAccount(new FundAccount(creditId));
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
    // One try covers both parses, so a bad apply date also leaves repaymentMonth unparsed; each
    // field then keeps its earlier value, and the error is discarded.
    try {
      applyDate = TextUtils.isEmpty(applyDateForSync) ? null : format.parse(applyDateForSync);
      repaymentMonth = TextUtils.isEmpty(repaymentMonthForSync) ? null : format1.parse(repaymentMonthForSync);
    } catch (Exception ignored) {}
  }


  @SuppressWarnings({"unused", "RedundantSuppression"})
  public String getRepaymentId() {
    return repaymentId;
  }

  @SuppressWarnings("unused")
  public void setRepaymentId(String repaymentId) {
    this.repaymentId = repaymentId;
  }

  public CreditExtra getCreditExtra() {
    return creditExtra;
  }

  public void setCreditExtra(CreditExtra creditExtra) {
    this.creditExtra = creditExtra;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public int getInstalmentCount() {
    return instalmentCount;
  }

  public void setInstalmentCount(int instalmentCount) {
    this.instalmentCount = instalmentCount;
  }

  @SuppressWarnings("unused")
  public double getRepaymentMoney() {
    return repaymentMoney;
  }

  public void setRepaymentMoney(double repaymentMoney) {
    this.repaymentMoney = repaymentMoney;
  }

  @SuppressWarnings("unused")
  public double getPoundageRate() {
    return poundageRate;
  }

  public void setPoundageRate(double poundageRate) {
    this.poundageRate = poundageRate;
  }

  public Date getApplyDate() {
    return applyDate;
  }

  public void setApplyDate(Date applyDate) {
    this.applyDate = applyDate;
  }

  @SuppressWarnings("unused")
  public String getMemo() {
    return memo;
  }

  @SuppressWarnings("unused")
  public void setMemo(String memo) {
    this.memo = memo;
  }

  @SuppressWarnings("unused")
  public Date getRepaymentMonth() {
    return repaymentMonth;
  }

  @SuppressWarnings("unused")
  public void setRepaymentMonth(Date repaymentMonth) {
    this.repaymentMonth = repaymentMonth;
  }

  @SuppressWarnings("unused")
  public int getOperatorType() {
    return operatorType;
  }

  public void setOperatorType(int operatorType) {
    this.operatorType = operatorType;
  }

  @SuppressWarnings("unused")
  public Date getWriteDate() {
    return writeDate;
  }

  public void setWriteDate(Date writeDate) {
    this.writeDate = writeDate;
  }

  @SuppressWarnings("unused")
  public long getVersion() {
    return version;
  }

  public void setVersion(long version) {
    this.version = version;
  }

  // Returns the Gson mirror, which is set only by updateForeignId, by Gson or by setCreditId, not
  // read live from creditExtra.
  public String getCreditId() {
    return creditId;
  }

  @SuppressWarnings("unused")
  public void setCreditId(String creditId) {
    this.creditId = creditId;
  }
}
