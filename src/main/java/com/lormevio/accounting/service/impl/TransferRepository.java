/*
 * Keeps transfer cycles and their paired out/in transfer charges in the local ORMLite database
 * reached through DBHelper. Each write first asks versionProvider for the user's latest version
 * and, inside map, stamps rows with that version plus one, the current time and an operation type
 * (0 create, 1 modify, 2 delete); most writes hold DBHelper's write lock, several also run in one
 * transaction, and failures become a result of 0 instead of an error. Reads wrap a query in
 * Single.create and emit its result or the exception. For sync, queryTransferCyclesSince exports
 * changed cycles, and importTransferCycles merges incoming ones and then calls
 * deleteExcessTransferCharges.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.TransferCycleDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class TransferRepository implements TransferCycleDao {

    /**
     * Source of each user's latest version number; every write here stores that value plus one.
     */
    private UserDataDao versionProvider;
    private Logger logger = new Logger();

    public TransferRepository(UserDataDao userDataDao) {
        versionProvider = userDataDao;
    }

    /**
     * Emits the number of rows written. A cycle of type -1 gets an out charge and an in charge
     * plus the cycle row, so it normally yields 3; any other type writes only the cycle row,
     * normally 1. Failures emit 0, not an error.
     */
    @Override
    public Single<Integer> insertTransferCycle(final Context context,
                                           final TransferCycle cycle) {
        // The application context lives as long as the process, so the deferred work keeps no
        // reference to a shorter-lived caller context.
        final Context appContext = context.getApplicationContext();

        return versionProvider.queryLatestVersion(appContext, cycle.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        // The lock is taken before the try so the finally always has something to
                        // release, even when the transaction throws and 0 is returned.
                        helper.getWriteLock().lock();

                        try {
                            final DBHelper dbHelper = DBHelper.getInstance(appContext);
                            ConnectionSource cs = dbHelper.getConnectionSource();
                            // Running inside callInTransaction means the two charges and the cycle
                            // row are committed together or rolled back together.
                            return TransactionManager.callInTransaction(cs, new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    // Example: if the latest stored version is 41, the cycle and
                                    // both charges are written with version 42.
                                    long newVersion = version + 1;
                                    int effectedLines = 0;

                                    // One Date object serves as both update and add time, and the
                                    // charges below reuse it, so every row from this call has the
                                    // same timestamp.
                                    Date date = new Date();
                                    cycle.setUpdateTime(date);
                                    cycle.setAddTime(date);
                                    cycle.setVersion(newVersion);

                                    // The charge ids are this random prefix plus "_4" for the out
                                    // side and "_3" for the in side, so the pair can be told apart
                                    // by suffix.
                                    final String cycleUUID = UUID.randomUUID().toString();
                                    // a one-off transfer gets its out/in charge pair right away
                                    if (cycle.getCycleType() == -1) {

                                        UserCharge transferChargeOut = new UserCharge(cycleUUID + "_4");
                                        transferChargeOut.setUser(cycle.getUser());
                                        transferChargeOut.setFundAccount(cycle.getOutAccount());
                                        // Bill id "4" marks the out side and "3" the in side;
                                        // charge type 5 is the value the lookups and duplicate
                                        // cleanup filter on.
                                        transferChargeOut.setBillId("4");
                                        transferChargeOut.setMoney(cycle.getMoney());
                                        transferChargeOut.setType(5);
                                        // The type id has the form "<cycleId>-<suffix>"; a new
                                        // one-off transfer starts at suffix 1, and
                                        // updateTransferCycle parses this suffix back out.
                                        transferChargeOut.setTypeId(String.format("%s-1", cycle.getCycleId()));
                                        transferChargeOut.setMemo(cycle.getMemo());
                                        transferChargeOut.setDate(cycle.getStartDate());
                                        transferChargeOut.setUpdateTime(date);
                                        transferChargeOut.setClientAddDate(date);
                                        transferChargeOut.setOperationType(0);
                                        transferChargeOut.setVersion(newVersion);

                                        UserCharge transferChargeIn = new UserCharge(cycleUUID + "_3");
                                        transferChargeIn.setUser(cycle.getUser());
                                        transferChargeIn.setFundAccount(cycle.getInAccount());
                                        transferChargeIn.setBillId("3");
                                        transferChargeIn.setMoney(cycle.getMoney());
                                        transferChargeIn.setType(5);
                                        transferChargeIn.setTypeId(String.format("%s-1", cycle.getCycleId()));
                                        transferChargeIn.setMemo(cycle.getMemo());
                                        transferChargeIn.setDate(cycle.getStartDate());
                                        transferChargeIn.setUpdateTime(date);
                                        transferChargeIn.setClientAddDate(date);
                                        transferChargeIn.setOperationType(0);
                                        transferChargeIn.setVersion(newVersion);

                                        Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                        // Each create returns the number of rows inserted,
                                        // normally 1, and the counts are summed into the result.
                                        effectedLines += chargeDao.create(transferChargeOut);
                                        effectedLines += chargeDao.create(transferChargeIn);
                                    }

                                    // createOrUpdate inserts when no row has this cycle id and
                                    // updates otherwise, so calling insert again with an existing
                                    // id overwrites that row.
                                    Dao<TransferCycle, String> transferCycleDao = DBHelper.getInstance(appContext).getTransferCycleDao();
                                    effectedLines += transferCycleDao.createOrUpdate(cycle).getNumLinesChanged();
                                    return effectedLines;
                                }
                            });
                        } catch (Exception e) {
                            // Every exception, including a transaction rollback, is logged and
                            // turned into 0, so subscribers never see onError from this path.
                            logger.d("addTransferCycle failed", e);
                            return 0;
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Stamps the cycle as modified (operation type 1) with version plus one and saves it. When
     * needGenerate is false and the cycle is a one-off (type -1), it also adds a fresh out/in
     * charge pair that reuses the suffix of the newest existing charge for this cycle. Returns the
     * number of rows written, or 0 on SQLException.
     */
    @Override
    public Single<Integer> updateTransferCycle(final Context context,
                                               final TransferCycle cycle, final boolean needGenerate) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.queryLatestVersion(appContext, cycle.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();

                        try {
                            Date date = new Date();
                            long newVersion = version + 1;

                            cycle.setUpdateTime(date);
                            // Operation type 1 is written for this path, while deleteTransferCycle
                            // writes 2.
                            cycle.setOperationType(1);
                            cycle.setVersion(newVersion);

                            int effectedLines = 0;

                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            // Charges are only generated for one-off cycles and only when the
                            // caller passes needGenerate as false.
                            if (!needGenerate && cycle.getCycleType() == -1) {
                                Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                QueryBuilder<UserCharge, String> qb = chargeDao.queryBuilder();
                                // like() is given the cycle id followed by a wildcard, so it
                                // matches every cid that starts with this id. and(3) joins
                                // the three preceding clauses.
                                qb.where().eq("cuserid", cycle.getUser().getUserId())
                                        .eq("ichargetype", 5)
                                        .like("cid", cycle.getCycleId() + "%").and(3);
                                // Descending bill date puts the most recent matching charge first,
                                // so get(0) below picks it.
                                qb.orderBy("cbilldate", false);

                                // the new pair reuses the suffix of the latest existing charge id
                                UserCharge lastTransferCharge = qb.query().get(0);
                                String typeId = lastTransferCharge.getTypeId();
                                // Takes everything after the last '-'. Example: type id "abc-3"
                                // gives lastIndexOf 3 and suffix "3"; a type id with no '-' gives
                                // index -1 and the whole string as suffix.
                                String suffix = typeId.substring(typeId.lastIndexOf("-") + 1, typeId.length());

                                // A new random prefix keeps the new charge ids apart from the
                                // existing ones, while the type id below ties them to the same
                                // cycle and suffix.
                                String chargeUUIDPrefix = UUID.randomUUID().toString();
                                UserCharge transferChargeOut = new UserCharge(chargeUUIDPrefix + "_4");
                                transferChargeOut.setUser(cycle.getUser());
                                transferChargeOut.setFundAccount(cycle.getOutAccount());
                                transferChargeOut.setBillId("4");
                                transferChargeOut.setMoney(cycle.getMoney());
                                transferChargeOut.setType(5);
                                transferChargeOut.setTypeId(String.format("%s-%s", cycle.getCycleId(), suffix));
                                transferChargeOut.setMemo(cycle.getMemo());
                                transferChargeOut.setDate(cycle.getStartDate());
                                transferChargeOut.setUpdateTime(date);
                                transferChargeOut.setClientAddDate(date);
                                transferChargeOut.setOperationType(0);
                                transferChargeOut.setVersion(newVersion);
                                UserCharge transferChargeIn = new UserCharge(chargeUUIDPrefix + "_3");
                                transferChargeIn.setUser(cycle.getUser());
                                transferChargeIn.setFundAccount(cycle.getInAccount());
                                transferChargeIn.setBillId("3");
                                transferChargeIn.setMoney(cycle.getMoney());
                                transferChargeIn.setType(5);
                                transferChargeIn.setTypeId(String.format("%s-%s", cycle.getCycleId(), suffix));
                                transferChargeIn.setMemo(cycle.getMemo());
                                transferChargeIn.setDate(cycle.getStartDate());
                                transferChargeIn.setUpdateTime(date);
                                transferChargeIn.setClientAddDate(date);
                                transferChargeIn.setOperationType(0);
                                transferChargeIn.setVersion(newVersion);

                                effectedLines += chargeDao.create(transferChargeOut);
                                effectedLines += chargeDao.create(transferChargeIn);
                            }

                            // update returns the number of rows changed, so with charges generated
                            // the result is normally 3, otherwise 1.
                            effectedLines += dbHelper.getTransferCycleDao().update(cycle);
                            return effectedLines;
                        } catch (SQLException e) {
                            logger.d("updateTransferCycle failed->", e);
                            return 0;
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Soft-deletes the cycle: the row stays but gets operation type 2, a new update time and
     * version plus one, and loadAllTransferCycles filters such rows out. Emits the updated row
     * count, or 0 after logging any exception. Charges tied to the cycle are not touched.
     */
    @Override
    public Single<Integer> deleteTransferCycle(final Context context,
                                           final TransferCycle cycle) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.queryLatestVersion(appContext, cycle.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();

                        try {
                            Dao<TransferCycle, String> tcDao = helper.getTransferCycleDao();
                            cycle.setOperationType(2);
                            cycle.setUpdateTime(new Date());
                            cycle.setVersion(version + 1);
                            return tcDao.update(cycle);
                        } catch (Exception e) {
                            logger.d("deleteTransferCycle failed->", e);
                            return 0;
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Emits the cycle with the given id wrapped in OptionalValue. queryForId returns null when no
     * row matches, and ofNullable turns that into an empty value, since an RxJava 2 Single cannot
     * emit null. Rows soft-deleted with operation type 2 are returned as well.
     */
    @Override
    public Single<OptionalValue<TransferCycle>> getTransferCycleById(final Context context, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<TransferCycle>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<TransferCycle>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Dao<TransferCycle, String> transferCycleDao = helper.getTransferCycleDao();
                    emitter.onSuccess(OptionalValue.ofNullable(transferCycleDao.queryForId(cycleId)));
                } catch (Exception e) {
                    // The error is passed downstream first and then logged; the emitter ignores a
                    // second terminal signal, so only this one is delivered.
                    emitter.onError(e);
                    logger.d("getTransferCycleById failed->", e);
                }
            }
        });
    }

    /**
     * Emits the user's transfer charges: charge type 4 or 5, bill id "3" or "4", a non-null cid
     * and not soft-deleted. and(5) joins those five clauses. Sorting by bill date descending and
     * then cid ascending puts rows that share a date and a cid next to each other.
     */
    @Override
    public Single<List<UserCharge>> loadTransferCharges(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<UserCharge, String> qb = helper.getUserChargeDao().queryBuilder();
                    qb.where().eq("cuserid", user.getUserId())
                            .in("ichargetype", 4, 5)
                            .in("ibillid", "3", "4")
                            .isNotNull("cid").ne("operatortype", 2).and(5);
                    qb.orderBy("cbilldate", false).orderBy("cid", true);
                    emitter.onSuccess(qb.query());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the non-deleted charges whose cid equals cycleId exactly, under the same type and bill
     * id filters as loadTransferCharges. Ordering by ibillid ascending puts the "3" (in) row
     * before the "4" (out) row, so a full pair arrives as in then out.
     */
    @Override
    public Single<List<UserCharge>> loadTransferChargesByKey(final Context context,
                                                         final String userId, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserCharge>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<UserCharge, String> qb = helper.getUserChargeDao().queryBuilder();
                    qb.where().in("ichargetype", 4, 5)
                            .eq("cid", cycleId)
                            .in("ibillid", "3", "4")
                            .eq("cuserid", userId)
                            .ne("operatortype", 2)
                            .and(5);
                    qb.orderBy("ibillid", true);
                    subscriber.onSuccess(qb.query());
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's repeating cycles: those of type -1 and soft-deleted ones (operation type 2)
     * are left out, with the latest begin date first.
     */
    @Override
    public Single<List<TransferCycle>> loadAllTransferCycles(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<TransferCycle>>() {
            @Override
            public void subscribe(SingleEmitter<List<TransferCycle>> emitter) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<TransferCycle, String> qb = helper.getTransferCycleDao().queryBuilder();
                    qb.where().eq("cuserid", user.getUserId())
                            .ne("icycletype", -1)
                            .ne("operatortype", 2).and(3);
                    qb.orderBy("cbegindate", false);
                    emitter.onSuccess(qb.query());
                } catch (SQLException e) {
                    logger.d("getAllTransferCycle failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Finds the charge whose cid carries the highest numeric suffix for this cycle and emits it,
     * or an empty value when no charge has that cid.
     */
    @Override
    public Single<OptionalValue<UserCharge>> loadTransferChargePage(
            final Context context, final TransferCycle cycle) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<UserCharge>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<UserCharge>> emitter) {
                try {
                    Dao<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    String cycleId = cycle.getCycleId();
                    // substr starts after the cycle id and its one-character separator, and the
                    // CAST compares suffixes as numbers. Example: cycle id "abc" (length 3) and
                    // cid "abc-12" give substr from position 5, "12", so 12 beats 9 even though
                    // "9" > "12" as text.
                    String maxSuffix = "SELECT max(CAST (substr(uc.cid, length(?) + 2) AS INT) ) AS suffix FROM bk_user_charge uc WHERE uc.cuserid = ? AND uc.ichargetype = 5 AND uc.cid LIKE ?";
                    GenericRawResults<String[]> results = chargeDao.queryRaw(maxSuffix, cycleId, cycle.getUser().getUserId(), cycleId + "%");
                    // When no row matches, max yields NULL, so suffix is null and the id becomes
                    // "<cycleId>-null", which matches nothing and ends in an empty OptionalValue.
                    String suffix = results.getResults().get(0)[0];
                    String maxId = String.format("%s-%s", cycleId, suffix);
                    QueryBuilder<UserCharge, String> qb = chargeDao.queryBuilder();
                    emitter.onSuccess(OptionalValue.ofNullable(qb.where().eq("cid", maxId).queryForFirst()));
                } catch (SQLException e) {
                    logger.d("getLatestTransferChargeInTransferCycle failed->", e);
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Inserts a caller-built out/in charge pair in one transaction, first stamping both with the
     * same time, version plus one and operation type 0. Emits the rows created, normally 2. This
     * path takes no write lock, and any exception becomes 0 without being logged.
     */
    @Override
    public Single<Integer> linkTransferCharges(final Context context,
                                           final UserCharge chargeOut, final UserCharge chargeIn) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.queryLatestVersion(appContext, chargeOut.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        try {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            ConnectionSource cs = dbHelper.getConnectionSource();
                            return TransactionManager.callInTransaction(cs, new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date date = new Date();
                                    long newVersion = version + 1;

                                    chargeOut.setUpdateTime(date);
                                    chargeOut.setClientAddDate(date);
                                    chargeOut.setVersion(newVersion);
                                    chargeOut.setOperationType(0);

                                    chargeIn.setUpdateTime(date);
                                    chargeIn.setClientAddDate(date);
                                    chargeIn.setVersion(newVersion);
                                    chargeIn.setOperationType(0);

                                    Dao<UserCharge, String> chargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                                    int effectedLines = chargeDao.create(chargeOut);
                                    effectedLines += chargeDao.create(chargeIn);
                                    return effectedLines;
                                }
                            });
                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });
    }

    /**
     * Writes both sides of a transfer pair in one transaction under the write lock: isModify true
     * stores operation type 1, false stores 2 (a soft delete that the list queries then skip).
     * Both rows get the same update time and version plus one. Emits the updated row count,
     * normally 2, or 0 after logging an SQLException.
     */
    @Override
    public Single<Integer> modifyOrDeleteTransferCharge(final Context context,
                                               final UserCharge chargeOut, final UserCharge chargeIn,
                                               final boolean isModify) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.queryLatestVersion(appContext, chargeOut.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(final Long version) throws Exception {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        helper.getWriteLock().lock();

                        try {
                            final DBHelper dbHelper = DBHelper.getInstance(appContext);
                            ConnectionSource cs = dbHelper.getConnectionSource();
                            return TransactionManager.callInTransaction(cs, new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    long newVersion = version + 1;
                                    Date date = new Date();
                                    Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                    chargeOut.setOperationType(isModify ? 1 : 2);
                                    chargeIn.setOperationType(isModify ? 1 : 2);

                                    chargeOut.setUpdateTime(date);
                                    chargeIn.setUpdateTime(date);
                                    chargeOut.setVersion(newVersion);
                                    chargeIn.setVersion(newVersion);

                                    int effectedLines = chargeDao.update(chargeOut);
                                    effectedLines += chargeDao.update(chargeIn);
                                    return effectedLines;
                                }
                            });
                        } catch (SQLException e) {
                            logger.d("modifyOrDeleteTransferCharge failed->", e);
                            return 0;
                        } finally {
                            helper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * Returns this user's cycles with a version strictly above since, so a row stored at exactly
     * since is not included. forceIgnoreForeignAutoRefresh stops ORMLite from loading foreign
     * objects, so foreign fields hold only their ids.
     */
    @Override
    public List<TransferCycle> queryTransferCyclesSince(Context context, User user,
                                                        long since) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        QueryBuilder<TransferCycle, String> qb = helper.getTransferCycleDao().queryBuilder();
        qb.where().eq("cuserid", user).and().gt("iversion", since);
        return qb.forceIgnoreForeignAutoRefresh().query();
    }

    /**
     * Merges incoming cycles under the write lock and inside one transaction, then removes
     * duplicate transfer charge pairs. Returns true when the transaction completes and false on
     * SQLException, with the lock released in either case.
     */
    @Override
    public boolean importTransferCycles(final Context context, final Iterator<TransferCycle> cycles,
                                        final long since, final long maxVersion) {
        final Context appContext = context.getApplicationContext();
        final DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();

        try {
            ConnectionSource connectionSource = dbHelper.getConnectionSource();
            return TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<TransferCycle, String> cycleDao = dbHelper.getTransferCycleDao();

                    // reset version;
                    UpdateBuilder<TransferCycle, String> ub = cycleDao.updateBuilder();
                    // Every local cycle changed after since, for any user, is moved to maxVersion
                    // + 1. Example: since 10 and maxVersion 20 turn local rows at versions 11 to
                    // 15 into version 21, above everything the incoming data carries.
                    ub.updateColumnValue("iversion", maxVersion + 1);
                    ub.where().gt("iversion", since);
                    ub.update();

                    while (cycles.hasNext()) {
                        TransferCycle cycle = cycles.next();
                        // Called before any lookup or write so the cycle's foreign references are
                        // set up from the incoming data.
                        cycle.restoreForeignId();

                        String cycleId = cycle.getCycleId();
                        TransferCycle existCycle = cycleDao.queryForId(cycleId);
                        // Unknown ids are inserted; a known id is overwritten only when the
                        // incoming update time is strictly later, so equal or older incoming rows
                        // leave the local row as it is.
                        if (existCycle == null) {
                            cycleDao.create(cycle);
                        } else if (existCycle.getUpdateTime().getTime() < cycle.getUpdateTime().getTime()) {
                            cycleDao.update(cycle);
                        }
                    }

                    // This step catches its own SQLException, so a failure here does not roll back
                    // the merged cycles and the method still returns true.
                    deleteExcessTransferCharges(appContext, maxVersion);
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeTransferCycle failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }


    /**
     * For every transfer id with more than one charge pair, marks all but the
     * most recently written pair as deleted.
     */
    public void deleteExcessTransferCharges(Context context, long versionMin) {
        try {
            // The user comes from the app's current user, not from a parameter, so only that
            // user's charges are examined.
            String userId = JZApp.loadCurrentUser().getUserId();
            DBHelper helper = DBHelper.getInstance(context);
            Dao<UserCharge, String> chargeDao = helper.getUserChargeDao();

            // Groups the non-deleted type 5 charges by cid and keeps cids with more than two rows,
            // meaning more than one out/in pair.
            String tfExcessSql = "select uc.cid from bk_user_charge uc where uc.cuserid = ? and uc.ichargetype = 5 and uc.operatortype <> 2 group by uc.cid having count(uc.cid) > 2";
            GenericRawResults<String[]> cidResult = chargeDao.queryRaw(tfExcessSql, userId);
            List<String[]> cidList = cidResult.getResults();

            QueryBuilder<UserCharge, String> qb = chargeDao.queryBuilder();
            for (String[] cid : cidList) {
                // Unlike the grouping SQL, this query does not filter on operation type, so rows
                // already marked deleted are part of the list below.
                qb.where().eq("cuserid", userId).eq("ichargetype", 5)
                        .eq("cid", cid[0]).and(3);
                // Oldest write date first, so the most recently written pair sits in the last two
                // positions.
                qb.orderBy("cwritedate", true);
                List<UserCharge> transferCharges = qb.query();
                if (transferCharges.size() > 2) {
                    Date writeDate = new Date();
                    // Walks the list two rows at a time, treating each step as one pair, and skips
                    // the final two. Example: 6 rows mark indexes 0-1 and 2-3 and keep 4-5; 5 rows
                    // mark 0-1 and 2-3 and keep only index 4.
                    for (int i = 0; i < transferCharges.size(); i = i + 2) {
                        if (i < transferCharges.size() - 2) {
                            UserCharge transferCharge = transferCharges.get(i);
                            transferCharge.setOperationType(2);
                            // Each marked pair gets its own version starting at versionMin + 1 and
                            // rising by one per pair (21, 22, ... for versionMin 20), and its
                            // write date moves forward by 1 ms, so pairs stay distinct for later
                            // sync.
                            transferCharge.setVersion(versionMin + 1);
                            transferCharge.setUpdateTime(writeDate);
                            chargeDao.update(transferCharge);

                            UserCharge transferChargePair = transferCharges.get(i + 1);
                            transferChargePair.setOperationType(2);
                            transferChargePair.setVersion(versionMin + 1);
                            transferChargePair.setUpdateTime(writeDate);
                            chargeDao.update(transferChargePair);

                            versionMin++;
                            writeDate = new Date(writeDate.getTime() + 1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Errors are printed and swallowed, so callers cannot tell whether any rows were
            // marked.
            e.printStackTrace();
        }
    }

    /**
     * Hard-deletes every cycle row for the user and returns how many were removed, or -1 if an
     * SQLException occurs. Charge rows are not touched.
     */
    @Override
    public int deleteForUser(Context context, User user) {
        int result = -1;
        try {
            DBHelper helper = DBHelper.getInstance(context);
            DeleteBuilder<TransferCycle, String> deleteBuilder = helper.getTransferCycleDao().deleteBuilder();
            deleteBuilder.where().eq("cuserid", user.getUserId());
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sync entry point; the timestamp is used as the version threshold of
     * queryTransferCyclesSince.
     */
    @Override
    public List<TransferCycle> queryForSync(Context context, User user, long timestamp) throws SQLException {
        return queryTransferCyclesSince(context, user, timestamp);
    }

    /**
     * Sync entry point; versionTime is passed on as maxVersion, the base for the version reset in
     * importTransferCycles.
     */
    @Override
    public boolean mergeForSync(Context context, Iterator<TransferCycle> cycles, long timestamp, long versionTime) {
        return importTransferCycles(context, cycles, timestamp, versionTime);
    }

    /**
     * Same behavior as insertTransferCycle, including the 0 result on failure.
     */
    @Override
    public Single<Integer> addTransferCycle(Context context, TransferCycle cycle) {
        return insertTransferCycle(context, cycle);
    }

    /**
     * Same filters and ordering as loadTransferCharges.
     */
    @Override
    public Single<List<UserCharge>> getAllTransferCharges(Context context, User user) {
        return loadTransferCharges(context, user);
    }

    /**
     * Same filters and ordering as loadAllTransferCycles, so one-off and soft-deleted cycles are
     * left out.
     */
    @Override
    public Single<List<TransferCycle>> getAllTransferCycle(Context context, User user) {
        return loadAllTransferCycles(context, user);
    }
}
