/*
 * Holds a public, mutable integer code and its label.
 */
package com.lormevio.accounting.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 类型代码
 */
public class TypeCode {

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;

    /**
     * Source-only annotation with no listed values, so it places no limit on code.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeDef {
    }

    public int code;
    public String label;

    public TypeCode(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
