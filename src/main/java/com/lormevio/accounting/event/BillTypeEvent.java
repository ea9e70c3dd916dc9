/*
 * Immutable event built in one of two forms. Given a chosen UserBillType, user is null and both
 * flags are false. Given a User, the type is null and both flags are true.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;

/**
 * 收支类别变更；reload/refresh 为 true 时重新读取类别
 */
public class BillTypeEvent {

    public final UserBillType userBillType;
    public final User user;
    public final boolean reload;
    public final boolean refresh;

    /**
     * 选中了一个类别
     */
    public BillTypeEvent(UserBillType userBillType) {
        this.userBillType = userBillType;
        this.user = null;
        this.reload = false;
        this.refresh = false;
    }

    /**
     * 用户切换后类别需要重新读取
     */
    public BillTypeEvent(User user) {
        this.userBillType = null;
        this.user = user;
        this.reload = true;
        this.refresh = true;
    }
}
