/*
 * Declares the writes of a user's extra data, each run as a Single emitting an Integer; all take a
 * UserExtra except updateUserTree, which takes a UserTreeData.UserTree.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserTreeData;

public interface UserExtraService {

    Single<Integer> saveUserExtra(Context context, UserExtra userExtra);

    Single<Integer> updateUserTree(Context context, UserTreeData.UserTree userTree);

    Single<Integer> saveCurrentBooksType(Context context, UserExtra userExtra);

    Single<Integer> setUserExtra(Context context, UserExtra userExtra);

    Single<Integer> updateUserExtra(Context context, UserExtra userExtra);
}
