/*
 * Carries the affected auto-bookkeeping config and the change type; both fields are final, so an
 * event cannot change after it is posted.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.AutoConfig;

/**
 * 自动记账配置变更，type 0 新增，1 修改，2 删除
 */
public class AccountEvent {

    public final AutoConfig config;
    public final int type;

    public AccountEvent(AutoConfig config, int type) {
        this.config = config;
        this.type = type;
    }
}
