package com.lormevio.accounting.model;

/**
 * 返回码： 返回信息
 */
public class ResultText {

    /**
     * Immutable; message is null when only a code is given.
     */
    public final int code;
    public final String message;
    /**
     * The fixed finance product the code is about (the same value as message).
     */
    public final String productId;

    /**
     * Code-only form; message stays null.
     */
    public ResultText(int code) {
        this.code = code;
        this.message = null;
        this.productId = null;
    }

    public ResultText(int code, String message) {
        this.code = code;
        this.message = message;
        this.productId = message;
    }
}
