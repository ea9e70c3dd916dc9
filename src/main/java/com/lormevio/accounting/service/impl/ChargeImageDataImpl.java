/*
 * Keeps charge-image rows and their upload status, and mirrors each image's directories onto the
 * bk_user_charge row whose ichargeid equals the image id. Saving sets status 0. Handing an image
 * out for upload sets status 1. Reporting an upload as done deletes the row only if the status is
 * still 1, so an image saved again in between is kept for another upload. Every method except
 * getAllChargeImagesToUpload holds the DBHelper write lock and releases it in finally.
 */
package com.lormevio.accounting.service.impl;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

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

public class ChargeImageDataImpl implements ChargeImageService {

    Logger logger = new Logger();
    @Override
    public Single<Integer> insertOrUpdateChargeImage(Context context, final ChargeImage chargeImage) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    chargeImage.setUpdateTime(new Date());
                    chargeImage.setStatus(0);
                    int result = helper.getChargeImageDao().createOrUpdate(chargeImage).getNumLinesChanged();
                    String imgUrl = chargeImage.getImageName();
                    String thumbImgUrl = chargeImage.getThumbImageName();
                    String imgDir = imgUrl.substring(0,imgUrl.lastIndexOf(File.separator));
                    String thumbDir = thumbImgUrl.substring(0,thumbImgUrl.lastIndexOf(File.separator));
                    // The image id is used as ichargeid, so an image is tied to the charge with
                    // the same id.
                    int update = helper.getUserChargeDao().updateRaw("update bk_user_charge set cimgurl = ?, thumburl = ? where ichargeid = ? "
                    ,imgDir,thumbDir,chargeImage.getImageId());
                    e.onSuccess(Integer.valueOf(result + update));
                } catch (SQLException e1) {
                    logger.logFailure("insertOrUpdateChargeImage failed");
                    e.onError(e1);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Integer> deleteChargeImage(Context context, final String chargeImageId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    int result = helper.getChargeImageDao().deleteById(chargeImageId);
                    int update = helper.getUserChargeDao().updateRaw("update bk_user_charge set cimgurl = null, thumburl = null where ichargeid = ? "
                            ,chargeImageId);
                    e.onSuccess(Integer.valueOf(result + update));
                } catch (SQLException e1) {
                    logger.logFailure("deleteChargeImage failed");
                    e.onError(e1);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<ChargeImage> getChargeImageToUpload(Context context, final String chargeImageId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<ChargeImage>() {
            @Override
            public void subscribe(SingleEmitter<ChargeImage> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<ChargeImage,String> dao = helper.getChargeImageDao();
                    ChargeImage chargeImage = dao.queryForId(chargeImageId);
                    if (chargeImage.getStatus() != 1) {
                        chargeImage.setStatus(1);
                        dao.update(chargeImage);
                    }
                    e.onSuccess(helper.getChargeImageDao().queryForId(chargeImageId));
                } catch (SQLException e1) {
                    logger.logFailure("getChargeImageToUpload failed");
                    e.onError(e1);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<Boolean> onChargeImageUploadOk(Context context, final String chargeImageId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                helper.getWriteLock().lock();
                try {
                    Dao<ChargeImage,String> dao = helper.getChargeImageDao();
                    ChargeImage chargeImage = dao.queryForId(chargeImageId);
                    if (chargeImage.getStatus() == 1) {
                        dao.deleteById(chargeImageId);
                        e.onSuccess(true);
                    }else {
                        e.onSuccess(false);
                    }
                } catch (SQLException e1) {
                    logger.logFailure("onChargeImageUploadOk failed");
                    e.onError(e1);
                }finally {
                    helper.getWriteLock().unlock();
                }
            }
        });
    }

    @Override
    public Single<List<ChargeImage>> getAllChargeImagesToUpload(Context context) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<List<ChargeImage>>() {
            @Override
            public void subscribe(SingleEmitter<List<ChargeImage>> e) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<ChargeImage,String> dao = helper.getChargeImageDao();
                    // mark every stored image as uploading before handing them out
                    UpdateBuilder<ChargeImage,String> updateBuilder = dao.updateBuilder();
                    updateBuilder.updateColumnValue("istatus",1);
                    updateBuilder.update();
                    e.onSuccess(dao.queryForAll());
                } catch (SQLException e1) {
                    logger.logFailure("getAllImageNamesToUpload failed");
                    e.onError(e1);
                }
            }
        });
    }

    @Override
    public Single<List<ChargeImage>> getImagesToUpload(Context context) {
        return getAllChargeImagesToUpload(context);
    }

    @Override
    public Single<Boolean> markImageUploaded(Context context, String chargeImageId) {
        return onChargeImageUploadOk(context, chargeImageId);
    }
}
