/*
 * Draws a short string centered in its bounds, sizing the text from the bounds on each draw rather
 * than from any intrinsic size. The text starts at 60 percent of the bounds' height and shrinks in
 * proportion when it would be wider than the bounds. Empty bounds or empty text draw nothing, and
 * null text is stored as empty.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 把一段短文字当图标画（如饼图里的“其它”），字号随边界缩放到放得下。
 */
public class TextDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    public TextDrawable(String text, int color) {
        this.text = text == null ? "" : text;
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty() || text.isEmpty()) {
            return;
        }
        float size = b.height() * 0.6f;
        paint.setTextSize(size);
        float width = paint.measureText(text);
        if (width > b.width()) {
            // Bounds of 100 by 50 give size 30. If the text then measures 150 wide, the size
            // becomes 30*100/150 = 20.
            paint.setTextSize(size * b.width() / width);
        }
        // ascent is negative, so this moves the baseline to put the middle of the glyph box on the
        // vertical center.
        float y = b.exactCenterY() - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(text, b.exactCenterX(), y, paint);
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
