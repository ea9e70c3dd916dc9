package com.lormevio.accounting.data;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.RecycleBin;
import com.lormevio.accounting.db.UserCharge;

/**
 * Holds one recycle-bin entry plus the charge, books type and fund account it refers to. Only the
 * RecycleBin is set at construction. The other references stay null until a setter fills them, so
 * callers must check them before use.
 */
@SuppressWarnings("unused")
public class RecycleRecord {
    private UserCharge userCharge;
    private RecycleBin recycleBin;
    private BooksType booksType;
    private FundAccount fundAccount;
    /**
     * The time fields are plain longs with no unit or epoch fixed here, and each defaults to 0
     * until set. A value of 0 therefore cannot be told apart from "never set".
     */
    private long chargeTime;
    private long updateTime;
    private long deleteTime;
    private long syncTime;
    private long modifyTime;

    /**
     * The remaining fields are independent of the linked objects above. Nothing here keeps them in
     * step with the RecycleBin or the UserCharge.
     */
    private String extra;
    private boolean deleted;
    private String syncId;
    private String note;
    /**
     * Defaults to 0 until setRowId is called.
     */
    private long rowId;

    /**
     * The constructor does not check recycleBin, so a null RecycleBin is accepted and returned
     * as-is by getRecycleBin.
     */
    public RecycleRecord(RecycleBin recycleBin) {
        this.recycleBin = recycleBin;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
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

    public long getChargeTime() {
        return chargeTime;
    }

    public void setChargeTime(long chargeTime) {
        this.chargeTime = chargeTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getSyncId() {
        return syncId;
    }

    public void setSyncId(String syncId) {
        this.syncId = syncId;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
}
