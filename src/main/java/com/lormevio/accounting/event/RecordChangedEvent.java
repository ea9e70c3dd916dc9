/*
 * Immutable event carrying a single int change type code.
 */
package com.lormevio.accounting.event;

/**
 * 记账记录变更，changeType 0 新增，1 修改，2 删除
 */
public class RecordChangedEvent {

    public final int changeType;

    public RecordChangedEvent(int changeType) {
        this.changeType = changeType;
    }
}
