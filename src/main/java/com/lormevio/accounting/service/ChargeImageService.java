/*
 * Declares the storage and upload bookkeeping for charge images: insert or update, delete, fetch
 * the images pending upload, and record a finished upload by image id, all through Single.
 */
package com.lormevio.accounting.service;

import io.reactivex.Single;

import android.content.Context;

import com.lormevio.accounting.db.ChargeImage;

import java.util.List;

public interface ChargeImageService {

    Single<Integer> insertOrUpdateChargeImage(Context context, ChargeImage chargeImage);

    Single<Integer> deleteChargeImage(Context context, String chargeImageId);

    Single<ChargeImage> getChargeImageToUpload(Context context, String chargeImageId);

    Single<Boolean> onChargeImageUploadOk(Context context, String chargeImageId);

    Single<List<ChargeImage>> getAllChargeImagesToUpload(Context context);

    Single<List<ChargeImage>> getImagesToUpload(Context context);

    Single<Boolean> markImageUploaded(Context context, String chargeImageId);
}
