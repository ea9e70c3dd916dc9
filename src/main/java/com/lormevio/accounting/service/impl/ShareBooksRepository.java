/*
 * Stores shared account books, their member rows and friend marks in the local ORMLite database,
 * and exposes the reads and writes as RxJava Singles or plain calls. Most writes first take a
 * version number from the injected UserDataDao, then run in one transaction while holding
 * DBHelper's write lock, which each path releases in a finally block. The sync merge writes
 * incoming member rows before incoming books. While doing so it records changes in the current
 * user's own member state in a map that loadBookStatistics later hands out. Many interface methods
 * here only forward to these core methods under other names.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.service.ShareBooksDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements ShareBooksDao as a stateful object: each merge refills stateChanges, so code reading
 * loadBookStatistics or getAllBooksType must use the same instance that ran the merge.
 */
public class ShareBooksRepository implements ShareBooksDao {

    private Logger utils = new Logger();

    /**
     * 存放不同账本中自己成员状态的变更（旧状态，新状态）
     */
    private Map<String, Pair<Integer, Integer>> stateChanges = new HashMap<>(2);

    /**
     * Source of version numbers: addOrModifyShareBooks and saveShareBookGraph read
     * queryLatestVersion, updateShareBooks and saveShareBooks read getLastSyncTime, and each
     * stamps the value plus one.
     */
    private UserDataDao bookSource;

    public ShareBooksRepository(UserDataDao bookSource) {
        this.bookSource = bookSource;
    }

    /**
     * Nothing runs until subscription. Then the books are read by joining ShareBooks to this
     * user's member rows whose istate is 0, sorted by iorder ascending, and SQL errors go to
     * onError.
     */
    @Override
    public Single<List<ShareBooks>> loadShareBooks(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ShareBooks>>() {
            @Override
            public void subscribe(SingleEmitter<List<ShareBooks>> emitter) {
                List<ShareBooks> shareBooksList;
                DBHelper mdbh = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<ShareBooks, String> query = mdbh.getShareBooksDao().queryBuilder();
                    QueryBuilder<ShareBooksMember, String> sbmqb = mdbh.getShareBooksMemberDao().queryBuilder();
                    // and(2) combines the two preceding eq clauses, so a member row must match
                    // both the user id and state 0.
                    sbmqb.where().eq("cmemberid", user.getUserId()).eq("istate", 0).and(2);
                    sbmqb.orderBy("cjoindate", true);
                    // The join keeps only books that have such a member row; the join-date
                    // ordering set on the member builder is applied alongside the book's iorder
                    // ordering.
                    query.join(sbmqb).orderBy("iorder", true);
                    shareBooksList = query.query();
                    emitter.onSuccess(shareBooksList);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Applies the same membership filter as loadShareBooks, but sets no join-date order and adds
     * one condition: the ne on cbooksid drops the book whose id equals the name argument.
     */
    @Override
    public Single<List<ShareBooks>> loadShareBooksByName(Context context, final User user, final String name) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ShareBooks>>() {
            @Override
            public void subscribe(SingleEmitter<List<ShareBooks>> emitter) {
                List<ShareBooks> shareBooksList;
                DBHelper mdbh = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<ShareBooks, String> query = mdbh.getShareBooksDao().queryBuilder();
                    QueryBuilder<ShareBooksMember, String> sbmqb = mdbh.getShareBooksMemberDao().queryBuilder();
                    sbmqb.where().eq("cmemberid", user.getUserId()).eq("istate", 0).and(2);
                    query.orderBy("iorder", true).join(sbmqb).where().ne("cbooksid", name);
                    shareBooksList = query.query();
                    emitter.onSuccess(shareBooksList);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Resolves a charge id to a book. The UserCharge row with that id must exist and have type 6,
     * and its typeId is then used as the ShareBooks primary key. A missing charge or any other
     * type fails with IllegalArgumentException, and any exception during lookup also goes to
     * onError.
     */
    @Override
    public Single<ShareBooks> getChargeShareBooks(Context context, final String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ShareBooks>() {
            @Override
            public void subscribe(SingleEmitter<ShareBooks> emitter) {
                DBHelper mdbh = DBHelper.getInstance(appContext);
                try {
                    final UserCharge userCharge = mdbh.getUserChargeDao().queryForId(bookId);
                    if (userCharge != null && userCharge.getType() == 6) {
                        final String sbid = userCharge.getTypeId();
                        ShareBooks shareBooks = mdbh.getShareBooksDao().queryForId(sbid);
                        emitter.onSuccess(shareBooks);
                    } else {
                        emitter.onError(new IllegalArgumentException("The userCharge is not a shareBook charge!"));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }


    /**
     * Either creates a new shared book together with its first member and friend mark, or updates
     * an existing book. The Single emits 1 when a row was written, and 0 when a new book comes
     * without member or friendsMark. A null shareBook throws at call time, before any Single
     * exists, rather than as an error of the returned Single.
     */
    @Override
    public Single<Integer> addOrModifyShareBooks(Context context, User user, ShareBooks shareBook, ShareBooksMember member, ShareBooksFriendsMark friendsMark) {
        final Context appContext = context.getApplicationContext();
        if (shareBook == null) {
            throw new RuntimeException("ADDSHAREBOOK, shareBook is null");
        }

        // The transaction runs only after this version is emitted, inside flatMap. Each write
        // stamps the version plus one, so a latest version of 7 gives 8.
        final Single<Long> longObservable = bookSource.queryLatestVersion(appContext, user.getUserId());
        return longObservable.flatMap(new Function<Long, SingleSource<? extends Integer>>() {
            @Override
            public SingleSource<? extends Integer> apply(final Long version) {
                DBHelper mdbh = DBHelper.getInstance(appContext);
                Single<Integer> observable = null;
                // The lock covers only the transaction. The Single.just returned from it already
                // holds the result, so downstream subscribers never run under the lock.
                mdbh.getWriteLock().lock();
                try {
                    final Dao<ShareBooks, String> sbd = mdbh.getShareBooksDao();
                    observable = TransactionManager.callInTransaction(mdbh.getConnectionSource(), new Callable<Single<Integer>>() {
                        @Override
                        public Single<Integer> call() throws Exception {
                            //存在则更新，否则插入
                            int insertOrUpdate = 0;
                            // The version is set on the caller's object before the existence
                            // check. Even the path that returns 0 leaves this object changed in
                            // memory, along with its new order.
                            shareBook.setVersion(version + 1);
                            if (sbd.queryForId(shareBook.getBooksId()) != null) {
                                insertOrUpdate = 1;
                            }
                            if (insertOrUpdate == 0) {
                                // A new book goes after the current maximum iorder: with a maximum
                                // of 4, the new book gets order 5.
                                int order = (int) sbd.queryRawValue("select max(iorder) from bk_share_books");
                                shareBook.setOrder(order + 1);
                            }
                            if (insertOrUpdate != 0) {
                                sbd.update(shareBook);
                            } else if (member != null && friendsMark != null) {
                                sbd.create(shareBook);

                                // The bill gets the same version plus one as the book. The member
                                // takes the user's icon, and restoreForeignId runs on both objects
                                // before they are created.
                                GenerateDefaultUserData.addBookUserBill(appContext, user.getUserId(), shareBook.getBooksId(), shareBook.getParentType(), version + 1);

                                member.setIcon(user.getIcon());

                                friendsMark.restoreForeignId();
                                member.restoreForeignId();

                                friendsMark.setMark("我");
                                DBHelper.getInstance(appContext).getShareBooksMemberDao().create(member);

                                DBHelper.getInstance(appContext).getShareBooksFriendsMarksDao().create(friendsMark);

                            } else {
                                return Single.just(0);
                            }

                            return Single.just(1);
                        }
                    });
                } catch (SQLException e) {
                    // SQLException is rethrown unchecked. Because it is thrown from inside the
                    // flatMap function, subscribers receive it as an error.
                    throw new RuntimeException(e);
                } finally {
                    mdbh.getWriteLock().unlock();
                }
                return observable;
            }
        });
    }

    /**
     * Rewrites the stored copy of each given book but takes only the order from the input. The
     * stored row keeps everything else except update time, operation type 1 and version. Ids with
     * no stored row are skipped yet still counted: three inputs with one unknown id return 3.
     */
    @Override
    public Single<Integer> updateShareBooks(Context context, List<ShareBooks> booksList, String userId) {
        final Context appContext = context.getApplicationContext();
        // Unlike insert, this path takes the version from getLastSyncTime.
        Single<Long> longObservable = bookSource.getLastSyncTime(appContext, userId);
        return longObservable.map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) {
                DBHelper mdbh = DBHelper.getInstance(appContext);
                mdbh.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(mdbh.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // One timestamp is taken for the whole batch, so every updated row
                            // gets the same update time; a last sync time of 20 stamps version 21
                            // on each of them.
                            Date currentTime = new Date();
                            Dao<ShareBooks, String> booksDao = mdbh.getShareBooksDao();
                            for (ShareBooks books : booksList) {
                                ShareBooks dbBook = booksDao.queryForId(books.getBooksId());
                                if (dbBook != null) {
                                    dbBook.setUpdateTime(currentTime);
                                    dbBook.setOperationType(1);
                                    dbBook.setVersion(version + 1L);
                                    dbBook.setOrder(books.getOrder());
                                    booksDao.update(dbBook);
                                }
                            }
                            return booksList.size();
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    mdbh.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Emits an empty OptionalValue instead of null when no book has the id, since an RxJava 2
     * Single cannot emit null.
     */
    @Override
    public Single<OptionalValue<ShareBooks>> getShareBooks(Context context, final String bookId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<ShareBooks>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<ShareBooks>> emitter) {
                try {
                    DBHelper mdbh = DBHelper.getInstance(appContext);
                    OptionalValue<ShareBooks> retValue = OptionalValue.ofNullable(mdbh.getShareBooksDao().queryForId(bookId));
                    emitter.onSuccess(retValue);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Deletes every book the user has ever been a member of, whatever the member state, and
     * returns how many rows were deleted.
     */
    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        // Only ShareBooks rows are deleted here; the member rows used to find them stay in place.
        DBHelper mdbh = DBHelper.getInstance(context);
        // 创建不重复的子查询
        QueryBuilder<ShareBooksMember, String> sbm = mdbh.getShareBooksMemberDao().queryBuilder();
        // The subquery selects only cbooksid so it can feed the IN clause below, and distinct
        // collapses the id when several member rows name the same book.
        sbm.distinct().selectColumns("cbooksid");
        sbm.where().eq("cmemberid", user.getUserId());

        // 删除在子查询中的账本
        DeleteBuilder<ShareBooks, String> sb = mdbh.getShareBooksDao().deleteBuilder();
        sb.where().in("cbooksid", sbm);

        return sb.delete();
    }

    /**
     * Runs the whole merge in one transaction under the write lock, so a failure in any member or
     * book write rolls back all of them. SQLException comes out as RuntimeException, and the lock
     * is released in every case.
     */
    @Override
    public boolean importShareBooks(final Context context, final User user, final Iterator<ShareBooks> bookIterator,
                                    final Iterator<ShareBooksMember> sbmit, final long fromVersion, final long toVersion) {
        final Context appContext = context.getApplicationContext();
        final DBHelper mdbh = DBHelper.getInstance(appContext);
        mdbh.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(mdbh.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws SQLException {
                    return mergeBooksInTransaction(appContext, mdbh, user, bookIterator, sbmit, fromVersion, toVersion);
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            mdbh.getWriteLock().unlock();
        }
    }

    /**
     * Writes incoming members before books, because the book loop reads the stateChanges entries
     * that the member loop fills. bmmcount counts the incoming members and decides whether the
     * final check of the user's own state runs. The method returns true whenever it completes, and
     * failures leave as exceptions.
     */
    private boolean mergeBooksInTransaction(Context context, DBHelper mdbh, User user, Iterator<ShareBooks> bookIterator,
                                            Iterator<ShareBooksMember> sbmit, long fromVersion, long toVersion) throws SQLException {
        // Clearing here means stateChanges only ever describes the latest merge on this instance.
        stateChanges.clear();
        int bmmcount = 0;
        ShareBooksMember mine = null;
        Dao<ShareBooksMember, String> sbmDao = DBHelper.getInstance(context).getShareBooksMemberDao();
        while (sbmit.hasNext()) {
            ShareBooksMember member = sbmit.next();
            bmmcount++;
            // restoreForeignId runs before the member's book id is read and before the member is
            // saved.
            member.restoreForeignId();
            final String memberId = member.getMemberId();
            final String booksId = member.getShareBooks().getBooksId();
            // 获取数据库中当前账本成员
            ShareBooksMember m = sbmDao.queryBuilder()
                    .where().eq("cbooksid", booksId).eq("cmemberid", memberId)
                    .and(2).queryForFirst();
            if (null == m) {
                //当前成员不存在，插入
                sbmDao.create(member);
            } else {
                //当前成员已存在，更新
                sbmDao.update(member);
                // An incoming row always overwrites the stored one, but only the current user's
                // own rows with a changed state are recorded. For example, a stored state of 0 and
                // an incoming state of 1 store the pair (0, 1) under the book id.
                if (m.getState() != member.getState() && user.getUserId().equals(memberId)) {
                    //state发生变化，并且为自己数据，记录变化
                    stateChanges.put(booksId, new Pair<>(m.getState(), member.getState()));
                }
            }
        }

        final Dao<ShareBooks, String> sbDao = DBHelper.getInstance(context).getShareBooksDao();
        UpdateBuilder<ShareBooks, String> ub = sbDao.updateBuilder();
        //将版本号大于fromVersion的记录更新为新版本号
        ub.updateColumnValue("iversion", 1L + toVersion);
        // With fromVersion 10 and toVersion 15, stored rows at version 11 or higher become 16.
        // This applies to every stored book, not only the incoming ones. It runs before the
        // incoming books are written, so those keep the version they carry.
        ub.where().gt("iversion", fromVersion);
        ub.update();

        //更新book
        while (bookIterator.hasNext()) {
            ShareBooks book = bookIterator.next();
            // An existing book is resolved in this order. A recorded change in the user's own
            // state always overwrites it. Otherwise a locally deleted book (operation type 2) is
            // left alone, and an incoming delete overwrites. In any other case the incoming copy
            // wins only with a strictly later update time, and equal times keep the local row.
            final ShareBooks storedBook = sbDao.queryForId(book.getBooksId());
            if (null == storedBook) {
                //不存在，直接插入
                sbDao.create(book);
            } else {
                //存在同一本账本，更新
                if (this.stateChanges.containsKey(book.getBooksId())) {
                    //状态发生变化
                    sbDao.update(book);
                } else if (storedBook.getOperationType() == 2) {
                    //本地已经删除，直接忽略
                } else if (book.getOperationType() == 2) {
                    //本次状态为删除
                    sbDao.update(book);
                } else if (storedBook.getUpdateTime().getTime() < book.getUpdateTime().getTime()) {
                    //传入的账本更新时间更新，直接覆盖
                    sbDao.update(book);
                }
            }
        }

        //检查自己在当前账本中的成员状态，状态为1时发送通知
        if (bmmcount > 0) {
            QueryBuilder<ShareBooksMember, String> sbmqb = mdbh.getShareBooksMemberDao().queryBuilder();
            // The check looks at the book held in the user's extra account-book setting, not at
            // the merged books. It posts BooksChangedEvent(1, true) only when the user's member
            // row for that book has state 1.
            sbmqb.where().eq("cbooksid", user.getUserExtra().getAccountBook().getBooksId())
                    .eq("cmemberid", user.getUserId()).and(2);
            mine = sbmqb.queryForFirst();

            if (mine != null && mine.getState() == 1) {
                JZApp.getSettings().post(new BooksChangedEvent(1, true));
            }
        }

        return true;
    }

    @Override
    public Single<Map<String, Pair<Integer, Integer>>> loadBookStatistics() {
        // Returns the live map, not a copy. Its contents are whatever the latest merge left, and a
        // later merge on this instance clears and refills it.
        return Single.just(this.stateChanges);
    }

    /**
     * Returns books with iversion above the given version that the user belongs to with istate 0,
     * joined on cbooksid. forceIgnoreForeignAutoRefresh turns off foreign auto-refresh for these
     * results.
     */
    @Override
    public List<ShareBooks> queryShareBooksSince(Context context, User user, long version) throws SQLException {
        DBHelper mdbh = DBHelper.getInstance(context);

        QueryBuilder<ShareBooksMember, String> sbmQB = mdbh.getShareBooksMemberDao().queryBuilder();
        sbmQB.where().eq("cmemberid", user.getUserId()).eq("istate", 0).and(2);
        QueryBuilder<ShareBooks, String> bkQB = mdbh.getShareBooksDao().queryBuilder();
        bkQB.where().gt("iversion", version);
        bkQB.join("cbooksid", "cbooksid", sbmQB);

        return bkQB.forceIgnoreForeignAutoRefresh().query();
    }

    /**
     * In one transaction under the write lock, applies a member's state and leave date, saves the
     * given charges and clears the book's friend marks. The emitted count adds the updated member
     * rows, one per charge and the deleted marks, so 1 member row, 2 charges and 3 marks give 6.
     */
    @Override
    public Single<Integer> saveShareBookMember(Context context, final String currentUserId, final ShareBooksMember member, final List<UserCharge> charges) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                final DBHelper mdbh = DBHelper.getInstance(appContext);
                mdbh.getWriteLock().lock();
                try {
                    Integer rowCount = TransactionManager.callInTransaction(mdbh.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // restoreForeignId must run before getShareBooks is read for the where
                            // clauses below.
                            member.restoreForeignId();

                            int rowCount = 0;
                            UpdateBuilder<ShareBooksMember, String> ub = mdbh.getShareBooksMemberDao().updateBuilder();
                            ub.where().eq("cbooksid", member.getShareBooks().getBooksId())
                                    .eq("cmemberid", member.getMemberId()).and(2);
                            // Only istate and cleavedate are written; the argument's other member
                            // fields are not stored.
                            ub.updateColumnValue("istate", member.getState());
                            ub.updateColumnValue("cleavedate", member.getLeaveDate());
                            rowCount += ub.update();

                            Dao<UserCharge, String> chargeDao = mdbh.getUserChargeDao();
                            for (UserCharge charge : charges) {
                                charge.restoreForeignId();
                                chargeDao.createOrUpdate(charge);
                                rowCount++;
                            }

                            // This delete matches on book id alone, so the marks of every user for
                            // this book are removed.
                            DeleteBuilder<ShareBooksFriendsMark, String> dbfmd = mdbh.getShareBooksFriendsMarksDao().deleteBuilder();
                            dbfmd.where().eq("cbooksid", member.getShareBooks().getBooksId());
                            rowCount += dbfmd.delete();

                            return rowCount;
                        }
                    });
                    emitter.onSuccess(rowCount);
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    mdbh.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Replaces the local copy of a shared book with a full graph from the caller: first deletes,
     * then writes the book, members, charges and marks. The transaction runs eagerly when the
     * version arrives, and Single.just only wraps its count. The count sums deleted rows, changed
     * book and member lines, one per charge whether written or not, and the created marks.
     */
    @Override
    public Single<Integer> saveShareBookGraph(Context context, final String userId, final ShareBooks book,
                                          final List<ShareBooksMember> members, final List<UserCharge> charges, final List<ShareBooksFriendsMark> friendsMarks) {
        final Context appContext = context.getApplicationContext();
        final Single<Long> longObservable = bookSource.queryLatestVersion(appContext, userId);
        return longObservable.flatMap(new Function<Long, Single<Integer>>() {
            @Override
            public Single<Integer> apply(final Long version) {
                DBHelper mdbh = DBHelper.getInstance(appContext);
                mdbh.getWriteLock().lock();
                try {
                    Single<Integer> observable = Single.just(TransactionManager.callInTransaction(mdbh.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // Only the bill gets version plus one; the book is stored with
                            // whatever version it already carries.
                            GenerateDefaultUserData.addBookUserBill(appContext, userId, book.getBooksId(), book.getParentType(), version + 1L);

                            Dao<ShareBooks, String> sbDao = mdbh.getShareBooksDao();
                            Dao<ShareBooksMember, String> sbmDao = mdbh.getShareBooksMemberDao();
                            Dao<ShareBooksFriendsMark, String> sbfmDao = mdbh.getShareBooksFriendsMarksDao();
                            Dao<UserCharge, String> chargeDao = mdbh.getUserChargeDao();

                            // The order is recomputed on every call, so even a book that already
                            // exists is moved after the current maximum.
                            int order = (int) sbDao.queryRawValue("select max(iorder) from bk_share_books");
                            book.setOrder(order + 1);

                            int rowInserted = 0;

                            // Deletes other users' charges for this book, every member row of the
                            // book, and only this user's friend marks. This user's own charges and
                            // other users' marks remain.
                            DeleteBuilder<UserCharge, String> dbcd = chargeDao.deleteBuilder();
                            dbcd.where().eq("cbooksid", book.getBooksId()).ne("cuserid", userId).and(2);
                            rowInserted += dbcd.delete();

                            DeleteBuilder<ShareBooksMember, String> dbmd = sbmDao.deleteBuilder();
                            dbmd.where().eq("cbooksid", book.getBooksId());
                            rowInserted += dbmd.delete();

                            DeleteBuilder<ShareBooksFriendsMark, String> dbfmd = sbfmDao.deleteBuilder();
                            dbfmd.where().eq("cbooksid", book.getBooksId()).eq("cuserid", userId).and(2);
                            rowInserted += dbfmd.delete();

                            rowInserted += sbDao.createOrUpdate(book).getNumLinesChanged();

                            // members and friendsMarks must be non-null; charges alone may be null
                            // or empty.
                            for (ShareBooksMember m : members) {
                                m.restoreForeignId();
                                rowInserted += sbmDao.createOrUpdate(m).getNumLinesChanged();
                            }

                            if (charges != null && charges.size() > 0) {
                                for (UserCharge charge : charges) {
                                    charge.restoreForeignId();
                                    // Charges from other users are merged by update time, and
                                    // equal times overwrite. The current user's own charges are
                                    // created only when absent, because they were not deleted
                                    // above and the stored local copy is kept.
                                    if (!userId.equals(charge.getUser().getUserId())) {
                                        UserCharge dbCharge = chargeDao.queryForId(charge.getChargeId());
                                        if (dbCharge == null) {
                                            //不存在，直接创建
                                            chargeDao.create(charge);
                                        } else {
                                            //存在，检查更新时间，更新时间不早于本地才覆盖
                                            if (charge.getUpdateTime().getTime() >= dbCharge.getUpdateTime().getTime()) {
                                                chargeDao.update(charge);
                                            }
                                        }
                                    } else {
                                        chargeDao.createIfNotExists(charge);
                                    }
                                    // Counted even when the update-time check skipped the write or
                                    // createIfNotExists found an existing row.
                                    rowInserted++;
                                }
                            }

                            for (ShareBooksFriendsMark mark : friendsMarks) {
                                mark.restoreForeignId();
                                // A mark whose friend is the user is labeled "我" (me). Otherwise
                                // an empty mark falls back to the first 8 characters of the friend
                                // id, which needs ids of at least 8 characters or substring
                                // throws.
                                if (mark.getFriendId().equals(mark.getUserId())) {
                                    mark.setMark("我");
                                } else if (TextUtils.isEmpty(mark.getMark())) {
                                    mark.setMark(mark.getFriendId().substring(0, 8));
                                }
                                rowInserted += sbfmDao.create(mark);
                            }

                            return rowInserted;
                        }
                    }));
                    return observable;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    mdbh.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public List<ShareBooks> queryForSync(Context context, User user, long timestamp) throws SQLException {
        // The timestamp is compared against iversion as a version threshold.
        return queryShareBooksSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, User user, Iterator<ShareBooks> books, Iterator<ShareBooksMember> members, long timestamp, long versionTime) {
        // timestamp becomes fromVersion and versionTime becomes toVersion, so stored books above
        // timestamp are restamped to versionTime plus one.
        return importShareBooks(context, user, books, members, timestamp, versionTime);
    }

    @Override
    public Single<List<ShareBooks>> loadAccounts(Context context, User user) {
        // Forwards to loadShareBooks, as do getShareBooks(Context, User) and getUserShareBooks.
        return loadShareBooks(context, user);
    }

    @Override
    public Single<Integer> addShareBooks(Context context, String userId, ShareBooks shareBooks, List<ShareBooksMember> members, List<UserCharge> charges, List<ShareBooksFriendsMark> marks) {
        // Forwards unchanged to saveShareBookGraph, including its count and deletion rules.
        return saveShareBookGraph(context, userId, shareBooks, members, charges, marks);
    }

    @Override
    public Single<Map<String, Pair<Integer, Integer>>> getAllBooksType() {
        // Hands out the same shared map as loadBookStatistics.
        return loadBookStatistics();
    }

    @Override
    public Single<List<ShareBooks>> getShareBooks(Context context, User user) {
        return loadShareBooks(context, user);
    }

    /**
     * Writes each given book whole with createOrUpdate, unlike updateShareBooks, which copies only
     * the order. The operation type is 1 when the id already exists and 0 otherwise, the update
     * time is one shared now, and the version is the last sync time plus one. Returns the list
     * size.
     */
    @Override
    public Single<Integer> saveShareBooks(Context context, String userId, final List<ShareBooks> booksList) {
        final Context appContext = context.getApplicationContext();
        return bookSource.getLastSyncTime(appContext, userId).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(final Long version) {
                final DBHelper mdbh = DBHelper.getInstance(appContext);
                mdbh.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(mdbh.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date currentTime = new Date();
                            Dao<ShareBooks, String> booksDao = mdbh.getShareBooksDao();
                            for (ShareBooks books : booksList) {
                                // The existence check runs before this book's createOrUpdate, so
                                // it sees the table as it was before the write.
                                books.setOperationType(booksDao.idExists(books.getBooksId()) ? 1 : 0);
                                books.setUpdateTime(currentTime);
                                books.setVersion(version + 1L);
                                booksDao.createOrUpdate(books);
                            }
                            return booksList.size();
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                } finally {
                    mdbh.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> updateShareBooksOrder(Context context, List<ShareBooks> books, String userId) {
        // Forwards to updateShareBooks, so only the order is taken from each input book.
        return updateShareBooks(context, books, userId);
    }

    @Override
    public Single<List<ShareBooks>> getUserShareBooks(Context context, String userId) {
        // A User carrying only the id is enough, because loadShareBooks reads nothing from it but
        // getUserId.
        return loadShareBooks(context, new User(userId));
    }
}
