/*
 * Stand-in for the Weibo SDK 3.x (com.sina.weibo.sdk), which can't be had here.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends BaseMediaObject {

    public String imagePath;
    public byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        imageData = bitmap == null ? null : compress(bitmap, 85);
    }
}
