/*
 * Drawable that paints the first character of a name, centered and bold, in one color that a color
 * filter such as an ImageView tint can replace. It paints nothing when the name is blank or the
 * bounds are empty.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * 文字头像：取名字的第一个字画在中间（成员头像、没有图标的图表项）。
 * 颜色可以被 ImageView 的着色覆盖。
 */
public class LetterAvatarDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String letter;
    private float textSize;

    public LetterAvatarDrawable(String name, int color) {
        // Takes the first code point of the trimmed name, so a character made of a surrogate pair
        // stays whole. Null, empty or whitespace-only names give an empty letter.
        letter = TextUtils.isEmpty(name) ? "" : name.trim().isEmpty() ? "" : name.trim().substring(0, name.trim().offsetByCodePoints(0, 1));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
    }

    /**
     * 字号（px）；不设时取边长的一半。
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty() || letter.isEmpty()) {
            return;
        }
        // With no size set, the text is half the shorter side, for example 24 px in a 48×48 bound.
        paint.setTextSize(textSize > 0 ? textSize : Math.min(b.width(), b.height()) / 2f);
        // Shifting the center by half of ascent plus descent puts the middle of the glyph box on
        // the vertical center.
        float y = b.exactCenterY() - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(letter, b.exactCenterX(), y, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // Once a text size is set, reports twice that size, e.g. 56 for 28 px text. Otherwise -1
        // means no intrinsic size, so the drawable fills whatever bounds it gets.
        return textSize > 0 ? (int) (textSize * 2) : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return textSize > 0 ? (int) (textSize * 2) : -1;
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
