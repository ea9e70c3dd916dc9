/*
 * Stores a custom background image URI and a text-colour mode in preferences, and turns the stored
 * URI into a screen-sized drawable. changeToCustomBackground saves the choice, then either
 * restores the default skin or asks the calling BaseActivity to re-apply its skin.
 * applyBackgroundImage runs after a skin reload: it drops a file URI whose file is gone, otherwise
 * it posts a window-background refresh to the main thread. Loading decodes twice, first for bounds
 * only to pick a power-of-two sample size and then for pixels, reading a drawable resource, a file
 * path or a content stream depending on the URI scheme.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinManager;

import java.io.File;
import java.io.InputStream;

/**
 * 自定义背景：背景图地址存在 SP_CUSTOM_BG_URI，文字颜色（0 浅色字、1 深色字）存在
 * SP_CUSTOM_BG_TEXT_MODE。自定义背景只用于默认皮肤（内置皮肤和两套自定义背景皮肤）。
 */
public class CustomSkinBgHelper {

    /**
     * Package names of the two skins that pair with a custom background; isDefaultSkin treats them
     * the same as the built-in skin, whose package name is empty.
     */
    public static final String SKIN_TEXT_LIGHT = "com.lormevio.jz.skinDark";
    public static final String SKIN_TEXT_DARK = "com.lormevio.jz.skinLight";
    /**
     * The background URI is kept as a string, and an empty string means no custom background; the
     * text mode is kept as an int.
     */
    private static final String SP_BG_URI = "SP_CUSTOM_BG_URI";
    private static final String SP_TEXT_MODE = "SP_CUSTOM_BG_TEXT_MODE";

    private static final Logger logger = new Logger("CustomSkinBgHelper");

    private final Activity activity;

    public CustomSkinBgHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * android.resource://包名/drawable/名称
     */
    public static Uri getResourceUri(Context context, @DrawableRes int resId) {
        // The entry name, not the numeric id, goes into the URI, so decode can later find the
        // resource again through getIdentifier on the last path segment.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
                + "/drawable/" + context.getResources().getResourceEntryName(resId));
    }

    /**
     * 内置皮肤（包名为空）和两套自定义背景皮肤可以使用自定义背景
     */
    public static boolean isDefaultSkin(String skinPackageName) {
        return TextUtils.isEmpty(skinPackageName) || SKIN_TEXT_LIGHT.equals(skinPackageName)
                || SKIN_TEXT_DARK.equals(skinPackageName);
    }

    /**
     * 读取背景图，按屏幕大小缩小；读不到时返回 null
     */
    @Nullable
    public static Drawable loadDrawable(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        Bitmap bitmap = decodeScaled(activity, uri);
        return bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap);
    }

    /**
     * 皮肤重新加载后重新应用背景图：图片已不存在时清掉设置，否则让当前界面重设窗口背景
     */
    public static void applyBackgroundImage(final Context context, String skinPackageName) {
        if (!isDefaultSkin(skinPackageName)) {
            return;
        }
        String uriStr = Utility2.getString(context, SP_BG_URI);
        if (TextUtils.isEmpty(uriStr)) {
            return;
        }
        Uri uri = Uri.parse(uriStr);
        // Only file URIs are checked for existence here; a missing content or resource image is
        // caught later when decode yields nothing. Clearing the key stops every later load from
        // retrying a file that no longer exists.
        if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).isFile()) {
            logger.d("custom background file is gone: " + uriStr);
            Utility2.saveString(context, SP_BG_URI, "");
            return;
        }
        // The window background is view work, so the refresh is posted to the main looper; only
        // the top activity is refreshed, and only when it is a BaseActivity.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity top = BaseActivity.getTopActivity();
                if (top instanceof BaseActivity) {
                    ((BaseActivity) top).applyWindowBackground();
                }
            }
        });
    }

    /**
     * @param uri      新背景图，null 时保留当前背景图
     * @param textMode 0 浅色文字，1 深色文字，-1 保持不变
     */
    public void changeToCustomBackground(@Nullable Uri uri, int textMode) {
        // A null uri keeps the stored image, so a caller can change just the text mode.
        if (uri != null) {
            Utility2.saveString(activity, SP_BG_URI, uri.toString());
        }
        // Any other value, such as -1, leaves the stored mode as it was.
        if (textMode == 0 || textMode == 1) {
            Utility2.saveInt(activity, SP_TEXT_MODE, textMode);
        }
        SkinManager skinManager = SkinManager.getInstance();
        // On a default skin, only the activity this helper was built with is refreshed through
        // onSkinChanged(true).
        if (!isDefaultSkin(skinManager.getSkinPackageName())) {
            // A downloaded skin brings its own background; going back to the built-in skin makes
            // the custom one visible. The skin change reaches every open screen.
            skinManager.restoreDefaultSkin();
        } else if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onSkinChanged(true);
        }
    }

    /**
     * 当前的文字颜色：0 浅色，1 深色
     */
    public static int getTextMode(Context context) {
        // Falls back to 0, light text, when nothing has been saved.
        return Utility2.getInt(context, SP_TEXT_MODE, 0);
    }

    private static Bitmap decodeScaled(Context context, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: no pixels are decoded, only outWidth and outHeight are filled in.
            options.inJustDecodeBounds = true;
            decode(context, uri, options);
            // The size stays non-positive when the image could not be read, for example when a
            // resource name no longer resolves.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int sample = 1;
            // Halves while both sides would still cover the screen, so the result never drops
            // below screen size. On a 1080x1920 screen a 4320x7680 image goes 1 → 2 → 4
            // (1080x1920) and stops before 8; a 4000x3000 image stays at 1 because 3000/2 is below
            // 1920.
            while (options.outWidth / (sample * 2) >= dm.widthPixels
                    && options.outHeight / (sample * 2) >= dm.heightPixels) {
                sample *= 2;
            }
            // Switched back so the second pass returns a real bitmap, using the sample size just
            // found.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return decode(context, uri, options);
        } catch (Exception e) {
            logger.d("load custom background failed: " + uri, e);
            return null;
        }
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws Exception {
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(uri.getScheme())) {
            int resId = context.getResources().getIdentifier(uri.getLastPathSegment(), "drawable", context.getPackageName());
            // An unknown resource name gives id 0 and no bitmap, which decodeScaled sees as a
            // non-positive size.
            if (resId == 0) {
                return null;
            }
            return BitmapFactory.decodeResource(context.getResources(), resId, options);
        }
        if ("file".equals(uri.getScheme())) {
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        // Every other scheme, such as content, is read through the content resolver; the stream is
        // closed in finally after both the bounds pass and the pixel pass.
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            Utility2.closeQuietly(in);
        }
    }
}
