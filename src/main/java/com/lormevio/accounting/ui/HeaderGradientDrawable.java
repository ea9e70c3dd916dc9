/*
 * Paints a header background: a horizontal startColor-to-endColor gradient, inset on the left,
 * right and top but reaching the bottom edge, with only its top corners rounded and a large
 * downward startColor shadow behind it. The radius defaults to 10dp, and the inset defaults to the
 * radius. draw paints three shapes in order with the same shader: a square-cornered lower body, a
 * shadow-casting rect, and the rounded rect on top with the shadow cleared.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class HeaderGradientDrawable extends Drawable {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startColor;
    private int endColor;
    private Shader gradientShader;
    private RectF rect = new RectF();
    private int radius;
    private int inset;

    public HeaderGradientDrawable(Context context, int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        // Density times 10, truncated; for example, density 3 gives 30px.
        radius = (int) (context.getResources().getDisplayMetrics().density * 10);
        inset = radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidateSelf();
    }

    public void setInset(int inset) {
        this.inset = inset;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        gradientShader = new LinearGradient(0.0F, 0.0F, bounds.width(), 0.0F, startColor,
                endColor, Shader.TileMode.MIRROR);
        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        paint.setShader(gradientShader);
        Rect bounds = getBounds();
        paint.setStyle(Paint.Style.FILL);
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset,bounds.bottom);
        // Starts 2x radius below the inset top and runs to the bottom, which fills the bottom
        // corners of the rounded rect drawn last, so only its top corners look rounded.
        canvas.drawRect(rect.left,rect.top+radius*2,rect.right,rect.bottom,paint);
        // A 110px blur offset 50px down; these values and the 100/50 inset on the next line are
        // raw pixels, not scaled by density.
        paint.setShadowLayer(110f,0f,50f,startColor);
        rect.set(bounds.left + 100, bounds.top + 50, bounds.right - 100,bounds.bottom);
        canvas.drawRect(rect,paint);

        // The shadow is cleared so the final rounded rect draws without its own blur.
        paint.setShadowLayer(0f,0f,0f,Color.TRANSPARENT);
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset,
                bounds.bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
