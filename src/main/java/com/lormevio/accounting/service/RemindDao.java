/*
 * Declares the reminder persistence contract: asynchronous inserts, lookups and enable or status
 * updates as RxJava Singles, plus the synchronous sync methods. getRemindById wraps its result in
 * OptionalValue, because an RxJava 2 Single cannot emit null.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.OptionalValue;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface RemindDao {

    Single<Integer> insertRemind(Context context, Remind remind);

    Single<List<Remind>> loadReminds(Context context, User user);

    Single<Integer> insertUserRemind(Context context, User user, Remind remind);

    /**
     * Picks the reminder by its uuid string, with the flag as a primitive boolean.
     * updateRemindStatus takes the same kinds of arguments.
     */
    Single<Integer> setRemindEnabled(Context context, User user, String uuid, boolean enabled);

    Single<OptionalValue<Remind>> getRemindById(Context context, String remindId);

    Single<Integer> updateLastRemindDate(Context context, String remindId, Date date);

    List<Remind> queryRemindsSince(Context context, User user, long timestamp) throws SQLException;

    boolean importReminds(Context context, Iterator<Remind> reminds, long timestamp, long versionTime);

    /**
     * Synchronous, yet it declares no SQLException, unlike the sync queries in this interface.
     */
    int deleteForUser(Context context, User user);

    List<Remind> queryForSync(Context context, User user, long timestamp) throws SQLException;

    boolean mergeForSync(Context context, Iterator<Remind> reminds, long timestamp, long versionTime);

    Single<List<Remind>> getReminds(Context context, User user);

    Single<List<Remind>> getUserReminds(Context context, User user);

    Single<Integer> updateRemindStatus(Context context, User user, String remindId, boolean enabled);
}
