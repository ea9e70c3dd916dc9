/*
 * Holds an immutable label and an integer type, with constants for the type values 0 to 2.
 */
package com.lormevio.accounting.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 带类型的标签
 */
public class TypeLabel {

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;

    /**
     * Kept only in source and listing no values, so nothing enforces that range.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TypeDef {
    }

    public final String label;
    public final int type;

    public TypeLabel(String label, int type) {
        this.label = label;
        this.type = type;
    }
}
