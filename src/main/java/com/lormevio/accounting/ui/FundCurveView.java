/*
 * Draws a scrollable, pinch-zoomable line chart with one smooth curve for each visible line type,
 * plus a legend whose entries switch types on and off. Data index 0 sits under a fixed indicator
 * line near the right edge, and higher indexes run leftward; scrollPosition is the fractional
 * index under that indicator. setLineTypes and setLineDatas store the data and set needsRecalc.
 * Each onDraw then lays out the axis labels (which fixes axisBottomY), rebuilds and samples the
 * full curves if needed, and draws the grid, the curves and the indicator. Touch gestures move
 * scrollPosition directly or through the OverScroller, and computeScroll snaps it to a whole index
 * and reports the selection to the listener.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.ObjectPool;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.callback.SkinChangeListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The view is its own gesture listener for drags, taps and flings, and is a skin listener so its
 * colors can be refreshed at runtime; the legend is its only child view.
 */
public class FundCurveView extends FrameLayout implements GestureDetector.OnGestureListener, SkinChangeListener {

    /**
     * Duration in milliseconds of the snap animation that settles scrollPosition on a whole index.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * One shared paint for every drawing step, so each step sets the style, color, alignment and
     * effects it needs before drawing.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dividerColor;
    private int secondaryTextColor;
    private int primaryTextColor;
    private int backgroundColor;
    private Rect tempRect = new Rect();
    private RectF tempRectF = new RectF();
    private Path curvePath = new Path();
    /**
     * Horizontal zoom factor, 1 at most; pinch keeps it between minScale and 1, and it multiplies
     * pixelsPerPoint.
     */
    private float zoomScale = 1f;
    private OverScroller scroller;
    /**
     * Number of data points that span the drawable width at zoom 1, so that width is divided into
     * this count minus one gaps.
     */
    private int visiblePointCount = 7;
    /**
     * Fractional data index currently under the indicator line; 0 puts index 0 at the indicator,
     * and larger values shift the curves right.
     */
    private float scrollPosition = 0;
    private float shadowOffset;
    private int shadowRadius = 4;
    private float pointRadius;
    private int chartHeight;
    /**
     * Last index reported through onLineDataSelected, or -1 so that the next position check
     * reports again even for the same index.
     */
    private int selectedIndex = -1;
    private float axisTopY;
    /**
     * Y of the zero or lowest grid line, written by drawAxisLabels on every draw and read by the
     * path, indicator and tap code.
     */
    private float axisBottomY;
    /**
     * Set whenever data, visibility or zoom change; recalcPaths rebuilds the sampled curves only
     * while this is true.
     */
    private boolean needsRecalc = false;
    private float horizontalPadding;
    private ScaleGestureDetector scaleDetector;
    private boolean canScroll = false;
    /**
     * Line types keyed by name in insertion order; that order also matches the order of the legend
     * children, which toggleLineType relies on.
     */
    private Map<String, LineType> lineTypes = new LinkedHashMap<>(4);
    private List<LineData> lineDatas = new ArrayList<>();
    private int valueRange;
    private DashPathEffect dashEffect;
    /**
     * Smallest pinch zoom, chosen so that all points together still fill the view width.
     */
    private float minScale;
    private boolean hasLineLabels;
    private GestureDetectorCompat gestureDetector;
    private SelectionListener listener;
    private AutoLayoutView legendLayout;
    /**
     * Horizontal distance between neighbouring data points at the current zoom.
     */
    private float pixelsPerPoint;
    /**
     * Per visible line type, a map from x pixel to y pixel along the whole curve, laid out as if
     * scrollPosition were 0.
     */
    private android.support.v4.util.ArrayMap<String, SparseIntArray> pathIndexCache = new android.support.v4.util.ArrayMap<>(3);
    private static final boolean assertionsOff;
    /**
     * Reuses Point objects during path building so that drawing does not allocate one per data
     * point.
     */
    private ObjectPool<Point> pointPool = new ObjectPool<>(new ObjectPool.PoolFactory<Point>() {
        @Override
        public Point create() {
            return new Point();
        }
    });
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private boolean isTouching;

    /**
     * Gesture state for the current touch: idle until the first scroll event decides between
     * dragging the chart and handing the touch to the parent.
     */
    int scrollState;
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAG = 1;
    private static final int SCROLL_STATE_CANCEL = -1;

    static {
        assertionsOff = true;
    }

    public FundCurveView(@NonNull Context context) {
        this(context, null);
    }

    public FundCurveView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FundCurveView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        float density = getContext().getResources().getDisplayMetrics().density;

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FundCurveView);
        // The chart area height defaults to 110dp when the attribute is not set.
        chartHeight = ta.getInt(0, AppUtils.dpToPx(context, 110f));
        ta.recycle();

        scroller = new OverScroller(context);
        gestureDetector = new GestureDetectorCompat(context, this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch factor accumulates into zoomScale and is clamped, so pinching beyond
                // either limit changes nothing and returns false.
                float last = zoomScale;
                zoomScale *= detector.getScaleFactor();
                zoomScale = Math.max(minScale, Math.min(1f, zoomScale));
                if (last != zoomScale) {
                    updateZoomLimits();
                    return true;
                }

                return false;
            }
        });

        Resources resources = context.getResources();
        dividerColor = resources.getColor(R.color.skin_color_divider);
        secondaryTextColor = resources.getColor(R.color.skin_color_text_second);

        // With a loaded skin the value box colors come from the skin; otherwise the box falls back
        // to a dark grey background with white text.
        SkinResources themeInfo = SkinManager.getInstance().getResources();
        if (SkinManager.getInstance().isSkinLoaded()) {
            backgroundColor = themeInfo.getColor("skin_color_bg_dialog");
            primaryTextColor = themeInfo.getColor("skin_color_text_primary");
        } else {
            backgroundColor = 0xff333333;
            primaryTextColor = 0xffffffff;
        }

        shadowOffset = 6 * density;
        pointRadius = 3.5f * density;
        shadowRadius = (int) (3f * density);
        horizontalPadding = AppUtils.dpToPx(getContext(), 25f);
        paint.setTextSize(9f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeWidth(1f);
        axisTopY = 45f * density;
        // Dashes 4dp long with 4dp gaps, used for the grid lines.
        dashEffect = new DashPathEffect(new float[]{4 * density, 4 * density}, 2);

        legendLayout = new AutoLayoutView(context);
        legendLayout.setHGravity(Gravity.CENTER_HORIZONTAL);
        legendLayout.setVGravity(1);
        // The legend is pinned to the bottom of the view, and drawAxisLabels places the axis
        // labels just above its top.
        addView(legendLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        LayoutParams layoutParams = (LayoutParams) legendLayout.getLayoutParams();
        layoutParams.bottomMargin = (int) (5 * density);

        setWillNotDraw(false);
        // Software rendering is used because drawCurves puts a shadow layer on paths, which older
        // Android versions honour only in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onSkinChanged(SkinResources themeInfo) {
        dividerColor = themeInfo.getColor("skin_color_divider");
        secondaryTextColor = themeInfo.getColor("skin_color_text_second");

        if (SkinManager.getInstance().isSkinLoaded()) {
            backgroundColor = themeInfo.getColor("skin_color_bg_dialog");
            primaryTextColor = themeInfo.getColor("skin_color_text_primary");
        } else {
            backgroundColor = 0xff333333;
            primaryTextColor = 0xffffffff;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact height is kept as given; otherwise the height is built from the chart parts
        // below.
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        boolean labelVisible = legendLayout.getVisibility() == VISIBLE;
        if (labelVisible) {
            legendLayout.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int labelHeight = labelVisible ? legendLayout.getMeasuredHeight() : 0;
        int bottomPadding = AppUtils.dpToPx(getContext(), hasLineLabels ? 42.5f : 27.5f);
        // The desired height stacks the label band, the legend, the chart area and the space above
        // the top grid line; under AT_MOST it is capped to the offered size.
        int reqHeight = (int) (bottomPadding + labelHeight + chartHeight + axisTopY);
        if (mode == MeasureSpec.AT_MOST && reqHeight > height) {
            reqHeight = height;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(reqHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMinScale();
        updateZoomLimits();
    }

    private void updateZoomLimits() {
        // At 1080px width, 75px padding, 7 visible points and zoom 1 this gives 930 / 6 = 155px
        // per point.
        pixelsPerPoint = (getWidth() - horizontalPadding * 2) / (visiblePointCount - 1) * zoomScale;
        // Scrolling and pinching are enabled only when all points laid side by side are wider than
        // the view; with those numbers 7 points need 1085px, more than 1080.
        canScroll = pixelsPerPoint * lineDatas.size() > getWidth();
        needsRecalc = true;
        postInvalidate();
    }

    private void updateMinScale() {
        if (getWidth() > 0 && lineDatas.size() > 1) {
            // Spacing per point at zoom 1; minScale is the fraction of it that spreads the points
            // exactly across the width.
            float maxPixelPerPoint = (getWidth() - horizontalPadding * 2) / (float) (visiblePointCount - 1);
            // Smallest zoom that still spreads all points across the view width. The divisions
            // are done in floating point, so nothing is truncated before dividing by
            // maxPixelPerPoint.
            minScale = (float) getWidth() / (lineDatas.size() - 1) / maxPixelPerPoint;
        } else {
            minScale = 1f;
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the indicator to a data index, clamped to the data range; animated moves go through
     * the scroller, and computeScroll updates scrollPosition and the listener.
     */
    public void setCurrentPos(int value, boolean animate) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        int min = Math.max(0, Math.min(value, lineDatas.size() - 1));
        int lastX = (int) (pixelsPerPoint * min);
        // Scroller positions are in pixels, so the index positions are multiplied by
        // pixelsPerPoint here and divided again in computeScroll.
        int currentX = (int) (scrollPosition * pixelsPerPoint);

        if (animate) {
            scroller.startScroll(currentX, 0, lastX - currentX, 0);
        } else {
            scrollPosition = min;
            notifyPositionChanged();
        }
        postInvalidate();
    }

    public void setFundScale(float scale) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        // This clamps to the range 0 to 1 only; minScale is applied by pinch zoom alone.
        zoomScale = Math.max(0, Math.min(scale, 1));
        scrollPosition = 0;
        updateZoomLimits();
    }

    public LineData getLineData(int index) {
        if (index < 0) throw new IllegalArgumentException();
        // A negative index throws, while an index past the end returns null.
        if (index >= lineDatas.size()) return null;
        return lineDatas.get(index);
    }

    /**
     * Replaces all line types and rebuilds the legend with one clickable label per type, tagged
     * with the type name so the click handler can toggle it.
     */
    public void setLineTypes(List<LineType> lineTypes) {
        if (lineTypes == null || lineTypes.size() == 0) {
            throw new IllegalArgumentException("lineTypes can't be null!");
        }
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        this.lineTypes.clear();
        lineDatas.clear();
        legendLayout.removeAllViews();

        int visibleCount = 0;

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLineType((String) v.getTag());
                notifyLineTypesChanged();
            }
        };

        int itemMargin = AppUtils.dpToPx(getContext(), 15f);
        int height = AppUtils.dpToPx(getContext(), 20f);

        for (LineType lineType : lineTypes) {
            // Names must be unique because they key both the map and the values inside each
            // LineData.
            if (this.lineTypes.put(lineType.name, lineType) != null) {
                throw new IllegalArgumentException("类别名重复->" + lineType.name);
            }
            if (lineType.visible) visibleCount++;

            TextView label = createLabelView(lineType);
            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            layoutParams.leftMargin = itemMargin;
            layoutParams.rightMargin = itemMargin;
            label.setTag(lineType.name);

            legendLayout.addView(label, layoutParams);
            label.setOnClickListener(onClickListener);
        }

        // A single line type needs no legend, so the legend is hidden. With more types it is
        // shown again.
        if (this.lineTypes.size() <= 1) {
            legendLayout.setVisibility(GONE);
        } else {
            legendLayout.setVisibility(VISIBLE);
        }

        // At least one type must stay visible, so when none is, the first type is switched on
        // through toggleLineType, which also updates its legend label.
        if (visibleCount == 0) {
            toggleLineType(lineTypes.get(0).name);
        } else {
            needsRecalc = true;
            requestLayout();
        }

        notifyLineTypesChanged();
    }

    /**
     * Replaces the data list and resets the view to index 0 with no selection, and then reports
     * the new selection.
     */
    public void setLineDatas(List<LineData> lineDatas, int visiblePointCount) {
        if (lineDatas == null) {
            throw new IllegalArgumentException("line data can't be null!");
        }
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }

        this.lineDatas.clear();
        this.lineDatas.addAll(lineDatas);

        boolean hasLabel = false;
        // Any non-empty tag turns on the second label row, which changes the measured height and
        // where axisBottomY lies.
        for (LineData lineData : lineDatas) {
            if (!TextUtils.isEmpty(lineData.tag)) {
                hasLabel = true;
                break;
            }
        }
        hasLineLabels = hasLabel;

        // updateZoomLimits is called when the count changes. updateMinScale and updateZoomLimits
        // below always run, because the data size may have changed.
        if (this.visiblePointCount != visiblePointCount) {
            this.visiblePointCount = visiblePointCount;
            updateZoomLimits();
        }

        // Scrolling restarts at the right-most data point.
        scrollPosition = 0;
        updateMinScale();
        updateZoomLimits();

        needsRecalc = true;
        postInvalidate();

        // Resetting the selection makes notifyPositionChanged report index 0 even if index 0 was
        // already selected.
        selectedIndex = -1;
        notifyPositionChanged();
    }

    /**
     * Returns null for an unknown name, so callers can tell that apart from a hidden type.
     */
    public Boolean isLineVisible(String name) {
        LineType lineType = lineTypes.get(name);
        if (lineType == null) {
            return null;
        } else {
            return lineType.visible;
        }
    }

    /**
     * Applies visibility only for the names present in the map and leaves other types unchanged;
     * if that would hide every type, the first one is switched back on.
     */
    public void setLineTypeVisible(Map<String, Boolean> stateArray) {
        int visibleCount = 0;
        for (LineType lineType : lineTypes.values()) {
            if (stateArray.containsKey(lineType.name)) {
                lineType.visible = stateArray.get(lineType.name);
            }
            if (lineType.visible) visibleCount++;
        }

        if (visibleCount == 0 && lineTypes.size() > 0) {
            toggleLineType(lineTypes.values().iterator().next().name);
        } else {
            needsRecalc = true;
            postInvalidate();
        }
        notifyLineTypesChanged();
    }

    // A negative range means some visible value is below zero.
    private void calcValueRange() {
        // With no types or no data the previous range is kept.
        if (lineTypes.size() == 0 || lineDatas.size() == 0) return;

        // 100 is the range used when every visible value is zero.
        valueRange = 100;
        boolean hasNegative = false;
        double maxValue = 0;

        for (LineData lineData : lineDatas) {
            int index = 0;
            int dataCount = lineData.values.size();
            LineType lineType;
            double value;
            while (index < dataCount) {
                // Values are keyed by line type name, and only the values of visible types set the
                // range.
                lineType = lineTypes.get(lineData.values.keyAt(index++));
                if (!lineType.visible) continue;

                value = lineData.values.get(lineType.name);
                if (value < 0) {
                    hasNegative = true;
                }
                if (Math.abs(value) > maxValue) {
                    maxValue = Math.abs(value);
                }
            }
        }

        if (maxValue == 0) {
            return;
        }

        // The largest absolute value is rounded up to a multiple of 20 below 100 and of 200 from
        // 100 upward: 57 becomes 60, 350 becomes 400, and 60 stays 60.
        double unit = maxValue < 100 ? 20 : 200;
        if (maxValue % unit > 0) {
            maxValue = Math.floor(maxValue / unit) * unit + unit;
        }
        valueRange = (int) (hasNegative ? -maxValue : maxValue);
    }

    /**
     * Flips the visibility of one type and restyles its legend label; labelIndex counts the types
     * before it, which equals its child index in the legend.
     */
    private void toggleLineType(String name) {
        int visibleCount = 0;
        LineType curLineType = null;
        int labelIndex = 0;

        for (LineType lineType : lineTypes.values()) {
            if (lineType.visible) visibleCount++;

            if (name.equals(lineType.name)) {
                curLineType = lineType;
            } else if (curLineType == null) {
                labelIndex++;
            }
        }

        if (!assertionsOff && curLineType == null) throw new AssertionError();

        // The last visible type cannot be hidden, so clicking it does nothing.
        if (visibleCount <= 1 && curLineType.visible) return;

        curLineType.visible = !curLineType.visible;
        if (curLineType.visible) {
            // Only switching a type on is reported to EventTracker, under the type's group key.
            EventTracker.onEvent(getContext(), curLineType.groupKey, curLineType.name);
        }

        TextView label = (TextView) legendLayout.getChildAt(labelIndex);
        int color = curLineType.visible ? curLineType.color : secondaryTextColor;
        Drawable icon = createIndicatorDrawable(curLineType.visible, color);

        int padding = AppUtils.dpToPx(getContext(), 9f);
        icon.setBounds(0, 0, padding, padding);
        label.setCompoundDrawables(icon, null, null, null);
        label.setTextColor(color);

        needsRecalc = true;
        postInvalidate();
    }

    /**
     * Sends the listener the currently visible types in insertion order, then forces a fresh
     * selection report.
     */
    private void notifyLineTypesChanged() {
        if (this.listener == null) return;
        List<LineType> lineTypes = new ArrayList<>(this.lineTypes.size());

        for (LineType lineType : this.lineTypes.values()) {
            if (lineType.visible) {
                lineTypes.add(lineType);
            }
        }
        this.listener.onLineTypesChanged(lineTypes);

        selectedIndex = -1;
        notifyPositionChanged();
    }

    /**
     * Rounds scrollPosition to the nearest index (2.5 gives 3) and calls the listener only when
     * that index differs from the last one reported.
     */
    private void notifyPositionChanged() {
        if (this.listener == null) return;
        if (lineDatas.size() > 0) {
            int index = (int) (scrollPosition + 0.5f);
            index = Math.max(0, Math.min(lineDatas.size() - 1, index));
            if (selectedIndex != index) {
                selectedIndex = index;
                this.listener.onLineDataSelected(index, lineDatas.get(index));
            }
        }
    }

    private TextView createLabelView(LineType lineType) {
        int color = lineType.visible ? lineType.color : secondaryTextColor;

        TextView label = new TextView(getContext());
        label.setText(lineType.name);
        label.setTextColor(color);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        label.setCompoundDrawablePadding(AppUtils.dpToPx(getContext(), 8.4f));

        Drawable icon = createIndicatorDrawable(lineType.visible, color);

        int padding = AppUtils.dpToPx(getContext(), 9f);
        icon.setBounds(0, 0, padding, padding);
        label.setCompoundDrawables(icon, null, null, null);

        return label;
    }

    /**
     * Builds the legend marker: a hollow ring for a hidden type, or the same ring with a filled
     * dot inset by 2dp for a visible one.
     */
    private Drawable createIndicatorDrawable(boolean visible, int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setStroke(1, color);
        circle.setColor(Color.TRANSPARENT);

        if (!visible) {
            return circle;
        } else {
            int padding = AppUtils.dpToPx(getContext(), 2f);

            GradientDrawable colorCircle = new GradientDrawable();
            colorCircle.setShape(GradientDrawable.OVAL);
            colorCircle.setColor(color);

            LayerDrawable drawable = new LayerDrawable(new Drawable[]{circle, colorCircle});
            drawable.setLayerInset(1, padding, padding, padding, padding);
            return drawable;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without data the view ignores touches, so the parent keeps them.
        if (lineDatas.size() == 0) return false;

        // The finger lift is handled before the gesture detector, so isTouching is already false
        // when a fling from the same event starts the scroller.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onDragEnd();
        }

        // Pinch zoom is only fed events when the content is wider than the view.
        if (canScroll) {
            scaleDetector.onTouchEvent(event);
        }

        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Runs on each draw: while the scroller moves, it turns the scroller's pixel x back into a
     * fractional index; once it stops, it snaps to a whole index.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollPosition = scroller.getCurrX() / pixelsPerPoint;

            postInvalidate();
            notifyPositionChanged();
        } else {
            snapToNearestPoint();
        }
        super.computeScroll();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() <= 0 || lineDatas == null || lineDatas.size() == 0) return;

        // Visible index window with a margin of step points on each side; at zoom 1 step is 2, and
        // at zoom 0.25 it is 5, with the window reaching up to 20 extra indexes to the left.
        int step = (int) (1 / zoomScale + 0.5f) + 1;
        int end = lineDatas.size() - 1;
        end = Math.min(end, (int) Math.ceil(scrollPosition + step + (visiblePointCount - 2) / zoomScale));
        int start = Math.max(0, (int) (scrollPosition - step));

        // Axis labels set axisBottomY, which the path calculation depends on.
        drawAxisLabels(canvas, end, start);
        // recalcPaths runs after the axis labels because the sampled curves depend on axisBottomY.
        recalcPaths();
        drawGrid(canvas);
        drawCurves(canvas, end, start);
        drawIndicator(canvas);
    }

    /**
     * Draws the x-axis labels under the chart and sets axisBottomY from the space they take, using
     * one label row or two when tags exist.
     */
    private void drawAxisLabels(Canvas canvas, int end, int start) {
        int axisLabelHeight = AppUtils.dpToPx(getContext(), 11f);
        // Labels sit 11dp above the legend's top, or above the view bottom when the legend is
        // hidden.
        int baseline = (legendLayout.getVisibility() == VISIBLE ? legendLayout.getTop() : getHeight()) - axisLabelHeight;
        paint.setColor(secondaryTextColor);
        paint.setStyle(Paint.Style.FILL);

        // When zoomed out, only every step-th index gets a label so labels don't overlap; zoom 0.4
        // gives ceil(2.5) = 3, which labels indexes 0, 3, 6 and so on.
        int step = (int) Math.ceil(1 / zoomScale);

        // X of the indicator line, which is also where index scrollPosition is drawn; each index
        // moves pixelsPerPoint further left.
        float x = getWidth() - horizontalPadding - pixelsPerPoint;
        int size = lineDatas.size();

        if (hasLineLabels) {
            axisLabelHeight = AppUtils.dpToPx(getContext(), 11f);
            int tagTop = baseline - axisLabelHeight;
            int y2 = tagTop - AppUtils.dpToPx(getContext(), 4f);
            int y1 = y2 - axisLabelHeight;
            axisBottomY = y1 - AppUtils.dpToPx(getContext(), 5.5f);
            // Tags are compared with the tag of the next higher index, so a run of equal tags is
            // labelled once, at its left-most sampled index, and not at all if the run continues
            // past the window.
            String lastTag = end < size - 1 ? lineDatas.get(end + 1).tag : null;

            for (int i = end; i >= start; --i) {
                if (i % step == 0) {
                    int x1 = (int) (x - (i - scrollPosition) * pixelsPerPoint);
                    tempRect.set(x1, y1, x1, y2);
                    LineData lineData = lineDatas.get(i);
                    drawCenteredText(lineData.axisLabel, canvas, tempRect, paint);

                    if (!TextUtils.isEmpty(lineData.tag) && !TextUtils.equals(lineData.tag, lastTag)) {
                        tempRect.set(x1, tagTop, x1, baseline);
                        drawCenteredText(lineData.tag, canvas, tempRect, paint);
                    }

                    lastTag = lineData.tag;
                }
            }
        } else {
            int labelTop = baseline - AppUtils.dpToPx(getContext(), 11f);
            axisBottomY = labelTop - AppUtils.dpToPx(getContext(), 5.5f);
            for (int i = end; i >= start; --i) {
                if (i % step == 0) {
                    int x1 = (int) (x - (i - scrollPosition) * pixelsPerPoint);
                    LineData lineData = lineDatas.get(i);
                    tempRect.set(x1, labelTop, x1, baseline);
                    drawCenteredText(lineData.axisLabel, canvas, tempRect, paint);
                }
            }
        }
    }

    /**
     * Draws three dashed lines across the whole width at the top, middle and bottom of the chart
     * area, each labelled with its value near the left edge.
     */
    private void drawGrid(Canvas canvas) {
        float axisTopY = this.axisTopY;
        float axisMiddleY = this.axisTopY + (axisBottomY - this.axisTopY) / 2f;
        curvePath.reset();

        curvePath.moveTo(0, axisBottomY);
        curvePath.lineTo(getWidth(), axisBottomY);

        curvePath.moveTo(0, axisTopY);
        curvePath.lineTo(getWidth(), axisTopY);

        curvePath.moveTo(0, axisMiddleY);
        curvePath.lineTo(getWidth(), axisMiddleY);

        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(dashEffect);
        paint.setColor(dividerColor);
        canvas.drawPath(curvePath, paint);

        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);

        paint.setTextAlign(Paint.Align.LEFT);

        float labelLeftMargin = horizontalPadding / 3f;
        // A negative range centers zero: with -60 the labels read 60, 0 and -60 from top to
        // bottom; with 60 they read 60, 30 and 0.
        if (valueRange < 0) {
            canvas.drawText(String.valueOf(-valueRange), labelLeftMargin, axisTopY - paint.getTextSize() / 2, paint);
            canvas.drawText("0", labelLeftMargin, axisMiddleY - paint.getTextSize() / 2, paint);
            canvas.drawText(String.valueOf(valueRange), labelLeftMargin, axisBottomY - paint.getTextSize() / 2, paint);
        } else {
            canvas.drawText(String.valueOf(valueRange), labelLeftMargin, axisTopY - paint.getTextSize() / 2, paint);
            canvas.drawText(String.valueOf((valueRange / 2)), labelLeftMargin, axisMiddleY - paint.getTextSize() / 2, paint);
            canvas.drawText("0", labelLeftMargin, axisBottomY - paint.getTextSize() / 2, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawCurves(Canvas canvas, int end, int start) {
        // A window of a single index would give a path with only a start point, so nothing is
        // drawn.
        if (end == start) return;

        float currentShadowOffset = shadowOffset;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        for (LineType lineType : lineTypes.values()) {
            if (!lineType.visible) continue;

            buildCurvePath(curvePath, end, start, lineType.name, scrollPosition);

            int lineColor = lineType.color;
            paint.setColor(lineColor);
            // Each curve casts a shadow shifted shadowOffset downward in its own color at alpha
            // 102; the shadow is cleared right after so the later steps draw without it.
            paint.setShadowLayer(shadowRadius, 0, currentShadowOffset, withAlpha(lineColor, 102));
            canvas.drawPath(curvePath, paint);
            paint.setShadowLayer(0, 0, 0, 0);
        }
    }

    /**
     * Draws the vertical indicator line, one dot per visible type where its curve crosses that
     * line, and a rounded value box with a pointer triangle above the chart.
     */
    private void drawIndicator(Canvas canvas) {
        float x = getWidth() - horizontalPadding - pixelsPerPoint;
        float y = axisTopY - shadowOffset * 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(dividerColor);
        canvas.drawLine(x, axisBottomY, x, y, paint);

        // Converts the indicator position into the scroll-0 coordinates of pathIndexCache, so the
        // dot follows the curve even between data points.
        int indicatorX = (int) (x - (scrollPosition - 0) * pixelsPerPoint);

        // One data point gives a zero-length path and an empty cache, so its dots are placed from
        // the point itself.
        if (lineDatas.size() == 1) {
            for (LineType lineType : lineTypes.values()) {
                if (!lineType.visible) continue;
                int yy = getPointAt(0, lineType.name, scrollPosition).y;
                if (yy >= 0) {
                    drawDot(canvas, lineType.color, x, yy);
                }
            }
        } else {
            for (LineType lineType : lineTypes.values()) {
                if (!lineType.visible) continue;

                SparseIntArray sparseIntArray = pathIndexCache.get(lineType.name);
                if (sparseIntArray.size() == 0) continue;
                int yy = findNearestPixel(indicatorX, sparseIntArray);
                if (yy >= 0) {
                    drawDot(canvas, lineType.color, x, yy);
                }
            }
        }

        float textHeight = paint.getTextSize();
        float textHeightBase2 = 2 * textHeight;
        int textHeightBase3 = (int) (3 * textHeight);

        // The pointer triangle points down at the line top and is two thirds of the text size
        // tall.
        float pathVHeight = textHeightBase2 / 3f;
        curvePath.reset();
        curvePath.moveTo(x, y);
        curvePath.lineTo(x - pathVHeight, y - pathVHeight);
        curvePath.lineTo(x + pathVHeight, y - pathVHeight);
        curvePath.close();

        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(curvePath, paint);

        // The value text comes from the data point nearest to the indicator, the same index
        // reported to the listener.
        int poi = (int) (scrollPosition + 0.5f);
        poi = Math.max(0, Math.min(poi, lineDatas.size() - 1));

        LineData lineData = lineDatas.get(poi);
        // The box is as wide as the text plus one text size of padding on each side, and three
        // text sizes tall.
        int dateHeight2 = (int) (paint.measureText(lineData.valueText) + textHeightBase2);

        // The value box sits on top of the indicator triangle.
        tempRectF.set(x - dateHeight2 / 2, y - pathVHeight - textHeightBase3 + 1, x + dateHeight2 / 2, y - pathVHeight + 1);
        // A box that would extend past the right edge is shifted left to end exactly at the edge.
        if (tempRectF.right > getWidth()) {
            tempRectF.offset(getWidth() - tempRectF.right, 0);
        }
        canvas.drawRoundRect(tempRectF, textHeight / 3f, textHeight / 3f, paint);

        tempRect.set((int) tempRectF.left, (int) tempRectF.top, (int) tempRectF.right, (int) tempRectF.bottom);
        paint.setColor(primaryTextColor);
        drawCenteredText(lineData.valueText, canvas, tempRect, paint);
    }

    /**
     * Draws a point as a 40-percent-alpha halo of radius shadowOffset under a solid dot of radius
     * pointRadius.
     */
    private void drawDot(Canvas canvas, int color, float x, float y) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(withAlpha(color, 76));
        canvas.drawCircle(x, y, shadowOffset, paint);

        paint.setColor(color);
        canvas.drawCircle(x, y, pointRadius, paint);
    }

    private void recalcPaths() {
        // Rebuilds only when something has changed and there is data, types and a width to lay it
        // out on.
        if (!needsRecalc) return;
        if (lineTypes.size() == 0 || lineDatas.size() == 0 || getWidth() <= 0) return;

        long startTime = SystemClock.elapsedRealtime();
        // Stops any running fling or snap, since the cached coordinates and the range are about to
        // change.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        selectedIndex = -1;

        calcValueRange();

        pathIndexCache.clear();
        int start = lineDatas.size();

        for (LineType lineType : lineTypes.values()) {
            if (!lineType.visible) continue;

            // Builds each visible curve over all indexes as if scrolled to 0, so one cache serves
            // every scroll position.
            buildCurvePath(curvePath, start - 1, 0, lineType.name, 0);
            pathIndexCache.put(lineType.name, sampleToPixels(curvePath));
        }
        needsRecalc = false;
        // Timing of the rebuild is written to the debug log.
        Log.d("---", "calc Path point cost time -> " + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }

    // Walks the path one unit of length at a time, mapping each x pixel to its y.
    private SparseIntArray sampleToPixels(Path path) {
        // Capacity is a guess at the curve's width in pixels, one entry per x pixel.
        SparseIntArray array = new SparseIntArray((int) (pixelsPerPoint * lineDatas.size()));
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length = pathMeasure.getLength();
        float[] pos = new float[2];
        // Stepping by one unit of arc length visits every x pixel; on steep parts several samples
        // share an x, and the last one wins.
        for (float i = 0; i < length; i += 1) {
            pathMeasure.getPosTan(i, pos, null);
            array.put((int) pos[0], (int) pos[1]);
        }
        return array;
    }

    /**
     * Despite the parameter names, start is the higher index and end the lower one, so the path
     * runs left to right from start down to end.
     */
    private void buildCurvePath(Path curvePath, int start, int end, String lineName, float scrollPos) {
        curvePath.reset();

        Point lastPoint = null;
        if (lineDatas.size() >= 2 && start - end >= 1) {
            // Each segment's control points keep the y of its endpoints and sit 35% of a point
            // spacing inward, so the curve is flat at every data point and never overshoots
            // between two values.
            float deltaX = pixelsPerPoint * 0.35f;

            Point point;
            for (int i = start; i >= end; --i) {
                point = getPointAt(i, lineName, scrollPos);
                if (i == start) {
                    curvePath.moveTo(point.x, point.y);
                } else {
                    curvePath.cubicTo(lastPoint.x + deltaX, lastPoint.y, point.x - deltaX, point.y, point.x, point.y);
                    // Each point goes back to the pool once the next segment has used it as its
                    // starting point.
                    pointPool.recycle(lastPoint);
                }
                lastPoint = point;
            }
        } else {
            // With one data point or a one-index window the path is only a start point.
            lastPoint = getPointAt(start, lineName, scrollPos);
            curvePath.moveTo(lastPoint.x, lastPoint.y);
            pointPool.recycle(lastPoint);
        }
    }

    private int findNearestPixel(int x, SparseIntArray pixels) {
        // An exact hit is returned first; otherwise the search widens one pixel at a time up to 19
        // pixels, trying the right side before the left, and -1 means nothing was found.
        int yVal = pixels.get(x, -1);
        if (yVal >= 0) return yVal;

        for (int i = 1; i < 20; i++) {
            yVal = pixels.get(x + i, -1);
            if (yVal >= 0) return yVal;
            yVal = pixels.get(x - i, -1);
            if (yVal >= 0) return yVal;
        }
        return -1;
    }

    /**
     * Maps an index to chart pixels for the given scroll position, taking the Point from the pool,
     * so the caller owns it until it is recycled.
     */
    private Point getPointAt(int i, String lineType, float scrollPos) {
        float linePosX = getWidth() - horizontalPadding - pixelsPerPoint;
        float rectHeight = axisBottomY - axisTopY;

        float value = lineDatas.get(i).values.get(lineType).floatValue();
        // A negative range spans from range to minus range; a positive one spans from 0 to range.
        int min = valueRange > 0 ? 0 : valueRange;
        int max = valueRange > 0 ? valueRange : -valueRange;

        Point point = pointPool.obtain();
        point.x = (int) (linePosX - (i - scrollPos) * pixelsPerPoint);
        // With range 60, value 30, and grid lines at 135 and 435, y = 435 - 30 * 300 / 60 = 285,
        // the middle line.
        point.y = (int) (axisBottomY - (value - min) * rectHeight / (max - min));

        return point;
    }

    /**
     * Centers text in the rectangle horizontally through the paint's CENTER alignment and
     * vertically from the font metrics; a null or empty label draws nothing.
     */
    protected void drawCenteredText(String textLabel, Canvas canvas, Rect textBounds, Paint paint) {
        if (TextUtils.isEmpty(textLabel)) return;
        paint.getFontMetrics(fontMetrics);
        canvas.drawText(textLabel, textBounds.centerX(),
                textBounds.top + (textBounds.bottom - textBounds.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top,
                paint);
    }

    /**
     * Settles scrollPosition on a whole index once no finger is down and the scroller is idle.
     */
    private void snapToNearestPoint() {
        if (isTouching || !scroller.isFinished()) return;

        float roundValue = scrollPosition % 1;
        // Positions within 0.01 of a whole index are set directly, which also ends the small
        // remainders left by pixel rounding in the snap scroll.
        if (roundValue < 0.01f) {
            scrollPosition = (int) scrollPosition;
            notifyPositionChanged();
            return;
        } else if (roundValue > 0.99f) {
            scrollPosition = (int) (scrollPosition + 1);
            notifyPositionChanged();
            return;
        }

        int currentX = (int) (scrollPosition * pixelsPerPoint);
        // At 155px per point, 3.7 starts at x 573 and scrolls 46px to 619, which is about 3.994
        // and then snaps to 4 by the branch above; 3.3 scrolls 46px back to 465, exactly 3.
        int target = roundValue > 0.5f ? (int) (pixelsPerPoint * (1 - roundValue)) : -(int) (pixelsPerPoint * roundValue);
        scroller.startScroll(currentX, 0, target, 0, ANIMATION_DURATION);
        postInvalidate();
    }

    public void onDragEnd() {
        isTouching = false;
        // Snaps at once only when no scroller motion is pending; a running fling snaps in
        // computeScroll after it ends.
        if (!scroller.computeScrollOffset()) {
            snapToNearestPoint();
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        isTouching = true;
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
            postInvalidate();
        }
        scrollState = SCROLL_STATE_IDLE;
        // The parent may not intercept until onScroll decides whether the gesture is a horizontal
        // drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        // Taps below the chart and its axis label rows are ignored.
        if (y > axisBottomY + (hasLineLabels ? paint.getTextSize() * 3 : paint.getTextSize() * 1.5f)) {
            return false;
        }

        float rightX = getWidth() - horizontalPadding - pixelsPerPoint;
        // Turns the tap x into the nearest index: with the indicator at 850, a tap at 540, 155px
        // per point and position 2, (310 / 155) + 2 + 0.5 truncates to 4.
        int dataPos = (int) ((rightX - x) / pixelsPerPoint + scrollPosition + 0.5f);
        setCurrentPos(dataPos, true);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is positive when the finger moves left, which lowers scrollPosition and moves
        // the curves left.
        float deltaPos = distanceX / pixelsPerPoint;
        int visibleEndIdx = lineDatas.size() - 1;

        if (scrollState == SCROLL_STATE_IDLE) {
            // Truncation toward zero means that at position 0, a first step of less than one point
            // still counts as in range: 20px at 155px per point gives (int) -0.129 = 0.
            int currentPos = (int) (scrollPosition - deltaPos);
            boolean scrollY = currentPos != Math.max(0, Math.min(currentPos, visibleEndIdx));

            // The first scroll event decides the whole gesture: horizontal movement inside the
            // data range becomes a drag, and anything else gives the touch back to the parent for
            // the rest of the gesture.
            if (Math.abs(distanceX) > Math.abs(distanceY) && !scrollY) {
                scrollState = SCROLL_STATE_DRAG;
            } else {
                getParent().requestDisallowInterceptTouchEvent(false);
                scrollState = SCROLL_STATE_CANCEL;
                return false;
            }
        } else if (scrollState == SCROLL_STATE_CANCEL) {
            return false;
        }
        // Dragging is clamped to the first and last index.
        scrollPosition = Math.max(0, Math.min(visibleEndIdx, scrollPosition - deltaPos));
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (scrollState == SCROLL_STATE_CANCEL) {
            return false;
        }
        // Flings run in pixel space between index 0 and the last index; computeScroll converts
        // back and snaps when the fling ends.
        int currentX = (int) (scrollPosition * pixelsPerPoint);
        int visibleEnd = (int) ((lineDatas.size() - 1) * pixelsPerPoint);
        scroller.fling(currentX, 0, (int) velocityX, (int) velocityY, 0, visibleEnd, 0, 0);
        postInvalidate();
        return true;
    }

    // Replaces the alpha channel of the given color.
    private int withAlpha(int color, int alpha) {
        // With 0xff2196f3 and 102 this gives 0x662196f3.
        return (color & 0x00ffffff) | (alpha << 24);
    }


    /**
     * Called with the visible types whenever visibility changes, and with the index and data of
     * the point under the indicator whenever that index changes.
     */
    public interface SelectionListener {
        void onLineTypesChanged(List<LineType> lineTypes);

        void onLineDataSelected(int index, LineData lineData);
    }

    /**
     * Describes one curve: its legend name, color and visibility; the name identifies it and keys
     * the values in LineData.
     */
    public static class LineType {

        public final boolean locked;
        public final String name;
        public final int color;
        private String groupKey;
        private boolean visible;

        public LineType(boolean locked, String name, int color, boolean visible, String groupKey) {
            this.locked = locked;
            this.name = name;
            // A color with a zero alpha byte is made opaque, so 0x2196f3 becomes 0xff2196f3.
            if (color >>> 24 == 0) {
                color |= 0xff000000;
            }
            this.color = color;
            this.visible = visible;
            this.groupKey = groupKey;
        }

        /**
         * Equality and hashing use the name alone, which matches the unique-name rule in
         * setLineTypes.
         */
        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof LineType && name.equals(((LineType) obj).name);
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    /**
     * One x position of the chart: its axis label, an optional tag for the second label row, the
     * text shown in the value box, and one value per line type name.
     */
    public static class LineData {
        private final String axisLabel;
        private final String tag;
        private final android.support.v4.util.ArrayMap<String, Double> values;
        private final String valueText;

        public LineData(String axisLabel, String tag, String valueText, android.support.v4.util.ArrayMap<String, Double> values) {
            this.axisLabel = axisLabel;
            this.tag = tag;
            this.values = values;
            this.valueText = valueText;
        }

        public String getAxisLabel() {
            return axisLabel;
        }

        public String getTag() {
            return tag;
        }

        public String getValueText() {
            return valueText;
        }

        public android.support.v4.util.ArrayMap<String, Double> getValues() {
            return values;
        }
    }
}
