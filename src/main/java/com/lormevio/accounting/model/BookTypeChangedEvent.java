/*
 * Immutable event carrying the book type code the user just picked.
 */
package com.lormevio.accounting.model;

/**
 * 选中了账本类型
 */
public class BookTypeChangedEvent {

    public final int bookType;

    public BookTypeChangedEvent(int bookType) {
        this.bookType = bookType;
    }
}
