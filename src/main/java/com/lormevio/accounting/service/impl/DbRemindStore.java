/*
 * Keeps a user's reminders in the local database and exchanges them with sync. Edits read the
 * user's latest version from versionSource. Inside map, under the helper's write lock, they stamp
 * the reminder with that version plus one, so queryRemindsSince returns it next time.
 * updateLastRemindDate differs: it changes only the last remind date and bumps no version.
 * importReminds applies incoming reminders in one transaction and keeps the newer copy, but never
 * takes the incoming last remind date. Reads are deferred Singles that send errors to onError.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.RemindDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class DbRemindStore implements RemindDao {
    private Logger logger=new Logger();
    private UserDataDao versionSource;

    public DbRemindStore(UserDataDao versionSource) {
        this.versionSource = versionSource;
    }

    @Override
    public List<Remind> queryRemindsSince(Context context, User user, long version) throws SQLException {
        QueryBuilder<Remind, String> builder = DBHelper.getInstance(context).getRemindDao().queryBuilder();
        // Strictly greater than version and limited to this user; e.g. version 7 returns rows at 8
        // and above.
        builder.where().gt("iversion",version).eq("cuserid",user.getUserId()).and(2);
        return builder.forceIgnoreForeignAutoRefresh().query();
    }

    @Override
    public boolean importReminds(Context context, final Iterator<Remind> reminds, final long version, final long newVersion) {
        final Context appContext = context.getApplicationContext();
        final DBHelper helper = DBHelper.getInstance(appContext);
        helper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    final Dao<Remind, String> remindDao = helper.getRemindDao();
                    UpdateBuilder<Remind, String> updateBuilder = remindDao.updateBuilder();
                    // All reminders above the old version, whatever their user, move to newVersion
                    // + 1 so edits made since the last sync stay above the new version.
                    updateBuilder.updateColumnValue("iversion", newVersion + 1);
                    updateBuilder.where().gt("iversion", version);
                    updateBuilder.update();

                    Remind newRemind, oldRemind;
                    while (reminds.hasNext()) {
                        newRemind = reminds.next();
                        newRemind.restoreForeignId();
                        // Matched by reminder id: missing ones are created as given, including
                        // their last remind date, and existing ones are replaced only when the
                        // incoming update time is strictly later.
                        oldRemind = remindDao.queryForId(newRemind.getRemindId());

                        if (oldRemind == null) {
                            remindDao.create(newRemind);
                        } else if (oldRemind.getUpdateTime().getTime() < newRemind.getUpdateTime().getTime()) {
                            // The stored last remind date is copied onto the incoming reminder
                            // before the update, so a merge never rewinds or clears the local last
                            // remind date.
                            newRemind.setLastRemindDate(oldRemind.getLastRemindDate());
                            remindDao.update(newRemind);
                        }
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            // A failure rolls the transaction back, and the method then returns false below.
            logger.d("mergeRemind failed", e);
        } finally {
            helper.getWriteLock().unlock();
        }
        return false;
    }

    @Override
    public Single<List<Remind>> loadReminds(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<Remind>>() {
            @Override
            public void subscribe(SingleEmitter<List<Remind>> emitter) {
                try {
                    QueryBuilder<Remind,String> builder= DBHelper.getInstance(appContext).getRemindDao().queryBuilder();
                    // All of the user's reminders are listed, enabled or not, in no set order.
                    builder.where().eq("cuserid",user);
                    emitter.onSuccess(builder.query());
                }catch (Exception e){
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<OptionalValue<Remind>> getRemindById(Context context, final String remindId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<OptionalValue<Remind>>() {
            @Override
            public void subscribe(SingleEmitter<OptionalValue<Remind>> emitter) {
                try {
                    // queryForId yields null for an unknown id, which is emitted as an empty
                    // OptionalValue.
                    emitter.onSuccess(OptionalValue.ofNullable(DBHelper.getInstance(appContext).getRemindDao().queryForId(remindId)));
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Integer> updateLastRemindDate(Context context, final String remindId, final Date lastRemindDate) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) {
                final DBHelper helper = DBHelper.getInstance(appContext);
                // Unlike the other edits, this write runs directly in the subscription and reads
                // no version first.
                helper.getWriteLock().lock();
                try {
                    final Dao<Remind, String> remindDao = helper.getRemindDao();
                    final Remind remind = remindDao.queryForId(remindId);
                    if (remind != null) {
                        // Only the last remind date changes; version and update time stay as they
                        // were, so queryForSync does not pick up this change.
                        remind.setLastRemindDate(lastRemindDate);
                    }
                    // An unknown id emits 0 rather than an error.
                    emitter.onSuccess(remind == null ? 0 : remindDao.update(remind));
                } catch (Exception e) {
                    emitter.onError(e);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> insertRemind(Context context, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return versionSource.queryLatestVersion(appContext, remind.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                final DBHelper helper = DBHelper.getInstance(appContext);

                helper.getWriteLock().lock();
                try{
                    // The last remind date is cleared on both paths, so a saved reminder starts
                    // with none.
                    remind.setUpdateTime(new Date());
                    remind.setOperationType(1);
                    remind.setLastRemindDate(null);
                    remind.setVersion(version+1);
                    Dao<Remind,String> remindDao= helper.getRemindDao();
                    // Works as an upsert on the reminder id: an existing row is overwritten by
                    // update, otherwise a row is created, and either way operation type 1 is
                    // stored.
                    if(remindDao.queryForId(remind.getRemindId())!=null){
                        remind.setLastRemindDate(null);
                        return remindDao.update(remind);
                    }else{
                        return remindDao.create(remind);
                    }
                }catch (Exception e){
                    throw new RuntimeException(e);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> setRemindEnabled(Context context, User user, final String remindId, final boolean enabled) {
        final Context appContext = context.getApplicationContext();
        return versionSource.queryLatestVersion(appContext, user.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();

                try{
                    Dao<Remind,String> remindDao= helper.getRemindDao();
                    Remind remind=remindDao.queryForId(remindId);

                    // An unknown id returns 0 and writes nothing; otherwise state becomes 1 when
                    // enabled and 0 when not.
                    if (remind!=null){
                        remind.setUpdateTime(new Date());
                        remind.setOperationType(1);
                        remind.setVersion(version+1);
                        remind.setState(enabled?1:0);
                        return remindDao.update(remind);
                    }
                    return 0;
                }catch (Exception e){
                    throw new RuntimeException(e);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> insertUserRemind(Context context, User user, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return versionSource.queryLatestVersion(appContext, user.getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<Remind, String> remindDao = helper.getRemindDao();
                    // Stamps operation type 2 and saves with update only, so a reminder with no
                    // stored row is not inserted and 0 is returned.
                    remind.setOperationType(2);
                    remind.setVersion(version + 1);
                    remind.setUpdateTime(new Date());
                    return remindDao.update(remind);
                } catch (SQLException e) {
                    // The failure is logged with the reminder and rethrown so the Single ends in
                    // onError.
                    logger.d("delete remind failed->" + remind, e);
                    throw new RuntimeException(e);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public int deleteForUser(Context context, User user) {
        try {
            // This method deletes all of the user's reminders. It returns the number deleted, or -1
            // on SQLException.
            DeleteBuilder<Remind,String> remindDb=DBHelper.getInstance(context).getRemindDao().deleteBuilder();
            remindDb.where().eq("cuserid",user.getUserId());
            return remindDb.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            // Unlike the member stores' deleteForUser, this catches the SQLException and returns
            // -1 instead of throwing.
            return -1;
        }
    }

    @Override
    public List<Remind> queryForSync(Context context, User user, long timestamp) throws SQLException {
        // timestamp is the version bound.
        return queryRemindsSince(context, user, timestamp);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<Remind> reminds, long timestamp, long versionTime) {
        // timestamp is the old version and versionTime the new one.
        return importReminds(context, reminds, timestamp, versionTime);
    }

    @Override
    public Single<List<Remind>> getReminds(Context context, User user) {
        // Every reminder of the user is returned.
        return loadReminds(context, user);
    }

    @Override
    public Single<List<Remind>> getUserReminds(Context context, User user) {
        // Returns the same list as getReminds.
        return loadReminds(context, user);
    }

    @Override
    public Single<Integer> updateRemindStatus(Context context, User user, String remindId, boolean enabled) {
        // Forwards to setRemindEnabled unchanged.
        return setRemindEnabled(context, user, remindId, enabled);
    }
}
