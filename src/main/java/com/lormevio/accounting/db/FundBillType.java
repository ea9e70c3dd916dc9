package com.lormevio.accounting.db;

/**
 * 资金账户关联的账单类别：某账户下常用的一个类别（账户、用户、账本、类别id）。
 */
public class FundBillType {

    private FundAccount fundAccount;

    private String userId;

    private String booksId;

    private String billId;

    public FundBillType() {
    }

    public FundBillType(FundAccount fundAccount, String userId, String booksId, String billId) {
        this.fundAccount = fundAccount;
        this.userId = userId;
        this.booksId = booksId;
        this.billId = billId;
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
}
