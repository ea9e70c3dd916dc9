/*
 * Holds an immutable boolean paired with a message string, both set once in the constructor.
 */
package com.lormevio.accounting.model;

/**
 * 带标示和消息
 */
public class FlagMessage {
    public final boolean flag;
    public final String message;

    public FlagMessage(boolean flag, String message) {
        this.flag = flag;
        this.message = message;
    }
}
