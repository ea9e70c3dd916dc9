/*
 * Holds an immutable integer id and its label, both set at construction.
 */
package com.lormevio.accounting.model;

/**
 * id 属性封装
 */
public class IdLabel {

    public final int id;
    public final String label;

    public IdLabel(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
