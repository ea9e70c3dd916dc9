/*
 * Paints a bubble with a drop shadow and the arrow edge at the top. The shadow is shifted
 * downward, and the arrow position is given relative to the drawable's own left edge. The body is
 * inset by shadowSize all round and by arrowSize more at the top. getPadding mirrors this, so
 * content inside a view using this background clears both the shadow and the arrow strip.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.lormevio.accounting.R;

/**
 * 带阴影的气泡背景，箭头在上边朝上（弹出在锚点下方）。
 */
public class ShadowBubbleDrawable extends Drawable {

    private static final int DEFAULT_SHADOW_COLOR = 0x33000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int shadowSize;
    private final int arrowX;
    private final int arrowSize;
    private final int radius;
    private final RectF body = new RectF();

    /**
     * @param shadowSize  阴影宽度（也是四周留白）
     * @param color       背景色
     * @param arrowX      箭头中心距左边的距离
     * @param arrowSize   箭头高度
     * @param radius      圆角半径，0 时取箭头高度
     * @param shadowColor 阴影颜色，0 时为半透明黑
     */
    public ShadowBubbleDrawable(int shadowSize, int color, int arrowX, int arrowSize, int radius, int shadowColor) {
        this.shadowSize = shadowSize;
        this.arrowX = arrowX;
        this.arrowSize = arrowSize;
        // Any non-positive radius falls back to the arrow height.
        this.radius = radius > 0 ? radius : arrowSize;
        paint.setColor(color);
        if (shadowSize > 0) {
            // The shadow is pushed down by a third of its size, e.g. 4 px for size 12. A
            // shadowColor of 0 always becomes the default, so a fully clear shadow cannot be
            // requested this way.
            paint.setShadowLayer(shadowSize, 0, shadowSize / 3f, shadowColor == 0 ? DEFAULT_SHADOW_COLOR : shadowColor);
        }
    }

    /**
     * 白色气泡，箭头高 8dp。
     */
    public ShadowBubbleDrawable(Context context, int arrowX, int radius) {
        // Both pixel sizes are truncated, so at density 2.75 the shadow is 11 px and the arrow 22
        // px. The final 0 selects the default shadow color.
        this((int) (4 * context.getResources().getDisplayMetrics().density),
                ContextCompat.getColor(context, R.color.skin_color_bg_white), arrowX,
                (int) (8 * context.getResources().getDisplayMetrics().density), radius, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        body.set(b.left + shadowSize, b.top + shadowSize + arrowSize, b.right - shadowSize, b.bottom - shadowSize);
        // arrowX is measured from the drawable's left edge, but the body starts shadowSize further
        // right, so it is shifted into body coordinates: arrowX 40 with shadow 11 becomes 29.
        canvas.drawPath(BubblePath.build(body, radius, arrowX - shadowSize, arrowSize, true), paint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(shadowSize, shadowSize + arrowSize, shadowSize, shadowSize);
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
