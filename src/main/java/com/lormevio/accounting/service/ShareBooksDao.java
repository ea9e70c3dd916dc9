package com.lormevio.accounting.service;

import a.a.ag;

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

/**
 * Shared books along with their members, friend marks and charges.
 */
public interface ShareBooksDao {

    /**
     * Takes no Context, unlike every other method here. Each map value pairs two integers per
     * String key.
     */
    ag<Map<String, Pair<Integer, Integer>>> loadBookStatistics();

    ag<List<ShareBooks>> loadShareBooks(Context context, User user);

    ag<Integer> insertShareBookBundle(Context context, User user, ShareBooks shareBooks,
            ShareBooksMember member, ShareBooksFriendsMark marker);

    ag<List<ShareBooks>> loadShareBooksByName(Context context, User user, String bookName);

    ag<ShareBooks> loadShareBook(Context context, String bookId);

    /**
     * Saves a whole book graph of book, members, charges and marks in one call that returns a
     * single Integer.
     */
    ag<Integer> saveShareBookGraph(Context context, String bookId, ShareBooks shareBooks,
            List<ShareBooksMember> members, List<UserCharge> charges, List<ShareBooksFriendsMark> marks);

    ag<Integer> saveShareBookMember(Context context, String bookId, ShareBooksMember newMember,
            List<UserCharge> charges);

    ag<Integer> updateShareBooks(Context context, List<ShareBooks> books, String bookId);

    List<ShareBooks> queryShareBooksSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Imports two iterators, books and members, each consumed once. A boolean reports success.
     */
    boolean importShareBooks(Context context, User user, Iterator<ShareBooks> books,
            Iterator<ShareBooksMember> members, long timestamp, long versionTime);

    /**
     * Synchronous and throws SQLException.
     */
    int countShareBooks(Context context, User user) throws SQLException;

    ag<OptionalValue<ShareBooks>> loadShareBookPage(Context context, String bookId);
}
