package com.lormevio.accounting.model;

/**
 * 返回信息： 返回码
 */
public class ResultCode {

    /**
     * Immutable; message is null when only a code is given.
     */
    public final int code;
    public final String message;

    /**
     * Code-only form; message stays null.
     */
    public ResultCode(int code) {
        this.code = code;
        this.message = null;
    }

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
