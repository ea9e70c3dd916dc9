/*
 * Reads and writes the picture rows attached to a record, keyed by the record's id in the cpid
 * column, through an ORMLite DAO that creates its table on first use. Reads skip rows whose
 * operatortype is 2, the value the soft-delete update writes. A batch insert runs under the
 * helper's write lock inside one transaction. It stamps every row with the same new version and
 * write time, so the whole batch carries one version.
 */
package com.lormevio.accounting.manager;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.service.DaoManager2;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * 记录上附的图片 (bk_user_images)：按所属记录 id 读取、批量写入。
 */
public class UserImageManager {

    /**
     * Runs before every access, so the table exists even on a database created without it;
     * createTableIfNotExists makes the repeated calls cheap no-ops.
     */
    static Dao<UserImages, String> imageDao(Context context) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        TableUtils.createTableIfNotExists(helper.getConnectionSource(), UserImages.class);
        return helper.getDao(UserImages.class);
    }

    /**
     * 记录的图片，按 id 顺序
     */
    public Single<List<UserImages>> getImages(Context context, final String pid) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<List<UserImages>>() {
            @Override
            public List<UserImages> call() throws Exception {
                // Rows come back ascending by cimageid with soft-deleted ones left out; an unknown
                // pid gives an empty list, not an error.
                return imageDao(app).queryBuilder().orderBy("cimageid", true)
                        .where().eq("cpid", pid).and().ne("operatortype", 2).query();
            }
        });
    }

    /**
     * 一起写入多张图片，返回写入行数
     */
    public Single<Integer> insertImages(Context context, final List<UserImages> images) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // Null or empty input returns 0 without touching the database or the lock.
                if (images == null || images.isEmpty()) {
                    return 0;
                }
                final DBHelper helper = DBHelper.getInstance(app);
                final Dao<UserImages, String> dao = imageDao(app);
                // The lock is taken outside the transaction and released in finally, so a failing
                // write never leaves it held.
                helper.getWriteLock().lock();
                try {
                    return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            // One version serves the whole batch: the stored timestamp of the
                            // first image's user plus one, so all images are taken to belong to
                            // that user; e.g. a stored 41 gives every row version 42.
                            long version = DaoManager2.getInstance().getUserDataDao()
                                    .loadVersionTimestamp(app, images.get(0).getUserId()) + 1;
                            Date now = new Date();
                            int changed = 0;
                            for (UserImages image : images) {
                                image.setVersion(version);
                                image.setUpdateTime(now);
                                // createOrUpdate inserts unknown ids and updates known ones; the
                                // sum adds up the changed lines it reports for each image.
                                changed += dao.createOrUpdate(image).getNumLinesChanged();
                            }
                            return changed;
                        }
                    });
                } finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    /**
     * Soft-deletes every live picture of a record by setting operatortype 2 with the given version
     * and write time, and returns the number of rows touched; rows already deleted keep their old
     * version.
     */
    static int markImagesDeleted(Context context, String pid, long version, Date now) throws SQLException {
        UpdateBuilder<UserImages, String> ub = imageDao(context).updateBuilder();
        ub.updateColumnValue("operatortype", 2)
                .updateColumnValue("iversion", version)
                .updateColumnValue("cwritedate", now)
                .where().eq("cpid", pid).and().ne("operatortype", 2);
        return ub.update();
    }
}
