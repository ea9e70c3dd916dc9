/*
 * Abstract line-chart view. Subclasses supply the point count, line count, per-line colour, values
 * and axis labels. This class lays out the plot area and draws the baseline, thinned axis labels,
 * one polyline per shown line and, for selectedIndex, a vertical marker with a dot on each line.
 * Touch moves and releases snap selectedIndex to the nearest point, redraw and call
 * onPointSelected. All lines share one vertical scale from getMaxValue, and every hook is queried
 * again on each draw, so subclasses only need to invalidate after changing data.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;

import java.util.List;

/**
 * 报表折线图的共同部分：横轴标签、若干条折线、点按选中某一点（画竖线和圆点）。
 * 子类提供点数、每条线的值和颜色。
 */
abstract class CurveChartBase extends View {

    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    protected final float density;
    /**
     * -1 means nothing is selected. onDraw ignores values outside 0..count-1, so an index left
     * over after the data shrinks draws no marker.
     */
    protected int selectedIndex = -1;
    protected int textColor;
    protected int dividerColor;

    CurveChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        textColor = ContextCompat.getColor(context, R.color.skin_color_text_second);
        dividerColor = ContextCompat.getColor(context, R.color.skin_color_divider);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        axisPaint.setColor(dividerColor);
        axisPaint.setStrokeWidth(Math.max(1, density / 2));
        textPaint.setColor(textColor);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    protected abstract int getPointCount();

    protected abstract int getLineCount();

    /** 第 line 条线是否画出。 */
    protected boolean isLineShown(int line) {
        return true;
    }

    protected abstract int getLineColor(int line);

    /**
     * Called for every index 0..getPointCount()-1 of every shown line, during drawing, max
     * calculation and touch selection.
     */
    protected abstract double getValue(int line, int index);

    protected abstract String getAxisLabel(int index);

    /** 纵轴最大值；默认取所有显示的线的最大值。 */
    protected double getMaxValue() {
        // Starts at 0, so data that is all negative yields 0, and yOf then puts every point on the
        // baseline.
        double max = 0;
        for (int l = 0; l < getLineCount(); l++) {
            if (!isLineShown(l)) {
                continue;
            }
            for (int i = 0; i < getPointCount(); i++) {
                max = Math.max(max, getValue(l, i));
            }
        }
        return max;
    }

    protected void onPointSelected(int index) {
    }


    protected static String labelAt(List<String> labels, int index) {
        // Returns an empty string for a null list or an out-of-range index, so callers may pass
        // any index.
        return labels == null || index < 0 || index >= labels.size() ? "" : labels.get(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Width follows the parent spec. Height defaults to 180 dp, and resolveSize lets an exact
        // or at-most spec override or cap it.
        setMeasuredDimension(width, resolveSize((int) (180 * density), heightMeasureSpec));
    }

    /**
     * Plot area insets are 16 dp on each side, 12 dp at the top and 20 dp at the bottom, which
     * leaves room for labels drawn 14 dp below the baseline.
     */
    private float chartLeft() {
        return getPaddingLeft() + 16 * density;
    }

    private float chartRight() {
        return getWidth() - getPaddingRight() - 16 * density;
    }

    private float chartTop() {
        return getPaddingTop() + 12 * density;
    }

    private float chartBottom() {
        return getHeight() - getPaddingBottom() - 20 * density;
    }

    /**
     * Spreads points evenly from chartLeft to chartRight, and a single point is centred. Example:
     * 5 points over a 400 px plot area are 100 px apart, with index 2 at chartLeft + 200.
     */
    protected float xOf(int index) {
        int count = getPointCount();
        if (count <= 1) {
            return (chartLeft() + chartRight()) / 2f;
        }
        return chartLeft() + (chartRight() - chartLeft()) * index / (count - 1);
    }

    /**
     * Maps 0 to chartBottom and max to chartTop. Negative values are clamped to 0, and values
     * above max land above chartTop.
     */
    private float yOf(double value, double max) {
        if (max <= 0) {
            return chartBottom();
        }
        return (float) (chartBottom() - (chartBottom() - chartTop()) * Math.max(0, value) / max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPointCount();
        canvas.drawLine(chartLeft(), chartBottom(), chartRight(), chartBottom(), axisPaint);
        if (count == 0) {
            return;
        }
        double max = getMaxValue();
        // 横轴标签：点多时隔几个画一个
        int step = Math.max(1, (int) Math.ceil(count / 7f));
        float labelY = chartBottom() + 14 * density;
        for (int i = 0; i < count; i += step) {
            canvas.drawText(getAxisLabel(i), xOf(i), labelY, textPaint);
        }
        for (int l = 0; l < getLineCount(); l++) {
            if (!isLineShown(l)) {
                continue;
            }
            // The single Path is reused for every line, so it must be reset before each one.
            path.reset();
            for (int i = 0; i < count; i++) {
                float x = xOf(i);
                float y = yOf(getValue(l, i), max);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            linePaint.setColor(getLineColor(l));
            canvas.drawPath(path, linePaint);
        }
        // The marker line and dots are drawn after the curves so they sit on top.
        if (selectedIndex >= 0 && selectedIndex < count) {
            float x = xOf(selectedIndex);
            canvas.drawLine(x, chartTop(), x, chartBottom(), axisPaint);
            for (int l = 0; l < getLineCount(); l++) {
                if (!isLineShown(l)) {
                    continue;
                }
                dotPaint.setColor(getLineColor(l));
                canvas.drawCircle(x, yOf(getValue(l, selectedIndex), max), 3.5f * density, dotPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getPointCount();
        if (count == 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is needed to receive the move and up events. Stopping
                // parent interception keeps a scrolling parent from taking the drag away.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int index = nearestIndex(event.getX());
                // The listener fires only when the nearest point changes, so repeated moves over
                // one point report once.
                if (index != selectedIndex) {
                    selectedIndex = index;
                    invalidate();
                    onPointSelected(index);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Linear scan for the point whose x is closest. The strict comparison makes ties go to the
     * lower index.
     */
    private int nearestIndex(float x) {
        int count = getPointCount();
        int best = 0;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            float d = Math.abs(xOf(i) - x);
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }
}
