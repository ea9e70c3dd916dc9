/*
 * Holds an integer index and a label, both public and mutable after construction.
 */
package com.lormevio.accounting.model;

/**
 * 索引标签
 */
public class IndexLabel {

    public int index;
    public String label;

    public IndexLabel(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
