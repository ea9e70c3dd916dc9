/*
 * Draws a rounded bar along the bottom of the view, filled from the left by a fraction from 0 to
 * 1, with a caption above the end of the filled part. setProgress clamps and stores the fraction
 * and caption, then asks for a redraw. onDraw reads them together with the padding on every frame.
 * It first draws the full track and then the filled part over it, reusing one rectangle.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;

/**
 * 记账分析里“超过 x% 的同龄人”的横向进度条，进度条上方显示说明文字。
 */
public class AnalyseCompareProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;
    private String text = "";
    private final int trackColor;
    private final int progressColor;

    public AnalyseCompareProgressView(Context context) {
        this(context, null);
    }

    public AnalyseCompareProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalyseCompareProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackColor = ContextCompat.getColor(context, R.color.skin_color_divider);
        progressColor = ContextCompat.getColor(context, R.color.skin_color_text_blue);
        textPaint.setColor(ContextCompat.getColor(context, R.color.skin_color_text_second));
        textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @param progress 0..1
     * @param text     说明文字
     */
    public void setProgress(float progress, String text) {
        // Values outside the range are clamped, so 1.4 becomes 1 and -0.2 becomes 0; a null
        // caption becomes empty so that measureText never receives null.
        this.progress = Math.max(0f, Math.min(1f, progress));
        this.text = text == null ? "" : text;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The height defaults to 36 dp unless the parent's spec forces another value; the width
        // takes whatever the parent gives.
        setMeasuredDimension(width, resolveSize((int) (36 * getResources().getDisplayMetrics().density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float barHeight = 6 * density;
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        rect.set(left, bottom - barHeight, right, bottom);
        paint.setColor(trackColor);
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, paint);
        // Only the right edge changes for the filled part; a progress of 0 gives a zero-width
        // rectangle, so only the track shows.
        rect.right = left + (right - left) * progress;
        paint.setColor(progressColor);
        canvas.drawRoundRect(rect, barHeight / 2, barHeight / 2, paint);
        float textWidth = textPaint.measureText(text);
        // Centers the caption over the end of the fill, kept inside the bar. For example, with a
        // width of 300, progress 0.5 and caption width 80, x = max(0, min(220, 110)) = 110; at
        // progress 0.05 the raw value is -25, which is clamped to 0.
        float x = Math.max(left, Math.min(right - textWidth, left + (right - left) * progress - textWidth / 2));
        // The text baseline sits 6 dp above the top of the bar.
        canvas.drawText(text, x, bottom - barHeight - 6 * density, textPaint);
    }
}
