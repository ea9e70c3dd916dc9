/*
 * Carries an immutable integer code with an optional message.
 */
package com.lormevio.accounting.model;

/**
 * 可选码
 */
public class OptionalCode {

    public final int code;
    public final String message;

    /**
     * The one-argument form leaves message null.
     */
    public OptionalCode(int code) {
        this.code = code;
        this.message = null;
    }

    public OptionalCode(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
