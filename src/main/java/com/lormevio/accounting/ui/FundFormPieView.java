/*
 * Draws a ring chart of money shares with icon labels and animates it in two phases. setItems
 * sorts the entries, folds small or excess ones into one "其它" slice and stores the resulting
 * PieSlice list. draw sweeps the arcs in proportion to progress. Once the ring is complete, draw
 * calls layoutLabels once to place each slice's leader line, icon circle and percentage, and
 * drawSlice reveals them. progress runs from 0 to 720: from 0 to 360 the arcs grow, and from 360
 * to 720 the labels animate in.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.FloatRange;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormData;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.JZApp;
import com.skin.core.SkinResources;
import com.skin.core.listener.SkinUpdateListener;

import rx.Observable;
import rx.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FundFormPieView extends View implements SkinUpdateListener
{
    /**
     * Capacity hint for the slice list: up to eleven regular slices plus one merged slice.
     */
    private final static int INITIAL_CAPACITY = 12;
    /**
     * Once this many slices exist, the loop stops adding regular slices.
     */
    private final static int MAX_SLICES = 11;
    /**
     * radiusRatio and strokeRatio are fractions of the smaller view side. With the defaults, a 610
     * px view gets an 81 px ring whose outer edge is 170 px from the centre.
     */
    private float radiusRatio;
    private float strokeRatio;
    /**
     * Used only for label spacing in layoutLabels; the arc width comes from strokeRatio.
     */
    private int strokeSize;
    private int textSize;
    private int labelInset;
    private int labelColor;
    private int textColor;
    private float progress = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where the first slice starts, in canvas degrees: 0 is at three o'clock and angles increase
     * clockwise.
     */
    private float startAngle = 30;
    private RectF arcBounds = new RectF();
    Logger logger = new Logger("FundFormPieView");
    private float labelRadius;
    private ArrayList<PieSlice> slices = new ArrayList<>();

    public FundFormPieView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public FundFormPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FundFormPieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FundFormPieView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index: 0 stroke size, 1 text size, 2 label colour, 3 label inset,
        // 4 radius ratio, 5 stroke ratio, 6 initial progress.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FundFormPieView);
        strokeSize = a.getDimensionPixelSize(0, 50);
        textSize = a.getDimensionPixelSize(1, 20);
        labelInset = a.getDimensionPixelOffset(3, 10);
        labelColor = a.getColor(2, Color.BLACK);
        radiusRatio = a.getFloat(4, 0.27868852f);
        strokeRatio = a.getFloat(5, 0.13278688f);
        progress = a.getFloat(6, 100);
        a.recycle();

        textColor = ContextCompat.getColor(context, R.color.text_second);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        // This is the radius of a circle that encloses a "12%" label. With textSize 20 the half
        // height is 10 (integer division), so text 30 px wide gives sqrt(15² + 10²) ≈ 18.
        float l = paint.measureText("12%") / 2f;
        float h = textSize / 2;
        labelRadius = (float) Math.sqrt(l * l + h * h);
    }

    @Override
    public void applySkin(SkinResources skinResources) {
        // -1 is treated as "colour not in this skin", and the current label colour is kept.
        int labelColor = skinResources.getColor("skin_color_text_second");
        if (labelColor != -1) {
            this.labelColor = labelColor;
            invalidate();
        }
    }

    /**
     * 类别图标：按名字找图，着上类别颜色。
     */
    private Drawable iconOf(FormData item) {
        Drawable icon = JZImageView.loadNamedDrawable(getContext(), item.getIcon());
        if (icon != null) {
            icon.setColorFilter(item.getColor(), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        return icon;
    }

    public void setItems(List<FormData> items, final boolean animate) {
        // Null or empty input clears the chart at once. Any other list is copied into a new array,
        // so the sort in buildSlices never reorders the caller's list.
        if (items == null || items.size() == 0) {
            slices.clear();
            postInvalidate();
        }
        else
            buildSlices(animate, items.toArray(new FormData[items.size()]));
    }

    /**
     * The slices are computed inside an Observable and applied in the subscriber.
     * JZApp.workerThreadChange() decides which thread runs each part.
     */
    private void buildSlices(final boolean animate, final FormData... items) {
        Observable.create(new Observable.OnSubscribe()
        {
            @Override
            public void call(Object o)
            {
                computeSlices((Subscriber<? super List<PieSlice>>) o);
            }

            public void computeSlices(Subscriber<? super List<PieSlice>> subscriber) {
                // The loop below walks the sorted array from its last element backwards.
                Arrays.sort(items);
                ArrayList<PieSlice> slices = new ArrayList<>(Math.min(INITIAL_CAPACITY, items.length));
                double sum = 0;
                for (FormData item : items) {
                    sum += item.getMoney();
                }
                double slicedSum = 0;
                for (int i = items.length - 1; i >= 0; --i) {
                    FormData item = items[i];
                    int size = slices.size();
                    float fraction = (float) (item.getMoney() / sum);
                    if (fraction == 0)
                        continue;
                    // Example: sum 1000 with entries visited as 600, 300, 95, 3, 2 gives slices
                    // 0.6, 0.3 and 0.095. At 3 the share 0.003 is under 1%, and since it is not
                    // the last entry, the uncovered remainder 5/1000 = 0.005 becomes one "其它"
                    // slice and the loop stops.
                    if (fraction < 0.01f || size >= MAX_SLICES) {
                        float restFraction = (float) ((sum - slicedSum) / sum);
                        // The last entry keeps its own share instead of becoming "其它". Past the
                        // slice limit it gets no icon, and so no label is drawn for it.
                        if (i == 0) {
                            int color = item.getColor();
                            color = color == Color.BLACK ? textColor : color;
                            Drawable icon = size >= MAX_SLICES ? null : iconOf(item);
                            slices.add(new PieSlice(color, fraction, icon));
                            break;
                        }
                        else {
                            slices.add(new PieSlice(textColor, restFraction, new TextDrawable("其它", textColor)));
                            break;
                        }
                    }
                    int color = item.getColor();
                    color = color == Color.BLACK ? textColor : color;
                    Drawable icon = size >= MAX_SLICES ? null : iconOf(item);
                    slicedSum += item.getMoney();
                    slices.add(new PieSlice(color, fraction, icon));
                }
                subscriber.onNext(slices);
                subscriber.onCompleted();
            }
        }).compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber()
        {
            @Override
            public void onNext(Object o)
            {
                applySlices((List<PieSlice>) o);
            }

            @Override
            public void onCompleted()
            {

            }

            @Override
            public void onError(Throwable e)
            {
                logger.error("readPieDataFromFormData failed!", e);
            }

            public void applySlices(List<PieSlice> newSlices) {
                // The new slices have no layout yet, so the next full draw runs layoutLabels
                // again.
                FundFormPieView.this.slices.clear();
                FundFormPieView.this.slices.addAll(newSlices);
                // An animated update restarts progress at 0. Otherwise progress jumps to 720, so
                // the arcs and labels appear at once.
                if (animate)
                    startAnimation();
                else {
                    finishAnimation();
                    invalidate();
                }
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int size = Math.min(getWidth(), getHeight());
        float stroke = size * strokeRatio;
        // radius is the centre line of the stroke, so the ring's outer edge lies at size *
        // radiusRatio.
        float radius = size * radiusRatio - stroke / 2;
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // With no measured size, only a plain ring in textColor is drawn and the slices are
        // skipped.
        if (getWidth() <= 0 || getHeight() <= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(textColor);
            paint.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, radius, paint);
            return;
        }
        if (progress <= 0)
            return;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float startAngle = this.startAngle;
        // The arcs stop growing at 360. Example: at progress 180, a slice with a 0.25 share sweeps
        // 45°.
        float totalProgress = Math.min(360, progress);
        for (int i = 0, s = slices.size(); i < s; i++) {
            PieSlice slice = slices.get(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(slice.color);
            paint.setStrokeWidth(stroke);
            float sweepAngle = totalProgress * slice.fraction;
            if (sweepAngle > 0)
                canvas.drawArc(arcBounds, startAngle, sweepAngle + 1, false, paint);
            if (totalProgress >= 360 && slice.icon != null) {
                // layoutLabels places every slice at once, so it runs only for the first labelled
                // slice after the list changes. It receives the ring's outer edge as the pie
                // radius.
                if (slice.labelBounds == null)
                    layoutLabels(this.startAngle, arcBounds.centerX(), arcBounds.centerY(), arcBounds.width() / 2f + stroke / 2);
                // Label phase from 0 to 1: progress 540 gives 0.5 and progress 720 gives 1.
                drawSlice(canvas, paint, slice, (progress - 360) / 360);
            }
            startAngle += sweepAngle;
        }
    }

    /**
     * scaleRect reuses this Rect on every frame, so drawing allocates no new Rect.
     */
    Rect scratchRect = new Rect();
    ValueAnimator animator;

    public void startAnimation() {
        progress = 0;
        if (animator == null) {
            // Linear keyframes 0, 360 and 720 over 700 ms: the arcs fill in the first 350 ms and
            // the labels animate in the second.
            animator = ValueAnimator.ofFloat(0, 360, 720).setDuration(700);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    progress = (float) animation.getAnimatedValue();
                    postInvalidate();
                }
            });
        }
        else {
            // end() jumps a running animation to its final value before start() replays it from 0.
            animator.end();
        }
        animator.start();
        postInvalidate();
    }

    public void finishAnimation() {
        if (animator != null && animator.isRunning())
            animator.end();
        // 720 is the fully drawn state.
        progress = 720;
    }

    public void setAnimProgress(@FloatRange(from = 0, to = 720) float progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the listener from writing progress and posting redraws after the view is detached.
        if (animator != null && animator.isRunning())
            animator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Here progress is the label phase from 0 to 1 and shadows the field. Slices that have not
     * been laid out yet are skipped.
     */
    private void drawSlice(Canvas canvas, Paint paint, PieSlice slice, float progress) {
        if (slice.labelBounds == null) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(slice.color);
        paint.setStrokeWidth(1);
        // First half: the leader line grows outward from the ring. At phase 0.25 it reaches
        // halfway to lineEnd.
        if (progress <= 0.5) {
            progress = progress * 2;
            float sx = slice.lineStart.x + (slice.lineEnd.x - slice.lineStart.x) * progress;
            float sy = slice.lineStart.y + progress * (slice.lineEnd.y - slice.lineStart.y);
            canvas.drawLine(slice.lineStart.x, slice.lineStart.y, sx, sy, paint);
        }
        else {
            // Second half, remapped to 0–1: the icon grows from its centre, the circle and the
            // full line are drawn, and the percentage fades in. At phase 0.75 the icon is half
            // size and the text alpha is 127.
            progress = progress * 2 - 1;
            Rect labelRect = scaleRect(slice.labelBounds, scratchRect, progress);
            int labelSize = labelRect.width();
            int inset = (int) (labelInset * progress);
            // The icon's height is taken from the rect's width, so it stays square. The inset
            // keeps it inside the circle outline.
            slice.icon.setBounds(labelRect.left + inset, labelRect.top + inset, labelRect.right - inset, labelRect.top + labelSize - inset);
            slice.icon.draw(canvas);
            canvas.drawCircle(labelRect.centerX(), labelRect.centerY(), labelSize / 2, paint);
            canvas.drawLine(slice.lineStart.x, slice.lineStart.y, slice.lineEnd.x, slice.lineEnd.y, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(labelColor);
            paint.setAlpha((int)(255 * progress));
            paint.setTextSize(textSize);
            // Rounds half up, so a 0.125 share prints "13%".
            canvas.drawText((int) (slice.fraction * 100 + 0.5f) + "%", slice.labelPos.x, slice.labelPos.y, paint);
            paint.setAlpha(255);
        }
    }

    /**
     * Scales src about its centre into dest and returns dest. Half sizes are truncated, so a 50 px
     * side at scale 0.5 becomes 24 px.
     */
    private Rect scaleRect(Rect src, Rect dest, float scale) {
        int cx = src.centerX();
        int cy = src.centerY();
        int hw = (int) (src.width() * scale) >> 1;
        int hh = (int) (src.height() * scale) >> 1;
        dest.set(cx - hw, cy - hh, cx + hw, cy + hh);
        return dest;
    }

    /**
     * Each leader line runs from pieRadius (the ring's outer edge) out to r. The icon is centred
     * at r2 and the text at labelPosRadius. With pieRadius 170 and strokeSize 50, r is 220, r2 is
     * 245 and each icon is 50 px wide.
     */
    private void layoutLabels(float startAngle, float cx, float cy, float pieRadius) {
        final int strokeWidth = strokeSize;
        final int iconSize = strokeWidth / 2;
        float totalAngle = 360;
        int size = slices.size();
        float r = pieRadius + strokeWidth;
        float r2 = pieRadius + iconSize * 3;
        float labelPosRadius = r2 + iconSize + labelRadius;

        // This is the angle one icon width spans at r2, used as the minimum gap between spread
        // labels. With the numbers above it is about 11.7°, or 0.032 of a turn.
        double angleBetweenItems = 2 * Math.toDegrees(Math.atan2(iconSize, r2));
        float fractionBetweenItems = (float) (angleBetweenItems / 360);

        // Slices at the end that are too narrow for their labels get the labels spread at a fixed angular spacing
        float remainingFraction = 0;
        // If no stopping point is found, this stays at size: nothing is spread and every label
        // sits at its own slice midpoint.
        int firstClosePiece = size;
        // Stops at the first slice, counting from the end, where the trailing slices together span
        // at least one gap per slice. Example with a gap of 0.032: trailing shares 0.01, 0.01 and
        // 0.3 give running totals 0.01, 0.02 and 0.32, so the scan stops at the 0.3 slice.
        for (int i = size - 1; i >= 0; i--) {
            remainingFraction += slices.get(i).fraction;
            int piecesToEnd = size - i;
            if (remainingFraction < piecesToEnd * fractionBetweenItems) {
                continue;
            }
            firstClosePiece = i;
            break;
        }

        if (firstClosePiece != size) {
            float fractionEnd = slices.get(firstClosePiece).fraction;
            int piecesToEnd = size - firstClosePiece - 1;
            // Continuing the example: (2 × 0.032 − 0.32 + 0.3) / 2 ≈ 0.022. That is below (0.3 −
            // 0.032) / 2 ≈ 0.134, so the 0.3 slice keeps its midpoint label and only the two small
            // slices are spread.
            float remainingTotalFraction = ((piecesToEnd * fractionBetweenItems) - remainingFraction + fractionEnd) / 2;
            if (remainingTotalFraction < (fractionEnd - fractionBetweenItems) / 2)
                firstClosePiece++;
            // The spread labels begin just past the pie's start angle (about 38° in the example)
            // and step back by one gap per slice. Each line still starts at its own slice's
            // midpoint, found by walking back from the start angle.
            float labelEnd = this.startAngle + (totalAngle * remainingTotalFraction);
            float labelAngle = startAngle;
            for (int i = size - 1; i >= firstClosePiece; i--) {
                PieSlice slice = slices.get(i);
                float itemAngle = totalAngle * slice.fraction;
                double a = Math.toRadians(labelAngle - itemAngle / 2);
                double b = Math.toRadians(labelEnd);
                slice.lineStart = new Point((int) (cx + pieRadius * Math.cos(a)), (int) (cy + pieRadius * Math.sin(a)));
                slice.lineEnd = new Point((int) (cx + r * Math.cos(b)), (int) (cy + r * Math.sin(b)));
                int iconCenterX = (int) (cx + r2 * Math.cos(b));
                int iconCenterY = (int) (cy + r2 * Math.sin(b));
                slice.labelBounds = new Rect(iconCenterX - iconSize, iconCenterY - iconSize, iconCenterX + iconSize, iconCenterY + iconSize);
                // The text baseline moves down by half the text size, so the text sits roughly
                // centred on its point.
                slice.labelPos = new Point((int) (cx + labelPosRadius * Math.cos(b)), (int) (cy + labelPosRadius * Math.sin(b)) + textSize / 2);
                labelAngle -= (itemAngle);
                labelEnd -= angleBetweenItems;
            }
        }
        for (int i = 0; i < firstClosePiece; i++) {
            PieSlice slice = slices.get(i);
            float as = startAngle + totalAngle * slice.fraction / 2;
            double a = Math.toRadians(as);
            int labelX = (int) (cx + r2 * Math.cos(a));
            int labelY = (int) (cy + r2 * Math.sin(a));
            slice.lineStart = new Point((int) (cx + pieRadius * Math.cos(a)), (int) (cy + pieRadius * Math.sin(a)));
            slice.lineEnd = new Point((int) (cx + r * Math.cos(a)), (int) (cy + r * Math.sin(a)));
            slice.labelBounds = new Rect(labelX - iconSize, labelY - iconSize, labelX + iconSize, labelY + iconSize);
            slice.labelPos = new Point((int) (cx + labelPosRadius * Math.cos(a)), (int) (cy + labelPosRadius * Math.sin(a)) + textSize / 2);
            startAngle += totalAngle * slice.fraction;
        }
    }

    private boolean isPointInCircle(int x, int y, Rect bounds) {
        int cx = bounds.centerX();
        int cy = bounds.centerY();
        int r = bounds.width();
        return (x - cx) * (x - cx) + (y - cy) * (y - cy) < r * r;
    }

    /**
     * One arc of the chart. Its colour, share of a full turn and optional icon are fixed. The four
     * layout fields stay null until layoutLabels fills them.
     */
    private static class PieSlice
    {
        final int color;
        final float fraction;
        final Drawable icon;
        private Rect labelBounds;
        private Point labelPos;
        private Point lineStart;
        private Point lineEnd;

        public PieSlice(int color, float fraction, Drawable icon)
        {
            this.color = color;
            this.fraction = fraction;
            this.icon = icon;
        }
    }
}
