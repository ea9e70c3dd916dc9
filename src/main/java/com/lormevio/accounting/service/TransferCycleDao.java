/*
 * Declares the persistence contract for recurring transfer cycles and their income and expense
 * UserCharge pairs. Cycle writes, lookups and charge queries return RxJava Singles. The sync
 * queries are synchronous and throw SQLException, while deleteForUser is synchronous without
 * declaring one.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface TransferCycleDao {

    Single<Integer> insertTransferCycle(Context context, TransferCycle cycle);

    Single<Integer> updateTransferCycle(Context context, TransferCycle cycle, boolean isFirst);

    Single<List<UserCharge>> loadTransferCharges(Context context, User user);

    /**
     * Takes the income charge first and the expense charge second. Both are UserCharge, so
     * swapping them still compiles.
     */
    Single<Integer> linkTransferCharges(Context context, UserCharge incomeCharge, UserCharge expenseCharge);

    /**
     * Stamps both charges of a transfer pair with a new version and marks them modified when the
     * flag is true, deleted when it is false.
     */
    Single<Integer> modifyOrDeleteTransferCharge(Context context, UserCharge incomeCharge,
            UserCharge expenseCharge, boolean isPartial);

    Single<OptionalValue<TransferCycle>> getTransferCycleById(Context context, String cycleId);

    /**
     * Filters by a caller-supplied pair of key and value strings, so the key must name something
     * the implementation recognises.
     */
    Single<List<UserCharge>> loadTransferChargesByKey(Context context, String filterKey, String filterValue);

    List<TransferCycle> queryTransferCyclesSince(Context context, User user, long timestamp) throws SQLException;

    boolean importTransferCycles(Context context, Iterator<TransferCycle> cycles, long timestamp, long versionTime);

    Single<Integer> deleteTransferCycle(Context context, TransferCycle cycle);

    Single<List<TransferCycle>> loadAllTransferCycles(Context context, User user);

    int deleteForUser(Context context, User user);

    /**
     * Emits at most one charge for the given cycle, wrapped in OptionalValue.
     */
    Single<OptionalValue<UserCharge>> loadTransferChargePage(Context context, TransferCycle cycle);

    List<TransferCycle> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<TransferCycle> cycles, long timestamp, long versionTime);

    Single<Integer> addTransferCycle(Context context, TransferCycle cycle);

    Single<List<UserCharge>> getAllTransferCharges(Context context, User user);

    Single<List<TransferCycle>> getAllTransferCycle(Context context, User user);
}
