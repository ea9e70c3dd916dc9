/*
 * Keeps a per-user search history in the local database and reads it back. It wraps each ORMLite
 * operation in an RxJava Single, so the database work runs only when the Single is subscribed.
 * Reads query the DAO directly. Each write (save, delete one entry, delete all of a user's
 * entries) takes DBHelper's write lock and releases it in a finally block. An entry is identified
 * by its user id and search string, so saving the same search again refreshes its date instead of
 * adding a row. deleteSearchHistory and queryHistory only delegate to deleteSearch and
 * loadSearchHistory.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.service.SearchHistoryDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public class SearchHistoryRepositoryImpl implements SearchHistoryDao {

    @Override
    public Single<List<SearchHistory>> loadSearchHistory(Context context, final String userId, final int limit) {
        // The application context is captured instead of the caller's context, because the work is
        // deferred until subscription and should not keep a short-lived context alive.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<SearchHistory>>() {
            @Override
            public void subscribe(SingleEmitter<List<SearchHistory>> emitter) {
                // Any failure in the lookup or the query is passed to onError rather than thrown
                // out of subscribe.
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<SearchHistory, Long> dao = dbHelper.getSearchHistoryDao();
                    QueryBuilder<SearchHistory, Long> queryBuilder = dao.queryBuilder();
                    queryBuilder.where().eq("cuserid", userId);
                    // false sorts descending on ctime, so the newest searches come first; with a
                    // limit of 10 and 25 stored rows for the user, the 10 most recent are emitted.
                    queryBuilder.orderBy("ctime", false);
                    queryBuilder.limit((long) limit);
                    emitter.onSuccess(queryBuilder.query());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveHistory(Context context, final SearchHistory searchHistory) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The lock is taken before the try, so the finally block unlocks only a lock that
                // was actually acquired.
                dbHelper.getWriteLock().lock();
                try {
                    Dao<SearchHistory, Long> histDao = dbHelper.getSearchHistoryDao();
                    QueryBuilder<SearchHistory, Long> queryBuilder = histDao.queryBuilder();
                    // and(2) joins the two preceding eq clauses, so a row matches only when both
                    // the user id and the search string are equal.
                    queryBuilder.where().eq("cuserid", searchHistory.getUser().getUserId())
                            .eq("csearchstr", searchHistory.getSearchStr()).and(2);
                    // queryForFirst yields null when no row matches, which selects the insert
                    // branch below.
                    SearchHistory his = queryBuilder.queryForFirst();
                    if (his != null) {
                        // Only the date is copied onto the stored row, which keeps its own id; the
                        // table therefore holds one row per user and search string.
                        his.setDate(searchHistory.getDate());
                        histDao.update(his);
                    } else {
                        histDao.create(searchHistory);
                    }
                    // 1 is emitted on both the update path and the create path, not the row count
                    // those calls return.
                    emitter.onSuccess(1);
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteSearch(Context context, final SearchHistory searchHistory) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<SearchHistory, Long> histDao = dbHelper.getSearchHistoryDao();
                    DeleteBuilder<SearchHistory, Long> deleteBuilder = histDao.deleteBuilder();
                    // Every row with this user id and search string is removed; the emitted value
                    // is the deleted row count, 0 when nothing matched.
                    deleteBuilder.where().eq("cuserid", searchHistory.getUser().getUserId())
                            .eq("csearchstr", searchHistory.getSearchStr()).and(2);
                    emitter.onSuccess(deleteBuilder.delete());
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteHistory(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<SearchHistory, Long> histDao = dbHelper.getSearchHistoryDao();
                    DeleteBuilder<SearchHistory, Long> deleteBuilder = histDao.deleteBuilder();
                    // All history rows of the user are removed, whatever their search string; the
                    // count of deleted rows is emitted.
                    deleteBuilder.where().eq("cuserid", userId);
                    emitter.onSuccess(deleteBuilder.delete());
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Long> deleteSearchHistory(Context context, SearchHistory record) {
        // Widens deleteSearch's Integer count to a Long; an error from deleteSearch passes through
        // map unchanged.
        return deleteSearch(context, record).map(new Function<Integer, Long>() { @Override public Long apply(Integer count) { return count.longValue(); } });
    }

    @Override
    public Single<List<SearchHistory>> queryHistory(Context context, String userId, int limit) {
        return loadSearchHistory(context, userId, limit);
    }
}
