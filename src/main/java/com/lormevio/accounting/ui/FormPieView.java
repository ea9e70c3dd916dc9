/*
 * Draws an animated donut chart of amounts. setData turns each item into a Slice with its absolute
 * amount, drops non-positive ones and sums the rest into total. onDraw lays the slices clockwise
 * from twelve o'clock, each arc proportional to its share, and clips the combined sweep to
 * animProgress. The animation methods only write animProgress and invalidate. The center always
 * names the largest slice with its percentage.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChartEntry;
import com.lormevio.accounting.data.FormItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表环形饼图。每块按金额占比画一段圆环，占比够大的块在环上画出类别图标，中间显示最大一块的名称和占比。
 * 数据可以是 ChartEntry 或 FormItem。
 */
public class FormPieView extends View {

    private static final long ANIM_DURATION = 800;
    /**
     * 18 degrees is 5% of the ring, so slices under a 5% share never get an icon.
     */
    private static final float MIN_ICON_SWEEP = 18f;

    private final List<Slice> slices = new ArrayList<>();
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Percent with one decimal, e.g. 0.256 is shown as 25.6%.
     */
    private final DecimalFormat percentFormat = new DecimalFormat("0.0%");

    /**
     * Fraction of the 360 degrees that is revealed, kept in 0..1. It starts at 1 so data set
     * without animation shows fully.
     */
    private float animProgress = 1f;
    private ValueAnimator animator;
    private int emptyColor;
    private int primaryTextColor;
    private int secondTextColor;
    private double total;

    public FormPieView(Context context) {
        this(context, null);
    }

    public FormPieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        emptyColor = ContextCompat.getColor(context, R.color.skin_color_divider);
        primaryTextColor = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        secondTextColor = ContextCompat.getColor(context, R.color.skin_color_text_second);
    }

    /**
     * @param items ChartEntry 或 FormItem 的列表
     * @param anim  是否从 0 开始播放展开动画
     */
    public void setData(List<?> items, boolean anim) {
        slices.clear();
        total = 0;
        if (items != null) {
            for (Object o : items) {
                Slice slice = toSlice(o);
                // Unknown types come back null and zero amounts are skipped, so total is positive
                // whenever slices is non-empty.
                if (slice != null && slice.value > 0) {
                    slices.add(slice);
                    total += slice.value;
                }
            }
        }
        if (anim) {
            startAnimation();
        } else {
            finishAnimation();
        }
    }

    /**
     * Uses absolute amounts so negatively stored amounts still get a positive share; other item
     * types yield null.
     */
    private Slice toSlice(Object o) {
        if (o instanceof ChartEntry) {
            ChartEntry entry = (ChartEntry) o;
            return new Slice(entry.getLabel(), Math.abs(entry.getValue()), entry.getColor(), entry.getIcon());
        }
        if (o instanceof FormItem) {
            FormItem item = (FormItem) o;
            Drawable icon = JZImageView.loadNamedDrawable(getContext(), item.getIcon());
            if (icon != null) {
                // Mutated before tinting so the filter does not reach other drawables that share
                // the loaded state.
                icon = icon.mutate();
                icon.setColorFilter(item.getColor(), PorterDuff.Mode.SRC_IN);
            }
            return new Slice(item.getName(), Math.abs(item.getMoney()), item.getColor(), icon);
        }
        return null;
    }

    public void setAnimProgress(float progress) {
        // Cancels a running reveal so its next frame cannot overwrite this value.
        if (animator != null) {
            animator.cancel();
        }
        animProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void finishAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        animProgress = 1f;
        invalidate();
    }

    private void startAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIM_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        // Reset before start so the first frame shows an empty ring, not the previous chart.
        animProgress = 0f;
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
            // Progress 1 lets a re-attached view show the full chart instead of a frozen partial
            // one.
            animProgress = 1f;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The 220dp default is overridden by an exact spec and capped by an at-most spec.
        int defHeight = (int) (220 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(defHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // Example: 400x300 content gives outer 150, stroke 42 and center radius 129, so the stroke
        // spans radii 108 to 150 and touches the bounds.
        float outer = Math.min(w, h) / 2f;
        float ring = outer * 0.28f;
        float radius = outer - ring / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        arcPaint.setStrokeWidth(ring);

        // Empty state: a full divider-colored ring with one centered label.
        if (slices.isEmpty() || total <= 0) {
            arcPaint.setColor(emptyColor);
            canvas.drawCircle(cx, cy, radius, arcPaint);
            drawCenterText(canvas, cx, cy, "暂无数据", null);
            return;
        }

        float start = -90f;
        float totalSweep = 360f * animProgress;
        Slice biggest = null;
        for (Slice slice : slices) {
            float sweep = (float) (slice.value / total * 360f);
            // start + 90 is the angle used by earlier slices. Example: at progress 0.5 the sweep
            // is 180, so slices of 100 and 150 degrees draw 100 and then 80.
            float drawn = Math.min(sweep, totalSweep - (start + 90f));
            if (drawn > 0) {
                arcPaint.setColor(slice.color);
                canvas.drawArc(arcRect, start, drawn, false, arcPaint);
                // Icons appear only after the reveal ends. Each sits centered on the stroke at its
                // slice's mid-angle, is 60 percent of the ring thickness wide and is tinted white.
                if (animProgress >= 1f && sweep >= MIN_ICON_SWEEP && slice.icon != null) {
                    double mid = Math.toRadians(start + sweep / 2f);
                    float ix = (float) (cx + radius * Math.cos(mid));
                    float iy = (float) (cy + radius * Math.sin(mid));
                    int half = (int) (ring * 0.3f);
                    Drawable icon = slice.icon.mutate();
                    icon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                    icon.setBounds((int) ix - half, (int) iy - half, (int) ix + half, (int) iy + half);
                    icon.draw(canvas);
                }
            }
            // Tracked even for undrawn slices so the label stays fixed during the reveal; the
            // strict comparison keeps the earlier slice on ties.
            if (biggest == null || slice.value > biggest.value) {
                biggest = slice;
            }
            // Advances by the full angle, not the drawn part, so the consumed-angle arithmetic
            // stays right.
            start += sweep;
        }
        if (biggest != null) {
            drawCenterText(canvas, cx, cy, biggest.label, percentFormat.format(biggest.value / total));
        }
    }

    /**
     * Without sub, the title is vertically centered by shifting its baseline by half of ascent
     * plus descent. With sub, the title baseline sits 4dp above center and the sub line's top edge
     * 2dp below it.
     */
    private void drawCenterText(Canvas canvas, float cx, float cy, String title, String sub) {
        float density = getResources().getDisplayMetrics().density;
        textPaint.setColor(primaryTextColor);
        textPaint.setTextSize(15 * density);
        if (sub == null) {
            canvas.drawText(title == null ? "" : title, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            return;
        }
        canvas.drawText(title == null ? "" : title, cx, cy - 4 * density, textPaint);
        textPaint.setColor(secondTextColor);
        textPaint.setTextSize(13 * density);
        canvas.drawText(sub, cx, cy - textPaint.ascent() + 2 * density, textPaint);
    }

    private static class Slice {
        final String label;
        final double value;
        final int color;
        final Drawable icon;

        Slice(String label, double value, int color, Drawable icon) {
            this.label = label;
            this.value = value;
            this.color = color;
            this.icon = icon;
        }
    }
}
