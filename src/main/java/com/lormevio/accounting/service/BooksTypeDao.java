/*
 * Declares the operations on BooksType records and the AccountBook views of them. These cover
 * lookup by id, user or name, saving, ordering, deletion and merging one book into another, along
 * with the version-based query and merge methods used for sync. Lookups that may find nothing
 * return an OptionalValue inside a Single rather than null. Only the sync and per-user delete
 * methods run as direct calls that can throw SQLException.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface BooksTypeDao {

    Single<OptionalValue<BooksType>> queryBooksTypeById(Context context, String booksId);

    Single<List<BooksType>> queryBooksTypes(Context context, User user);

    Single<List<BooksType>> queryBooksTypesByName(Context context, User user, String name);

    Single<List<AccountBook>> queryAccountBooks(Context context, User user);

    Single<Integer> saveBooksType(Context context, BooksType booksType);

    Single<Integer> deleteBooksType(Context context, User user, BooksType booksType);

    List<BooksType> queryBooksTypesSince(Context context, User user, long sinceVersion) throws SQLException;

    /**
     * Unlike most merge methods in this package, it also takes the User, and it reads the incoming
     * book types from a single-pass Iterator.
     */
    boolean saveBooksTypesInRange(Context context, User user, Iterator<BooksType> booksTypes, long sinceVersion, long newVersion);

    int deleteForUser(Context context, User user) throws SQLException;

    Single<List<BooksType>> queryAllBooksTypes(Context context);

    Single<Integer> updateOrder(Context context, List<BooksType> booksTypes);

    /**
     * Takes the source and target book ids as strings, and the outcome arrives as a Boolean
     * through the Single.
     */
    Single<Boolean> mergeAccountBook(Context context, User user, String sourceBooksId, String targetBooksId);

    List<BooksType> queryForSync(Context context, User user, long sinceVersion) throws SQLException;

    boolean mergeForSync(Context context, User user, Iterator<BooksType> booksTypes, long sinceVersion, long newVersion);

    Single<List<AccountBook>> getAccountBooks(Context context, User user);

    Single<List<BooksType>> getBooksTypes(Context context, User user);

    Single<List<BooksType>> loadBooksTypes(Context context, User user);

    Single<Integer> addOrModifyBookType(Context context, BooksType booksType);

    Single<List<BooksType>> getUserBooksTypes(Context context, String userId);
}
