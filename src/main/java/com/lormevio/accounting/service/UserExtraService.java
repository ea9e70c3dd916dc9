package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserTreeData;

public interface UserExtraService {

    Single<Integer> saveUserExtra(Context context, UserExtra userExtra);

    Single<Integer> saveUserExtraSync(Context context, UserTreeData.UserTree userTree);
}
