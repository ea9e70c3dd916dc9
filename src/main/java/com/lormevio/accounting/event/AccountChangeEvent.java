/*
 * Immutable event holding a fund account, which may be null, and an int change type, both fixed at
 * construction.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

/**
 * 资金账户变更，type 1 修改，2 删除；account 为 null 表示不确定是哪个账户
 */
public class AccountChangeEvent {

    public final FundAccount account;
    public final int type;

    public AccountChangeEvent(FundAccount account, int type) {
        this.account = account;
        this.type = type;
    }
}
