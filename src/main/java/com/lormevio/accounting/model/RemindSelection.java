/*
 * Pairs a reminder with an integer position; both fields are final and set only by the
 * constructor.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.Remind;

/**
 * 提醒信息序列
 */
public class RemindSelection {

    public final Remind remind;
    public final int position;

    public RemindSelection(Remind remind, int position) {
        this.remind = remind;
        this.position = position;
    }
}
