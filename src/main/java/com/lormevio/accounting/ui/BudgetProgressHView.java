/*
 * Draws a pill-shaped budget bar with a centred label showing what is left or how much was
 * overspent. setProgress stores spent and total and derives progress as their ratio. For a ratio
 * in [0,1], onDraw paints the full pill and then fills the spent share from the right edge inside
 * a rounded clip, scaled by animatedFraction. startAnimation drives animatedFraction from 0 to 1
 * over one second, so the fill grows and the remaining amount counts down. Until the animation
 * runs, animatedFraction is 0 and the bar shows the whole budget as left.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;

public class BudgetProgressHView extends View implements com.skin.core.observer.SkinObserver {

    private Paint fillPaint;
    private Paint textPaint;
    private int viewWidth;
    private int viewHeight;
    private RectF backgroundRect;
    private RectF progressRect;
    private Path clipPath;
    private float progress = 0f;   //0~1
    private float totalBudget;
    private float spent;
    private ValueAnimator animator;
    /**
     * Current animator value in [0,1]; it scales both the fill width and the spent amount in the
     * label.
     */
    private float animatedFraction;

    /**
     * ARGB colours: backgroundColor paints the unspent area, overBudgetColor replaces it when
     * progress leaves [0,1], and progressColor fills the spent share.
     */
    private int backgroundColor = 0xFF47CFBE;
    private int textColor = 0xFFFFFFFF;
    private int overBudgetColor = 0xFFFF654C;
    private int progressColor = 0xFFCACACA;

    public BudgetProgressHView(Context context) {
        super(context);
        initView(context, null);
    }

    public BudgetProgressHView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public BudgetProgressHView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(Utility2.dpToPx(context, 14));

        clipPath = new Path();
        // A software layer makes sure the path clip in onDraw is applied where hardware rendering
        // lacks path clipping.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    /**
     * 从 0 播放到当前进度。
     */
    public void animateProgress() {
        startAnimation();
    }

    public void startAnimation() {
        // The animator is built lazily on the first call; later calls end the running animation
        // and then restart it from 0.
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 1).setDuration(1000);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedFraction = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        } else {
            animator.end();
        }
        animator.start();
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        backgroundRect = new RectF(0, 0, w, h);
        // A corner radius of half the height makes both ends semicircles.
        clipPath.addRoundRect(backgroundRect, viewHeight / 2, viewHeight / 2, Path.Direction.CCW);
        progressRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String leftTipText = "";
        String leftAmountText = "";
        // A total of 0 makes the ratio infinite or NaN, which fails this test, so the over-budget
        // state is drawn.
        if (progress >= 0 && progress <= 1) {
            fillPaint.setColor(backgroundColor);
            canvas.drawRoundRect(backgroundRect, viewHeight / 2, viewHeight / 2, fillPaint);
            if (progress > 0) {
                canvas.save();
                canvas.clipPath(clipPath);
                // Example: width 300, progress 0.4 and fraction 1 give a left edge of 180, so the
                // rightmost 120 px take progressColor.
                progressRect.set(viewWidth * (1 - progress * animatedFraction), 0, viewWidth, viewHeight);
                // Intersecting with the rounded clip keeps the fill's right end rounded.
                canvas.clipRect(progressRect, Region.Op.INTERSECT);
                canvas.drawColor(progressColor);
                canvas.restore();
            }
            leftTipText = "剩余: ";
            // Example: total 1000, spent 400 and fraction 0.5 show 800.00; at fraction 1 the label
            // shows 600.00.
            leftAmountText = decimalFormat.format(totalBudget - spent * animatedFraction);
        } else {
            fillPaint.setColor(overBudgetColor);
            canvas.drawRoundRect(backgroundRect, viewHeight / 2, viewHeight / 2, fillPaint);
            leftTipText = "超支: ";
            // Over budget, the negative difference is shown without animation, e.g. total 1000 and
            // spent 1200 give -200.00.
            leftAmountText = decimalFormat.format((totalBudget - spent));
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // This is ascent minus the descent magnitude; adding half of it to the vertical centre
        // places the baseline so the glyphs sit centred.
        float textHeight = Math.abs(fm.ascent) - Math.abs(fm.descent);
        float totalTextWidth = textPaint.measureText(leftTipText + leftAmountText);
        float tipTextWidth = textPaint.measureText(leftTipText);
        // Label and amount are measured together and centred as one string, and the amount starts
        // where the label ends.
        canvas.drawText(leftTipText, viewWidth / 2 - totalTextWidth / 2, viewHeight / 2 + textHeight / 2, textPaint);
        canvas.drawText(leftAmountText, viewWidth / 2 - totalTextWidth / 2 + tipTextWidth, textHeight / 2 + viewHeight / 2, textPaint);
    }

    /**
     * Always formats two decimal places.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public void setProgress(float spent, float total) {
        totalBudget = total;
        this.spent = spent;
        // total is not checked here; onDraw handles a zero total through its range test.
        progress = spent / total;
        invalidate();
    }

    public void setDefaultColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void applySkin(com.skin.core.SkinConfig config) {
        // Only the text colour follows the skin; the bar colours stay as set.
        textColor = config.getColor("skin_color_text_primary");
        textPaint.setColor(textColor);
        invalidate();
    }
}
