/*
 * Immutable event carrying just the int type of change.
 */
package com.lormevio.accounting.event;

/**
 * 转账周期变更，type 0 新增，1 修改，2 删除
 */
public class CycleChangedEvent {

    public final int type;

    public CycleChangedEvent(int type) {
        this.type = type;
    }
}
