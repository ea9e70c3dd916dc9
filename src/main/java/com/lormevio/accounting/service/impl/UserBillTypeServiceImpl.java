/*
 * Reads and writes per-user, per-books bill types through ORMLite, and most operations return
 * RxJava Singles whose database work runs on each subscription. A stored row is found by its user
 * id, books id and bill id together. Every edit writes operation type 1, a deletion writes 2 and
 * leaves the row in place, and each write sets a version one above the user's latest, which
 * queryBillTypesSince and importBillTypes use for sync. Writes hold DBHelper's write lock, and
 * batch writes also run in a transaction. Default types come from Gson-parsed raw resources:
 * readDefaultBillTypes builds the pools, indexDefaultBillTypes keys them and loadBillTypeMap picks
 * each books type's defaults.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.util.Log;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.UserBillTypeDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.utils.Result;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Many public methods here only forward to a few implementations. saveBillType and deleteBillType
 * get the latest version from the UserDataDao passed to the constructor.
 */
public class UserBillTypeServiceImpl implements UserBillTypeDao {

    /**
     * Returns null when no charge has this id, so callers must handle a missing type as well as a
     * missing charge.
     */
    public static UserBillType findBillTypeByCharge(Context context, String chargeId) throws SQLException {

        UserCharge uc = DBHelper.getInstance(context).getUserChargeDao().queryForId(chargeId);

        Dao<UserBillType, Long> userBillTypeDao = DBHelper.getInstance(context).getUserBillTypeDao();

        UserBillType userBillType = null;
        if (uc == null) {
            return null;
        } else if (uc.isSpecialTypeCharge()) {
            userBillType = userBillTypeDao.queryBuilder().where().eq("cbillid", uc.getBillId())
                    .queryForFirst();
        } else {
            // Any other charge must also match its own user and books. and(3) joins the three
            // preceding eq clauses into one condition.
            userBillType = userBillTypeDao.queryBuilder().where().eq("cbillid", uc.getBillId())
                    .eq("cuserid", uc.getUser().getUserId())
                    .eq("cbooksid", uc.getBooksId())
                    .and(3).queryForFirst();
        }

        return userBillType;
    }

    /**
     * Same lookup as the non-special branch of findBillTypeByCharge, keyed by an auto-config row,
     * and null when the config id is unknown.
     */
    public static UserBillType findBillTypeByConfig(Context context, String configId) throws SQLException {

        AutoConfig config = DBHelper.getInstance(context)
                .getAutoConfigDao().queryForId(configId);

        Dao<UserBillType, Long> userBillTypeDao = DBHelper.getInstance(context).getUserBillTypeDao();

        UserBillType userBillType = null;

        if (config == null) {
            return null;
        } else {
            userBillType = userBillTypeDao.queryBuilder().where().eq("cbillid", config.getbillId())
                    .eq("cuserid", config.getUser().getUserId())
                    .eq("cbooksid", config.getBooksId())
                    .and(3).queryForFirst();
        }

        return userBillType;
    }

    @Override
    public Single<UserBillType> loadBillTypeByCharge(Context context, final String chargeId) {
        // The deferred work keeps the application context rather than the caller's, since it runs
        // only when subscribed.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<UserBillType>() {
            @Override
            public void subscribe(SingleEmitter<UserBillType> e) {
                // Any exception from the lookup, including SQLException, is emitted as the
                // Single's error.
                try {
                    e.onSuccess(findBillTypeByCharge(appContext, chargeId));
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    public Single<UserBillType> loadBillTypeByConfig(Context context, final String configId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<UserBillType>() {
            @Override
            public void subscribe(SingleEmitter<UserBillType> e) {
                try {
                    e.onSuccess(findBillTypeByConfig(appContext, configId));
                } catch (Exception e1) {
                    e.onError(e1);
                }
            }
        });
    }

    /**
     * Copies the order of each given type onto its stored row in one transaction under the write
     * lock, and emits how many rows changed. Input types with no stored row are skipped and not
     * counted. A null or empty list emits 0 without opening the database.
     */
    @Override
    public Single<Integer> updateBillTypeOrders(Context context, final List<UserBillType> billTypes) {
        final Context appContext = context.getApplicationContext();
        if (billTypes == null || billTypes.size() == 0) {
            return Single.just(0);
        }
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    final Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
                    // One timestamp is shared by every row updated in this call.
                    final Date currentTime = new Date();
                    int changedLines = TransactionManager.callInTransaction(
                            helper.getConnectionSource(), new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {
                                    int updated = 0;
                                    // -1 marks a version not fetched yet.
                                    long maxVersion = -1L;
                                    for (UserBillType billType : billTypes) {
                                        UserBillType current = dao.queryBuilder().where()
                                                .eq("cuserid", billType.getUser().getUserId())
                                                .eq("cbooksid", billType.getBooksId())
                                                .eq("cbillid", billType.getBillId())
                                                .and(3).queryForFirst();
                                        if (current != null) {
                                            // the new version is looked up once, for the first stored type
                                            if (maxVersion == -1L) {
                                                // This version comes from DaoManager2's UserDataDao,
                                                // not the versionManager field. It is taken for the
                                                // user of the first matched row, e.g. a max of 41
                                                // gives 42 to every row in the batch.
                                                maxVersion = DaoManager2.getInstance().getUserDataDao()
                                                        .getMaxVersion(appContext, current.getUser().getUserId()) + 1;
                                            }
                                            current.setOrder(billType.getOrder());
                                            current.setUpdateTime(currentTime);
                                            current.setVersion(maxVersion);
                                            // Operation type 1 is what every edit in this class
                                            // writes, while 2 marks a deleted row.
                                            current.setOperationType(1);
                                            dao.update(current);
                                            updated++;
                                        }
                                    }
                                    return updated;
                                }
                            });
                    e.onSuccess(changedLines);
                } catch (Exception e1) {
                    e.onError(e1);
                } finally {
                    // The unlock sits in finally, so a failed transaction, which ORMLite rolls
                    // back, still releases the lock.
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * After the user's latest version arrives, the matching live row gets operation type 2, the
     * current time and that version plus one, and 1 is emitted. If no live row matches, 0 is
     * emitted. The row stays in the table, so its higher version lets queryBillTypesSince return
     * it.
     */
    @Override
    public Single<Integer> deleteBillType(Context context, final UserBillType userBillType) {
        final Context appContext = context.getApplicationContext();
        return versionManager.queryLatestVersion(appContext, userBillType.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<UserBillType,Long> dao = helper.getUserBillTypeDao();
                    UserBillType dbBillType =  dao.queryBuilder().where()
                            .eq("cuserid",userBillType.getUser().getUserId())
                            .eq("cbooksid",userBillType.getBooksId())
                            .eq("cbillid",userBillType.getBillId())
                            .ne("operatortype",2)
                            .and(4).queryForFirst();
                    if (dbBillType != null) {
                        dbBillType.setOperationType(2);
                        dbBillType.setUpdateTime(new Date());
                        dbBillType.setVersion(version + 1);
                        dao.update(dbBillType);
                        return 1;
                    }
                    return 0;
                } catch (Exception e) {
                    // The checked exception is wrapped so that it leaves map as the Single's
                    // error, and the finally block still releases the lock.
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Emits a user's live types of one kind for one books. They are sorted by iorder and then by
     * cwritedate, both ascending.
     */
    @Override
    public Single<List<UserBillType>> getUserBillTypes(Context context, final String userId, final String booksId, final int type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserBillType>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserBillType>> emitter) {
                try {
                    Dao<UserBillType, Long> userBillTypeDao = DBHelper.getInstance(appContext).getUserBillTypeDao();
                    QueryBuilder<UserBillType, Long> builder = userBillTypeDao.queryBuilder();
                    builder.orderBy("iorder", true);
                    builder.orderBy("cwritedate", true);
                    emitter.onSuccess(builder.where().eq("cuserid", userId)
                            .eq("itype", type)
                            .eq("cbooksid", booksId)
                            .ne("operatortype", 2)
                            .raw("length(cbillid) >= 4")
                            .and(5).query());
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the default tree parsed from raw resources and reads nothing from the database.
     */
    @Override
    public Single<Map<Integer, Map<String, List<UserBillType>>>> loadBillTypeTree(Context context, final int type) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Map<Integer, Map<String, List<UserBillType>>>>() {
            @Override
            public void subscribe(SingleEmitter<Map<Integer, Map<String, List<UserBillType>>>> emitter) {
                Map<Integer, Map<String, List<UserBillType>>> result = readDefaultBillTypes(appContext,type);
                emitter.onSuccess(result);
            }
        });
    }

    /**
     * Returns a tree keyed by books type, then by the JSON's string keys, then a list of types.
     * For type 0 the bill_type_in resource holds only the inner map, so it is parsed once for each
     * id in booksTypeName_short_parentType. Any other type reads bill_type_out, which already has
     * the books-type level.
     */
    @SuppressWarnings("unchecked")
    private Map<Integer, Map<String, List<UserBillType>>> readDefaultBillTypes(Context context,int type){
        Map<Integer, Map<String, List<UserBillType>>> defaultBillTypes = null;
        if (type == 0) {
            InputStreamReader reader = new InputStreamReader(context.getResources()
                    .openRawResource(R.raw.bill_type_in));
            Type typeToken = new TypeToken<Map<String, List<UserBillType>>>() {
            }.getType();

            int[] booksTypeIds = context.getResources()
                    .getIntArray(R.array.booksTypeName_short_parentType);
            // LinkedHashMap keeps the books types in the order of the resource array.
            defaultBillTypes = new LinkedHashMap<>();
            Map<String, List<UserBillType>> miniMap;
            for (int id : booksTypeIds) {
                // the same income types are read again for every books type; reopen when the reader can't be rewound
                try {
                    reader.reset();
                } catch (IOException e) {
                    // The reopened resource gives a fresh stream from its start for the next
                    // parse.
                    reader = new InputStreamReader(context.getResources().
                            openRawResource(R.raw.bill_type_in));
                }
                Gson gs2 = new Gson();
                // Each pass parses new UserBillType instances, so later in-place changes to one
                // books type's entries in indexDefaultBillTypes leave the others untouched.
                miniMap = gs2.fromJson(reader, typeToken);
                defaultBillTypes.put(id, miniMap);
            }
        } else {
            InputStreamReader reader = new InputStreamReader(context.getResources()
                    .openRawResource(R.raw.bill_type_out));
            Type typeToken = new TypeToken<Map<Integer, Map<String, List<UserBillType>>>>() {
            }.getType();
            Gson gs2 = new Gson();
            defaultBillTypes = gs2.fromJson(reader, typeToken);
        }
        return defaultBillTypes;
    }

    /**
     * Inserts or updates a type for a user's books after checking for a name clash. It emits
     * ORMLite's row count, -1 when a live type already has the name, or -2 for mode 0 with a
     * deleted clash. Missing books id, name or user throws IllegalArgumentException inside map, so
     * it arrives as an error.
     */
    @Override
    public Single<Integer> saveBillType(Context context, final UserBillType userBillType, final int mode) {
        final Context appContext = context.getApplicationContext();
        return versionManager.queryLatestVersion(appContext, userBillType.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                if (userBillType.getBooksId() == null || userBillType.getName() == null
                        || userBillType.getUser() == null) {
                    throw new IllegalArgumentException("Illegal UserBillType!");
                }
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
                    UserBillType temp = dao.queryBuilder().where().eq("cuserid", userBillType.getUser().getUserId())
                            .eq("cbooksid", userBillType.getBooksId())
                            .eq("cname", userBillType.getName())
                            .ne("cbillid", userBillType.getBillId())
                            .and(4).queryForFirst();
                    if (temp != null) {
                        // a live type with the same name blocks saving; a deleted one may be reused
                        if (temp.getOperationType() != 2) {
                            return -1;
                        }
                        // With a deleted clash, mode 2 reuses that row. For example, name X held
                        // by deleted bill 1005 gives this type bill id 1005, and the lookup below
                        // then finds and updates that row. Modes other than 0 and 2 keep their own
                        // bill id.
                        if (mode == 2) {
                            userBillType.setBillId(temp.getBillId());
                        } else if (mode == 0) {
                            return -2;
                        }
                    }
                    userBillType.setOperationType(1);
                    userBillType.setUpdateTime(new Date());
                    // A latest version of 41 is stored as 42.
                    userBillType.setVersion(version + 1L);
                    temp = dao.queryBuilder().where()
                            .eq("cuserid", userBillType.getUser().getUserId())
                            .eq("cbooksid", userBillType.getBooksId())
                            .eq("cbillid", userBillType.getBillId())
                            .and(3).queryForFirst();
                    // If no row has this user, books and bill id, the type is created. Otherwise
                    // the stored row's id is copied so ORMLite updates that row instead of
                    // inserting a new one.
                    if (temp == null) {
                        return dao.create(userBillType);
                    }  else {
                        userBillType._setId(temp._getId());
                        return dao.update(userBillType);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Emits the user's types in the books whose bill ids are among keys, deleted rows included.
     * Keys with no row are simply missing from the list.
     */
    @Override
    public Single<List<UserBillType>> loadBillTypesByKeys(Context context, final String userId, final String booksId, final String[] keys) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<UserBillType>>() {
            @Override
            public void subscribe(SingleEmitter<List<UserBillType>> emitter) {
                if (keys == null || keys.length == 0) {
                    emitter.onSuccess((List<UserBillType>) null);
                } else {
                    try {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        Dao<UserBillType, Long> dao = helper.getUserBillTypeDao();
                        QueryBuilder<UserBillType, Long> builder = dao.queryBuilder();
                        builder.where().eq("cuserid", userId)
                                .eq("cbooksid", booksId)
                                .in("cbillid", (Object[])keys)
                                .and(3);
                        List<UserBillType> billTypes = builder.query();

                        // keep the order in which the keys were given
                        final List<String> keyOrder = Arrays.asList(keys);
                        Collections.sort(billTypes, new Comparator<UserBillType>() {
                            @Override
                            public int compare(UserBillType o1, UserBillType o2) {
                                return compareByBillOrder(o1, o2);
                            }

                            public int compareByBillOrder(UserBillType o1, UserBillType o2) {
                                // The difference of positions in keys sorts the list. With keys
                                // ["1002","1001"], row 1001 (index 1) minus row 1002 (index 0)
                                // gives 1, so 1002 comes first.
                                return keyOrder.indexOf(o1.getBillId()) - keyOrder.indexOf(o2.getBillId());
                            }
                        });
                        emitter.onSuccess(billTypes);
                    } catch (Exception e) {
                        emitter.onError(e);
                    }
                }

            }
        });
    }

    /**
     * Deletes the bill rows themselves, not just marking them, and returns the number removed.
     */
    @Override
    public Integer deleteUserBillsForUser(Context context, String userId) throws SQLException {
        DeleteBuilder<UserBill, String> builder = DBHelper.getInstance(context).getUserBillDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    /**
     * Physically removes every bill type row of the user whatever its operation type, and returns
     * the count.
     */
    @Override
    public Integer deleteBillTypesForUser(Context context, String userId) throws SQLException {
        DeleteBuilder<UserBillType, Long> builder = DBHelper.getInstance(context).getUserBillTypeDao().deleteBuilder();
        builder.where().eq("cuserid", userId);
        return builder.delete();
    }

    /**
     * For each books type, builds the list of defaults named in bill_type_defaults, taking the
     * objects from the two pools. The file's "in" key selects the type-0 pool and any other key
     * the type-1 pool. Both sides append to the same list for a books type.
     */
    @Override
    public Map<Integer, List<UserBillType>> loadBillTypeMap(Context context) {

        Map<String, UserBillType> defaultInBillTypesMap
                = indexDefaultBillTypes(readDefaultBillTypes(context, 0), 0);
        Map<String, UserBillType> defaultOutBillTypesMap
                = indexDefaultBillTypes(readDefaultBillTypes(context, 1), 1);

        Map<Integer, List<UserBillType>> usingBillTypes = new LinkedHashMap<>();
        Type typeToken = new TypeToken<Map<String, Map<Integer, List<String>>>>() {
        }.getType();
        InputStreamReader reader = new InputStreamReader(context.getResources()
                .openRawResource(R.raw.bill_type_defaults));
        Gson gson = new Gson();
        Map<String, Map<Integer, List<String>>> tree = gson.fromJson(reader, typeToken);

        List<UserBillType> billTypes;
        // The reader is closed once parsing is done, since the loop below uses only the parsed
        // map.
        Utility2.closeQuietly(reader);
        for (Map.Entry<String, Map<Integer, List<String>>> entry : tree.entrySet()) {
            boolean isInBill = "in".equals(entry.getKey());
            for (Map.Entry<Integer, List<String>> tmpEntry : entry.getValue().entrySet()) {
                int bkType = tmpEntry.getKey();
                billTypes = usingBillTypes.get(bkType);
                if (billTypes == null) {
                    billTypes = new ArrayList<>();
                    usingBillTypes.put(bkType, billTypes);
                }
                UserBillType billType;
                for (String billId : tmpEntry.getValue()) {
                    // The key is billId_bkType, e.g. bill "1001" under books type 3 looks up
                    // "1001_3", matching the keys built in indexDefaultBillTypes.
                    billType = isInBill ? defaultInBillTypesMap.get(billId + "_" + bkType) :
                            defaultOutBillTypesMap.get(billId + "_" + bkType);
                    if (billType != null) {
                        billTypes.add(billType);
                    } else {
                        // An id missing from the pool is logged and skipped, so a list can be
                        // shorter than the file's.
                        Log.e("---", String.format("Default billType not found in bill pool!!!!->type %s, billId=%s, bkType=%s",
                                entry.getKey(), billId, bkType));
                    }
                }
            }
        }
        return usingBillTypes;
    }

    /**
     * Flattens the tree into a map keyed billId_bkType. Each object is changed in place, with its
     * type set to the given value and its booksId set to the books-type number as a string. A
     * later entry with the same key replaces an earlier one.
     */
    private Map<String, UserBillType> indexDefaultBillTypes(Map<Integer, Map<String, List<UserBillType>>> sourceBillTypes, int type) {
        Map<String, UserBillType> defaultBillTypeMap = new HashMap<>();

        int bkType;
        UserBillType billType;
        for (Map.Entry<Integer, Map<String, List<UserBillType>>> entry : sourceBillTypes.entrySet()) {
            bkType = entry.getKey();
            for (List<UserBillType> loop : entry.getValue().values()) {
                for (UserBillType aLoop : loop) {
                    billType = aLoop;
                    billType.setType(type);
                    billType.setBooksId(String.valueOf(bkType));
                    defaultBillTypeMap.put(billType.getBillId() + "_" + bkType, billType);
                }
            }
        }
        return defaultBillTypeMap;
    }

    /**
     * Returns every row of the user whose version is above the given one, soft-deleted rows
     * included.
     */
    @Override
    public List<UserBillType> queryBillTypesSince(Context context, User user, long version) throws SQLException {
        QueryBuilder<UserBillType,Long> queryBuilder = DBHelper.getInstance(context)
                .getUserBillTypeDao().queryBuilder();
        queryBuilder.where().gt("iversion",version)
                .eq("cuserid",user.getUserId())
                .and(2);
        // The returned rows are not auto-refreshed through their foreign fields.
        return queryBuilder.forceIgnoreForeignAutoRefresh().query();
    }

    private Logger logger = new Logger("UserBillTypeServiceImpl");

    /**
     * Runs in one transaction under the write lock. First every row whose version is above
     * sinceVersion is moved to version plus one, then each incoming row is merged. Returns true on
     * commit and false after an SQLException, which rolls the whole merge back.
     */
    @Override
    public boolean importBillTypes(Context context, final Iterator<UserBillType> billTypes, final long sinceVersion, final long version) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<UserBillType, Long> billTypeDao = dbHelper.getUserBillTypeDao();

                    UpdateBuilder<UserBillType, Long> updateBuilder = billTypeDao.updateBuilder();

                    // The where clause checks only iversion, e.g. sinceVersion 10 and version 15
                    // set every row above 10 to 16.
                    updateBuilder.updateColumnValue("iversion", version + 1)
                            .where().gt("iversion", sinceVersion);
                    updateBuilder.update();

                    UserBillType billType = null;
                    while(billTypes.hasNext()) {
                        billType = billTypes.next();
                        // Called on each incoming row before its user is read for the lookup.
                        billType.restoreForeignId();

                        UserBillType există = billTypeDao.queryBuilder().where()
                                .eq("cuserid", billType.getUser().getUserId())
                                .eq("cbooksid", billType.getBooksId())
                                .eq("cbillid", billType.getBillId())
                                .and(3)
                                .queryForFirst();

                        if (există != null) {
                            // Taking the stored id makes the update below target the existing row.
                            billType._setId(există._getId());
                        }
                        // An unknown user, books and bill id combination is inserted. If the
                        // update times are equal, the stored row is kept.
                        if (există == null) {
                            billTypeDao.create(billType);
                        } else {
                            // only a newer incoming row replaces the stored one
                            if (există.getUpdateTime().getTime() < billType.getUpdateTime().getTime()) {
                                billTypeDao.update(billType);
                            }
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeCreditExtra failed", e);
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Supplies the latest version that saveBillType and deleteBillType raise by one.
     */
    private UserDataDao versionManager;

    public UserBillTypeServiceImpl(UserDataDao dao) {
        this.versionManager = dao;
    }

    /**
     * The sync timestamp is used as a version threshold, not compared with any time column.
     */
    @Override
    public List<UserBillType> queryForSync(Context context, User user, long timestamp) throws SQLException {
        return queryBillTypesSince(context, user, timestamp);
    }

    /**
     * timestamp becomes the sinceVersion bound and versionTime the base of the new version.
     */
    @Override
    public boolean mergeForSync(Context context, Iterator<UserBillType> billTypes, long timestamp, long versionTime) {
        return importBillTypes(context, billTypes, timestamp, versionTime);
    }

    /**
     * Mode 0 makes a same-named deleted type return -2 instead of being reused.
     */
    @Override
    public Single<Integer> insertBillType(Context context, UserBillType billType) {
        return saveBillType(context, billType, 0);
    }

    @Override
    public Single<List<UserBillType>> getBillTypesByIds(Context context, String userId, String booksId, String[] billIds) {
        return loadBillTypesByKeys(context, userId, booksId, billIds);
    }

    @Override
    public Single<List<UserBillType>> getUserBillTypes(Context context, String userId, String booksId, String[] billIds) {
        return loadBillTypesByKeys(context, userId, booksId, billIds);
    }

    @Override
    public Single<List<UserBillType>> queryUserBillTypesByIds(Context context, String userId, String booksId, String[] billIds) {
        return loadBillTypesByKeys(context, userId, booksId, billIds);
    }

    @Override
    public Single<List<UserBillType>> getBillTypes(Context context, String userId, String booksId, int type) {
        return getUserBillTypes(context, userId, booksId, type);
    }

    @Override
    public Single<List<UserBillType>> queryBillTypes(Context context, String userId, String booksId, int type) {
        return getUserBillTypes(context, userId, booksId, type);
    }

    @Override
    public Map<Integer, List<UserBillType>> getDefaultUserBillTypes(Context context) {
        return loadBillTypeMap(context);
    }

    @Override
    public Single<Map<Integer, Map<String, List<UserBillType>>>> loadGroupedBillTypes(Context context, int type) {
        return loadBillTypeTree(context, type);
    }

    @Override
    public Single<Integer> saveUserBillType(Context context, UserBillType billType, int mode) {
        return saveBillType(context, billType, mode);
    }

    @Override
    public Single<Integer> saveBillTypeOrder(Context context, List<UserBillType> billTypes) {
        return updateBillTypeOrders(context, billTypes);
    }

    /**
     * Matches only a live row by user, books and bill id. A missing row goes through
     * Result.ofNullable rather than failing, and SQL errors from the callable become the Single's
     * error.
     */
    @Override
    public Single<Result<UserBillType>> getUserBillType(Context context, final String userId, final String billId, final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.fromCallable(new Callable<Result<UserBillType>>() {
            @Override
            public Result<UserBillType> call() throws Exception {
                UserBillType billType = DBHelper.getInstance(appContext).getUserBillTypeDao().queryBuilder().where()
                        .eq("cuserid", userId)
                        .eq("cbooksid", booksId)
                        .eq("cbillid", billId)
                        .ne("operatortype", 2)
                        .and(4).queryForFirst();
                return Result.ofNullable(billType);
            }
        });
    }
}
