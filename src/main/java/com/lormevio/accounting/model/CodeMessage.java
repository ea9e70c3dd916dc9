/*
 * Holds an immutable integer code together with its message text, both set once in the
 * constructor.
 */
package com.lormevio.accounting.model;

/**
 * 返回码消息
 */
public class CodeMessage {
    public final int code;
    public final String message;

    public CodeMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
