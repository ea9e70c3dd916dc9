/*
 * Paints a filled rounded bubble with a soft shadow, using one paint whose shadow layer is drawn
 * together with the shape. The body rectangle is inset by shadowRadius on all sides so the blur
 * stays inside the bounds, and by arrowSize more at the top, where BubblePath places the arrow.
 * getPadding reports those same insets.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 下拉提示的背景：圆角矩形，上边有朝上的箭头，带一圈阴影。
 */
public class RoundedBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int arrowX;
    private final int arrowSize;
    private final int shadowRadius;
    private final RectF body = new RectF();

    /**
     * @param radius       圆角半径
     * @param color        背景色
     * @param arrowX       箭头中心距左边的距离
     * @param arrowSize    箭头高度
     * @param shadowColor  阴影颜色
     * @param shadowRadius 阴影半径
     */
    public RoundedBackgroundDrawable(int radius, int color, int arrowX, int arrowSize, int shadowColor, int shadowRadius) {
        this.radius = radius;
        this.arrowX = arrowX;
        this.arrowSize = arrowSize;
        this.shadowRadius = shadowRadius;
        paint.setColor(color);
        if (shadowRadius > 0) {
            // Keeps the shadow color's RGB but forces its alpha to 0x40, ignoring any alpha passed
            // in. Zero offsets spread the shadow evenly on all sides. With shadowRadius 0 there is
            // neither a shadow nor an inset.
            paint.setShadowLayer(shadowRadius, 0, 0, (shadowColor & 0x00FFFFFF) | 0x40000000);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Bounds 0,0,200,100 with shadow 6 and arrow 10 give a body of 6,16,194,94.
        body.set(b.left + shadowRadius, b.top + shadowRadius + arrowSize, b.right - shadowRadius, b.bottom - shadowRadius);
        canvas.drawPath(BubblePath.build(body, radius, arrowX, arrowSize, true), paint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(shadowRadius, shadowRadius + arrowSize, shadowRadius, shadowRadius);
        return true;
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
