/*
 * Declares the contract for friend marks within a book: two asynchronous calls that resolve and
 * save a mark keyed by book id, data id and data type, plus the synchronous sync methods.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface ShareBooksFriendsMarkDao {

    int deleteForUser(Context context, User user) throws SQLException;

    /**
     * Emits a plain String rather than an OptionalValue, and an RxJava 2 Single cannot emit null.
     */
    Single<String> resolveFriendMark(Context context, String bookId, String dataId, String dataType);

    Single<Integer> saveFriendMark(Context context, String bookId, String recId,
            String dataId, String dataType);

    List<ShareBooksFriendsMark> queryFriendMarksSince(Context context, User user, long timestamp) throws SQLException;

    boolean importFriendMarks(Context context, Iterator<ShareBooksFriendsMark> marks, long timestamp, long versionTime);

    List<ShareBooksFriendsMark> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<ShareBooksFriendsMark> marks, long timestamp, long versionTime);

    Single<String> getChargeMemberName(Context context, String userId, String friendId, String booksId);

    /**
     * Keyed by the same three ids as getChargeMemberName, plus one more string.
     */
    Single<Integer> updateMemberName(Context context, String userId, String friendId, String booksId, String mark);
}
