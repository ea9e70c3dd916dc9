/*
 * Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk), which can't be had here.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * One piece of content for a Weibo message.
 */
public abstract class BaseMediaObject {

    private static final int THUMB_MAX_BYTES = 32 * 1024;

    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;

    /**
     * Keeps the bitmap as JPEG bytes, lowering the quality until it fits the thumbnail limit.
     */
    public void setThumbImage(Bitmap bitmap) {
        thumbData = null;
        if (bitmap == null) {
            return;
        }
        for (int quality = 85; quality > 0; quality -= 15) {
            byte[] data = compress(bitmap, quality);
            if (data.length <= THUMB_MAX_BYTES) {
                thumbData = data;
                return;
            }
        }
    }

    static byte[] compress(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
