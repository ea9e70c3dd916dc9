/*
 * Pairs an integer position with a search history entry, both immutable; the constructor takes the
 * position first.
 */
package com.lormevio.accounting.model;

import com.lormevio.accounting.db.SearchHistory;

/**
 * 搜索历史选择
 */
public class SearchHistorySelection {
    public final int position;
    public final SearchHistory history;

    public SearchHistorySelection(int position, SearchHistory history) {
        this.position = position;
        this.history = history;
    }
}
