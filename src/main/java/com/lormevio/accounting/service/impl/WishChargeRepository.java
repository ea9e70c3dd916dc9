/*
 * Stores wish charges (money put into or taken out of a wish's savings) in the local ORMLite
 * database from DBHelper. It computes a wish's remaining balance, lists a wish's charges, and
 * saves a charge with a version one above the user's last sync time. It also exports rows above a
 * version for sync and merges incoming rows back. Writes hold DBHelper's write lock and release it
 * in finally. Several public methods only delegate to others.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.service.WishChargeDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class WishChargeRepository implements WishChargeDao {

    /**
     * Provides getLastSyncTime, which sets the version of locally saved charges.
     */
    private UserDataDao localSource;

    public WishChargeRepository(UserDataDao localSource) {
        this.localSource = localSource;
    }

    @Override
    public Single<Double> sumWishCharges(Context context, final String wishId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Double>() {
            @Override
            public void subscribe(SingleEmitter<Double> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    double existMoney = 0.0;
                    double investMoney = 0.0;
                    String sql = appContext.getResources().getString(R.string.getExistMoneyInWish);
                    // Runs the SQL kept in a string resource with wishId as its parameter. Each
                    // result row is read as [amount, state]; state 0 sets the saved amount and any
                    // other state sets the invested amount.
                    for (String[] s : dbHelper.getWishChargerDao().queryRaw(sql, wishId).getResults()) {
                        int mInvestState = Integer.valueOf(s[1]);
                        if (mInvestState == 0) {
                            // Values are assigned, not added, so a later row of the same state
                            // replaces an earlier one.
                            existMoney = Double.valueOf(s[0]);
                        } else {
                            investMoney = Double.valueOf(s[0]);
                        }
                    }

                    // For example, rows ("300","0") and ("120","1") give 180.0; with no rows the
                    // result is 0.0.
                    double money = existMoney - investMoney;//计算当前存钱罐剩余的钱款
                    emitter.onSuccess(money);
                } catch (SQLException e) {
                    // Thrown from subscribe, so Single.create delivers it to the subscriber as an
                    // error.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Single<List<WishCharge>> queryWishChargesByWish(Context context, final String wishId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<WishCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<WishCharge>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<WishCharge, String> queryBuilder = dbHelper.getWishChargerDao().queryBuilder();
                    // Leaves out charges with operation type 2 (deleted) and lists the newest bill
                    // date first.
                    queryBuilder.where().eq("wishid", wishId).and().ne("operatortype", 2);
                    queryBuilder.orderBy("cbilldate", false);
                    emitter.onSuccess(queryBuilder.query());
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveWishCharge(Context context, final User user, final WishCharge wishCharge, final int operationType) {
        final Context appContext = context.getApplicationContext();
        // Last sync time plus one becomes the version, so 99 stores 100. Type 0 inserts the charge
        // and any other type updates it. The emitted Integer is the row count ORMLite reports.
        return localSource.getLastSyncTime(appContext, user.getUserId()).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return saveWithVersion((Long) o);
            }

            public Integer saveWithVersion(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<WishCharge, String> wishChargeDao = dbHelper.getWishChargerDao();
                    version++;
                    Date date = new Date();
                    wishCharge.setWriteDate(date);
                    wishCharge.setVersion(version);
                    wishCharge.setOperationType(operationType);
                    if (operationType == 0) {
                        return wishChargeDao.create(wishCharge);
                    } else {
                        return wishChargeDao.update(wishCharge);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public List<WishCharge> queryWishCharges(Context context, User user, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        QueryBuilder<WishCharge, String> builder = dbHelper.getWishChargerDao().queryBuilder();
        Where<WishCharge, String> where = builder.where();
        where.eq("cuserid", user.getUserId()).and().gt("iversion", version);
        builder.forceIgnoreForeignAutoRefresh();
        return builder.query();
    }

    @Override
    public boolean saveWishChargesInRange(Context context, Iterator<WishCharge> wishChargeList, long startVersion, long endVersion) {
        DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            Dao<WishCharge, String> wishChargeDao = dbHelper.getWishChargerDao();
            //首先将版本号大于startVersion的所有版本号设置为endVersion+1
            UpdateBuilder<WishCharge, String> builder = wishChargeDao.updateBuilder();
            builder.updateColumnValue("iversion", 1 + endVersion);
            builder.where().gt("iversion", startVersion);
            builder.update();
            WishCharge local;
            WishCharge wishCharge;
            while (wishChargeList.hasNext()) {
                wishCharge = wishChargeList.next();
                // Rebuilds the charge's foreign reference from its stored id before it is written.
                wishCharge.restoreForeignId();
                local = wishChargeDao.queryForId(wishCharge.getChargeId());
                if (local == null) {
                    //本地不存在时直接插入
                    wishChargeDao.create(wishCharge);
                } else {//本地已经存在, 如果时间小于传入的，则使用传入的覆盖, 否则直接跳过
                    // Equal or older incoming write dates leave the local row unchanged.
                    if (local.getWriteDate().getTime() < wishCharge.getWriteDate().getTime()) {
                        wishChargeDao.update(wishCharge);
                    }
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }

        return true;
    }

    /**
     * Deletes every wish charge of the user and returns how many rows were removed.
     */
    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<WishCharge, String> builder = dbHelper.getWishChargerDao().deleteBuilder();
        builder.where().eq("cuserid", user.getUserId());
        return builder.delete();
    }

    @Override
    public List<WishCharge> queryForSync(Context context, User user, long version) throws SQLException {
        // queryForSync, mergeForSync and the following methods delegate unchanged to their
        // counterparts above.
        return queryWishCharges(context, user, version);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<WishCharge> wishChargeList, long startVersion, long endVersion) {
        return saveWishChargesInRange(context, wishChargeList, startVersion, endVersion);
    }

    @Override
    public Single<Integer> modifyWishCharge(Context context, User user, WishCharge wishCharge, int operationType) {
        return saveWishCharge(context, user, wishCharge, operationType);
    }

    @Override
    public Single<Double> sumCharge(Context context, String wishId) {
        return sumWishCharges(context, wishId);
    }

    @Override
    public Single<List<WishCharge>> getWishCharges(Context context, String wishId) {
        return queryWishChargesByWish(context, wishId);
    }
}
