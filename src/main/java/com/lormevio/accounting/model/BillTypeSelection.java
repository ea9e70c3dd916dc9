/*
 * Carries an immutable pair of a bill type and an integer position, both fixed when the object is
 * built.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.UserBillType;

/**
 * 账单类型选择
 */
public class BillTypeSelection {

    public final UserBillType billType;
    public final int position;

    public BillTypeSelection(UserBillType billType, int position) {
        this.billType = billType;
        this.position = position;
    }
}
