/*
 * Declares how users are looked up and saved: the no-login, default or given user, login state
 * checks, and writes that stamp a version. Most calls return a Single. The sync reads
 * listUsersSince and queryForSync run at once and throw SQLException, and restoreUsers returns a
 * plain boolean after consuming its iterator.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.data.LoginResult;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface UserService {

    Single<User> getNoLoginUser(Context context);

    Single<User> getDefaultUser(Context context);

    Single<User> getUser(Context context, String userId);

    /**
     * The user must not be null, as the annotation marks.
     */
    Single<Long> getUserVersion(Context context, @android.support.annotation.NonNull User user);

    List<User> listUsersSince(Context context, User user, long version) throws SQLException;

    boolean restoreUsers(Context context, Iterator<User> userList);

    Single<Boolean> isLoggedIn(Context context);

    Single<List<User>> getAllUsers(Context context);

    /**
     * Unlike the overload below, this one also takes a uid and emits the User rather than a
     * version.
     */
    Single<User> updateUser(Context context, User user, String uid);

    /** Saves the user's own fields (profile, mobile number) as a change to sync; emits the version stamped. */
    Single<Long> updateUser(Context context, User user);

    /** Inserts or replaces the user row and makes sure its extra row exists; emits the version stamped. */
    Single<Long> addOrUpdateUser(Context context, User user);

    /** Stores the user returned by the legacy login (LoginResult) with its extra; emits true once saved. */
    Single<Boolean> saveLoginUser(Context context, User user, LoginResult.LoginData data);

    List<User> queryForSync(Context context, User user, long version) throws SQLException;

    Single<List<User>> loadAllUsers(Context context);

    Single<List<User>> loadUsers(Context context);

    Single<Boolean> shouldPromptLogin(Context context);
}
