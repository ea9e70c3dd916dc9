/*
 * Immutable event with a change type and an optional budget id. The one-argument constructor
 * leaves the id null.
 */
package com.lormevio.accounting.event;

/**
 * 预算变更，type 0 修改，1 新增，2 删除
 */
public class BudgetChangedEvent {

    public final int type;
    public final String budgetId;

    public BudgetChangedEvent(int type) {
        this(type, null);
    }

    public BudgetChangedEvent(int type, String budgetId) {
        this.type = type;
        this.budgetId = budgetId;
    }
}
