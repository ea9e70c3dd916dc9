/*
 * Declares CreditExtra operations: lookup by fund id or by Remind, save with a rate, delete, and
 * the version-based query and merge methods used for sync. Lookups return an OptionalValue inside
 * a Single.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface CreditExtraDao {

    List<CreditExtra> queryCreditExtrasSince(Context context, User user, long since) throws SQLException;

    boolean mergeForSync(Context context, Iterator<CreditExtra> extras, long version, long updateVersion);

    Single<OptionalValue<CreditExtra>> queryCreditExtraById(Context context, String fundId);

    Single<Integer> saveCreditExtraWithRate(Context context, CreditExtra creditExtra, double rate);

    Single<Integer> deleteCreditExtra(Context context, CreditExtra extra);

    Single<OptionalValue<CreditExtra>> queryCreditExtrasByRemind(Context context, Remind remind);

    /**
     * Unlike the sync queries, this direct call declares no checked SQLException.
     */
    int deleteForUser(Context context, User user);

    List<CreditExtra> queryForSync(Context context, User user, long since) throws SQLException;

    Single<OptionalValue<CreditExtra>> getCreditExtra(Context context, String fundId);

    Single<OptionalValue<CreditExtra>> getCreditExtraByFundId(Context context, String fundId);
}
