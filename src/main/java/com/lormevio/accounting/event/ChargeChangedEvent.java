/*
 * Immutable event carrying only the int change type.
 */
package com.lormevio.accounting.event;

/**
 * 账单变更，type 0 新增，1 修改，2 删除
 */
public class ChargeChangedEvent {

    public final int type;

    public ChargeChangedEvent(int type) {
        this.type = type;
    }
}
