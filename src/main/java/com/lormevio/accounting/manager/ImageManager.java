/*
 * Compresses a chosen picture into the app's image directory and gives back the key it was stored
 * under. Nothing runs until the Single is subscribed. The key is the caller's name, or a random
 * UUID when none is given. ImageUtils does the saving, and the source file is removed afterwards
 * only when that is requested.
 */
package com.lormevio.accounting.manager;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.accounting.util.ImageUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Single;

/**
 * 把选到的图片压缩存进应用的图片目录。
 */
public class ImageManager {

    /**
     * 压缩 sourcePath 的图片 (连同缩略图) 存进图片目录，返回不带扩展名的图片名 (存成 名字.webp)；
     * name 为空时取随机名，deleteSource 为 true 时删掉原图。quality 为 0 时用 ImageUtils 的默认质量 (目前只有这一种)。
     */
    public Single<String> compressImage(Context context, final String sourcePath, final String name,
                                        final boolean deleteSource, int quality) {
        final Context app = context.getApplicationContext();
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String key = TextUtils.isEmpty(name) ? UUID.randomUUID().toString() : name;
                File dir = ImageUtils.getImageDir(app);
                String saved = ImageUtils.saveImage(sourcePath, dir, key);
                // Comparing the two File objects covers the case where ImageUtils returned the
                // source path itself; deleting in that case would remove the only copy.
                if (deleteSource && !new File(saved).equals(new File(sourcePath))) {
                    new File(sourcePath).delete();
                }
                return key;
            }
        });
    }
}
