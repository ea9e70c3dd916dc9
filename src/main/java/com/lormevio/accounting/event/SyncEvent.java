/*
 * Immutable event pairing the sync result state with a user id.
 */
package com.lormevio.accounting.event;

/**
 * 同步结果，state 1 成功，其它为失败
 */
public class SyncEvent {

    public final int state;
    public final String userId;

    public SyncEvent(int state, String userId) {
        this.state = state;
        this.userId = userId;
    }
}
