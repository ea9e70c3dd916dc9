/*
 * A progress view with two modes: an indeterminate spinner from the support library's
 * CircularProgressDrawable, and a determinate rounded bar drawn by the nested
 * ProgressFillDrawable. onSizeChanged sizes both drawables, and onDraw draws whichever one the
 * indeterminate flag selects. setIndeterminate, setVisibility and the attach and detach callbacks
 * start or stop the spinner, so it runs only while indeterminate and visible. setProgress forwards
 * a fraction to the bar drawable and redraws.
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
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Utility2;

/**
 * 自定义的fill类型的进度条。
 */
public class CHProgressBar extends View {

    private CircularProgressDrawable indeterminateDrawable;
    /**
     * Starts as true, so the view shows the spinner until setIndeterminate(false) is called.
     */
    private boolean indeterminate = true;
    private ProgressFillDrawable determinateDrawable;

    public CHProgressBar(Context context) {
        super(context);
        initDrawables(context, null);
    }

    public CHProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables(context, attrs);
    }

    public CHProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDrawables(context, attrs);
    }

    private void initDrawables(Context context, AttributeSet attrs) {
        indeterminateDrawable = new CircularProgressDrawable(context);
        // A one-colour scheme using the skin's third text colour, the same colour the bar uses.
        indeterminateDrawable.setColorSchemeColors(new int[]{
                android.support.v4.content.ContextCompat.getColor(context, R.color.skin_color_text_third)
        });

        float radius = Utility2.dpToPx(context, 5);
        determinateDrawable = new ProgressFillDrawable(context, radius);
    }

    /**
     * 设置当前进度，取值范围[0~1]
     *
     * @param progress 进度值，范围[0~1]
     */
    public void setProgress(@android.support.annotation.FloatRange(from = 0.0, to = 1.0) float progress) {
        // The value is not clamped here, because the range annotation is only checked by tooling;
        // a value above 1 draws past the right bound.
        determinateDrawable.setFillFraction(progress);
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Half the smaller side plus 5 dp, used as half the size of a square centred in the view.
        // Example: 200×40 at density 2 gives 20+10=30 and bounds (70,-10,130,50), which reach past
        // the top and bottom.
        int indBound = Math.min(w, h) >> 1;
        indBound += Utility2.dpToPx(getContext(), 5);
        indeterminateDrawable.setBounds(w / 2 - indBound, h / 2 - indBound, w / 2 + indBound, h / 2 + indBound);

        // The bar fills the padded content area.
        determinateDrawable.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getVisibility() == VISIBLE) {
            if (indeterminate) {
                indeterminateDrawable.draw(canvas);
                // Requesting another frame after each draw keeps the spinner moving while this
                // branch is taken.
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                determinateDrawable.draw(canvas);
            }
        }
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
        // Visible and indeterminate starts the spinner if it is not running; any other combination
        // stops it.
        if (indeterminate && getVisibility() == VISIBLE) {
            if (!indeterminateDrawable.isRunning()) {
                indeterminateDrawable.start();
            }
        } else {
            indeterminateDrawable.stop();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // This runs before super, so the spinner state follows the new visibility; a hidden or
        // determinate view stops it.
        if (indeterminate && visibility == VISIBLE) {
            indeterminateDrawable.start();
        } else {
            indeterminateDrawable.stop();
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the spinner after reattachment, since onDetachedFromWindow stops it.
        if (getVisibility() == VISIBLE && indeterminate && indeterminateDrawable != null) {
            indeterminateDrawable.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (indeterminateDrawable != null) {
            indeterminateDrawable.stop();
        }
    }

    static class ProgressFillDrawable extends Drawable {

        private Paint fillPaint;
        /**
         * Stays at 0.3 until setProgress is first called.
         */
        private float fillFraction = 0.3f;
        private RectF fillRect;
        private float cornerRadius;
        private int fillColor;

        ProgressFillDrawable(Context context, float radius) {
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillRect = new RectF();
            cornerRadius = radius;
            fillColor = android.support.v4.content.ContextCompat.getColor(context, R.color.skin_color_text_third);
        }

        public void setFillColor(int fillColor) {
            this.fillColor = fillColor;
            invalidateSelf();
        }

        public float getFillFraction() {
            return fillFraction;
        }

        public void setFillFraction(float fillFraction) {
            this.fillFraction = fillFraction;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            fillPaint.setColor(fillColor);
            // Example: bounds 200 px wide and a fraction of 0.3 give a 60 px bar from the left
            // edge, with corners at the 5 dp radius.
            float w = bounds.width() * fillFraction;
            fillRect.set(bounds.left, bounds.top, bounds.left + w, bounds.bottom);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(fillRect, cornerRadius, cornerRadius, fillPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            fillPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because the rounded corners and alpha leave some pixels not
            // fully opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
