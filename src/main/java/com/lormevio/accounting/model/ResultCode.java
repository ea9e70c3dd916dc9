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
     * The loan the code is about (the same value as message), null when only a code is given.
     */
    public final String loanId;

    /**
     * Code-only form; message stays null.
     */
    public ResultCode(int code) {
        this.code = code;
        this.message = null;
        this.loanId = null;
    }

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
        this.loanId = message;
    }
}
