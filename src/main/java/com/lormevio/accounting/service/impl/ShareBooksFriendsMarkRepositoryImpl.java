/*
 * Resolves, edits, exports and merges the names a user gives to friends in a shared book. These
 * names are stored as ShareBooksFriendsMark rows keyed by user id, friend id and book id. Lookups
 * and edits skip rows whose operatortype is 2. saveFriendMark first asks the injected UserDataDao
 * for the latest version and stamps the edited row with that version plus one. For sync,
 * queryFriendMarksSince returns rows above a version. importFriendMarks re-versions local rows and
 * then inserts or overwrites incoming rows, all in one transaction under DBHelper's write lock.
 * The last four methods only forward to the others.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.ShareBooksFriendsMarkDao;
import com.lormevio.accounting.service.UserDataDao;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class ShareBooksFriendsMarkRepositoryImpl implements ShareBooksFriendsMarkDao {

    /**
     * Supplies the user's latest version number; only saveFriendMark reads it.
     */
    private UserDataDao versionStore;

    public ShareBooksFriendsMarkRepositoryImpl(UserDataDao versionDao) {
        this.versionStore = versionDao;
    }

    @Override
    public Single<String> resolveFriendMark(Context context, final String userId, final String friendId,
                                        final String booksId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                try {
                    // When the user asks about themself, the fixed label "我" is returned without a
                    // database query; TextUtils.equals also treats two null ids as equal.
                    if (TextUtils.equals(userId, friendId)) {
                        // 自己
                        emitter.onSuccess("我");
                        return;
                    }
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<ShareBooksFriendsMark, String> markDao = dbHelper.getShareBooksFriendsMarksDao();
                    QueryBuilder<ShareBooksFriendsMark, String> queryBuilder = markDao.queryBuilder();
                    // and(4) joins all four clauses; a row with operatortype 2 is never found
                    // here, so that friend falls back to the default name below.
                    queryBuilder.where().eq("cbooksid", booksId).eq("cfriendid",
                            friendId).eq("cuserid", userId)
                            .ne("operatortype", 2).and(4);
                    ShareBooksFriendsMark friendsMark = queryBuilder.queryForFirst();
                    // With no matching mark, the first 8 characters of friendId are emitted; a
                    // friend id shorter than 8 characters throws StringIndexOutOfBoundsException,
                    // which the catch passes to onError.
                    emitter.onSuccess(friendsMark != null ? friendsMark.getMark() : friendId.substring(0, 8));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> saveFriendMark(Context context, final String userId, final String friendId,
                                      final String booksId, final String mark) {
        final Context appContext = context.getApplicationContext();
        // The edit runs inside map, so it happens only after the version lookup succeeds, on the
        // thread where that Single emits.
        return versionStore.queryLatestVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long lastVersion) {
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            // result stays 0 when no live mark exists, because this method only
                            // edits existing rows and never creates one.
                            int result = 0;
                            Dao<ShareBooksFriendsMark, String> markDao = dbHelper.getShareBooksFriendsMarksDao();
                            QueryBuilder<ShareBooksFriendsMark, String> qb = markDao.queryBuilder();
                            qb.where().eq("cbooksid", booksId).eq("cfriendid",
                                    friendId).eq("cuserid", userId).ne("operatortype", 2).and(4);
                            ShareBooksFriendsMark sharebookFriendMark = qb.queryForFirst();
                            if (sharebookFriendMark != null) {
                                sharebookFriendMark.setMark(mark);
                                sharebookFriendMark.setUpdateTime(new Date());
                                // Example: a latest version of 41 gives this row version 42, so a
                                // later queryFriendMarksSince with version 41 includes it.
                                sharebookFriendMark.setVersion(lastVersion + 1);
                                sharebookFriendMark.setOperationType(1);
                                result = markDao.update(sharebookFriendMark);
                            }
                            return result;
                        } catch (SQLException e) {
                            // map cannot throw checked exceptions, so the SQLException is wrapped;
                            // RxJava delivers it to the subscriber as an error, and the finally
                            // block still unlocks.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        // Unlike the Single-returning methods, this runs synchronously on the caller's thread,
        // without the write lock, and throws SQLException to the caller.
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<ShareBooksFriendsMark, String> markDao = dbHelper.getShareBooksFriendsMarksDao();
        // This deletes the user's marks and returns the deleted row count.
        DeleteBuilder<ShareBooksFriendsMark, String> deleteBuilder = markDao.deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    @Override
    public boolean importFriendMarks(Context context, final Iterator<ShareBooksFriendsMark> shareBooksFriendMarks,
                                     final long baseVersion, final long newVersion) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        // The lock is held across the whole transaction, so writers that take the same lock cannot
        // interleave with the re-versioning and the merge.
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<ShareBooksFriendsMark, String> markDao = dbHelper.getShareBooksFriendsMarksDao();
                    // 更新数据
                    UpdateBuilder<ShareBooksFriendsMark, String> updateBuilder = markDao.updateBuilder();
                    // Every local row with iversion above baseVersion moves to newVersion + 1. For
                    // example, with a base of 10 and a new version of 20, rows at 11 to 15 all
                    // become 21. There is no user filter, so rows of every user are affected.
                    updateBuilder.updateColumnValue("iversion", newVersion + 1);
                    updateBuilder.where().gt("iversion", baseVersion);
                    updateBuilder.update();
                    // 逐个更新/插入记录
                    while (shareBooksFriendMarks.hasNext()) {
                        ShareBooksFriendsMark mark = shareBooksFriendMarks.next();
                        mark.restoreForeignId();
                        // A mark the user holds for themself is always renamed to "我", which
                        // matches what resolveFriendMark returns in that case.
                        if (mark.getFriendId().equals(mark.getUserId())) {
                            mark.setMark("我");
                        } else if (TextUtils.isEmpty(mark.getMark())) {
                            // An empty mark falls back to the first 8 characters of the friend id,
                            // which must be at least that long.
                            mark.setMark(mark.getFriendId().substring(0, 8));
                        }
                        // Unlike the lookups above, this query does not filter on operatortype, so
                        // a stored row of any operation type counts as existing; and(3) joins the
                        // three eq clauses.
                        ShareBooksFriendsMark existedMark = markDao.queryBuilder().where().eq("cuserid",
                                mark.getUserId()).eq("cbooksid",
                                mark.getShareBooks().getBooksId()).eq("cfriendid",
                                mark.getFriendId()).and(3).queryForFirst();
                        if (existedMark == null) {
                            markDao.create(mark); // 创建新对象
                        } else if (existedMark.getUpdateTime().getTime() < mark.getUpdateTime().getTime()) {
                            markDao.update(mark); // 覆盖老对象的数据
                        }
                    }
                    // Returning normally commits; an exception thrown inside call rolls back the
                    // whole import, including the re-versioning step.
                    return true;
                }
            });
        } catch (SQLException e) {
            // callInTransaction reports failures as SQLException, so any failed import ends here
            // and is reported to the caller as false.
            e.printStackTrace();
            return false;
        } finally {
            dbHelper.getWriteLock().unlock();
        }
    }

    @Override
    public List<ShareBooksFriendsMark> queryFriendMarksSince(Context context, User user, long version) throws
            SQLException {
        Dao<ShareBooksFriendsMark, String> markDao = DBHelper.getInstance(context).getShareBooksFriendsMarksDao();
        QueryBuilder<ShareBooksFriendsMark, String> markQuery = markDao.queryBuilder();
        // gt is strict, so rows whose version equals the given one are not returned.
        markQuery.where().eq("cuserid", user.getUserId()).gt("iversion", version).and(2);
        // forceIgnoreForeignAutoRefresh keeps ORMLite from loading each row's foreign objects, so
        // only their ids are filled in.
        return markQuery.forceIgnoreForeignAutoRefresh().query();
    }

    @Override
    public List<ShareBooksFriendsMark> queryForSync(Context context, User user, long timestamp) throws SQLException {
        // The timestamp is used as a version and compared against iversion.
        return queryFriendMarksSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<ShareBooksFriendsMark> marks, long timestamp, long versionTime) {
        // timestamp becomes baseVersion and versionTime becomes newVersion in importFriendMarks.
        return importFriendMarks(context, marks, timestamp, versionTime);
    }

    @Override
    public Single<String> getChargeMemberName(Context context, String userId, String friendId, String booksId) {
        return resolveFriendMark(context, userId, friendId, booksId);
    }

    @Override
    public Single<Integer> updateMemberName(Context context, String userId, String friendId, String booksId, String mark) {
        return saveFriendMark(context, userId, friendId, booksId, mark);
    }
}
