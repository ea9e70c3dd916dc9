/*
 * Draws a coin that, while running, narrows and widens horizontally over and over so it looks like
 * it is spinning about its vertical axis. start has run posted through the drawable's callback
 * every 16 ms, and each run only invalidates. draw works out the current width from the uptime
 * since startTime, so a late frame changes neither the spin speed nor the phase. stop cancels the
 * pending frame and redraws the coin at full width.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * 记一笔按钮上的金币：静止时是一枚带“¥”的金币，start 后绕竖轴翻转（横向压缩），stop 停回正面。
 */
public class AnimatedCoinDrawable extends Drawable implements Animatable, Runnable {

    /**
     * One turn from full width through edge-on and back to full width takes 600 ms.
     */
    private static final long FLIP_PERIOD = 600;
    private static final long FRAME_DELAY = 16;
    private static final int COIN_COLOR = 0xFFFFC107;
    private static final int EDGE_COLOR = 0xFFE0A800;
    private static final int TEXT_COLOR = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private boolean running;
    private long startTime;

    public AnimatedCoinDrawable() {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    @Override
    public void start() {
        // Calling start again while running keeps the original startTime, so the spin does not
        // jump back to its start.
        if (running) {
            return;
        }
        running = true;
        startTime = SystemClock.uptimeMillis();
        // scheduleSelf acts only when a Callback, usually the host view, is attached; without one
        // the coin never animates.
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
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
        // The next frame is posted only while running, so the chain ends after stop.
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
        // The radius fits a circle inside the smaller side of the bounds.
        float radius = Math.min(b.width(), b.height()) / 2f;
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        float scaleX = 1f;
        if (running) {
            float t = ((SystemClock.uptimeMillis() - startTime) % FLIP_PERIOD) / (float) FLIP_PERIOD;
            // For example, 150 ms into a turn gives t = 0.25 and scaleX of about 0.707; at 300 ms
            // the coin is edge-on at 0, and at 600 ms it is back at 1.
            scaleX = (float) Math.abs(Math.cos(Math.PI * t));
        }
        // The width never drops below 8% of the radius, so the coin stays visible as a thin sliver
        // when edge-on.
        float halfW = Math.max(radius * 0.08f, radius * scaleX);
        oval.set(cx - halfW, cy - radius, cx + halfW, cy + radius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(EDGE_COLOR);
        canvas.drawOval(oval, paint);
        // The rim inset shrinks horizontally with scaleX, so the rim looks even on the narrowed
        // ellipse. With radius 20 and scaleX 0.707, the inset is about 1.41 horizontally and 2
        // vertically.
        oval.inset(radius * 0.1f * scaleX, radius * 0.1f);
        paint.setColor(COIN_COLOR);
        canvas.drawOval(oval, paint);
        // The symbol is skipped below 30% width, where it would be squeezed almost flat.
        if (scaleX > 0.3f) {
            paint.setColor(TEXT_COLOR);
            paint.setTextSize(radius);
            canvas.save();
            canvas.scale(scaleX, 1f, cx, cy);
            // Moving the baseline by half of ascent plus descent centers the glyph vertically on
            // cy.
            canvas.drawText("¥", cx, cy - (paint.ascent() + paint.descent()) / 2f, paint);
            canvas.restore();
        }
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
        // Reported as translucent because the corners outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
