/*
 * Immutable event telling listeners whether category edit mode is now on.
 */
package com.lormevio.accounting.model;

/**
 * 类别编辑模式切换
 */
public class BillTypeEditEvent {

    public final boolean editing;

    public BillTypeEditEvent(boolean editing) {
        this.editing = editing;
    }
}
