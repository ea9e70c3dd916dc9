/*
 * Declares storage of a user's wishes: lookup by id as an OptionalValue, updates and deletes
 * tagged with the user, ordering, counts, and lists filtered by active. It also gives the wish
 * data linked to a remind. The sync methods run synchronously and throw SQLException, unlike the
 * Single and Maybe ones.
 */
package com.lormevio.accounting.service;

import io.reactivex.Maybe;
import io.reactivex.Single;

import android.content.Context;
import android.support.v4.util.Pair;

import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface WishDao {

    Single<OptionalValue<Wish>> findWishById(Context context, String wishId);

    Single<Integer> updateWish(Context context, Wish wish, User user, int operationType);

    /**
     * Unlike updateWish, no operation type is passed.
     */
    Single<Integer> deleteWish(Context context, Wish wish, User user);

    Single<Integer> saveWishOrder(Context context, List<Wish> wishes);

    /**
     * first counts the wishes still under way, second the finished or stopped ones.
     */
    Single<Pair<Integer, Integer>> countWishes(Context context, User user);

    Single<List<Wish>> loadWishes(Context context, User user, boolean active);

    /**
     * Completes empty when no wish is tied to the remind.
     */
    Maybe<WishData> getWishData(Context context, String remindId);

    /**
     * Rows are read from the given version onward for sync.
     */
    List<Wish> queryForSync(Context context, User user, long version) throws SQLException;

    boolean mergeForSync(Context context, Iterator<Wish> wishes, long startVersion, long endVersion);

    int deleteForUser(Context context, User user) throws SQLException;
}
