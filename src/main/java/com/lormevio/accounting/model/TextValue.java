/*
 * Wraps one immutable string value.
 */
package com.lormevio.accounting.model;

/**
 * 带值实体类
 */
public class TextValue {

    public final String value;

    public TextValue(String value) {
        this.value = value;
    }
}
