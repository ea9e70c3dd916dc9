/*
 * Animatable drawable of three dots in equal horizontal slots that pulse one after another.
 * start() records startTime and schedules run() every FRAME_DELAY ms through the drawable
 * callback. Each run invalidates, and draw derives each dot's size and alpha from the elapsed time
 * modulo PERIOD. stop() unschedules, and the stopped state draws all dots at one fixed middle
 * size.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * 加载中的三个圆点，依次放大变亮，循环播放。
 */
public class DotsLoadingDrawable extends Drawable implements Animatable, Runnable {

    private static final int DOT_COUNT = 3;
    private static final long PERIOD = 1200;
    private static final long FRAME_DELAY = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dotColor;
    private boolean running;
    private long startTime;

    public DotsLoadingDrawable(int dotColor) {
        this.dotColor = dotColor;
        paint.setColor(dotColor);
    }

    public void setDotColor(int color) {
        dotColor = color;
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        startTime = SystemClock.uptimeMillis();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        invalidateSelf();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        float slot = b.width() / (float) DOT_COUNT;
        // With the 90×30 intrinsic size, each slot is 30 px and the largest radius is 10.5 px,
        // which leaves a gap between dots.
        float maxRadius = Math.min(slot, b.height()) / 2f * 0.7f;
        float t = running ? ((SystemClock.uptimeMillis() - startTime) % PERIOD) / (float) PERIOD : 0f;
        for (int i = 0; i < DOT_COUNT; i++) {
            // 每个点相位错开三分之一周期
            float phase = (t - i / (float) DOT_COUNT + 1f) % 1f;
            // Scale runs from 0.5 to 1. At phase 0.5 it is 1, and at 0.17 or 0.83 it is 0.75.
            float scale = running ? 0.5f + 0.5f * (float) Math.abs(Math.sin(Math.PI * phase)) : 0.75f;
            // The colour is set again for each dot because setAlpha on the next line overwrites
            // the paint's alpha. The alpha is the colour's own alpha times 0.4 + 0.6 × scale, e.g.
            // 0.7 of it at scale 0.5 and all of it at scale 1.
            paint.setColor(dotColor);
            paint.setAlpha((int) (alphaOf(dotColor) * (0.4f + 0.6f * scale)));
            canvas.drawCircle(b.left + slot * (i + 0.5f), b.exactCenterY(), maxRadius * scale, paint);
        }
    }

    private static int alphaOf(int color) {
        // The unsigned shift extracts the top byte as 0..255 even when the colour's sign bit is
        // set.
        return color >>> 24;
    }

    @Override
    public int getIntrinsicWidth() {
        return 90;
    }

    @Override
    public int getIntrinsicHeight() {
        return 30;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
