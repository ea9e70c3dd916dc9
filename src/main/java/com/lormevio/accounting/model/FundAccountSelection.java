/*
 * Pairs an account with a position; the constructor copies that position into changeType, so the
 * two fields always hold the same number.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.FundAccount;

/**
 * 账户选择
 */
public class FundAccountSelection {

    public final FundAccount account;
    public final int position;
    /**
     * The same value as position: 1 changed, 2 deleted.
     */
    public final int changeType;

    public FundAccountSelection(FundAccount account, int position) {
        this.account = account;
        this.position = position;
        this.changeType = position;
    }
}
