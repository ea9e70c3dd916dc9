/*
 * Represents one charge record read from the database through ORMLite, with each annotated field
 * bound to a named column. It also carries the record between Android components as a Parcelable.
 * createRawRowMapper builds a mapper that turns raw query rows into instances using the same
 * annotations. sequence, organizeType and viewType have no column and live only in memory. The
 * source and transfer getters derive their values from chargeType, itemId and billId.
 */
package com.lormevio.accounting.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lormevio.accounting.db.DBHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.RawRowMapperImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;

public class ChargeItemData implements Parcelable, com.lormevio.accounting.data.expense.ExpenseItem {
    /**
     * Stored as a 'yyyy-MM-dd' string, so any time of day is dropped when the record is written.
     */
    @DatabaseField(columnName = "cbilldate", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date billDate;
    @DatabaseField(columnName = "ichargeid")
    private String chargeId;
    @DatabaseField(columnName = "imoney")
    private double money;
    @DatabaseField(columnName = "cname")
    private String name;
    @DatabaseField(columnName = "cicoin")
    private String icon;
    @DatabaseField(columnName = "thumburl")
    private String thumbUrl;
    @DatabaseField(columnName = "cmemo")
    private String memo;
    @DatabaseField(columnName = "ccolor")
    private String color;
    /**
     * Persisted as a single character using the 'tf' format: the first character means true and
     * the second means false.
     */
    @DatabaseField(columnName = "icustom", dataType = DataType.BOOLEAN_CHAR, format = "tf")
    private boolean custom;
    @DatabaseField(columnName = "cwritedate")
    private String writeDate;
    @DatabaseField(columnName = "ichargetype")
    private int chargeType;
    @DatabaseField(columnName = "cid")
    private String itemId;
    @DatabaseField(columnName = "cbooksid")
    private String booksId;
    @DatabaseField(columnName = "itype")
    private int type;
    @DatabaseField(columnName = "cbillid")
    private String billId;
    @DatabaseField(columnName = "cdetaildate")
    private String detailDate;
    @DatabaseField(columnName = "cmark")
    private String mark;
    @DatabaseField(columnName = "cuserid")
    private String userId;

    private int sequence;

    /**
     * 整理分类 (0 未整理，1~3 三种整理结果)，不是数据库列。
     */
    private int organizeType;
    // dummy constructor for ormlite
    public ChargeItemData() {

    }

    public static RawRowMapper<ChargeItemData> createRawRowMapper(Context context) throws SQLException {
        ConnectionSource connectionSource = DBHelper.getInstance(context).getConnectionSource();

        // anonymous subclass because BaseDaoImpl's constructors are protected
        BaseDaoImpl<ChargeItemData, String> chargeItemDataDao = new BaseDaoImpl<ChargeItemData, String>(connectionSource, ChargeItemData.class) {
        };
        return new RawRowMapperImpl<>(chargeItemDataDao.getTableInfo());
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later read. billDate, writeDate, booksId,
     * organizeType and viewType are not part of the Parcel, so an instance rebuilt here has them
     * at null or 0.
     */
    protected ChargeItemData(Parcel in) {
        chargeId = in.readString();
        money = in.readDouble();
        name = in.readString();
        icon = in.readString();
        thumbUrl = in.readString();
        memo = in.readString();
        type = in.readInt();
        color = in.readString();
        // The boolean arrives as a one-element array because writeToParcel writes it with
        // writeBooleanArray; the array length must be 1 to match.
        boolean[] bs = new boolean[1];
        in.readBooleanArray(bs);
        custom = bs[0];
        chargeType = in.readInt();
        itemId = in.readString();
        billId = in.readString();
        sequence = in.readInt();
        detailDate = in.readString();
        mark = in.readString();
        userId = in.readString();
    }

    /**
     * Android uses this to recreate instances, and arrays of them, from a Parcel.
     */
    public static final Creator<ChargeItemData> CREATOR = new Creator<ChargeItemData>() {
        @Override
        public ChargeItemData createFromParcel(Parcel in) {
            return new ChargeItemData(in);
        }

        @Override
        public ChargeItemData[] newArray(int size) {
            return new ChargeItemData[size];
        }
    };

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getChargeId() {
        return chargeId;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public Date getBillDate() {
        return billDate;
    }

    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(String writeDate) {
        this.writeDate = writeDate;
    }

    public int getChargeType() {
        return chargeType;
    }

    public void setChargeType(int chargeType) {
        this.chargeType = chargeType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getDetailDate() {
        return detailDate;
    }

    public void setDetailDate(String detailDate) {
        this.detailDate = detailDate;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chargeId);
        dest.writeDouble(money);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(thumbUrl);
        dest.writeString(memo);
        dest.writeInt(type);
        dest.writeString(color);
        // Wrapped in a one-element array, which the Parcel constructor reads back with
        // readBooleanArray.
        dest.writeBooleanArray(new boolean[]{custom});
        dest.writeInt(chargeType);
        dest.writeString(itemId);
        dest.writeString(billId);
        dest.writeInt(sequence);
        dest.writeString(detailDate);
        dest.writeString(mark);
        dest.writeString(userId);
    }

    /**
     * 资金账户明细里的行类型，不是数据库列。
     */
    private int viewType;

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /** 流水来源类型 (ichargetype)：0 普通，2 借贷，5 转账，7 理财… */
    public int getSourceType() {
        return chargeType;
    }

    /** 流水来源记录的 id (cid)。 */
    public String getSourceId() {
        return itemId;
    }

    /**
     * 1 表示转账流水 (账单 3 转入 / 4 转出，来源为普通或转账)，否则 0。
     */
    public int getTransferFlag() {
        // Transfer bills have billId "3" or "4". With billId "3" and chargeType 5 the result is 1.
        // With billId "4" and chargeType 2, or billId "1" and chargeType 0, the result is 0.
        boolean transferBill = "3".equals(billId) || "4".equals(billId);
        return transferBill && (chargeType == 0 || chargeType == 4 || chargeType == 5) ? 1 : 0;
    }

    public int getOrganizeType() {
        return organizeType;
    }

    public void setOrganizeType(int organizeType) {
        this.organizeType = organizeType;
    }
}
