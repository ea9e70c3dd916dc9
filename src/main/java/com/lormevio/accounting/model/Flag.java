/*
 * Wraps one boolean, fixed when the object is built.
 */
package com.lormevio.accounting.model;

/**
 * 带标记的 model
 */
public class Flag {

    public final boolean flag;

    public Flag(boolean flag) {
        this.flag = flag;
    }
}
