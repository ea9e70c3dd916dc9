/*
 * Draws a horizontal progress bar in the bottom third of the view, with a percentage marker (a
 * down-pointing triangle under a rounded label) riding above the right edge of the filled part.
 * The shown fill is progress times animFraction. Since animFraction starts at 0, nothing fills
 * until showComplete or the animation raises it. Sizes from init and the width and height cached
 * by onSizeChanged feed each onDraw pass. The paths and rectangles are reused and rebuilt on every
 * draw.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lormevio.accounting.util.Utility2;

public class WishProgressView extends View {

    private int progressColor = 0xFFFFBC3C;
    private float progress;
    private Paint paint;
    int width;
    int height;

    private RectF labelRect;
    private Path markerPath;

    private float padding;
    private int cornerRadius;
    private int textSize;
    private int labelWidth;
    private int labelHeight;
    private float arrowHeight;
    private float arrowWidth;
    private RectF bodyRect;
    private RectF fillRect;
    private Path bodyPath;

    private ValueAnimator animator;
    /**
     * Multiplier from 0 to 1 applied to progress, set by the animator or by showComplete.
     */
    private float animFraction;

    public WishProgressView(Context context) {
        super(context);
        init(context);
    }

    public WishProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressColor);

        cornerRadius = Utility2.dip2px(context, 12.0f);
        // With a cornerRadius of 36 px, padding is 54 px on each side of the bar.
        padding = cornerRadius * 1.5f;
        textSize = Utility2.dip2px(context, 11.0f);

        labelHeight = Utility2.dip2px(context, 16.0f);
        labelWidth = Utility2.dip2px(context, 36.0f);
        arrowHeight = Utility2.dip2px(context, 6.0f);
        arrowWidth = Utility2.dip2px(context, 8.0f);
        bodyRect = new RectF();
        fillRect = new RectF();
        bodyPath = new Path();
        labelRect = new RectF();
        markerPath = new Path();
    }

    /**
     * @param progress 进度，1 表示 100%
     */
    public void setProgress(float progress) {
        // Stored as given, with no clamping to 0..1; the drawn value is still scaled by
        // animFraction.
        this.progress = progress;
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void showComplete() {
        // Skips the animation and shows the full stored progress at once.
        animFraction = 1f;
        invalidate();
    }

    /**
     * 从 0 播放到当前进度。
     */
    public void animateProgress() {
        playProgressAnimation();
    }

    public void playProgressAnimation() {
        if (animator == null) {
            // Built once on first use and reused, so the listener is attached only once.
            animator = ValueAnimator.ofFloat(0, 1).setDuration(1000);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Values run from 0 to 1 over 1000 ms with ease-in/ease-out, growing the fill
                    // and the label text together.
                    animFraction = (float) animator.getAnimatedValue();
                    postInvalidate();
                }
            });
        } else {
            // Ending a running animation first lets start() replay it from 0.
            animator.end();
        }
        animator.start();
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for onDraw, which reads these fields rather than getWidth()/getHeight().
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 主体矩形框
        float bodyHeight = height;
        float bodyWidth = width - padding - padding;
        // height * 2 / 3 is integer division: a height of 100 puts the top at 66.
        bodyRect.set(padding, height * 2 / 3, padding + bodyWidth, bodyHeight);
        // 进度填充矩形框
        float left = padding;
        // Example: width 400, padding 54 gives bodyWidth 292; progress 0.5 with animFraction 1
        // fills 146 px, so the right edge is at 200.
        float progressWidth = bodyWidth * progress * animFraction;
        fillRect.set(left, height * 2 / 3, left + progressWidth, bodyHeight);
        // path
        if (!bodyPath.isEmpty()) {
            bodyPath.reset();
        }
        if (!markerPath.isEmpty()) {
            markerPath.reset();
        }
        // 百分比标志
        float labelCenterX = fillRect.right;
        // Only when progress exceeds 1 is the marker held at the bar's right end instead of
        // following the overflowing fill.
        if (progress > 1 && labelCenterX > width - padding) {
            labelCenterX = width - padding;
        }
        float fingerTop = height * 2 / 3;
        // 三角形
        markerPath.moveTo(labelCenterX, fingerTop);//移动到A点
        markerPath.lineTo(labelCenterX - arrowWidth / 2, fingerTop - arrowHeight);//移动到B点
        markerPath.lineTo(labelCenterX + arrowWidth / 2, fingerTop - arrowHeight);//移动到C点
        markerPath.close();//闭合三角形
        labelRect.set(labelCenterX - labelWidth / 2
                , fingerTop - arrowHeight - labelHeight
                , labelCenterX + labelWidth / 2
                , fingerTop - arrowHeight);
        markerPath.addRoundRect(labelRect
                , cornerRadius / 1.5f
                , cornerRadius / 1.5f,
                Path.Direction.CCW);
        // 画体
        canvas.save();
        bodyPath.addRoundRect(bodyRect, cornerRadius, cornerRadius, Path.Direction.CCW);
        paint.setColor(Color.WHITE);
        canvas.drawPath(bodyPath, paint);
        // Clipping to the rounded outline and then to fillRect gives the fill the body's rounded
        // corners.
        canvas.clipPath(bodyPath);
        canvas.clipRect(fillRect, Region.Op.INTERSECT);
        canvas.drawColor(progressColor);
        canvas.restore();
        // 画标志
        canvas.save();
        paint.setColor(progressColor);
        canvas.drawPath(markerPath, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        // Example: progress 0.456 at animFraction 1 rounds to "46%".
        String text = Math.round(progress * animFraction * 100) + "%";
        float measureText = paint.measureText(text);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative. Half of |ascent| minus |descent| moves the baseline so the glyphs
        // sit centered on labelRect.
        float offset = Math.abs(metrics.ascent) - Math.abs(metrics.descent);
        canvas.drawText(text
                , labelRect.centerX() - measureText / 2
                , labelRect.centerY() + offset / 2
                , paint);
        canvas.restore();
    }
}
