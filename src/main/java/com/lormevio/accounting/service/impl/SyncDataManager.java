/*
 * Keeps per-user sync bookkeeping in the Sync table and merges a downloaded BookSyncData payload
 * into the local ORMLite database. Version values are millisecond timestamps, taken either from
 * Sync.time or from the cwritedate text columns of the entity tables. loadVersionTimestamp and
 * getVersionNumber read the newest Sync row, while checkUserDataSync and getMaxVersion scan entity
 * tables for the user's write dates. applyRemoteData reads the latest version and adds one to it.
 * Then, under the DBHelper write lock and in one transaction, it runs the private save methods in
 * a fixed order: members, books types and fund accounts, followed by either bill types plus user
 * bills or user bill types alone, then a merge step. The Single-returning methods do no database
 * work until subscribed, and several interface methods only forward to these implementations.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.Sync;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.BookSyncData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Database access goes through DBHelper.getInstance for the given context; the blocking Sync reads
 * take its read lock, and Sync writes and applyRemoteData take its write lock.
 */
public class SyncDataManager implements UserDataDao {

    private Logger logger = new Logger();

    /**
     * Wraps loadVersionTimestamp in a Single built over the application context rather than the
     * caller's context; a SQLException is logged and delivered through onError instead of being
     * thrown.
     */
    @Override
    public Single<Long> queryLatestVersion(Context context, @android.support.annotation.Nullable final String uid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Long>() {
            @Override
            public void subscribe(SingleEmitter<Long> emitter) {
                try {
                    emitter.onSuccess(loadVersionTimestamp(appContext, uid));
                } catch (SQLException e) {
                    logger.error("getLastVersion failed");
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Returns the time in milliseconds of the Sync row with the highest id. The lookup is
     * restricted to uid when uid is non-null and covers all users when it is null, and rows of any
     * type count. With no matching row the result is 1, not 0, so applyRemoteData, which adds one,
     * starts a fresh user at version 2. The read lock is released in finally even when the query
     * throws.
     */
    @Override
    public long loadVersionTimestamp(Context context, @android.support.annotation.Nullable String uid) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getReadLock().lock();
        try {
            QueryBuilder<Sync, Long> query = dbHelper.getSyncDao().queryBuilder();
            if (uid != null) {
                query.where().eq("uid", uid);
            }
            // Descending id order makes queryForFirst return the most recently inserted row, which
            // is not necessarily the row with the latest time.
            query.orderBy("id", false);
            Sync syncData = query.queryForFirst();
            if (syncData == null) {
                return 1L;
            } else {
                return syncData.getTime().getTime();
            }
        } finally {
            dbHelper.getReadLock().unlock();
        }
    }

    /**
     * Same Single wrapping as queryLatestVersion, but over getVersionNumber, so only type 0
     * records are considered.
     */
    @Override
    public Single<Long> getLastSyncTime(Context context, final String uid) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Long>() {
            @Override
            public void subscribe(SingleEmitter<Long> emitter) {
                try {
                    emitter.onSuccess(getVersionNumber(appContext, uid));
                } catch (SQLException e) {
                    logger.error("getLastSyncSucTime failed");
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Like loadVersionTimestamp, but uid is required and only rows with type 0 count. When no such
     * row exists the result is -1, which differs from the 1 that loadVersionTimestamp returns for
     * no rows.
     */
    @Override
    public long getVersionNumber(Context context, String uid) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getReadLock().lock();
        try {
            QueryBuilder<Sync, Long> query = dbHelper.getSyncDao().queryBuilder();
            query.where().eq("uid", uid).and().eq("type", 0);
            query.orderBy("id", false);
            Sync syncData = query.queryForFirst();
            if (syncData == null) {
                return -1L;
            } else {
                return syncData.getTime().getTime();
            }
        } finally {
            dbHelper.getReadLock().unlock();
        }
    }

    /**
     * Emits true as soon as one checked table holds a row for the user whose cwritedate is later
     * than version, and false when none does. A null user short-circuits to false without touching
     * the database. No DBHelper lock is taken here.
     */
    @Override
    public Single<Boolean> checkUserDataSync(Context context, final User user, final long version,
                                          final Class... classes) {
        if (user == null) {
            return Single.just(false);
        }
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);

                try {
                    Class[] checkClasses = classes;
                    // A null or empty varargs array falls back to the thirteen entity classes
                    // listed below.
                    if (checkClasses == null || checkClasses.length == 0) {
                        checkClasses = new Class[]{UserCharge.class, UserBillType.class,
                                FundAccount.class, User.class, AutoConfig.class, BooksType.class,
                                Budget.class, ChargeImage.class, CreditExtra.class, LoanOwed.class,
                                Member.class, MemberCharge.class, Remind.class};
                    }
                    // The version is formatted as text in the default time zone and locale, and
                    // the SQL compares cwritedate with that string. The check therefore follows
                    // chronological order only when stored values use the same yyyy-MM-dd
                    // HH:mm:ss.SSS layout.
                    String maxDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
                            Locale.getDefault()).format(new Date(version));
                    // The UserCharge DAO serves only as a handle for raw SQL. The table actually
                    // queried is substituted into the statement text, so any entity class can be
                    // checked through it.
                    Dao<UserCharge, String> imageInfoDao = dbHelper.getUserChargeDao();
                    for (Class objClass : checkClasses) {
                        // Classes without the DatabaseTable annotation are logged and skipped
                        // instead of failing the whole check.
                        DatabaseTable table = (DatabaseTable) objClass.getAnnotation(DatabaseTable.class);
                        if (table == null) {
                            logger.debug("use not table class -> %s", objClass.toString());
                            continue;
                        }

                        String query = "select count(rowid) from CHECK_TABLE_NAME where cuserid = " +
                                "? and cwritedate > ?";
                        // Only the table name is spliced into the SQL; the user id and the date
                        // stay bound parameters.
                        query = query.replace("CHECK_TABLE_NAME",
                                DatabaseTableConfig.extractTableName(objClass));
                        long count = imageInfoDao.queryRawValue(query, user.getUserId(), maxDate);
                        if (count > 0)
                        {
                            //有该类型的数据需要上传
                            logger.debug("hasDataToSync ->" + objClass.getName());
                            // Returning right after onSuccess stops the scan at the first table
                            // with newer rows, so later tables are not queried.
                            emitter.onSuccess(true);
                            return;
                        }
                    }
                    emitter.onSuccess(false);
                } catch (SQLException e) {
                    logger.debug("check hasDataToSync SqlException", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Emits the largest cwritedate, in milliseconds, among the user's rows in the checked tables.
     * It emits 0 when no table yields a parseable date. The default class list and the table-name
     * substitution match checkUserDataSync.
     */
    @Override
    public Single<Long> getMaxVersion(final Context context, final User user,
                                                  final Class... classes) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Long>() {
            @Override
            public void subscribe(SingleEmitter<Long> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);

                try {
                    Class[] checkClasses = classes;
                    if (checkClasses == null || checkClasses.length == 0) {
                        checkClasses = new Class[]{UserCharge.class, UserBillType.class,
                                FundAccount.class, User.class, AutoConfig.class, BooksType.class,
                                Budget.class, ChargeImage.class, CreditExtra.class, LoanOwed.class,
                                Member.class, MemberCharge.class, Remind.class};
                    }
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" +
                            ".SSS", Locale.getDefault());

                    Dao<UserCharge, String> imageInfoDao = dbHelper.getUserChargeDao();
                    long version = 0;
                    for (Class objClass : checkClasses) {
                        DatabaseTable table = (DatabaseTable) objClass.getAnnotation(DatabaseTable.class);
                        if (table == null) {
                            logger.debug("use not table class -> %s", objClass.toString());
                            continue;
                        }

                        String query = "select max(cwritedate) from CHECK_TABLE_NAME where cuserid" +
                                " = ? ";
                        query = query.replace("CHECK_TABLE_NAME",
                                DatabaseTableConfig.extractTableName(objClass));
                        // max() yields a single row. Its value is null when the user has no rows
                        // in that table, and TextUtils.isEmpty filters that out.
                        GenericRawResults<String[]> maxTime = imageInfoDao.queryRaw(query, user.getUserId());
                        List<String[]> results = maxTime.getResults();
                        if (results.size() > 0) {
                            String maxTimeStr = results.get(0)[0];
                            if (!TextUtils.isEmpty(maxTimeStr)) {
                                try {
                                    // Parsing uses the default time zone, the same one used for
                                    // formatting in checkUserDataSync. A value that fails to parse
                                    // is only logged, so the maximum found so far is kept.
                                    // Example: tables with maxima of 1000 and 2500 ms leave
                                    // version at 2500.
                                    long date = format.parse(maxTimeStr).getTime();
                                    version = date > version ? date : version;
                                } catch (Exception e) {
                                    logger.debug("maxModifyDate date format error!->%s", maxTimeStr);
                                }
                            }
                        }
                    }
                    emitter.onSuccess(version);
                } catch (SQLException e) {
                    logger.debug("check hasDataToSync SqlException", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Deletes the user's Sync rows whose time is at or after version and whose type is not 0, and
     * returns how many were removed; type 0 rows are kept. and(3) joins the three preceding
     * clauses, and uid is matched against the User object rather than a string id. A SQLException
     * is rethrown unchecked, and the write lock is released in finally either way.
     */
    @Override
    public int deleteSyncRecordsSince(Context context, User user, long version) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            DeleteBuilder<Sync, Long> syncDao = dbHelper.getSyncDao().deleteBuilder();
            syncDao.where().ge("time", new Date(version))
                    .eq("uid", user)
                    .ne("type", 0)
                    .and(3);
            return syncDao.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Inserts one Sync row stamped with new Date(version) for the user and type, under the write
     * lock, and returns the count reported by the DAO's create. Type 0 rows are the ones
     * getVersionNumber reads and clearUserData removes. Rows of other types are the ones
     * deleteSyncRecordsSince removes.
     */
    @Override
    public int addSyncRecord(Context context, User user, long version,
                                      int type) {
        DBHelper dbHelper = DBHelper.getInstance(context);
        dbHelper.getWriteLock().lock();
        try {
            Sync config = new Sync(new Date(version), user, type);
            return dbHelper.getSyncDao().create(config);
        } catch (SQLException e) {
            logger.debug("addSyncRecord failed", e);
            throw new RuntimeException(e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    /**
     * Resolves the user's latest version through the UserDataDao from DaoManager2, then saves the
     * payload at version + 1. For example, a stored latest time of 5000 passes 5001 to the save
     * steps, and a user with no Sync rows gets 2. Nothing is written until the returned Single is
     * subscribed.
     */
    @Override
    public Single<Boolean> applyRemoteData(Context context, final User user,
                                               final BookSyncData data, final boolean clearGesture) {
        final Context appContext = context.getApplicationContext();
        return DaoManager2.getInstance().getUserDataDao().queryLatestVersion(appContext, user
                .getUserId()).flatMap(
                new Function<Long, Single<Boolean>>() {
                    @Override
                    public Single<Boolean> apply(Long version) throws Exception {
                        final long nextVersion = version + 1;
                        final DBHelper writeHelper = DBHelper.getInstance(appContext);
                        // The write lock is held for the whole transaction and released in
                        // finally, whether the transaction commits or fails.
                        writeHelper.getWriteLock().lock();
                        try {
                            // Every save step runs inside one transaction on the helper's
                            // connection source. An exception from any step ends the transaction
                            // and propagates out of callInTransaction.
                            boolean result = TransactionManager.callInTransaction(writeHelper
                                            .getConnectionSource(),
                                    new Callable<Boolean>() {
                                @Override
                                public Boolean call() throws Exception {
                                    UserExtra userExtra = writeHelper.getUserExtraDao().queryForId
                                            (user.getUserId());
                                    // A missing UserExtra row is created from the user. An
                                    // existing row keeps its fields, except that the gesture
                                    // password is cleared when clearGesture is set.
                                    if (userExtra == null) {
                                        writeHelper.getUserExtraDao().create(
                                                new UserExtra(user));
                                    } else {
                                        if (clearGesture) {
                                            userExtra.setGesturePwd(null);
                                        }
                                    }
                                    writeHelper.getUserExtraDao().createOrUpdate(
                                            userExtra);
                                    // The user row is written before the save steps, and those
                                    // steps receive the same User object.
                                    writeHelper.getUserDao().createOrUpdate(user);


                                    // Whether the payload holds user bill types selects the
                                    // branch. With them, only saveUserBillTypes runs. Without
                                    // them, saveBillTypes runs first and saveUserBills runs after
                                    // the fund accounts.
                                    boolean saveUserBillType = data
                                            .getUserBillType() != null && data
                                            .getUserBillType().size() > 0;

                                    if (!saveUserBillType) {
                                        saveBillTypes(writeHelper, data);
                                    }

                                    // Members, books types and fund accounts are saved in this
                                    // order in both branches. saveBooksTypes may itself call
                                    // addDefaultUserBillData when the payload has no books types.
                                    saveMembers(writeHelper, user, nextVersion, data);
                                    saveBooksTypes(writeHelper, user, nextVersion, data);
                                    saveFundAccounts(writeHelper, user, nextVersion, data);

                                    if (!saveUserBillType) {
                                        saveUserBills(writeHelper, user, nextVersion, data);
                                    }

                                    if (saveUserBillType) {
                                        saveUserBillTypes(writeHelper, data);
                                    }

                                    //合并旧版本用户流水到新版本书籍
                                    GenerateDefaultUserData.mergeOldUserBillToNew(appContext,
                                            user.getUserId(), data.getBookBillItems());
                                    return true;
                                }
                            });
                            // The result is true whenever the transaction completes, because call
                            // returns true unconditionally.
                            return Single.just(result);
                        } catch (SQLException e) {
                            logger.debug("updateOldUserMsg failed!", e);
                            throw new RuntimeException(e);
                        } finally {
                            writeHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /*
     * 同步服务器的成员数据 Member
     */
    private void saveMembers(DBHelper dbHelper, User user, long version, BookSyncData data)
            throws SQLException {
        // Each server member is inserted when its id is absent locally. An existing row is
        // overwritten only if its operationType is not 2 and its version is lower than the
        // server's. Example: local version 4 with server version 6 updates the row; local 6 with
        // server 6 keeps the local row; a row with operationType 2 is never replaced.
        List<Member> memberList = data.getMembers();
        Dao<Member, String> memberDao = dbHelper.getMemberDao();

        if (memberList != null && memberList.size() != 0) {
            //服务器数据
            for (Member remindInfo : memberList) {
                remindInfo.restoreForeignId();
                Member exist = memberDao.queryForId(remindInfo.getMemberId());
                if (exist == null) {
                    memberDao.create(remindInfo);
                } else {
                    if (exist.getOperationType() != 2 && exist.getVersion() < remindInfo
                            .getVersion()) {
                        memberDao.update(remindInfo);
                    }
                }
            }
        } else {
            // With no members in the payload, addDefaultMember runs only when the user has no
            // member rows locally, so repeated empty syncs add nothing more.
            QueryBuilder<Member, String> memberBuilder = memberDao.queryBuilder();
            memberBuilder.selectRaw("count(1)");
            memberBuilder.where().eq("cuserid", user.getUserId());
            String[] rowMapper = memberBuilder.queryRawFirst();
            // count(1) comes back as text in the first column, hence the Integer.valueOf parse.
            int count = Integer.valueOf(rowMapper[0]);
            if (count == 0) {
                GenerateDefaultUserData.addDefaultMember(dbHelper, user, version);
            }
        }
    }

    /*
     * 同步服务器的用户账单类型 UserBillType
     */
    private void saveUserBillTypes(DBHelper dbHelper, BookSyncData data) throws SQLException {
        // Matches each incoming type to a local row by bill id, books id and user id together, not
        // by primary key. An unmatched type is inserted. A matched type replaces the local row
        // only when the local updateTime is strictly earlier. A null or empty list writes nothing.
        List<UserBillType> billTypeList = data.getUserBillType();
        if (billTypeList != null && billTypeList.size() != 0) {

            Dao<UserBillType, Long> typeDao = dbHelper.getUserBillTypeDao();
            QueryBuilder<UserBillType, Long> typeQueryBuilder = typeDao.queryBuilder();

            for (UserBillType userBillType : billTypeList) {
                userBillType.restoreForeignId();
                // Each pass builds a fresh where clause on the single reused query builder, and
                // and(3) joins the three equality clauses.
                typeQueryBuilder.where()
                        .eq("cbillid", userBillType.getBillId())
                        .eq("cbooksid", userBillType.getBooksId())
                        .eq("cuserid", userBillType.getUser().getUserId())
                        .and(3);
                UserBillType real = typeQueryBuilder.queryForFirst();
                if (real == null) //服务器新数据
                {
                    typeDao.create(userBillType);
                } else {
                    if (real.getUpdateTime().getTime() < userBillType.getUpdateTime()
                            .getTime()) {
                        // The incoming object takes the local row's id, so update targets that
                        // existing row.
                        userBillType._setId(real._getId());
                        typeDao.update(userBillType);
                    }
                }
            }
        }
    }

    /*
     * 同步服务器的账单类型 BillType
     */
    private void saveBillTypes(DBHelper dbHelper, BookSyncData data) throws SQLException {
        // Matches by id and inserts ids not found locally. A local row with operationType 2 is
        // never changed. Otherwise, an incoming row with operationType 2 overwrites the local one
        // regardless of time, and any other incoming row overwrites it only when the local
        // updateTime is earlier. Example: local updated at 100 and server at 90 with operationType
        // 1 keeps the local row; the same server row with operationType 2 replaces it.
        List<BillType> billTypeList = data.getBillType();
        if (billTypeList == null || billTypeList.size() == 0) {
            return;
        }
        Dao<BillType, String> billTypeDao = dbHelper.getBillTypeDao();
        for (BillType billType : billTypeList) {
            QueryBuilder<BillType, String> billTypeBuilder = billTypeDao.queryBuilder();
            billTypeBuilder.where().eq("id", billType.getId());
            BillType local = billTypeBuilder.queryForFirst();
            if (local == null) {
                billTypeDao.create(billType);
            } else if (local.getOperationType() != 2) {
                if (billType.getOperationType() == 2) {
                    billTypeDao.update(billType);
                } else if (local.getUpdateTime().getTime() < billType.getUpdateTime()
                        .getTime()) {
                    billTypeDao.update(billType);
                }
            }
        }
    }

    /*
     * 同步服务器的流水
     */
    private void saveUserBills(DBHelper dbHelper, User user, long version, BookSyncData data)
            throws SQLException {
        // A non-empty payload leads to one of three outcomes, decided after filtering. If any
        // remaining bill has type id 1058, the user's local bills are deleted and replaced by the
        // payload. Otherwise, if the user has no local bills, the payload is saved under the user
        // id as books id and then passed on to upgradeV8UserBill. Otherwise, nothing is written.
        List<UserBill> billList = data.getUserBill();
        Dao<UserBill, String> billDao = dbHelper.getUserBillDao();

        if (billList != null && billList.size() != 0) {
            //查本地库中是否存在流水
            long count = billDao.queryRawValue("select count(1) from bk_user_bill where cuserid =?",
                    user.getUserId());
            boolean hasLocal = count > 0;

            //检查服务器上是否存在U版本流水
            boolean hasNewerBill = true;
            // An explicit Iterator allows bills with type id -1 to be removed during the scan, so
            // they are neither saved nor counted toward the 1058 check.
            Iterator<UserBill> iterator = billList.iterator();
            while (iterator.hasNext()) {
                UserBill bill = iterator.next();
                bill.restoreForeignId();
                if ("-1".equals(bill.getBillType().getId())) {
                    //去掉失效的数据
                    iterator.remove();
                    continue;
                }

                // A bill without a books id is logged and given the user id as its books id.
                if (bill.getBooksId() == null) {
                    logger.debug("warning!!! UserBill null booksType!->%s", bill);
                    bill.setBooksId(bill.getUser().getUserId());
                }
                //检查是否没有U版本的流水
                if ("1058".equals(bill.getBillType().getId())) {
                    hasNewerBill = false;
                }
            }
            // The delete covers every bill of this user, including bills absent from the payload,
            // before the filtered payload is written with createOrUpdate.
            if (!hasNewerBill) {
                DeleteBuilder<UserBill, String> deleteBuilder = dbHelper.getUserBillDao()
                        .deleteBuilder();
                deleteBuilder.where().eq("cuserid", user.getUserId());
                deleteBuilder.delete();

                for (UserBill userbill : billList) {
                    billDao.createOrUpdate(userbill);
                }

            } else if (!hasLocal) {
                //升级同步流水
                for (UserBill userbill : billList) {
                    // In this branch every bill gets the user id as its books id, whatever value
                    // was sent.
                    userbill.setBooksId(user.getUserId());
                    billDao.createOrUpdate(userbill);
                }
                List<BookSyncData.BookBillEntry> bookBill = data.getBookBillArray();

                // Groups bill ids from the book-bill entries by books id, with spaces stripped,
                // and skips entries whose books id equals the user id. Example: (b1, x), (b1, y),
                // (uid, z) gives {b1: [x, y]}. The map stays null when there are no entries, and
                // upgradeV8UserBill receives it either way.
                android.support.v4.util.SimpleArrayMap<String, List<String>>
                        map = null;
                if (bookBill != null && bookBill.size() > 0) {
                    map = new android.support.v4.util.ArrayMap<>();
                    for (BookSyncData.BookBillEntry entry : bookBill) {
                        String booksId = entry.getBooksId().replace(" ", "");
                        if (booksId.equals(user.getUserId())) {
                            //添加到默认账簿
                            continue;
                        }

                        List<String> list = map.get(booksId);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(entry.getBillId().replace(" ", ""));
                        map.put(booksId, list);
                    }
                }
                GenerateDefaultUserData.upgradeV8UserBill(dbHelper, user, map);
            }
        } else {
            // With an empty payload, addDefaultUserBillData runs only when the user has no rows in
            // BK_USER_BILL.
            String[] rawResult = billDao.queryRaw("select count(rowid) from BK_USER_BILL " +
                    "where cuserid=?", user.getUserId()).getFirstResult();
            if (Integer.valueOf(rawResult[0]) == 0) {
                GenerateDefaultUserData.addDefaultUserBillData(dbHelper, user, version);
            }
        }
    }

    /*
     * 同步服务器上的账簿 BooksType
     */
    private void saveBooksTypes(DBHelper dbHelper, User user, long nextVersion, BookSyncData data)
            throws SQLException {
        // Books types follow the member rules: unknown ids are inserted, local rows with
        // operationType 2 are skipped, and updates happen only when the local version is lower.
        // updateBooksParentTypeV8 runs after the loop only when the payload has books types.
        List<BooksType> booksTypeList = data.getBooksType();

        Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
        //从服务器收到账簿数据
        if (booksTypeList != null && booksTypeList.size() != 0) {
            for (BooksType serverRemoteData : booksTypeList) {
                serverRemoteData.restoreForeignId();
                BooksType exist = booksTypeDao.queryForId(serverRemoteData.getBooksId());
                if (exist == null) {
                    booksTypeDao.create(serverRemoteData);//新数据
                    continue;
                }
                if (exist.getOperationType() == 2) { //废弃数据
                    continue;
                }
                if (exist.getVersion() < serverRemoteData.getVersion()) {
                    booksTypeDao.update(serverRemoteData);//服务器有最新数据,更新本地账簿
                }
            }
            //U8账簿处理
            GenerateDefaultUserData.updateBooksParentTypeV8(dbHelper, user.getUserId());
        } else {
            //检查本地是否存在账簿类型数据
            String[] rawResult = booksTypeDao.queryRaw("select count(rowid) from bk_books_type " +
                    "where cuserid=?", user.getUserId()).getFirstResult();
            if (Integer.valueOf(rawResult[0]) == 0) {
                //本地默认账簿类型不存在
                GenerateDefaultUserData.addDefaultBooksType(dbHelper, user, nextVersion);

                //生成默认的用户账单数据
                GenerateDefaultUserData.addDefaultUserBillData(dbHelper, user, nextVersion);
            }
        }
    }

    /**
     * Save fund accounts to db.
     *
     * @param dbHelper db
     * @param nextVersion next local version
     * @param data synced data holding the fund accounts
     */
    private void saveFundAccounts(DBHelper dbHelper, User user, long nextVersion,
                                        BookSyncData data)
            throws SQLException {
        // Fund accounts use the member rules for inserting and updating rows.
        List<FundAccount> accounts = data.getFundInfo();

        Dao<FundAccount, String> fundDao = dbHelper.getFundAccountDao();

        if (accounts != null && accounts.size() != 0) {
            for (FundAccount fundAccount : accounts) {
                fundAccount.restoreForeignId();
                FundAccount exist = fundDao.queryForId(fundAccount.getFundId());
                if (exist == null) {
                    fundDao.create(fundAccount);
                } else {
                    if (exist.getOperationType() != 2 && exist.getVersion() < fundAccount
                            .getVersion()) {
                        fundDao.update(fundAccount);
                    }
                }
            }

            // 生成借出款和欠款账户
            FundAccount tmpFund = fundDao.queryForId(user.getUserId() + "-5");
            if (tmpFund == null) {
                Date now = new Date();
                Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                fundAccountDao.createIfNotExists(GenerateDefaultUserData.generateFundAccountMoney
                        (user.getUserId() + "-5", user, "10", "借出款", "#a883d8", "ft_jiechukuan",
                                now, nextVersion, "", Integer.MAX_VALUE - 1, 1));
                fundAccountDao.createIfNotExists(GenerateDefaultUserData.generateFundAccountMoney
                        (user.getUserId() + "-6", user, "11", "欠款", "#ef6161", "ft_qiankuan",
                                now, nextVersion, "", Integer.MAX_VALUE, 1));
            }
        } else {
            //检查是否需要创建默认的账户数据
            String[] rawResult = fundDao.queryRaw("select count(rowid) from bk_fund_info " +
                    "where cuserid=? and cparent is not null", user.getUserId()).getFirstResult();
            if (Integer.valueOf(rawResult[0]) == 0) {
                //创建默认的账户信息
                GenerateDefaultUserData.addDefaultFundAccountData(dbHelper, user, nextVersion);
            }
        }
    }

    /**
     * Deletes the user's type 0 Sync rows and emits how many were removed; rows of other types
     * stay. This runs without taking the DBHelper write lock.
     */
    @Override
    public Single<Integer> clearUserData(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    DeleteBuilder<Sync, Long> builder = dbHelper.getSyncDao().deleteBuilder();
                    builder.where().eq("uid", user.getUserId()).eq("type", 0).and(2);
                    int res = builder.delete();
                    emitter.onSuccess(res);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Forwards to queryLatestVersion, as getVersion does too, so Sync rows of any type are
     * included.
     */
    @Override
    public Single<Long> getUserMaxVersion(Context context, String userId) {
        return queryLatestVersion(context, userId);
    }

    @Override
    public Single<Long> getVersion(Context context, String userId) {
        return queryLatestVersion(context, userId);
    }

    /**
     * getUserVersion and getVersionSync both return loadVersionTimestamp, including its value of 1
     * when there are no rows.
     */
    @Override
    public long getUserVersion(Context context, String userId) throws SQLException {
        return loadVersionTimestamp(context, userId);
    }

    @Override
    public long getVersionSync(Context context, String userId) throws SQLException {
        return loadVersionTimestamp(context, userId);
    }

    /**
     * Forwards to checkUserDataSync; a null or empty classes array selects the default table list.
     */
    @Override
    public Single<Boolean> hasDataAfterVersion(Context context, User user, long version, Class[] classes) {
        return checkUserDataSync(context, user, version, classes);
    }

    /**
     * Reads the newest Sync time through loadVersionTimestamp, whereas the Single-returning
     * getMaxVersion scans entity cwritedate values instead.
     */
    @Override
    public long getMaxVersion(Context context, String userId) throws SQLException {
        return loadVersionTimestamp(context, userId);
    }
}
