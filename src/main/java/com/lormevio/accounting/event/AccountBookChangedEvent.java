/*
 * Event for a changed account book: a fixed user plus three public mutable flags, all true until
 * the poster clears them.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * 账本数据变更
 */
public class AccountBookChangedEvent {

    public final User user;
    /**
     * 资金账户需要重新读取
     */
    public boolean needRefresh = true;
    /**
     * 记账起始日期等需要重新计算
     */
    public boolean needReload = true;
    public boolean refresh = true;

    public AccountBookChangedEvent(User user) {
        this.user = user;
    }
}
