/*
 * Reads and changes the member rows of shared books. When a member's state changes, it also
 * removes the current user's marks for that member. Reads wrap ORMLite queries, or one raw SQL
 * join, in RxJava Singles. Writes take DBHelper's write lock, and updateLocalMember also runs its
 * two statements in one transaction. Members with istate 0 are the ones listed and counted.
 * deleteForUser runs synchronously and clears the member lists of every book the user belongs to.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;

import com.lormevio.accounting.data.TextTriple;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.ShareBooksMemberDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ShareBooksMemberRepositoryImpl implements ShareBooksMemberDao {

    private UserDataDao versionStore;

    public ShareBooksMemberRepositoryImpl(UserDataDao versionStore) {
        this.versionStore = versionStore;
    }

    @Override
    public Single<List<TextTriple>> queryMembers(Context context, final String userId,
                                                     final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<TextTriple>>() {
            @Override
            public void subscribe(SingleEmitter<List<TextTriple>> emitter) {
                try {
                    List<TextTriple> memberStats = new ArrayList<>();
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<ShareBooksMember, String> memberDao = dbHelper.getShareBooksMemberDao();
                    // The sbf conditions sit in the join condition, so members without a matching
                    // mark row stay listed with a null mark. Only istate 0 members are
                    // listed, oldest join first.
                    GenericRawResults<String[]> results = memberDao.queryRaw("select sbm.cmemberid, sbm.cicon, "
                                    + "sbf.cmark from bk_share_books_member sbm left join bk_share_books_friends_mark "
                                    + "sbf on sbm.cmemberid = sbf.cfriendid and sbf.cbooksid = ? "
                                    + "and sbf.cuserid = ? where sbm.cbooksid = ? and sbm.istate = 0 order by sbm.cjoindate asc",
                                booksId, userId, booksId);
                    // Each row holds the member id, icon and mark in select order. The three ? are
                    // bound in order as join book id, join user id and filtered book id, so
                    // booksId is passed twice. The mark is null when no mark row joined.
                    for (String[] result : results.getResults()) {
                        memberStats.add(new TextTriple(result[0], result[1], result[2]));
                    }
                    // An empty list is emitted when the book has no state-0 members.
                    emitter.onSuccess(memberStats);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        Dao<ShareBooksMember, String> memberDao = DBHelper.getInstance(context).getShareBooksMemberDao();
        QueryBuilder<ShareBooksMember, String> memberQuery = memberDao.queryBuilder();
        // This subquery selects the distinct ids of the books in which the user is a member.
        memberQuery.distinct().selectColumns("cbooksid");
        memberQuery.where().eq("cmemberid", user.getUserId());
        DeleteBuilder<ShareBooksMember, String> deleteQuery = memberDao.deleteBuilder();
        // Every member row of those books is removed, not only the user's own row. For example, if
        // the user belongs to books A and B, all members of A and B are deleted. This runs without
        // the write lock.
        deleteQuery.where().in("cbooksid", memberQuery);
        return deleteQuery.delete();
    }

    @Override
    public Single<OptionalValue<ShareBooksMember>> getShareBooksMember(Context context, final String userId,
                                                               final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<ShareBooksMember>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<ShareBooksMember>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<ShareBooksMember, String> memberDao = dbHelper.getShareBooksMemberDao();
                    QueryBuilder<ShareBooksMember, String> queryBuilder = memberDao.queryBuilder();
                    queryBuilder.where().eq("cmemberid", userId).eq("cbooksid", booksId)
                            .and(2);
                    // An empty OptionalValue stands for "no such member", since an RxJava 2 Single
                    // cannot emit null.
                    emitter.onSuccess(OptionalValue.ofNullable(queryBuilder.queryForFirst()));
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> updateLocalMember(Context context, final ShareBooksMember member, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                // Declared final because the transaction callback below reads it.
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    // The count is emitted only after the transaction commits; a failure rolls
                    // back both statements and is reported through the catch.
                    emitter.onSuccess(TransactionManager.callInTransaction(dbHelper.getConnectionSource(),
                            new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    int result = 0;
                                    Dao<ShareBooksMember, String> memberDao = dbHelper.getShareBooksMemberDao();
                                    UpdateBuilder<ShareBooksMember, String> updateBuilder = memberDao.updateBuilder();
                                    member.restoreForeignId();
                                    updateBuilder.where().eq("cbooksid", member.getShareBooks()
                                            .getBooksId()).eq("cmemberid", member.getMemberId()).and(2);
                                    // Only istate and cleavedate are written; the member's other
                                    // columns keep their stored values.
                                    updateBuilder.updateColumnValue("istate", member.getState());
                                    updateBuilder.updateColumnValue("cleavedate", member.getLeaveDate
                                            ());
                                    result = updateBuilder.update();
                                    // 删除相应成员对所在的账本的昵称
                                    String incumbentId = member.getMemberId();
                                    String booksId = member.getShareBooks().getBooksId();
                                    Dao<ShareBooksFriendsMark, String> markDao = dbHelper
                                            .getShareBooksFriendsMarksDao();
                                    DeleteBuilder<ShareBooksFriendsMark, String> deleteQuery = markDao.deleteBuilder();
                                    // This removes the given user's marks for this member in this
                                    // book, skipping operatortype 2 rows. It runs in the same
                                    // transaction as the state update, so both changes apply or
                                    // neither does.
                                    deleteQuery.where().eq("cuserid", userId).eq
                                            ("cfriendid", incumbentId).eq("cbooksid", booksId)
                                            .ne("operatortype", 2).and(4);
                                    // The result is the sum of updated member rows and deleted
                                    // mark rows; for example, 1 member updated and 1 mark removed
                                    // gives 2.
                                    return result + deleteQuery.delete();
                                }
                            }));
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> updateShareMember(Context context, final ShareBooksMember member) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<ShareBooksMember, String> shareMemberDao = dbHelper.getShareBooksMemberDao();
                    // This is a full-row update matched by the member's id; the emitted value is
                    // the changed row count, 0 when no row has that id.
                    int updateCount = shareMemberDao.update(member);
                    emitter.onSuccess(updateCount);
                } catch (SQLException e) {
                    emitter.onError(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> getMemberState(Context context, final String booksId, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<ShareBooksMember, String> memberDao = dbHelper.getShareBooksMemberDao();
                    QueryBuilder<ShareBooksMember, String> queryBuilder = memberDao.queryBuilder();
                    // Only istate is selected, so the returned object has just its state filled
                    // in.
                    queryBuilder.selectColumns("istate");
                    queryBuilder.where().eq("cmemberid", userId).eq("cbooksid", booksId)
                            .and(2);
                    // If the user has no row in that book, queryForFirst returns null and this
                    // line throws NullPointerException instead of emitting a value.
                    emitter.onSuccess(queryBuilder.queryForFirst().getState());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> getShareMemberCount(Context context, final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                try {
                    // Members still in the book have state 0, the same filter the member list uses.
                    QueryBuilder<ShareBooksMember, String> queryBuilder = DBHelper.getInstance(appContext)
                            .getShareBooksMemberDao().queryBuilder();
                    queryBuilder.where().eq("cbooksid", booksId).eq("istate", 0).and(2);
                    // countOf returns a long, which is narrowed to int for the Single.
                    emitter.onSuccess((int) queryBuilder.countOf());
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }
}
