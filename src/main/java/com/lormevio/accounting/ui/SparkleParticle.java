/*
 * Models one twinkling star. create draws a random position, size, blink period and phase; the
 * constructor builds the star outline once at that fixed spot; draw sets an alpha from the current
 * time. The Paint is passed in and may be shared among stars, so draw restores its alpha
 * afterwards. All stars share one static Random.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

/**
 * 星空背景里的一颗星：位置、大小随机，亮度随时间闪烁。
 */
public class SparkleParticle {

    private static final Random RANDOM = new Random();

    private final float x;
    private final float y;
    private final float radius;
    private final long period;
    private final long phase;
    private final Paint paint;
    private final Path path = new Path();

    private SparkleParticle(float x, float y, float radius, long period, long phase, Paint paint) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.period = period;
        this.phase = phase;
        this.paint = paint;
        // 五角星
        for (int i = 0; i < 10; i++) {
            // Ten points 36 degrees apart, alternating between the outer radius and 0.4 of it. The
            // first point is at -90 degrees, so the first tip points straight up.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? radius : radius * 0.4f;
            float px = (float) (x + r * Math.cos(angle));
            float py = (float) (y + r * Math.sin(angle));
            if (i == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.close();
    }

    /**
     * 在 w × h 的区域里随机生成一颗星。
     */
    public static SparkleParticle create(int w, int h, Paint paint) {
        // For a 300 by 600 area, size is 10 and the radius falls between 5 and 15. The max(1, …)
        // makes a zero-size area yield coordinates in [0, 1).
        float size = Math.max(4, Math.min(w, h) / 30f);
        float radius = size * (0.5f + RANDOM.nextFloat());
        float x = RANDOM.nextFloat() * Math.max(1, w);
        float y = RANDOM.nextFloat() * Math.max(1, h);
        // The period is 1000 to 2999 ms, and the phase lies within one period so the stars blink
        // out of step.
        long period = 1000 + RANDOM.nextInt(2000);
        return new SparkleParticle(x, y, radius, period, RANDOM.nextInt((int) period), paint);
    }

    public void draw(Canvas canvas, long timeMillis) {
        float t = ((timeMillis + phase) % period) / (float) period;
        // sin(pi*t) rises from 0 to 1 and back over a period, so alpha is 76 at t=0 and 255 at
        // t=0.5, then falls again.
        int alpha = (int) (255 * (0.3f + 0.7f * Math.abs(Math.sin(Math.PI * t))));
        int old = paint.getAlpha();
        paint.setAlpha(alpha);
        canvas.drawPath(path, paint);
        paint.setAlpha(old);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getRadius() {
        return radius;
    }
}
