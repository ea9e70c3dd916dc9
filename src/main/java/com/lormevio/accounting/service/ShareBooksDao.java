/*
 * Declares the persistence contract for shared books, their members, charges and friend marks.
 * Saves that touch a whole book take lists of members, charges and marks in one call. The sync
 * import and merge take separate Iterators for books and members, and each can be walked only
 * once. loadBookStatistics and getAllBooksType take no Context and emit a map from String keys to
 * an android.util.Pair of two Integers.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;
import android.util.Pair;

import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface ShareBooksDao {

    Single<Map<String, Pair<Integer, Integer>>> loadBookStatistics();

    Single<List<ShareBooks>> loadShareBooks(Context context, User user);

    Single<Integer> addOrModifyShareBooks(Context context, User user, ShareBooks shareBooks,
            ShareBooksMember member, ShareBooksFriendsMark marker);

    Single<List<ShareBooks>> loadShareBooksByName(Context context, User user, String bookName);

    /**
     * Emits ShareBooks directly rather than OptionalValue, and an RxJava 2 Single cannot emit
     * null.
     */
    Single<ShareBooks> getChargeShareBooks(Context context, String bookId);

    /**
     * bookId travels separately from the shareBooks object, and members, charges and marks arrive
     * as lists in the same call.
     */
    Single<Integer> saveShareBookGraph(Context context, String bookId, ShareBooks shareBooks,
            List<ShareBooksMember> members, List<UserCharge> charges, List<ShareBooksFriendsMark> marks);

    Single<Integer> saveShareBookMember(Context context, String bookId, ShareBooksMember newMember,
            List<UserCharge> charges);

    Single<Integer> updateShareBooks(Context context, List<ShareBooks> books, String bookId);

    /**
     * Creates or updates the given books for the user, stamped for the next sync; emits the count.
     */
    Single<Integer> saveShareBooks(Context context, String userId, List<ShareBooks> books);

    List<ShareBooks> queryShareBooksSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Books and members come as two independent Iterators, each consumed once, so a retry needs
     * fresh iterators for both.
     */
    boolean importShareBooks(Context context, User user, Iterator<ShareBooks> books,
            Iterator<ShareBooksMember> members, long timestamp, long versionTime);

    int deleteForUser(Context context, User user) throws SQLException;

    /**
     * Overloaded: with a String book id it emits an OptionalValue of one book, while getShareBooks
     * with a User emits a list. Java picks the overload from the argument type.
     */
    Single<OptionalValue<ShareBooks>> getShareBooks(Context context, String bookId);

    List<ShareBooks> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, User user, Iterator<ShareBooks> books, Iterator<ShareBooksMember> members, long timestamp, long versionTime);

    Single<List<ShareBooks>> loadAccounts(Context context, User user);

    Single<Integer> addShareBooks(Context context, String userId, ShareBooks shareBooks, List<ShareBooksMember> members, List<UserCharge> charges, List<ShareBooksFriendsMark> marks);

    Single<Map<String, Pair<Integer, Integer>>> getAllBooksType();

    Single<List<ShareBooks>> getShareBooks(Context context, User user);

    Single<Integer> updateShareBooksOrder(Context context, List<ShareBooks> books, String userId);

    Single<List<ShareBooks>> getUserShareBooks(Context context, String userId);
}
