/*
 * Holds one public, mutable integer mode.
 */
package com.lormevio.accounting.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 模式
 */
public class ModeHolder {

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;

    /**
     * Source-only and listing no values, so it does not restrict mode to MODE_0 or MODE_1.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KindDef {
    }

    public int mode;

    public ModeHolder(int mode) {
        this.mode = mode;
    }
}
