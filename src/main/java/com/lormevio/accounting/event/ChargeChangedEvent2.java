/*
 * Immutable event with a change type and an optional ExpenseProject. The one-argument constructor
 * passes null for the project.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.ExpenseProject;

/**
 * 报销项目/报销账单变更，type 1 项目变更，2 账单新增或修改，3 账单删除，4 报销完成
 */
public class ChargeChangedEvent2 {

    public final int type;
    public final ExpenseProject project;

    public ChargeChangedEvent2(int type) {
        this(type, null);
    }

    public ChargeChangedEvent2(int type, ExpenseProject project) {
        this.type = type;
        this.project = project;
    }
}
