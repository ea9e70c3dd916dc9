/*
 * Declares storage of the charges paid toward a wish. Per-wish sums and lists come as Singles, and
 * writes are tagged with an int operation type and the user. The sync methods run synchronously:
 * they read rows after a version or merge an iterator of rows.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.WishCharge;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface WishChargeDao {

    Single<Double> sumWishCharges(Context context, String wishId);

    Single<List<WishCharge>> queryWishChargesByWish(Context context, String wishId);

    Single<Integer> saveWishCharge(Context context, User user, WishCharge wishCharge, int operationType);

    List<WishCharge> queryWishCharges(Context context, User user, long version) throws SQLException;

    /**
     * Both this and mergeForSync take a start and end version along with the incoming rows, and
     * report the outcome as a boolean.
     */
    boolean saveWishChargesInRange(Context context, Iterator<WishCharge> wishChargeList, long startVersion, long endVersion);

    int deleteForUser(Context context, User user) throws SQLException;

    List<WishCharge> queryForSync(Context context, User user, long version) throws SQLException;

    boolean mergeForSync(Context context, Iterator<WishCharge> wishChargeList, long startVersion, long endVersion);

    Single<Integer> modifyWishCharge(Context context, User user, WishCharge wishCharge, int operationType);

    Single<Double> sumCharge(Context context, String wishId);

    Single<List<WishCharge>> getWishCharges(Context context, String wishId);
}
