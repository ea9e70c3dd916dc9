/*
 * Turns vertical drags, flings and taps into a scroll offset over a list of strings, and draws the
 * rows around that offset with the row nearest the middle as the selection. Drags move
 * scrollOffset directly, while flings and programmatic moves go through an OverScroller.
 * computeScroll advances that scroller on each frame and, once it and any drag have stopped, snaps
 * the offset to a whole row. Only when the offset rests on a row does updateSelectedIndex compare
 * the row with lastSelectedIndex and call the listener, so a gesture gives at most one callback.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.OverScroller;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：一列文字，中间一行为选中项，上下各显示若干行并逐渐变淡。
 */
public class WheelView extends View implements GestureDetector.OnGestureListener {

    private static final int VISIBLE_ITEMS = 5;
    private static final int SNAP_DURATION = 200;

    private final List<String> items = new ArrayList<>();

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int itemHeight;
    private int textColorPrimary;
    private int textColorSecond;
    private float textSize;

    // 滚动距离，0 对应第 0 项位于中间，向下的项为正
    private int scrollOffset;
    /**
     * The row last reported to the listener or set silently by setItems; -1 means an empty list or
     * nothing set yet.
     */
    private int lastSelectedIndex = -1;
    /**
     * True from finger down until a fling, a tap move or finger up. While it is true,
     * computeScroll does not snap.
     */
    private boolean isDragging;

    private OverScroller scroller;
    private GestureDetector gestureDetector;
    private OnDateSelectListener listener;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density + 0.5f);
        textSize = 18 * density;
        textColorPrimary = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        textColorSecond = ContextCompat.getColor(context, R.color.skin_color_text_second);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(ContextCompat.getColor(context, R.color.skin_color_divider));
        linePaint.setStrokeWidth(Math.max(1, density / 2));
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, this);
    }

    public void setItems(List<String> data) {
        items.clear();
        if (data != null) {
            items.addAll(data);
        }
        // 数据变少时，选中位置落到最后一项
        int pos = clampIndex(lastSelectedIndex < 0 ? 0 : lastSelectedIndex);
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        scrollOffset = pos * itemHeight;
        // Records the row without calling the listener, so replacing the data never reports a
        // selection by itself.
        lastSelectedIndex = items.isEmpty() ? -1 : pos;
        requestLayout();
        invalidate();
    }

    public void setData(List<String> data) {
        setItems(data);
    }

    public List<String> getWhellData() {
        // Returns the live internal list. Changes made through it bypass setItems and leave
        // scrollOffset and lastSelectedIndex as they were.
        return items;
    }

    public int getCurrentPos() {
        if (items.isEmpty()) {
            return 0;
        }
        // Rounds to the nearest row: with itemHeight 120, an offset of 250 gives row 2 and 170
        // gives row 1. An empty list returns 0, the same as row 0.
        return clampIndex(Math.round(scrollOffset / (float) itemHeight));
    }

    public String getCurrentText() {
        if (items.isEmpty()) {
            return "";
        }
        return items.get(getCurrentPos());
    }

    public void setCurrentPos(int index) {
        setCurrentPos(index, true);
    }

    public void setCurrentPos(int index, boolean smooth) {
        index = clampIndex(index);
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        int target = index * itemHeight;
        // A smooth move is animated only while the view is shown, and the listener is then called
        // from computeScroll once the animation ends on the row. Otherwise the jump is reported at
        // once.
        if (smooth && isShown()) {
            scroller.startScroll(0, scrollOffset, 0, target - scrollOffset, SNAP_DURATION);
        } else {
            scrollOffset = target;
            updateSelectedIndex();
        }
        invalidate();
    }

    public void setCurrentPos(String text, boolean smooth) {
        // Compares with equals and takes the first equal item; unknown text leaves the wheel
        // unchanged.
        int index = items.indexOf(text);
        if (index >= 0) {
            setCurrentPos(index, smooth);
        }
    }

    public void setOnDateSelectListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    private int clampIndex(int index) {
        if (items.isEmpty()) {
            return 0;
        }
        return Math.max(0, Math.min(items.size() - 1, index));
    }

    private int maxOffset() {
        // Zero for an empty or one-item list, which pins drags and flings at offset 0.
        return Math.max(0, (items.size() - 1) * itemHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is five rows plus vertical padding; resolveSize lets an exact or
        // smaller limit from the parent win.
        int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float centerY = height / 2f;
        float centerX = (getPaddingLeft() + width - getPaddingRight()) / 2f;
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2f;

        // centerIndex rounds down. half is the number of rows in half the height plus two spare
        // rows: height 600 with itemHeight 120 gives 4, drawing rows centerIndex-4 to
        // centerIndex+4 and skipping any outside the list.
        int centerIndex = scrollOffset / itemHeight;
        int half = height / itemHeight / 2 + 2;
        for (int i = centerIndex - half; i <= centerIndex + half; i++) {
            if (i < 0 || i >= items.size()) {
                continue;
            }
            float itemCenter = centerY + i * itemHeight - scrollOffset;
            float distance = Math.abs(itemCenter - centerY);
            boolean selected = distance < itemHeight / 2f;
            // setColor resets the paint's alpha, so the fade alpha has to be set after it.
            textPaint.setColor(selected ? textColorPrimary : textColorSecond);
            float fraction = Math.min(1f, distance / (height / 2f));
            // Alpha falls linearly from 255 at the center to 30 percent at half the height. For
            // example, a row 120 px off center in a 600 px view gets 183.
            textPaint.setAlpha((int) (255 * (1f - 0.7f * fraction)));
            canvas.drawText(items.get(i), centerX, itemCenter + baselineShift, textPaint);
        }
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), top, width - getPaddingRight(), top, linePaint);
        canvas.drawLine(getPaddingLeft(), bottom, width - getPaddingRight(), bottom, linePaint);
    }

    @Override
    public void computeScroll() {
        // Runs on every draw; while the scroller moves, its position is copied and further frames
        // are requested.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            invalidate();
        } else if (!isDragging) {
            // Once idle and not dragging, the offset is snapped; if it already sits on a row, the
            // selection is only reported.
            snapToItem();
        }
        super.computeScroll();
    }

    private void snapToItem() {
        // With itemHeight 120, offset 250 leaves a remainder of 10, rounds to row 2 and scrolls
        // -10 to 240. Clamping keeps the target on an existing row.
        int remainder = scrollOffset % itemHeight;
        if (remainder == 0) {
            updateSelectedIndex();
            return;
        }
        int target = clampIndex(Math.round(scrollOffset / (float) itemHeight)) * itemHeight;
        scroller.startScroll(0, scrollOffset, 0, target - scrollOffset, SNAP_DURATION);
        invalidate();
    }

    private void updateSelectedIndex() {
        // Skipped while any scroll runs, so the listener fires once at rest rather than at each
        // row passed.
        if (!scroller.isFinished() || items.isEmpty()) {
            return;
        }
        int index = getCurrentPos();
        if (index != lastSelectedIndex) {
            lastSelectedIndex = index;
            if (listener != null) {
                listener.onDateSelected();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees the event first, so on ACTION_UP a fling has already started the
        // scroller before the check below.
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isDragging = false;
            // With no fling running, the wheel snaps now; a fling is snapped by computeScroll when
            // it ends.
            if (scroller.isFinished()) {
                snapToItem();
            }
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        isDragging = true;
        // Stopping the scroller lets a new touch catch a running fling where it is.
        scroller.forceFinished(true);
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps a scrolling parent from taking the vertical drag; returning true keeps the
            // detector receiving the rest of the gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // 点中上下的项时滚到那一项
        float dy = e.getY() - getHeight() / 2f;
        // Whole rows from the center: with itemHeight 120, a tap 130 px below the center gives 1,
        // the next row. A tap within half a row of the center does nothing.
        int steps = Math.round(dy / itemHeight);
        if (steps != 0) {
            // Cleared so computeScroll may snap and report after the animated move.
            isDragging = false;
            setCurrentPos(getCurrentPos() + steps, true);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is positive when the finger moves up, which raises the offset toward later
        // rows. The offset is clamped to 0..maxOffset, with no overscroll.
        scrollOffset = Math.max(0, Math.min(maxOffset(), scrollOffset + (int) distanceY));
        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        isDragging = false;
        // The velocity is negated because a downward finger motion must lower the offset. The
        // fling is bounded to the list and usually stops between rows, where computeScroll snaps
        // it.
        scroller.fling(0, scrollOffset, 0, (int) -velocityY, 0, 0, 0, maxOffset());
        invalidate();
        return true;
    }

    /**
     * 选中项改变（滚动停下）时回调。
     */
    public interface OnDateSelectListener {
        /**
         * The wheel calls onDateSelected, which by default forwards to onDateSelect, so an
         * implementation may override either one. Since both methods have defaults, the interface
         * cannot be a lambda target.
         */
        default void onDateSelected() {
            onDateSelect();
        }

        default void onDateSelect() {
        }
    }
}
