package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public interface UserService {

    Single<User> getCurrentUser(Context context);

    Single<User> getDefaultUser(Context context);

    Single<User> getUserByName(Context context, String userName);

    Single<Long> getUserVersion(Context context, @android.support.annotation.NonNull User user);

    List<User> listUsersSince(Context context, User user, long version) throws SQLException;

    boolean restoreUsers(Context context, Iterator<User> userList);

    Single<Boolean> isLoggedIn(Context context);

    Single<List<User>> getAllUsers(Context context);

    Single<User> updateUser(Context context, User user, String uid);

    List<User> queryForSync(Context context, User user, long version) throws SQLException;

    Single<User> getNoLoginUser(Context context);

    Single<User> getUser(Context context, String userId);

    Single<List<User>> loadAllUsers(Context context);

    Single<List<User>> loadUsers(Context context);

    Single<Boolean> shouldPromptLogin(Context context);
}
