/*
 * Paints a speech-bubble background by filling and then stroking one path that BubblePath builds
 * from an inner body rectangle. The body is inset by the stroke width on every side and loses
 * arrowSize more at the bottom, leaving that strip for the arrow. getPadding reports the same
 * insets, so a hosting view keeps its content off the stroke and the arrow.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 引导气泡背景：填充色加描边，下边中间有朝下的箭头。
 */
public class PopupBubbleDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float arrowSize;
    private final RectF body = new RectF();

    /**
     * @param fillColor   填充色
     * @param strokeColor 描边色
     * @param radius      圆角半径（px）
     */
    public PopupBubbleDrawable(Context context, int fillColor, int strokeColor, int radius) {
        float density = context.getResources().getDisplayMetrics().density;
        this.radius = radius;
        // The arrow size scales with density, while radius is used in pixels as given. At density
        // 3 the arrow is 24 px and the stroke 3 px; at density 0.75 the stroke is clamped to 1 px.
        this.arrowSize = 8 * density;
        fillPaint.setColor(fillColor);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1, density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float inset = strokePaint.getStrokeWidth();
        // With bounds 0,0,300,150 at density 3 the body is 3,3,297,123.
        body.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset - arrowSize);
        Path path = BubblePath.build(body, radius, -1, arrowSize, false);
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        int inset = (int) Math.ceil(strokePaint.getStrokeWidth());
        // The stroke width is rounded up and arrowSize is truncated, so density 1.5 gives padding
        // 2,2,2,14.
        padding.set(inset, inset, inset, inset + (int) arrowSize);
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the fill takes the filter; the stroke keeps its own color.
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
