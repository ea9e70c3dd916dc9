/*
 * A common contract for both kinds of account book, so screens can handle either one through a
 * single type. It extends Parcelable, so a book can be passed between Android components.
 */
package com.lormevio.accounting.db;

import android.os.Parcelable;

import java.util.Date;

/**
 * 账本：个人账本（BooksType）或共享账本（ShareBooks）
 */
public interface AccountBook extends Parcelable {

    String getBooksId();

    void setBooksId(String booksId);

    String getName();

    void setName(String name);

    String getColor();

    void setColor(String color);

    String getIcon();

    void setIcon(String icon);

    int getParentType();

    void setParentType(int parentType);

    int getOrder();

    void setOrder(int order);

    Date getUpdateTime();

    void setUpdateTime(Date updateTime);

    long getVersion();

    void setVersion(long version);

    int getOperationType();

    void setOperationType(int operationType);

    /**
     * Lets callers tell the two kinds of book apart without an instanceof check.
     */
    boolean isShareBook();
}
