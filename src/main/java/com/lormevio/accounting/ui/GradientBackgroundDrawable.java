/*
 * Paints a rounded rectangle filled with a two-color linear gradient, with an optional glow in
 * endColor and an optional endColor outline. The shader is rebuilt in onBoundsChange, either from
 * the vertical flag or from an explicit angle that overrides it. setOrientation and setAngle
 * rebuild the shader at once when bounds already exist. The radius, inset and stroke setters only
 * invalidate, because draw reads those fields on every call.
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

import com.lormevio.accounting.util.Utility2;

public class GradientBackgroundDrawable extends Drawable {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startColor;
    private int endColor;
    private Shader gradientShader;
    private RectF rect = new RectF();
    private boolean shadowEnabled;
    private int cornerRadius;
    private int inset;
    private boolean vertical;
    // 渐变角度（度，0 为从左到右，90 为从下到上）；-1 表示按 vertical
    private int angle = -1;
    private int strokeWidth;

    public GradientBackgroundDrawable(Context context, int startColor, int endColor, boolean shadow, boolean vertical) {
        this.startColor = startColor;
        this.endColor = endColor;
        shadowEnabled = shadow;
        this.vertical = vertical;
        cornerRadius = Utility2.dpToPx(context, 8.0F);
        // The inset defaults to the 8dp corner radius; only the shadow path uses it.
        inset = cornerRadius;
    }

    public GradientBackgroundDrawable(Context context, int startColor, int endColor, boolean shadow) {
        this(context, startColor, endColor, shadow, false);
    }

    public GradientBackgroundDrawable(Context context, int startColor, int endColor) {
        this(context, startColor, endColor, false, false);
    }

    public void setRadius(int radius) {
        setCornerRadius(radius);
    }

    /**
     * 0 横向（左 startColor 到右 endColor），1 竖向。
     */
    public void setOrientation(int orientation) {
        vertical = orientation == 1;
        // Resetting the angle to -1 keeps onBoundsChange from replacing the orientation shader
        // with the angle one.
        angle = -1;
        rebuildShader();
    }

    public void setAngle(int angle) {
        // Normalizes the angle into 0..359 even for negative input: -90 gives -90 + 360 = 270.
        // After this the angle is never -1 again unless setOrientation is called.
        this.angle = ((angle % 360) + 360) % 360;
        rebuildShader();
    }

    /**
     * 描边宽度（px），描边用 endColor；0 为不描边。
     */
    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidateSelf();
    }

    private void rebuildShader() {
        // With empty bounds no shader can be sized, so building waits until bounds are set.
        if (!getBounds().isEmpty()) {
            onBoundsChange(getBounds());
        }
        invalidateSelf();
    }

    /**
     * Runs the gradient line through the bounds' center, with its ends on the ellipse inscribed in
     * the width and height. The sine is negated because canvas y grows downward, so 90 runs bottom
     * to top. For 100x50 bounds at 90 degrees, dx is about 0 and dy = -25, giving (50,50) to
     * (50,0).
     */
    private Shader buildAngleShader(Rect bounds) {
        double rad = Math.toRadians(angle);
        float cx = bounds.width() / 2f;
        float cy = bounds.height() / 2f;
        float dx = (float) Math.cos(rad) * bounds.width() / 2f;
        float dy = (float) -Math.sin(rad) * bounds.height() / 2f;
        return new LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy, startColor, endColor, Shader.TileMode.CLAMP);
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    public void setInset(int inset) {
        this.inset = inset;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (vertical) {
            // Vertical gradient: endColor at the top and startColor at the bottom. x is constant,
            // so only y varies.
            gradientShader = new LinearGradient(bounds.width(), 0, bounds.width(), bounds.height(), endColor, startColor,
                    Shader.TileMode.MIRROR);
        } else {
            gradientShader = new LinearGradient(0.0F, 0.0F, bounds.width(), 0.0F, startColor,
                    endColor, Shader.TileMode.MIRROR);
        }
        if (angle >= 0) {
            gradientShader = buildAngleShader(bounds);
        }
        super.onBoundsChange(bounds);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        paint.setShader(gradientShader);
        Rect bounds = getBounds();
        paint.setStyle(Paint.Style.FILL);
        // With the shadow on, a rect inset by 3x inset is first drawn with an endColor blur of the
        // same size, which gives the glow. The visible fill is then drawn at 1.5x inset with no
        // shadow. With inset 24px, the glow source sits 72px in and the fill 36px in.
        if (shadowEnabled) {

            rect.set(bounds.left + inset * 3.0F, bounds.top + inset * 3.0F, bounds.right - inset * 3.0F,
                    bounds.bottom - inset * 3.0F);
            paint.setShadowLayer(inset * 3.0F, 0, 0, endColor);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            rect.set(bounds.left + inset * 1.5f, bounds.top + inset * 1.5f, bounds.right - inset * 1.5f,
                    bounds.bottom - inset * 1.5f);
            // Clears the shadow so the main fill and the outline do not cast a second glow.
            paint.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        } else {
            rect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        if (strokeWidth > 0) {
            // The shader is removed so setColor takes effect. draw resets the shader and the FILL
            // style at its start, so this stroke state does not leak into the next fill.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(endColor);
            // Moving the rect in by half the stroke width keeps the whole outline inside the
            // filled edge.
            rect.inset(strokeWidth / 2f, strokeWidth / 2f);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }

    /**
     * Alpha and color filters are ignored.
     */
    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as translucent, since the rounded corners and the glow leave transparent
        // pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Returns the same RGB with alpha 200 out of 255.
     */
    private int toTranslucent(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(200, r, g, b);
    }
}
