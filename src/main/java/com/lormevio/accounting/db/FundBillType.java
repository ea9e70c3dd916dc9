/*
 * Link row between a fund account and a bill category, mapped by ORMLite to bk_fund_bill_type. The
 * constructor fixes the account, user, book and bill; only updateTime can change later, and the
 * numeric id is filled in by ORMLite when the row is created, staying 0 before that.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 资金账户关联的账单类别：某账户下常用的一个类别（账户、用户、账本、类别id）。
 * billId 可为 "allin"/"allout"，表示该方向的所有类别。
 */
@DatabaseTable(tableName = "bk_fund_bill_type")
public class FundBillType {

    public static final String C_ID = "id";
    public static final String C_FUND_ID = "cfundid";
    public static final String C_USER_ID = "cuserid";
    public static final String C_BOOKS_ID = "cbooksid";
    public static final String C_BILL_ID = "cbillid";
    public static final String C_UPDATE_TIME = "cwritedate";

    /**
     * Auto-increment key; ORMLite writes the generated value back into this field on create.
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    private long id;

    /**
     * Stored as the account's id; foreignAutoRefresh makes ORMLite load the full FundAccount with
     * each row, at the cost of one extra query per row.
     */
    @DatabaseField(columnName = C_FUND_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private FundAccount fundAccount;

    @DatabaseField(columnName = C_USER_ID, canBeNull = false)
    private String userId;

    /**
     * The only link column that may be null.
     */
    @DatabaseField(columnName = C_BOOKS_ID)
    private String booksId;

    @DatabaseField(columnName = C_BILL_ID, canBeNull = false)
    private String billId;

    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    public FundBillType() {
    }

    public FundBillType(FundAccount fundAccount, String userId, String booksId, String billId) {
        this.fundAccount = fundAccount;
        this.userId = userId;
        this.booksId = booksId;
        this.billId = billId;
    }

    public long getId() {
        return id;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public String getUserId() {
        return userId;
    }

    public String getBooksId() {
        return booksId;
    }

    public String getBillId() {
        return billId;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }
}
