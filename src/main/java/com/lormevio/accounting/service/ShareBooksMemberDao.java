/*
 * Declares operations on shared-book members: a synchronous per-user delete that may throw
 * SQLException, and asynchronous updates, lookups and counts delivered through RxJava Single,
 * keyed by user id, book id or member id.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.data.TextTriple;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.List;

/**
 * Members of shared books.
 */
public interface ShareBooksMemberDao {

    int deleteForUser(Context context, User user) throws SQLException;

    Single<Integer> updateShareMember(Context context, ShareBooksMember member);

    Single<Integer> updateLocalMember(Context context, ShareBooksMember member, String userId);

    /**
     * Emits TextTriple rows rather than ShareBooksMember objects for the given user and book.
     */
    Single<List<TextTriple>> queryMembers(Context context, String userId, String booksId);

    /**
     * Wraps the member in OptionalValue, so callers handle an absent member by checking that
     * wrapper.
     */
    Single<OptionalValue<ShareBooksMember>> getShareBooksMember(Context context, String userId, String booksId);

    /**
     * An async lookup of the member's state in the book.
     */
    Single<Integer> getMemberState(Context context, String booksId, String memberId);

    /**
     * The count arrives as an Integer inside the Single.
     */
    Single<Integer> getShareMemberCount(Context context, String booksId);
}
