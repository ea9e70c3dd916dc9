/*
 * Declares the data operations for AutoConfig records: saving, updating, deleting and querying
 * them by user, date, fund account or name, plus the version-based query and merge methods used
 * for sync. Most methods return an RxJava Single, so results and errors reach the subscriber. The
 * sync and per-user delete methods are plain calls instead: they return their result directly and
 * throw SQLException or report the outcome as a boolean.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface AutoConfigDao {

    Single<Integer> saveAutoConfig(Context context, AutoConfig autoConfig);

    Single<List<AutoConfig>> queryAutoConfigs(Context context, User user);

    Single<Map<String, String>> queryAutoConfigMap(Context context, User user);

    Single<Integer> deleteAutoConfig(Context context, AutoConfig autoConfig);

    Single<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    List<AutoConfig> queryAutoConfigsSince(Context context, User user, long version) throws SQLException;

    /**
     * Consumes an Iterator, so the incoming records can be walked only once. Failure is reported
     * through the boolean result rather than a thrown exception.
     */
    boolean saveAutoConfigsInRange(Context context, Iterator<AutoConfig> autoConfigs, long fromVersion, long version);

    int deleteForUser(Context context, User user) throws SQLException;

    Single<List<AutoConfig>> queryAutoConfigsByDate(Context context, User user, Date date);

    Single<List<AutoConfig>> queryAutoConfigsByAccount(Context context, FundAccount account);

    Single<Integer> saveAutoConfigs(Context context, List<AutoConfig> configs);

    Single<List<String>> queryAutoConfigNames(Context context, User user);

    Single<Integer> deleteDuplicateCharges(Context context, User user);

    List<AutoConfig> queryForSync(Context context, User user, long version) throws SQLException;

    boolean mergeForSync(Context context, Iterator<AutoConfig> autoConfigs, long fromVersion, long version);

    Single<List<AutoConfig>> loadAutoConfigs(Context context, User user, Date date);
}
