/*
 * Thin subclass that forwards both constructors to event.BudgetChangedEvent unchanged, so any code
 * typed against the parent class also accepts this one.
 */
package com.lormevio.accounting.model;

/**
 * 预算变更，type 0 修改，1 新增，2 删除（与 event.BudgetChangedEvent 是同一个事件）
 */
public class BudgetChangedEvent extends com.lormevio.accounting.event.BudgetChangedEvent {

    public BudgetChangedEvent(int type) {
        super(type);
    }

    public BudgetChangedEvent(int type, String budgetId) {
        super(type, budgetId);
    }
}
