/*
 * Immutable event that carries only an int type code.
 */
package com.lormevio.accounting.event;

/**
 * 社区打卡/评论发布，type 0 发布成功
 */
public class ChargeEvent {

    public final int type;

    public ChargeEvent(int type) {
        this.type = type;
    }
}
