/*
 * Reads and writes wishes in the local ORMLite database, wrapping most calls as an RxJava Single
 * or Maybe that runs against the application context. Every write first reads the user's last sync
 * value from localSource, stores that value plus one as the row version and stamps the write date,
 * all while holding the DBHelper write lock. Reads skip rows whose operation type is 2, so removed
 * wishes stay on disk for sync but no longer show in the app. queryForSync and mergeForSync are
 * plain blocking calls: the first collects rows above a version for upload, and the second merges
 * rows from the server back in.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Maybe;
import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.support.v4.util.Pair;

import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.service.WishChargeDao;
import com.lormevio.accounting.service.WishDao;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Repository for wishes (savings targets) and their sync. Operation type 0 is a new row, 1 a
 * changed row and 2 a removed row; every write takes the next version of the user.
 */
public class WishRepository implements WishDao {

    /**
     * Supplies the last sync value that each write turns into its version, and is passed on to
     * WishChargeRepository in getWishData.
     */
    private UserDataDao localSource;

    public WishRepository(UserDataDao localSource) {
        this.localSource = localSource;
    }

    /**
     * A missing or removed wish gives an empty OptionalValue rather than an error, because a
     * Single must emit a value; only the first matching row is used.
     */
    @Override
    public Single<OptionalValue<Wish>> findWishById(Context context, final String wishId) {
        // The application context is kept because the query runs only on subscribe, which may
        // happen after the caller's context has ended.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<Wish>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<Wish>> emitter) {
                try {
                    Wish wish = DBHelper.getInstance(appContext).getWishDao().queryBuilder()
                            .where().eq(Wish.C_WISH_ID, wishId).and().ne(Wish.C_OPERATOR_TYPE, 2)
                            .queryForFirst();
                    emitter.onSuccess(OptionalValue.ofNullable(wish));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Picks update or create from whether the id is already stored, not from operationType; a row
     * that is not stored is always created with type 0. For example, a last sync value of 41 gives
     * the row version 42.
     */
    @Override
    public Single<Integer> updateWish(Context context, final Wish wish, User user, final int operationType) {
        final Context appContext = context.getApplicationContext();
        return localSource.getLastSyncTime(appContext, user.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The exists check and the write happen during one hold of the lock, so other
                // writers that take the same lock cannot get in between them.
                dbHelper.getWriteLock().lock();
                try {
                    Dao<Wish, String> wishDao = dbHelper.getWishDao();
                    boolean exists = wishDao.idExists(wish.getWishId());
                    wish.setVersion(version + 1);
                    wish.setWriteDate(new Date());
                    // A stored row keeps at least the changed mark, so the server sees an update.
                    if (exists) {
                        // Passing 1 or 2 keeps that mark on a stored row; only 0 is raised to 1.
                        wish.setOperationType(operationType == 0 ? 1 : operationType);
                        return wishDao.update(wish);
                    }
                    wish.setOperationType(0);
                    return wishDao.create(wish);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Marks the wish and all of its deposits as removed.
     */
    @Override
    public Single<Integer> deleteWish(Context context, final Wish wish, User user) {
        final Context appContext = context.getApplicationContext();
        // A soft delete: rows keep existing with type 2 so sync can send the removal, and reads
        // filter them out.
        return localSource.getLastSyncTime(appContext, user.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    // The wish and all of its charges get the same version and date, so one sync
                    // pass picks up the whole removal together.
                    long newVersion = version + 1;
                    Date now = new Date();
                    wish.setVersion(newVersion);
                    wish.setWriteDate(now);
                    wish.setOperationType(2);
                    int count = dbHelper.getWishDao().update(wish);
                    // Charges are marked only when the wish row was actually updated; if the wish
                    // is not stored, nothing changes and 0 is returned.
                    if (count > 0) {
                        UpdateBuilder<WishCharge, String> builder = dbHelper.getWishChargerDao().updateBuilder();
                        builder.updateColumnValue(WishCharge.C_OPERATOR_TYPE, 2);
                        builder.updateColumnValue(WishCharge.C_VERSION, newVersion);
                        builder.updateColumnValue(WishCharge.C_UPDATE_DATE, now);
                        builder.where().eq(WishCharge.C_WISH_ID, wish.getWishId());
                        builder.update();
                    }
                    // The result counts only the wish row, not the charges marked with it.
                    return count;
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Stores the list position of every wish as its order.
     */
    @Override
    public Single<Integer> saveWishOrder(Context context, final List<Wish> wishes) {
        final Context appContext = context.getApplicationContext();
        // An empty list returns 0 without reading the sync value or taking the lock.
        if (wishes == null || wishes.isEmpty()) {
            return Single.just(0);
        }
        // The version is read for the first wish's user and then applied to every wish in the
        // list.
        String userId = wishes.get(0).getUser().getUserId();
        return localSource.getLastSyncTime(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<Wish, String> wishDao = dbHelper.getWishDao();
                    Date now = new Date();
                    int count = 0;
                    for (int i = 0; i < wishes.size(); i++) {
                        Wish wish = wishes.get(i);
                        // The list index becomes the order, and loadWishes sorts by this column
                        // ascending, so the list comes back in the same sequence.
                        wish.setOrder(i);
                        wish.setVersion(version + 1);
                        wish.setWriteDate(now);
                        // A wish that is still new keeps type 0 so that it is still sent as a
                        // creation.
                        if (wish.getOperationType() != 0) {
                            wish.setOperationType(1);
                        }
                        // Update only: a wish that is not stored is not inserted and adds 0 to the
                        // count.
                        count += wishDao.update(wish);
                    }
                    return count;
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * The first value counts wishes under way and the second counts every other status; removed
     * rows are in neither. For example, 3 under way, 2 finished and 1 removed gives (3, 2).
     */
    @Override
    public Single<Pair<Integer, Integer>> countWishes(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Pair<Integer, Integer>>() {
            @Override
            public void subscribe(SingleEmitter<Pair<Integer, Integer>> emitter) {
                try {
                    Dao<Wish, String> wishDao = DBHelper.getInstance(appContext).getWishDao();
                    long active = wishDao.queryBuilder().where().eq(Wish.C_USER_ID, user.getUserId())
                            .and().ne(Wish.C_OPERATOR_TYPE, 2)
                            .and().eq(Wish.C_STATUS, Wish.STATUS_UNDERWAY).countOf();
                    long finished = wishDao.queryBuilder().where().eq(Wish.C_USER_ID, user.getUserId())
                            .and().ne(Wish.C_OPERATOR_TYPE, 2)
                            .and().ne(Wish.C_STATUS, Wish.STATUS_UNDERWAY).countOf();
                    emitter.onSuccess(new Pair<>((int) active, (int) finished));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Wishes under way when active is set, otherwise the finished and stopped ones; in the saved
     * order, then the newest first.
     */
    @Override
    public Single<List<Wish>> loadWishes(Context context, final User user, final boolean active) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Wish>>() {
            @Override
            public void subscribe(SingleEmitter<List<Wish>> emitter) {
                try {
                    QueryBuilder<Wish, String> builder = DBHelper.getInstance(appContext).getWishDao().queryBuilder();
                    if (active) {
                        builder.where().eq(Wish.C_USER_ID, user.getUserId()).and().ne(Wish.C_OPERATOR_TYPE, 2)
                                .and().eq(Wish.C_STATUS, Wish.STATUS_UNDERWAY);
                    } else {
                        builder.where().eq(Wish.C_USER_ID, user.getUserId()).and().ne(Wish.C_OPERATOR_TYPE, 2)
                                .and().ne(Wish.C_STATUS, Wish.STATUS_UNDERWAY);
                    }
                    // Wishes with the same order value fall back to start date descending, so the
                    // later start comes first.
                    builder.orderBy(Wish.C_ORDER, true).orderBy(Wish.C_START_DATE, false);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Looks the wish up by its remind id; if no live wish matches, the Maybe completes empty
     * instead of failing.
     */
    @Override
    public Maybe<WishData> getWishData(Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Maybe.create(new MaybeOnSubscribe<WishData>() {
            @Override
            public void subscribe(MaybeEmitter<WishData> emitter) {
                try {
                    Wish wish = DBHelper.getInstance(appContext).getWishDao().queryBuilder()
                            .where().eq(Wish.C_REMIND_ID, remindId).and().ne(Wish.C_OPERATOR_TYPE, 2)
                            .queryForFirst();
                    if (wish == null) {
                        emitter.onComplete();
                        return;
                    }
                    WishChargeDao wishChargeDao = new WishChargeRepository(localSource);
                    // The sum of the wish's charges is read by blocking on the subscribing thread,
                    // so the result pairs the wish with its saved total.
                    double money = wishChargeDao.sumWishCharges(appContext, wish.getWishId()).blockingGet();
                    emitter.onSuccess(new WishData(wish, money));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Removed rows are included, so deletions are uploaded as well; the result has no ordering and
     * runs on the caller's thread.
     */
    @Override
    public List<Wish> queryForSync(Context context, User user, long version) throws SQLException {
        QueryBuilder<Wish, String> builder = DBHelper.getInstance(context).getWishDao().queryBuilder();
        builder.where().eq(Wish.C_USER_ID, user.getUserId()).and().gt(Wish.C_VERSION, version);
        return builder.query();
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<Wish> wishes, long startVersion, long endVersion) {
        DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            Dao<Wish, String> wishDao = dbHelper.getWishDao();
            // Rows changed locally after startVersion move past the merged range, so they are
            // sent again on the next sync.
            UpdateBuilder<Wish, String> builder = wishDao.updateBuilder();
            // For example, with startVersion 10 and endVersion 15, every row whose version is 11
            // or higher becomes 16; merged server rows written afterwards keep their own versions.
            builder.updateColumnValue(Wish.C_VERSION, 1 + endVersion);
            builder.where().gt(Wish.C_VERSION, startVersion);
            builder.update();
            // Returns true only after every incoming row is handled; any SQLException makes it
            // return false.
            while (wishes.hasNext()) {
                Wish wish = wishes.next();
                wish.restoreForeignId();
                Wish local = wishDao.queryForId(wish.getWishId());
                if (local == null) {
                    wishDao.create(wish);
                } else if (local.getWriteDate() == null || wish.getWriteDate() != null
                        && local.getWriteDate().getTime() < wish.getWriteDate().getTime()) {
                    wishDao.update(wish);
                }
            }
            return true;
        } catch (SQLException e) {
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Physically removes every wish of the user, removed ones included, without taking the write
     * lock or touching versions.
     */
    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        DeleteBuilder<Wish, String> builder = DBHelper.getInstance(context).getWishDao().deleteBuilder();
        builder.where().eq(Wish.C_USER_ID, user.getUserId());
        return builder.delete();
    }
}
