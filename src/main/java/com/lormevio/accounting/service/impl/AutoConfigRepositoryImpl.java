/*
 * Stores, reads and syncs recurring-charge configurations (AutoConfig rows) through ORMLite DAOs
 * from the DBHelper singleton, and keeps a ChargeImage row keyed by the config id in step with
 * each config. Every local write first asks the injected UserDataDao for the user's latest
 * version, then stamps the config with that version plus one, an operation type (1 for save or
 * update, 2 for soft deletion) and the current time, all while holding the helper's write lock.
 * Most reads return RxJava Singles whose query runs on subscription and emits either the result or
 * the SQLException. Sync methods hand out rows above a version and merge incoming rows by
 * comparing update times inside one transaction.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.AutoConfigDao;
import com.lormevio.accounting.service.UserDataDao;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class AutoConfigRepositoryImpl implements AutoConfigDao {

    private Logger logger = new Logger();
    /**
     * Source of each user's latest data version; every write in this class stores that value plus
     * one, so changed rows sort after what was last synced.
     */
    private UserDataDao versionSource;

    public AutoConfigRepositoryImpl(UserDataDao sourceRepository) {
        this.versionSource = sourceRepository;
    }

    @Override
    public Single<Integer> saveAutoConfig(final Context context, final AutoConfig autoConfig) {
        // The database work runs inside map, only after the version arrives. For example, a latest
        // version of 41 gives the saved config version 42.
        return versionSource.queryLatestVersion(context, autoConfig.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        DBHelper dbHelper = DBHelper.getInstance(context);
                        // The lock spans the existence check and the create or update, so no other
                        // writer taking the same lock can slip in between them.
                        dbHelper.getWriteLock().lock();
                        try {
                            Date now = new Date();
                            autoConfig.setUpdateTime(now);
                            autoConfig.setVersion(version + 1);
                            autoConfig.setOperationType(1);
                            Dao<AutoConfig,String> autoConfigDao = dbHelper.getAutoConfigDao();
                            // The stored row decides between create and update. It is also handed
                            // to saveChargeImage, so that clearing the image URL can remove the
                            // old image row.
                            AutoConfig savedConfig = autoConfigDao.queryForId(autoConfig.getConfigId());
                            //保存图片文件
                            saveChargeImage(dbHelper, savedConfig, autoConfig);
                            // Returns the row count reported by ORMLite for the create or the
                            // update.
                            return savedConfig == null ?autoConfigDao.create(autoConfig) : autoConfigDao.update(autoConfig);
                        } catch (SQLException e) {
                            // A SQLException is only logged here and the Single still succeeds
                            // with 0, unlike deleteAutoConfig and updateAutoConfig, which turn it
                            // into an error.
                            logger.d("addOrModifyChargeRecord failed", e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                        return 0;
                    }
                });
    }

    @Override
    public Single<List<AutoConfig>> queryAutoConfigs(final Context context, final User user) {
        // Only the application context is captured by the deferred subscription.
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
            @Override
            public void subscribe(SingleEmitter<List<AutoConfig>> emitter) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> queryBuilder = autoConfigDao.queryBuilder();
                    Where<AutoConfig, String> where = queryBuilder.where();
                    where.eq("cuserid", user).ne("operatortype", 2).and(2);
                    // Newest bill date first, with ties ordered by itype ascending.
                    queryBuilder.orderBy("cbilldate", false).orderBy("itype", true);
                    List<AutoConfig> list = queryBuilder.query();
                    for (AutoConfig autoConfig : list) {
                        // Bill types are filled in by a separate lookup per config id, so a list
                        // of n configs makes n extra lookups.
                        autoConfig.setUserBillType(UserBillTypeServiceImpl.findBillTypeByConfig(appContext, autoConfig.getConfigId()));
                    }
                    emitter.onSuccess(list);//发出成功通知
                } catch (SQLException e) {
                    logger.d("getAutoConfigList failed!", e);
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<Map<String, String>> queryAutoConfigMap(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Map<String, String>>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull SingleEmitter<Map<String, String>> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<AutoConfig, String> configDao = dbHelper.getAutoConfigDao();
                    // Raw SQL comes from a string resource. Both result columns are read as
                    // strings, and the user id is the only bound argument.
                    GenericRawResults<Object[]> rawResults = configDao.queryRaw(
                            appContext.getString(R.string.getAutoConfigBookNames), new DataType[]{DataType.STRING, DataType.STRING}, user.getUserId());
                    List<Object[]> strings = rawResults.getResults();
                    Map<String, String> map = new HashMap<>();
                    if (strings.size() > 0) {
                        for (Object[] row : strings) {
                            // The first column becomes the key and the second the value. A
                            // repeated key keeps the last row read, and an empty result emits an
                            // empty map.
                            map.put((String) row[0], (String) row[1]);
                        }
                    }
                    emitter.onSuccess(map);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * 只更新记账配置的状态为删除，实际并未从数据库中删除
     * @param context 上下文
     * @param autoConfig 配置信息
     * @return >0 表示成功
     */
    @Override
    public Single<Integer> deleteAutoConfig(Context context, final AutoConfig autoConfig) {
        final Context appContext = context.getApplicationContext();
        return versionSource.queryLatestVersion(appContext, autoConfig.getUser().getUserId())
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        // Soft deletion: the row stays in the table with operation type 2 and a
                        // new version, so a later sync passes the deletion on.
                        autoConfig.setVersion(version + 1);
                        autoConfig.setOperationType(2);
                        autoConfig.setUpdateTime(new Date());
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            //删除图片文件
                            saveChargeImage(dbHelper, null, autoConfig);
                            // The whole object is written by id. If no row has that id, the count
                            // is 0.
                            return dbHelper.getAutoConfigDao().update(autoConfig);
                        } catch (SQLException e) {
                            logger.d("deleteAutoConfig failed!", e);
                            // Wrapping the SQLException lets it reach the subscriber as an error
                            // of the Single.
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                    }
                });
    }

    /**
     * 将记账配置的状态设为更新并写入数据库
     * @param context 上下文
     * @param autoConfig 需要更新的配置
     * @return >0 表示成功
     */
    @Override
    public Single<Integer> updateAutoConfig(Context context, final AutoConfig autoConfig) {
        final Context appContext = context.getApplicationContext();
        return versionSource.queryLatestVersion(appContext, autoConfig.getUser().getUserId()).map(new Function<Long, Integer>() {
            @Override
            public Integer apply(Long version) throws Exception {
                // Stamped the same way as saveAutoConfig, but this method only updates and never
                // creates, so a config not yet stored yields 0.
                autoConfig.setVersion(version + 1);
                autoConfig.setOperationType(1);
                autoConfig.setUpdateTime(new Date());
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                dbHelper.getWriteLock().lock();
                try {
                    Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                    // The stored row is read only so that saveChargeImage can tell whether an
                    // image the config used to have must be removed.
                    AutoConfig config = autoConfigDao.queryForId(autoConfig.getConfigId());
                    //处理记账图片
                    saveChargeImage(dbHelper, config, autoConfig);
                    return dbHelper.getAutoConfigDao().update(autoConfig);
                } catch (SQLException e) {
                    logger.d("updateAutoConfig failed!", e);
                    throw new RuntimeException(e);
                } finally {
                    dbHelper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * 保存记账图片文件
     * @param dbHelper 数据库
     * @param oldConfig 保存的自动记账配置，可以空
     * @param newConfig 新配置
     * @throws SQLException 异常
     */
    private void saveChargeImage(DBHelper dbHelper, @Nullable AutoConfig oldConfig, AutoConfig newConfig) throws SQLException {
        // Cases are checked in order. Operation type 2 deletes the image row with the config id.
        // Otherwise, a non-empty URL creates or replaces that row. Otherwise, if the stored config
        // had a URL, the row is deleted because the URL was cleared. If there is no stored config
        // and no URL, nothing happens. Example: stored URL set, new URL empty, type 1 gives a
        // delete.
        if (newConfig.getOperationType() == 2) {
            //需要删除图片
            dbHelper.getChargeImageDao().deleteById(newConfig.getConfigId());
        }else if (!TextUtils.isEmpty(newConfig.getImageUrl())) {
            try {
                //保存新的文件
                ChargeImage chargeImage = new ChargeImage();
                // The image id equals the config id, so createOrUpdate keeps at most one image row
                // per config and replaces the earlier one.
                chargeImage.setImageId(newConfig.getConfigId());
                chargeImage.setStatus(0);
                chargeImage.setImageName(newConfig.getImageUrl());
                chargeImage.setImageType(1);
                // The thumbnail name is derived from the image name rather than taken from the
                // config.
                chargeImage.setThumbImageName(ImageUtils.getThumbImageName(chargeImage.getImageName()));
                chargeImage.setUpdateTime(new Date());
                // A SQLException from this write is caught and ignored, so the caller still goes
                // on to write the config itself.
                dbHelper.getChargeImageDao().createOrUpdate(chargeImage);
            } catch (SQLException e) {}
        }else if (oldConfig != null && !TextUtils.isEmpty(oldConfig.getImageUrl())) {
            //记账图片已经删除
            dbHelper.getChargeImageDao().deleteById(newConfig.getConfigId());
        }
    }

    @Override
    public List<AutoConfig> queryAutoConfigsSince(Context context, User user, long version) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<AutoConfig, String> chargeDao = dbHelper.getAutoConfigDao();
        QueryBuilder<AutoConfig, String> queryBuilder = chargeDao.queryBuilder();
        // There is no operation-type filter, so soft-deleted rows above the version are returned
        // too and their deletions can be synced.
        queryBuilder.where().eq("cuserid", user)
                .and()
                .gt("iversion", version);
        // Foreign fields are not refreshed, so each referenced object carries only its id.
        return queryBuilder.forceIgnoreForeignAutoRefresh().query();
    }

    @Override
    public boolean saveAutoConfigsInRange(Context context, final Iterator<AutoConfig> autoConfigs, final long fromVersion, final long version) {
        final DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
        // The write lock is held for the whole transaction, including the renumbering and every
        // merged row.
        dbHelper.getWriteLock().lock();
        try {
            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                    UpdateBuilder<AutoConfig, String> updateBuilder = autoConfigDao.updateBuilder();
                    // Before merging, every local row above fromVersion, whatever its user, is
                    // moved to version plus one. Example: fromVersion 10 and version 15 move local
                    // rows at versions 11 to 15 up to 16.
                    updateBuilder.updateColumnValue("iversion", version + 1);
                    updateBuilder.where().gt("iversion", fromVersion);
                    updateBuilder.update();
                    while (autoConfigs.hasNext()) {
                        AutoConfig autoConfig = autoConfigs.next();
                        autoConfig.restoreForeignId();
                        AutoConfig localConfig = autoConfigDao.queryForId(autoConfig.getConfigId());
                        // A config unknown locally is inserted as received.
                        if (localConfig == null) {
                            autoConfigDao.create(autoConfig);
                        } else if (localConfig.getUpdateTime().getTime() < autoConfig.getUpdateTime().getTime()) {
                            // Only a strictly newer incoming update time overwrites the local row;
                            // an equal or older one leaves the local row unchanged.
                            autoConfigDao.update(autoConfig);
                            // During a merge, image rows are touched only for incoming deletions,
                            // and the local row is passed as the old config.
                            if (autoConfig.getOperationType() == 2) {
                                saveChargeImage(dbHelper, localConfig, autoConfig);
                            }
                        }
                    }
                    // True is returned only when every incoming row has been processed. An
                    // exception makes ORMLite roll back the transaction.
                    return true;
                }
            });
        } catch (SQLException e) {
            // After a failure the lock is still released in finally, and the method falls through
            // to return false.
            logger.d("mergeAutoConfig failed", e);
        } finally {
            dbHelper.getWriteLock().unlock();
        }
        return false;
    }

    @Override
    public int deleteForUser(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
        DeleteBuilder<AutoConfig, String> deleteBuilder = autoConfigDao.deleteBuilder();
        Where<AutoConfig, String> where = deleteBuilder.where();
        where.eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    @Override
    public Single<List<AutoConfig>> queryAutoConfigsByDate(Context context, final User user, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
            @Override
            public void subscribe(SingleEmitter<List<AutoConfig>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                    // Subquery of the distinct non-null, non-empty cid values of the user's
                    // charges with charge type 1 on exactly this bill date. and(5) joins all five
                    // clauses.
                    Where<UserCharge, String> where = queryBuilder.selectColumns("cid").distinct().where();
                    where.eq("cbilldate", date)
                            .eq("cuserid", user)
                            .isNotNull("cid")
                            .eq("ichargetype", 1)
                            .ne("cid", "")
                            .and(5);

                    Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> autoConfigBuilder = autoConfigDao.queryBuilder();
                    // Keeps the user's configs that are not soft-deleted and whose istate is not
                    // 0, and drops any config whose id already appears as a cid in the subquery
                    // for that date.
                    autoConfigBuilder.where()
                            .ne("operatortype", 2)
                            .and()
                            .ne("istate", 0)
                            .and()
                            .eq("cuserid", user)
                            .and()
                            .notIn("iconfigid", queryBuilder);
                    List<AutoConfig> configList = autoConfigBuilder.query();
                    for (AutoConfig autoConfig : configList) {
                        autoConfig.setUserBillType(UserBillTypeServiceImpl.findBillTypeByConfig(appContext, autoConfig.getConfigId()));
                    }
                    emitter.onSuccess(configList);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    @Override
    public Single<List<AutoConfig>> queryAutoConfigsByAccount(Context context, final FundAccount account) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<AutoConfig>>() {
            @Override
            public void subscribe(SingleEmitter<List<AutoConfig>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> autoConfigBuilder = autoConfigDao.queryBuilder();
                    // Matches on the fund account only, with no user filter, and leaves out
                    // soft-deleted configs.
                    autoConfigBuilder.where()
                            .eq("ifunsid", account)
                            .and()
                            .ne("operatortype", 2);
                    List<AutoConfig> configList = autoConfigBuilder.query();
                    for (AutoConfig autoConfig : configList) {
                        autoConfig.setUserBillType(UserBillTypeServiceImpl.findBillTypeByConfig(appContext, autoConfig.getConfigId()));
                    }
                    emitter.onSuccess(configList);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * 批量保存记账配置
     * @param context 上下文
     * @param configs 配置列表
     * @return 保存成功个数
     */
    @Override
    public Single<Integer> saveAutoConfigs(Context context, final List<AutoConfig> configs) {
        // An empty or null list completes with 0 without asking for a version or touching the
        // database.
        if (configs == null || configs.size() == 0) {
            return Single.just(0);
        }
        final Context appContext = context.getApplicationContext();
        // The version is read for the first config's user only, and every config in the list gets
        // that same version plus one.
        String userId = configs.get(0).getUser().getUserId();
        return versionSource.queryLatestVersion(appContext, userId)
                .map(new Function<Long, Integer>() {
                    @Override
                    public Integer apply(Long version) throws Exception {
                        int dataCount = 0;
                        // A single timestamp is shared by all configs written in this batch.
                        final Date now = new Date();
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                            for (AutoConfig config : configs) {
                                config.setVersion(version + 1);
                                config.setOperationType(1);
                                config.setUpdateTime(now);
                                // Each config is looked up on its own, so create or update and the
                                // image handling are decided per row.
                                AutoConfig autoConfig = autoConfigDao.queryForId(config.getConfigId());
                                //处理记账图片
                                saveChargeImage(dbHelper, autoConfig, config);
                                // The sum counts both created and updated rows. A failure
                                // partway through is rethrown after earlier rows have been
                                // written.
                                dataCount += autoConfig == null ? autoConfigDao.create(config) : autoConfigDao.update(config);
                            }
                        } catch (SQLException e) {
                            logger.d("updateAutoConfig failed!", e);
                            throw new RuntimeException(e);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                        return dataCount;
                    }
                });
    }

    @Override
    public Single<List<String>> queryAutoConfigNames(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(SingleEmitter<List<String>> emitter) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                    // Left-joins configs to fund accounts and keeps the ids of the user's live
                    // configs whose fund account is soft-deleted. Because the filter tests
                    // fi.operatortype, a config with no matching fund row is left out. The result
                    // is config ids, not names.
                    GenericRawResults<String[]> rawResults = autoConfigDao.
                            queryRaw("select pc.iconfigid from bk_charge_period_config pc left join bk_fund_info fi on pc.ifunsid = fi.cfundid where fi.operatortype = 2 and pc.operatortype != 2 and pc.cuserid = ? ", user.getUserId());
                    List<String[]> strings = rawResults.getResults();
                    List<String> list = new ArrayList<>(strings.size());
                    for (String[] strings1 : strings) {
                        list.add(strings1[0]);
                    }
                    emitter.onSuccess(list);
                } catch (SQLException e) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * 删除当天配置生成的流水
     * @param context 上下文
     * @param user 用户
     * @return 删除条数
     */
    @Override
    public Single<Integer> deleteDuplicateCharges(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return versionSource.queryLatestVersion(appContext, user.getUserId())
                .flatMap(new Function<Long, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(Long version) throws Exception {
                        // flatMap is used, but every path returns an already completed Single, so
                        // the work still runs synchronously inside the mapper.
                        int deleteCount = 0;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        dbHelper.getWriteLock().lock();
                        try {
                            String sql = appContext.getString(R.string.removeDaySameConfigCharges);
                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                            GenericRawResults<String[]> rawResults = userChargeDao.queryRaw(sql, user.getUserId());
                            // Rows come from a raw query in a string resource. Columns 0, 1 and 3
                            // of each row are later bound into the update statement.
                            List<String[]> chargesList = rawResults.getResults();
                            if (chargesList.size() > 0) {
                                // Millisecond timestamp text in a fixed pattern, written into each
                                // updated row together with the new version.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                                String now = dateFormat.format(new Date());
                                String updateSql = appContext.getString(R.string.removeDaySameConfigCharges_update);
                                String mVersion = String.valueOf(version + 1);
                                // Each row is updated with its own bound values, and the counts
                                // are summed. For example, three rows of one changed row each give
                                // 3.
                                for (String[] chargeItem : chargesList) {
                                    //更新状态
                                    deleteCount += userChargeDao.updateRaw(updateSql, now, mVersion, chargeItem[1], chargeItem[3], chargeItem[0]);
                                }
                            }
                        } catch (SQLException e) {
                            logger.d("removeDaySameConfigCharges failed!", e);
                            // A SQLException is logged and the Single succeeds with 0 instead of
                            // failing. Rows already updated are not undone, since there is no
                            // transaction.
                            return Single.just(0);
                        } finally {
                            dbHelper.getWriteLock().unlock();
                        }
                        return Single.just(deleteCount);
                    }
                });
    }

    @Override
    public List<AutoConfig> queryForSync(Context context, User user, long version) throws SQLException {
        // The sync read is the same version query, so it also returns soft-deleted rows.
        return queryAutoConfigsSince(context, user, version);
    }

    @Override
    public boolean mergeForSync(Context context, Iterator<AutoConfig> autoConfigs, long fromVersion, long version) {
        // Sync merging goes through the same locked transaction, including the renumbering of
        // local rows above fromVersion.
        return saveAutoConfigsInRange(context, autoConfigs, fromVersion, version);
    }

    @Override
    public Single<List<AutoConfig>> loadAutoConfigs(Context context, User user, Date date) {
        // Loading configs for a date means the configs that have not yet produced a charge on that
        // date, as worked out by queryAutoConfigsByDate.
        return queryAutoConfigsByDate(context, user, date);
    }
}
