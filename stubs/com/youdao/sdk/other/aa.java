/*
 * Stand-in for the Youdao ads SDK (com.youdao.sdk), which can't be had here.
 */
package com.youdao.sdk.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * The SDK's built-in images, under the name the app calls them by; each is drawn for the
 * screen's density.
 */
public enum aa {
    VIDEO_PLAY;

    public Drawable decodeImage(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.max(1, Math.round(48 * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 半透明圆底 + 白色三角
        paint.setColor(Color.argb(0x80, 0, 0, 0));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        Path triangle = new Path();
        triangle.moveTo(size * 0.38f, size * 0.28f);
        triangle.lineTo(size * 0.38f, size * 0.72f);
        triangle.lineTo(size * 0.74f, size * 0.5f);
        triangle.close();
        canvas.drawPath(triangle, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
