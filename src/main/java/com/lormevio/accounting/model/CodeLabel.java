/*
 * Pairs a mutable integer code with a label string.
 */
package com.lormevio.accounting.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 代号-标签
 */
public class CodeLabel {

    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;

    /**
     * Kept only in source and declaring no values, so it adds no check on KIND_0 or KIND_1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeDef {

    }

    public int code;
    public String label;

    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }
}
