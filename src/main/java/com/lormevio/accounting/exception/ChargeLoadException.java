/*
 * Unchecked exception whose no-argument constructor supplies a default message, while the other
 * constructor takes a custom one.
 */
package com.lormevio.accounting.exception;

/**
 * 账单读取失败
 */
public class ChargeLoadException extends RuntimeException {

    public ChargeLoadException() {
        super("load charge failed");
    }

    public ChargeLoadException(String message) {
        super(message);
    }
}
