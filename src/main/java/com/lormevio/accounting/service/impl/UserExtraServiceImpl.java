/*
 * Writes per-user extra data through ORMLite, with each operation a Single that works under
 * DBHelper's write lock when subscribed. saveUserExtra inserts or updates a whole UserExtra by id,
 * and three aliases forward to it. updateUserTree changes only the tree fields of an existing row.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.net.data.UserTreeData;
import com.lormevio.accounting.service.UserExtraService;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class UserExtraServiceImpl implements UserExtraService {

    /**
     * Emits the number of lines that createOrUpdate changed. An SQLException becomes the Single's
     * error, and the lock is released in finally.
     */
    @Override
    public Single<Integer> saveUserExtra(Context context, final UserExtra userExtra) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    e.onSuccess(helper.getUserExtraDao().createOrUpdate(userExtra).getNumLinesChanged());
                } catch (SQLException exception) {
                    e.onError(exception);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Loads the row whose id is the tree's cuserid, copies the four tree values into it and emits
     * the number of rows updated.
     */
    @Override
    public Single<Integer> updateUserTree(Context context, final UserTreeData.UserTree userTree) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    String user = userTree.getCuserid();
                    Dao<UserExtra, String> userExtraDao = helper.getUserExtraDao();
                    UserExtra extra = userExtraDao.queryForId(user);
                    extra.setTreeDays(userTree.getIsignin());
                    extra.setTreeTime(userTree.getIsignindate());
                    extra.setTreeUrl( userTree.getUserTreeImg());
                    extra.setTreeGifUrl(userTree.getWateringImg());
                    int cout = userExtraDao.update(extra);
                    e.onSuccess(cout);
                } catch (SQLException exception) {
                    e.onError(exception);
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Stores the whole UserExtra through saveUserExtra, not a single column.
     */
    @Override
    public Single<Integer> saveCurrentBooksType(Context context, UserExtra userExtra) {
        return saveUserExtra(context, userExtra);
    }

    @Override
    public Single<Integer> setUserExtra(Context context, UserExtra userExtra) {
        return saveUserExtra(context, userExtra);
    }

    @Override
    public Single<Integer> updateUserExtra(Context context, UserExtra userExtra) {
        return saveUserExtra(context, userExtra);
    }
}
