/*
 * Getters only; before the fields are filled, attended reads false and attentionCount reads 0.
 */
package com.lormevio.accounting.data;

/**
 * 关注/取消关注话题后的状态
 */
@JsonObject
public class AttentionResult {
    private boolean attended;
    private int attentionCount;

    public boolean isAttended() {
        return attended;
    }

    public int getAttentionCount() {
        return attentionCount;
    }
}
