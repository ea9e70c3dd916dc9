/*
 * Unchecked exception whose no-argument constructor supplies a default message, while the other
 * constructor takes a custom one.
 */
package com.lormevio.accounting.exception;

/**
 * 要读取的数据不存在
 */
public class DataNotFoundException extends RuntimeException {

    public DataNotFoundException() {
        super("data not found");
    }

    public DataNotFoundException(String message) {
        super(message);
    }
}
