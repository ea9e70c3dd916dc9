/*
 * Immutable event reporting only whether the data merge succeeded.
 */
package com.lormevio.accounting.event;

/**
 * 数据合并结果
 */
public class MergeDataEvent {

    public final boolean success;

    public MergeDataEvent(boolean success) {
        this.success = success;
    }
}
