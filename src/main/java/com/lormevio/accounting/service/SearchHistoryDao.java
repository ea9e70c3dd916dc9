/*
 * Declares asynchronous save, load and delete for search history. Every method returns an RxJava
 * Single, and none takes part in the synchronous sync path.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.SearchHistory;

import java.util.List;

public interface SearchHistoryDao {

    Single<Integer> saveHistory(Context context, SearchHistory record);

    Single<List<SearchHistory>> loadSearchHistory(Context context, String keyword, int limit);

    Single<Integer> deleteSearch(Context context, SearchHistory record);

    Single<Integer> deleteHistory(Context context, String userId);

    /**
     * Emits a Long, whereas deleteSearch, with the same parameters, emits an Integer.
     */
    Single<Long> deleteSearchHistory(Context context, SearchHistory record);

    Single<List<SearchHistory>> queryHistory(Context context, String userId, int limit);
}
