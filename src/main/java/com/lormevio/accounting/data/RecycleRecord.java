package com.lormevio.accounting.data;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.UserCharge;

/**
 * One recycle-bin entry with what the bin screen shows for it. Only the RecycleBin is set at
 * construction; the entity it points to (charge, fund account or books type) and the details are
 * filled by RecycleBinManager according to the entry's type. The accessor names are the ones the
 * bin list uses; what each holds is noted on its field.
 */
public class RecycleRecord {

    private RecycleBin recycleBin;
    private UserCharge userCharge;
    private BooksType booksType;
    private FundAccount fundAccount;

    /** Charge entry: name of the books (or share books) the charge belongs to. */
    private String booksName;
    /** Charge entry: whether those books are share books. */
    private boolean shareBooks;
    /** Charge entry: names of the members the charge is split between ("我" when none). */
    private String memberNames;

    /** Fund account or books type entry: number of charges deleted with it. */
    private long chargeCount;
    /** Fund account entry: number of loans deleted with it. */
    private long loanCount;
    /** Fund account or books type entry: number of recurring-charge configs deleted with it. */
    private long autoConfigCount;
    /** Fund account entry: number of reminders deleted with it. */
    private long remindCount;
    /** Fund account entry: number of recurring transfers deleted with it. */
    private long transferCount;
    /** Books type entry: number of budgets of the books. */
    private long budgetCount;

    /** The date the entry went into the bin, formatted for display. */
    private String note;

    public RecycleRecord(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
    }

    public RecycleBin getRecycleBin() {
        return recycleBin;
    }

    public void setRecycleBin(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
    }

    public UserCharge getUserCharge() {
        return userCharge;
    }

    public void setUserCharge(UserCharge userCharge) {
        this.userCharge = userCharge;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    public String getDeleteTime() {
        return booksName;
    }

    public void setDeleteTime(String booksName) {
        this.booksName = booksName;
    }

    public boolean getSyncTime() {
        return shareBooks;
    }

    public void setSyncTime(boolean shareBooks) {
        this.shareBooks = shareBooks;
    }

    public String getModifyTime() {
        return memberNames;
    }

    public void setModifyTime(String memberNames) {
        this.memberNames = memberNames;
    }

    public long getExtra() {
        return chargeCount;
    }

    public void setExtra(long chargeCount) {
        this.chargeCount = chargeCount;
    }

    public long getUpdateTime() {
        return loanCount;
    }

    public void setUpdateTime(long loanCount) {
        this.loanCount = loanCount;
    }

    public long getChargeTime() {
        return autoConfigCount;
    }

    public void setChargeTime(long autoConfigCount) {
        this.autoConfigCount = autoConfigCount;
    }

    public long getSyncId() {
        return remindCount;
    }

    public void setSyncId(long remindCount) {
        this.remindCount = remindCount;
    }

    public long getTransferCount() {
        return transferCount;
    }

    public void setTransferCount(long transferCount) {
        this.transferCount = transferCount;
    }

    public long getRowId() {
        return budgetCount;
    }

    public void setRowId(long budgetCount) {
        this.budgetCount = budgetCount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
