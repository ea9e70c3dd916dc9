/*
 * Wraps a single bill type that may be null and can be replaced later through setBillType, so one
 * holder can be passed around while its content changes.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.UserBillType;

public class BillTypeHolder {

    private UserBillType billType;

    public BillTypeHolder(@android.support.annotation.Nullable UserBillType billType) {
        this.billType = billType;
    }

    @android.support.annotation.Nullable
    public UserBillType getBillType() {
        return billType;
    }

    public void setBillType(UserBillType billType) {
        this.billType = billType;
    }
}
