/*
 * Declares user-level data and sync-version operations: clearing and checking user data, applying
 * downloaded BookSyncData, and reading the version values that sync uses. Version reads exist both
 * as RxJava Singles and as synchronous methods that throw SQLException.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.data.BookSyncData;

import java.sql.SQLException;

public interface UserDataDao {

    int deleteSyncRecordsSince(Context context, User user, long timestamp) throws SQLException;

    /**
     * Declares no SQLException, unlike deleteSyncRecordsSince.
     */
    int addSyncRecord(Context context, User user, long version, int type);

    Single<Integer> clearUserData(Context context, User user);

    /**
     * Class... is a raw varargs parameter, so any number of entity classes, including none, can be
     * passed. hasDataAfterVersion takes a Class[] array instead.
     */
    Single<Boolean> checkUserDataSync(Context context, User user, long userId, Class... classes);

    Single<Boolean> applyRemoteData(Context context, User user, BookSyncData data, boolean initialRestore);

    Single<Long> getMaxVersion(Context context, User user, Class... classes);

    Single<Long> queryLatestVersion(Context context, String versionKey);

    /**
     * Synchronous counterpart of queryLatestVersion. It throws SQLException instead of
     * returning ag.
     */
    long loadVersionTimestamp(Context context, String versionKey) throws SQLException;

    Single<Long> getLastSyncTime(Context context, String versionKey);

    long getVersionNumber(Context context, String versionKey) throws SQLException;

    Single<Long> getUserMaxVersion(Context context, String userId);

    Single<Long> getVersion(Context context, String userId);

    long getUserVersion(Context context, String userId) throws SQLException;

    long getVersionSync(Context context, String userId) throws SQLException;

    Single<Boolean> hasDataAfterVersion(Context context, User user, long version, Class[] classes);

    /**
     * Overloads getMaxVersion: this form takes a String user id and returns a long synchronously.
     * The other form takes a User with classes and emits a Single.
     */
    long getMaxVersion(Context context, String userId) throws SQLException;
}
