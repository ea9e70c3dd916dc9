package com.lormevio.accounting.service.impl;

import a.a.ag;
import a.a.ah;
import a.a.aj;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.service.ChargeImageService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Stores charge images and keeps their directories in bk_user_charge in step. istatus 1 marks an
 * image as handed out for upload.
 */
public class ChargeImageDataImpl implements ChargeImageService {

    Logger logger = new Logger();
    @Override
    public ag<Integer> insertOrUpdateChargeImage(Context context, final ChargeImage chargeImage) {
        final Context appContext = context.getApplicationContext();
        return ag.a(new aj<Integer>() {
            @Override
            public void a(ah<Integer> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    chargeImage.setUpdateTime(new Date());
                    chargeImage.setStatus(0);
                    // Status is reset to 0 on every save, so an image changed while uploading has
                    // to be picked up for upload again.
                    int result = helper.getChargeImageDao().createOrUpdate(chargeImage).getNumLinesChanged();
                    String imgUrl = chargeImage.getImageName();
                    String thumbImgUrl = chargeImage.getThumbImageName();
                    // Only the directory part of each path is written to the charge row. A name
                    // with no separator makes lastIndexOf return -1, and substring then throws.
                    String imgDir = imgUrl.substring(0,imgUrl.lastIndexOf(File.separator));
                    String thumbDir = thumbImgUrl.substring(0,thumbImgUrl.lastIndexOf(File.separator));
                    int update = helper.getUserChargeDao().updateRaw("update bk_user_charge set cimgurl = ?, thumburl = ? where ichargeid = ? "
                    ,imgDir,thumbDir,chargeImage.getImageId());
                    // The result is rows changed in the image table plus charge rows updated.
                    e.a(Integer.valueOf(result + update));
                } catch (SQLException e1) {
                    logger.logFailure("insertOrUpdateChargeImage failed");
                    e.a(e1);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public ag<Integer> deleteChargeImage(Context context, final String chargeImageId) {
        final Context appContext = context.getApplicationContext();
        return ag.a(new aj<Integer>() {
            @Override
            public void a(ah<Integer> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    int result = helper.getChargeImageDao().deleteById(chargeImageId);
                    // Clears both path columns of the matching charge so nothing points to the
                    // deleted image.
                    int update = helper.getUserChargeDao().updateRaw("update bk_user_charge set cimgurl = null, thumburl = null where ichargeid = ? "
                            ,chargeImageId);
                    e.a(Integer.valueOf(result + update));
                } catch (SQLException e1) {
                    logger.logFailure("deleteChargeImage failed");
                    e.a(e1);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public ag<ChargeImage> getChargeImageToUpload(Context context, final String chargeImageId) {
        final Context appContext = context.getApplicationContext();
        return ag.a(new aj<ChargeImage>() {
            @Override
            public void a(ah<ChargeImage> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage,String> dao = helper.getChargeImageDao();
                    ChargeImage chargeImage = dao.queryForId(chargeImageId);
                    // A null result from queryForId, an unknown id, fails here. The status is set
                    // to 1 only when not already 1, and the row is read again after the update.
                    if (chargeImage.getStatus() != 1) {
                        chargeImage.setStatus(1);
                        dao.update(chargeImage);
                    }
                    e.a(helper.getChargeImageDao().queryForId(chargeImageId));
                } catch (SQLException e1) {
                    logger.logFailure("getChargeImageToUpload failed");
                    e.a(e1);
                }
            }
        });
    }

    @Override
    public ag<Boolean> onChargeImageUploadOk(Context context, final String chargeImageId) {
        final Context appContext = context.getApplicationContext();
        return ag.a(new aj<Boolean>() {
            @Override
            public void a(ah<Boolean> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<ChargeImage,String> dao = helper.getChargeImageDao();
                    ChargeImage chargeImage = dao.queryForId(chargeImageId);
                    // The row is removed only if it is still marked uploading. A save in between
                    // resets the status to 0, so newer content is kept.
                    if (chargeImage.getStatus() == 1) {
                        dao.deleteById(chargeImageId);
                        e.a(true);
                    }else {
                        e.a(false);
                    }
                } catch (SQLException e1) {
                    logger.logFailure("onChargeImageUploadOk failed");
                    e.a(e1);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public ag<List<ChargeImage>> getAllChargeImagesToUpload(Context context) {
        final Context appContext = context.getApplicationContext();
        return ag.a(new aj<List<ChargeImage>>() {
            @Override
            public void a(ah<List<ChargeImage>> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage,String> dao = helper.getChargeImageDao();
                    // mark every stored image as uploading before handing them out
                    UpdateBuilder<ChargeImage,String> updateBuilder = dao.updateBuilder();
                    // No where clause is set, so every image row is marked uploading before all
                    // rows are returned.
                    updateBuilder.updateColumnValue("istatus",1);
                    updateBuilder.update();
                    e.a(dao.queryForAll());
                } catch (SQLException e1) {
                    logger.logFailure("getAllImageNamesToUpload failed");
                    e.a(e1);
                }
            }
        });
    }

}
