/*
 * Stores and reads a user's account book types in the local ORMLite database. Most operations
 * return RxJava Singles that do their database work only when subscribed. Write paths first ask
 * userDataDao for the user's latest data version, then take the DBHelper write lock. Every row
 * they touch is stamped with that version plus one and the current time. deleteBooksType keeps
 * rows and sets operation type 2, which most list queries leave out. Sync reads rows above a
 * version and merges incoming rows by update time, and mergeAccountBook moves charges, bill types
 * and auto-entry settings from one books type to another inside one transaction.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.service.BooksTypeDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class BooksTypeDataSourceImpl implements BooksTypeDao {

    private Logger logger = new Logger();

    /**
     * Source of the user's latest data version. Each write path here subscribes to it first and
     * stamps rows with the returned value plus one; for example, a latest version of 41 gives
     * iversion 42.
     */
    private UserDataDao userDataDao;

    public BooksTypeDataSourceImpl(UserDataDao userDataDao) {
        this.userDataDao = userDataDao;
    }

    /**
     * Looks up one books type by primary key when subscribed. An unknown id succeeds with an empty
     * OptionalValue rather than an error, and only a SQLException becomes onError. The deferred
     * work keeps only the application context.
     */
    @Override
    public Single<OptionalValue<BooksType>> queryBooksTypeById(final Context context, final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<BooksType>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    BooksType booksType = dbHelper.getBooksTypeDao().queryForId(booksId);
                    emitter.onSuccess(OptionalValue.ofNullable(booksType));
                } catch (SQLException e) {
                    logger.d("getUserBooksTypeById failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Lists the user's own books types, skipping rows with operation type 2, in ascending iorder.
     * Shared books are not part of this list; queryAccountBooks adds them.
     */
    @Override
    public Single<List<BooksType>> queryBooksTypes(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
                    QueryBuilder<BooksType, String> builder = booksTypeDao.queryBuilder();
                    builder.where().eq("cuserid", user).and().ne("operatortype", 2);
                    builder.orderBy("iorder", true);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<List<BooksType>> queryBooksTypesByName(final Context context, final User user, final String name) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BooksType, String> booksTypeQueryBuilder = dbHelper.getBooksTypeDao().queryBuilder();
                    // and(3) joins the three preceding clauses with AND. The result is the user's
                    // rows that are not type 2 and whose cbooksid differs from the given value,
                    // sorted by iorder.
                    booksTypeQueryBuilder.orderBy("iorder", true)
                            .where().eq("cuserid", user.getUserId())
                            .ne("operatortype", 2)
                            .ne("cbooksid", name)
                            .and(3);
                    emitter.onSuccess(booksTypeQueryBuilder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Subscribes to queryBooksTypes and the shared-books load and waits for both. The combined
     * list puts the user's own books first and the shared ones after them, and an error from
     * either source fails the whole Single.
     */
    @Override
    public Single<List<AccountBook>> queryAccountBooks(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return queryBooksTypes(context, user)
                .zipWith(DaoManager2.getInstance().getShareBooksDao().loadAccounts(appContext, user),
                        new BiFunction<List<BooksType>, List<ShareBooks>, List<AccountBook>>() {
                            @Override
                            public List<AccountBook> apply(List<BooksType> booksTypes, List<ShareBooks> shareBooks) {
                                List<AccountBook> accountBooks = new ArrayList<>(booksTypes.size() + shareBooks.size());
                                accountBooks.addAll(booksTypes);
                                accountBooks.addAll(shareBooks);
                                return accountBooks;
                            }
                        });
    }

    /**
     * Adds or updates a books type once the latest version is known. It emits 0 without writing
     * when another live books type of the same user already has this name, and 1 after a save. A
     * SQLException is rethrown as a RuntimeException inside flatMap, so it reaches the subscriber
     * as an error.
     */
    @Override
    public Single<Integer> saveBooksType(final Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return userDataDao.queryLatestVersion(appContext, booksType.getUser().getUserId()).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return saveWithVersion((Long) o);
            }

            private Single<Integer> saveWithVersion(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                // The lock covers both the duplicate check and the write, so another writer
                // holding the same lock cannot come in between them. It is released in finally
                // even when a query throws.
                dbHelper.getWriteLock().lock();
                Single<Integer> ret;
                try {
                    Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
                    QueryBuilder<BooksType, String> builder = booksTypeDao.queryBuilder();
                    // and(4) ANDs the four clauses: same name, different id, same user, not type
                    // 2. Because the book's own id is excluded, saving a book under its current
                    // name is never treated as a duplicate.
                    builder.where().eq("cbooksname", booksType.getName())
                            .ne("cbooksid", booksType.getBooksId())
                            .eq("cuserid", booksType.getUser())
                            .ne("operatortype", 2).and(4);
                    BooksType booksTypeName = builder.queryForFirst();
                    if (booksTypeName != null) {
                        //重复
                        ret = Single.just(0);
                    } else {
                        Date now = new Date();
                        booksType.setUpdateTime(now);
                        booksType.setVersion(version + 1);
                        BooksType oldOne = booksTypeDao.queryForId(booksType.getBooksId());
                        // bInsert is true when a row with this id already exists, and that row is
                        // updated. When it is false the book is new: it gets the next order number
                        // and a user bill relation, then it is created.
                        boolean bInsert = oldOne != null;
                        if (!bInsert) {
                            //新加的查询最大顺序号+1
                            int maxOrder = (int) booksTypeDao.queryRawValue("select max(iorder) from bk_books_type where cuserid = ?", booksType.getUser().getUserId());
                            booksType.setOrder(maxOrder + 1);
                            //插入用户与账本的关系
                            GenerateDefaultUserData.addBookUserBill(appContext, booksType.getUser().getUserId(), booksType.getBooksId(), booksType.getParentType(), version +1);
                        }

                        if (bInsert) {
                            booksTypeDao.update(booksType);
                        } else {
                            booksTypeDao.create(booksType);
                        }
                        ret = Single.just(1);
                    }
                } catch (SQLException e) {
                    //进行异常重抛
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return ret;
            }
        });
    }

    /**
     * Marks a books type and its dependent data with operation type 2 instead of removing rows.
     * The emitted number is the sum of rows touched by every step, not a count of books.
     */
    @Override
    public Single<Integer> deleteBooksType(final Context context, final User user, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return userDataDao.queryLatestVersion(appContext, user.getUserId()).flatMap(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return deleteWithVersion((Long) o);
            }

            private Single<Integer> deleteWithVersion(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                Single<Integer> ret;
                try {
                    Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
                    int updated = 0;
                    Date now = new Date();
                    // The books row, its unflagged charges and its unflagged auto-entry settings
                    // all get the same write time and version + 1. As a result, every row changed
                    // by one delete carries one version number.
                    booksType.setOperationType(2);
                    booksType.setUpdateTime(now);
                    booksType.setVersion(version + 1);
                    updated += booksTypeDao.update(booksType); //更新账本类型
                    UpdateBuilder<UserCharge, String> userChargeUpdate = dbHelper.getUserChargeDao().updateBuilder();
                    //更新账单更新时间与版本号
                    userChargeUpdate.updateColumnValue("operatortype", 2);
                    userChargeUpdate.updateColumnValue("iversion", version + 1);
                    userChargeUpdate.updateColumnValue("cwritedate", now);
                    userChargeUpdate.where().eq("cbooksid", booksType.getBooksId())
                            .ne("operatortype", 2)
                            .eq("cuserid", booksType.getUser())
                            .and(3);
                    updated += userChargeUpdate.update();

                    UpdateBuilder<AutoConfig, String> autoConfigUpdate = dbHelper.getAutoConfigDao().updateBuilder();
                    //更新自动入账关系
                    autoConfigUpdate.updateColumnValue("cwritedate", now)
                            .updateColumnValue("iversion", version + 1)
                            .updateColumnValue("operatortype", 2);
                    autoConfigUpdate.where().eq("cbooksid", booksType.getBooksId())
                            .eq("cuserid", booksType.getUser().getUserId())
                            .ne("operatortype", 2)
                            .and(3);
                    updated += autoConfigUpdate.update();

                    updated += FundSyncHelper.deleteBooksData(dbHelper, booksType);

                    ret = Single.just(updated);
                } catch (SQLException e) {
                    //进行异常重抛
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return ret;
            }
        });
    }

    /**
     * Returns every row of the user whose iversion is above sinceVersion, including rows with
     * operation type 2, so deletions are part of the result. Foreign auto-refresh is switched off
     * for this query, so related objects are not reloaded for each row.
     */
    @Override
    public List<BooksType> queryBooksTypesSince(Context context, User user, long sinceVersion) throws SQLException {
        final Dao<BooksType, String> booksTypeDao = DBHelper.getInstance(context).getBooksTypeDao();
        QueryBuilder queryBuilder = booksTypeDao.queryBuilder();
        queryBuilder.where().eq("cuserid", user).and().gt("iversion", sinceVersion);
        return queryBuilder.forceIgnoreForeignAutoRefresh().query();
    }


    /**
     * Merges rows received from sync into the local table inside one transaction under the write
     * lock. It returns true only when the transaction completes; a SQLException is logged and
     * yields false.
     */
    @Override
    public boolean saveBooksTypesInRange(Context context, final User user, final Iterator<BooksType> booksTypes, final long sinceVersion, final long newVersion) {
        final Context appContext = context.getApplicationContext();
        DBHelper dbHelper = DBHelper.getInstance(appContext);
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();

                    //将版本号大于 sinceVersion 的账本的版本号更新为 newVersion + 1
                    UpdateBuilder updateBuilder = booksTypeDao.updateBuilder();
                    // After renumbering, a later query for versions above newVersion still returns
                    // these local rows. For example, with sinceVersion 5 and newVersion 9, local
                    // rows at iversion 6 and 8 both become 10.
                    updateBuilder.updateColumnValue("iversion", newVersion + 1);
                    updateBuilder.where().eq("cuserid", user).and().gt("iversion", sinceVersion);
                    updateBuilder.update();

                    //当前使用的账本id，若被删除则发送通知
                    String currentBooksId = user.getUserExtra().getAccountBook().getBooksId();

                    // An incoming row is inserted when its id is unknown locally. It overwrites
                    // the local row only when its update time is strictly later, and an incoming
                    // row that is equal or older is ignored. For example, local 10:00 with
                    // incoming 10:05 updates; incoming 10:00 leaves the local row.
                    while (booksTypes.hasNext()) {
                        BooksType booksType = booksTypes.next();
                        booksType.restoreForeignId();
                        BooksType emtity = booksTypeDao.queryForId(booksType.getBooksId());
                        if (emtity == null) {
                            booksTypeDao.create(booksType);
                        } else if (emtity.getUpdateTime().getTime() < booksType.getUpdateTime().getTime()) {
                            //传入的数据较新，更新本地账本
                            booksTypeDao.update(booksType);
                            // A BooksChangedEvent is posted only when a newer row with operation
                            // type 2 replaces the books the user currently has selected. Inserting
                            // a brand-new row never posts it.
                            if (booksType.getOperationType() == 2 && TextUtils.equals(currentBooksId, booksType.getBooksId())) {
                                JZApp.getSettings().post(new BooksChangedEvent(1, false));
                            }
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            logger.d("mergeBooksType failed", e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        // Reached only when the transaction threw, because the success path returns from inside
        // the try.
        return false;
    }

    /**
     * Physically deletes all books rows of the user, whatever their operation type, and returns
     * the number removed. It takes no write lock and changes no versions.
     */
    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        Dao<BooksType, String> booksTypeDao = DBHelper.getInstance(context).getBooksTypeDao();
        DeleteBuilder deleteBuilder = booksTypeDao.deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    @Override
    public Single<List<BooksType>> queryAllBooksTypes(Context context) {

        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<BooksType>>() {
            @Override
            public void subscribe(SingleEmitter<List<BooksType>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
                    QueryBuilder<BooksType, String> builder = booksTypeDao.queryBuilder();
                    // The id bounds compare strings, so the range is lexicographic: "1005" and
                    // also "10010" fall inside, while "105" does not. Rows of every user are
                    // returned, minus those with type 2.
                    builder.where().ge("cbooksid", "1001").and().le("cbooksid", "1040").and().ne("operatortype", 2);
                    builder.orderBy("iorder", true);
                    emitter.onSuccess(builder.query());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Writes new iorder values for the given books types and emits the size of the list. A null or
     * empty list emits 0 at once without reading a version. Otherwise the version is read for the
     * first element's user, and every updated row gets that version plus one.
     */
    @Override
    public Single<Integer> updateOrder(final Context context, final List<BooksType> booksTypes) {
        final Context appContext = context.getApplicationContext();
        if (booksTypes == null || booksTypes.size() == 0) {
            return Single.just(0);
        }

        return userDataDao.queryLatestVersion(appContext, booksTypes.get(0).getUser().getUserId()).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return updateWithVersion((Long) o);
            }

            private Integer updateWithVersion(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                Integer ret;
                try {
                    ret = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            return updateBooksTypes();
                        }

                        private Integer updateBooksTypes() throws Exception {
                            Date now = new Date();
                            Dao<BooksType, String> booksTypeDao = dbHelper.getBooksTypeDao();
                            // Each stored row is reloaded and only its order is taken from the
                            // passed object, so other fields of the caller's copy are not written.
                            // Unknown ids are skipped but still counted: three items with one
                            // unknown id update two rows and emit 3.
                            for (BooksType booksType : booksTypes) {
                                BooksType oldOne = booksTypeDao.queryForId(booksType.getBooksId());
                                if (oldOne != null) {
                                    oldOne.setUpdateTime(now);
                                    oldOne.setOperationType(1);
                                    oldOne.setVersion(version + 1L);
                                    oldOne.setOrder(booksType.getOrder());
                                    booksTypeDao.update(oldOne);
                                }
                            }
                            return booksTypes.size();
                        }
                    });
                } catch (SQLException e) {
                    // callInTransaction rolls the batch back on failure, and the wrapped exception
                    // reaches the subscriber as an error through map.
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }

                return ret;
            }

        });
    }

    /**
     * Emits true when the move finishes. The version is read before the lock is taken, and any
     * exception, not only a SQLException, is wrapped and surfaces as an error of the Single.
     */
    @Override
    public Single<Boolean> mergeAccountBook(final Context context, final User user, final String sourceBooksId, final String targetBooksId) {
        final Context appContext = context.getApplicationContext();
        // This runs the move of charges from the source to the target books type, inside one
        // transaction under the write lock.
        return userDataDao.queryLatestVersion(appContext, user.getUserId()).map(new Function() {
            @Override
            public Object apply(Object o) throws Exception {
                return doTransferWithVersion((Long) o);
            }

            private Boolean doTransferWithVersion(Long version) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                Boolean ret;
                try {
                    ret = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            return doTransfer();
                        }

                        private Boolean doTransfer() throws Exception {
                            return doTransferBooks(appContext, user, sourceBooksId, targetBooksId, version);
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
                return ret;
            }
        });

    }

    /**
     * Moves one user's live data from sourceBooksId to targetBooksId. It first collects the bill
     * types in use, then handles each one: it maps the type to a same-named type in the target or
     * copies it there, moves or recreates the charges, and adjusts auto-entry settings. The caller
     * supplies the transaction and the write lock.
     */
    private boolean doTransferBooks(Context context, User user, String sourceBooksId, String targetBooksId, long version) throws Exception {

        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
        Dao userBillTypeDao = dbHelper.getUserBillTypeDao();
        Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
        QueryBuilder<UserCharge, String> userChargeQueryBuilder = userChargeDao.queryBuilder();
        QueryBuilder userBillTypeQueryBuilder = userBillTypeDao.queryBuilder();
        QueryBuilder<AutoConfig, String> autoConfigQueryBuilder = autoConfigDao.queryBuilder();

        //查出原先账本下的UserCharge用于修改，并且去掉删除的id
        userChargeQueryBuilder.where()
                .eq("cuserid", user.getUserId())
                .eq("cbooksid", sourceBooksId)
                .ne("operatortype", 2)
                .and(3);

        //获取账本下的账单类型
        List<Pair<String, String>> compareIds = new ArrayList<>();
        // Each pair names a bill type column and the charge column it is joined to: bill id, books
        // id and user id. The join therefore keeps bill types that live charges of the source
        // books use.
        compareIds.add(new Pair<String, String>("cbillid", "ibillid"));
        compareIds.add(new Pair<String, String>("cbooksid", "cbooksid"));
        compareIds.add(new Pair<String, String>("cuserid", "cuserid"));
        userBillTypeQueryBuilder.distinct().join(compareIds, userChargeQueryBuilder, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND)
                .where().ne("operatortype", 2);
        List<UserBillType> userBillTypes = userBillTypeQueryBuilder.query();
        // The HashSet merges bill types found by both joins, as decided by UserBillType's equals
        // and hashCode.
        Set<UserBillType> allBillTypes = new HashSet<>(userBillTypes);

        //获取自动入账类型
        autoConfigQueryBuilder.where()
                .eq("cuserid", user.getUserId())
                .eq("cbooksid", sourceBooksId)
                .ne("operatortype", 2)
                .and(3);

        // reset clears the earlier join and conditions so the same builder can run the second join
        // against the auto-entry query.
        userBillTypeQueryBuilder.reset();
        userBillTypeQueryBuilder.distinct().join(compareIds, autoConfigQueryBuilder, QueryBuilder.JoinType.INNER, QueryBuilder.JoinWhereOperation.AND)
                .where().ne("operatortype", 2);
        allBillTypes.addAll(userBillTypeQueryBuilder.query());

        //最大账单id,用以作为id自增
        GenericRawResults<String[]> maxBillTypeIdResult = userBillTypeDao.queryRaw("select ifnull(max(cid), 1) from bk_user_bill_type");
        // ifnull makes an empty table read as 1, so the first copied type gets cid 2. With a max
        // cid of 57, the copies get 58, 59 and so on, in loop order.
        long maxBillTypeId = Long.valueOf(maxBillTypeIdResult.getFirstResult()[0]);

        //两者是否是共享账本
        boolean isSourceBooksShared = dbHelper.getShareBooksDao().idExists(sourceBooksId);
        boolean isTargetBooksShared = dbHelper.getShareBooksDao().idExists(targetBooksId);

        //记账日期
        Date writeDate = new Date();
        userBillTypeQueryBuilder.reset();

        for (UserBillType userBillType : allBillTypes) {

            //目标账本下同名的账单类型
            UserBillType targetBilltType = (UserBillType) userBillTypeQueryBuilder.distinct().where().eq("cbooksid", targetBooksId)
                    .eq("cuserid", user.getUserId())
                    .eq("cname", userBillType.getName())
                    .ne("operatortype", 2)
                    .and(4).queryForFirst();

            // A same-named live type in the target wins. Otherwise the source type's bill id is
            // kept and a copy of the type is created in the target.
            String billId = targetBilltType == null ? userBillType.getBillId() : targetBilltType.getBillId();

            //账单类型表中创建对应billId,不存在则添加
            if (targetBilltType == null) {
                // The in-memory source object is repointed and given a new cid, so create inserts
                // a second row and the stored source row is not changed. getBillId() stays the
                // same, so the lookups below by source bill id still match.
                userBillType.setBooksId(targetBooksId);
                ++maxBillTypeId;
                userBillType._setId(maxBillTypeId);
                userBillType.setUpdateTime(writeDate);
                userBillType.setOperationType(1);
                userBillType.setVersion(version + 1);
                userBillTypeDao.create(userBillType);
            }


            if (isSourceBooksShared) {//源账本为共享账本，删除原账单并创建新账单
                //源账本下该类型的账单
                List<UserCharge> userChargeList = userChargeQueryBuilder.where().eq("cbooksid", sourceBooksId)
                        .eq("ibillid", userBillType.getBillId())
                        .eq("cuserid", user.getUserId())
                        .ne("operatortype", 2)
                        .and(4)
                        .query();

                //成员id为 用户id-0
                Member member = new Member(user.getUserId() + "-0");
                //修改userChargeDao
                for (UserCharge userCharge : userChargeList) {
                    // The stored charge gets operation type 2 first. The same object is then
                    // reused as a new charge with a fresh UUID, so both rows exist: a flagged one
                    // in the source and a live one in the target.
                    userCharge.setOperationType(2);
                    userCharge.setUpdateTime(writeDate);
                    userCharge.setVersion(version + 1);
                    userChargeDao.update(userCharge);

                    //生成新的记录，写入usercharge与membercharge表
                    userCharge.setOperationType(0);
                    userCharge.setBillId(billId);
                    userCharge.setBooksId(targetBooksId);
                    userCharge.setChargeId(UUID.randomUUID().toString());

                    //目标账本是否为共享账本
                    if (isTargetBooksShared) {
                        // A shared target gets charge type 6 with the target books id as type id.
                        // Any other target gets type 0 with a null type id.
                        userCharge.setType(6);
                        userCharge.setTypeId(targetBooksId);
                    } else {
                        userCharge.setType(0);
                        userCharge.setTypeId(null);
                    }
                    userChargeDao.create(userCharge);

                    // Each recreated charge gets one member charge for that member, holding the
                    // whole amount, with the same write date and version.
                    MemberCharge memberCharge = new MemberCharge(userCharge, member, userCharge.getMoney(),
                            writeDate, version + 1, 1);
                    dbHelper.getMemberChargeDao().create(memberCharge);
                }
            } else {
                //源账本为普通账本，直接转换
                UpdateBuilder<UserCharge, String> userChargeUpdateBuilder = userChargeDao.updateBuilder();
                // Charges from ordinary books are moved in place by one bulk update per bill type,
                // so their ids stay the same. When the target is shared, ichargetype and cid are
                // also set to 6 and the target books id.
                userChargeUpdateBuilder.updateColumnValue("ibillid", billId)
                        .updateColumnValue("cbooksid", targetBooksId)
                        .updateColumnValue("operatortype", 1)
                        .updateColumnValue("cwritedate", writeDate)
                        .updateColumnValue("iversion", version + 1);

                //普通账本转共享账本
                if (isTargetBooksShared) {
                    userChargeUpdateBuilder.updateColumnValue("ichargetype", 6);
                    userChargeUpdateBuilder.updateColumnValue("cid", targetBooksId);
                }

                userChargeUpdateBuilder.where().eq("cbooksid", sourceBooksId)
                        .eq("ibillid", userBillType.getBillId())
                        .eq("cuserid", user.getUserId())
                        .ne("operatortype", 2).and(4);
                userChargeUpdateBuilder.update();
            }

            //自动入账数据
            UpdateBuilder<AutoConfig, String> autoConfigUpdateBuilder = autoConfigDao.updateBuilder();
            // Auto-entry rows move to the target only when neither books is shared. When the
            // target is shared, they stay in the source books with istate 0. When only the source
            // is shared, they are left untouched.
            if (!isSourceBooksShared && !isTargetBooksShared) {//更换自动配置的账本id
                autoConfigUpdateBuilder.updateColumnValue("ibillid", billId)
                        .updateColumnValue("cbooksid", targetBooksId)
                        .updateColumnValue("operatortype", 1)
                        .updateColumnValue("cwritedate", writeDate)
                        .updateColumnValue("iversion", version + 1);
                autoConfigUpdateBuilder.where().eq("cbooksid", sourceBooksId)
                        .eq("ibillid", userBillType.getBillId())
                        .eq("cuserid", user.getUserId())
                        .ne("operatortype", 2).and(4);
                autoConfigUpdateBuilder.update();
            } else if (isTargetBooksShared) {//目标为共享账本，将自动入账状态置为0
                autoConfigUpdateBuilder.updateColumnValue("istate", 0)
                        .updateColumnValue("operatortype", 1)
                        .updateColumnValue("cwritedate", writeDate)
                        .updateColumnValue("iversion", version + 1);
                autoConfigUpdateBuilder.where().eq("cbooksid", sourceBooksId)
                        .eq("ibillid", userBillType.getBillId())
                        .eq("cuserid", user.getUserId())
                        .ne("operatortype", 2).and(4);
                autoConfigUpdateBuilder.update();
            }
        }
        // Returns true whenever no exception was thrown. An empty set of bill types leaves every
        // table unchanged.
        return true;
    }

    /**
     * The sync entry points delegate to the version query and merge above, so sync uses exactly
     * their filters and conflict rule.
     */
    @Override
    public List<BooksType> queryForSync(Context context, User user, long sinceVersion) throws SQLException {
        return queryBooksTypesSince(context, user, sinceVersion);
    }

    @Override
    public boolean mergeForSync(Context context, User user, Iterator<BooksType> booksTypes, long sinceVersion, long newVersion) {
        return saveBooksTypesInRange(context, user, booksTypes, sinceVersion, newVersion);
    }

    @Override
    public Single<List<AccountBook>> getAccountBooks(Context context, User user) {
        return queryAccountBooks(context, user);
    }

    /**
     * Returns the same list as queryBooksTypes.
     */
    @Override
    public Single<List<BooksType>> getBooksTypes(Context context, User user) {
        return queryBooksTypes(context, user);
    }

    /**
     * Returns the same list as queryBooksTypes.
     */
    @Override
    public Single<List<BooksType>> loadBooksTypes(Context context, User user) {
        return queryBooksTypes(context, user);
    }

    @Override
    public Single<Integer> addOrModifyBookType(Context context, BooksType booksType) {
        return saveBooksType(context, booksType);
    }

    /**
     * Builds a User from the id alone and runs queryBooksTypes with it.
     */
    @Override
    public Single<List<BooksType>> getUserBooksTypes(Context context, String userId) {
        return queryBooksTypes(context, new User(userId));
    }
}
