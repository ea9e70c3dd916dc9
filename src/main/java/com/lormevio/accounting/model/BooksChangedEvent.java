/*
 * Immutable account-book event. The constructor copies action into type and eventType, so
 * listeners reading any of the three see the same code. The two-argument constructor sends no book
 * and leaves keepDrawerOpen false, so the drawer closes as usual.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.AccountBook;

/**
 * 账本变更，action/type/eventType 同值：1 账本列表变更，2 切换了当前账本，3 添加账本，
 * 4 账本进入编辑，5 重新选中当前账本
 */
public class BooksChangedEvent {

    public final AccountBook book;
    public final int action;
    public final int type;
    public final int eventType;
    /**
     * 是否为共享账本
     */
    public final boolean isShare;
    /**
     * 为 true 时不关闭侧边栏
     */
    public final boolean keepDrawerOpen;

    public BooksChangedEvent(int action, boolean isShare) {
        this(null, action, isShare, false);
    }

    public BooksChangedEvent(AccountBook book, int action, boolean isShare, boolean keepDrawerOpen) {
        this.book = book;
        this.action = action;
        this.type = action;
        this.eventType = action;
        this.isShare = isShare;
        this.keepDrawerOpen = keepDrawerOpen;
    }
}
