/*
 * Vertical wheel that lists one day per row, with the base day at offset 0 and earlier days as
 * scrollOffset goes negative. Touches go through GestureDetectorCompat to onScroll and onFling,
 * which move scrollOffset directly or drive ScrollerCompat; computeScroll copies the scroller
 * position into scrollOffset and, once it stops, snapToItem aligns to a row and
 * updateSelectedIndex reports the new date to the listener. onDraw paints the centre row in the
 * primary colour and the rows around it through a fading gradient. Scroll distance the wheel can't
 * take is dispatched to a nested scrolling parent.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.observer.SkinObserver;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WheelDatePickerView extends View implements NestedScrollingChild, GestureDetector.OnGestureListener , SkinObserver {

    /**
     * Height in pixels of one row; scrollOffset is divided by it to get the row index, and
     * updateSelectedIndex returns early when it is 0 or less.
     */
    private int itemHeight;

    private Rect textBounds = new Rect();

    private int textSize;

    private int textColorSecond;

    private int textColorPrimary;

    private int textOffsetX;

    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private GestureDetectorCompat gestureDetector;

    private ScrollerCompat scroller;

    private boolean isDragging = false;

    /**
     * Vertical scroll position in pixels; onScroll and onFling keep it at or below 0, and
     * scrollOffset / itemHeight (truncating toward zero) gives the day offset from baseTimeMillis.
     */
    private int scrollOffset;

    private static final int SNAP_DURATION = 100;

    /**
     * Shared scratch Calendar; getCurrentDate and formatDateAt both reset it to baseTimeMillis
     * before adding days, so neither depends on the other's last value.
     */
    private Calendar calendar;

    // 毫秒数 作为时间的起点
    private long baseTimeMillis;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 E", Locale.getDefault());

    /**
     * Index last reported to the listener; starting at -1 means the first settle on row 0
     * notifies.
     */
    private int lastSelectedIndex = -1;

    OnDateSelectListener listener;


    private Shader fadeShader;



    private NestedScrollingChildHelper nestedHelper;
    /**
     * Reused on every onScroll call: consumedScroll holds the x and y distance this view took,
     * offsetInWindow receives how far a nested parent moved it.
     */
    int[] consumedScroll = new int[2];
    int[] offsetInWindow = new int[2];



    public WheelDatePickerView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public WheelDatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public WheelDatePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WheelDatePickerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    //设置日期选择监听事件
    public void setOnDateSelectListener(OnDateSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 资源文件加载
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.WheelDatePickerView, 0, 0);
        // Hang on to current day
        calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        // Every row is a whole-day offset from this instant, taken from the calendar after
        // Utility2.clearTime.
        baseTimeMillis = calendar.getTimeInMillis();

        // Load attributes
        textColorSecond = a.getColor(0, ContextCompat.getColor(context, R.color.skin_color_text_second));
        textColorPrimary = a.getColor(1, ContextCompat.getColor(context, R.color.skin_color_text_primary));
        textSize = a.getDimensionPixelSize(2, 30);
        itemHeight = a.getDimensionPixelSize(4, 60);
        // The default is the display density rounded to an int, about one dp in pixels; it shifts
        // only the centre row's text horizontally, since the faded rows are drawn with offset 0.
        textOffsetX = a.getDimensionPixelOffset(3, (int) (context.getResources().getDisplayMetrics().density + 0.5f));

        // Cache
        textPaint.setTextAlign(Paint.Align.CENTER);
        // This view is its own OnGestureListener, so onDown, onScroll and onFling below receive
        // the detector's callbacks.
        gestureDetector = new GestureDetectorCompat(context, this);

        scroller = ScrollerCompat.create(context);

        // The helper must exist before setNestedScrollingEnabled, which the override forwards to
        // it.
        nestedHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public void applySkin(SkinConfig skinPackage) {
        int secondarColor = skinPackage.getColor("skin_color_text_second");
        int primaryColor = skinPackage.getColor("skin_color_text_primary");
        // A value of -1 from the skin is treated as no colour and the current one is kept. The
        // gradient is rebuilt afterwards because it bakes in textColorSecond.
        if ( secondarColor != -1){
            textColorSecond = secondarColor;
        }
        if (primaryColor != -1){
            textColorPrimary = primaryColor;
        }
        createGradient(getWidth(), getHeight());
        invalidate();
    }

    // 获取时间

    public Date getCurrentDate() {
        calendar.setTimeInMillis(baseTimeMillis);
        // Truncates toward zero, so during a partial scroll the date is the row nearer to offset
        // 0; e.g. itemHeight 60 and scrollOffset -150 give -2, two days before the base day.
        int daysOffset = scrollOffset / itemHeight;
        calendar.add(Calendar.DAY_OF_MONTH, daysOffset);

        return calendar.getTime();
    }


    public void setCurrentDate(Date date, boolean smooth) {
        // The day count from Utility2.daysBetween is used directly as the row position passed on.
        int position = Utility2.daysBetween(date, new Date(baseTimeMillis));

        setCurrentPos(position, smooth);

    }

    // 转到某一位置
    public void setCurrentPos(int index) {
        setCurrentPos(index, true);
    }

    public void setCurrentPos(int index, boolean smooth) {
        // A running fling or snap is stopped first so the new scroll starts from the current
        // scrollOffset.
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        if (smooth) {
            // Scrolls by the difference to the target -(itemHeight × index); e.g. itemHeight 60,
            // scrollOffset -60 and index 3 scroll by -120 to -180. The listener is told later,
            // when computeScroll sees the scroller finish and snapToItem calls
            // updateSelectedIndex.
            scroller.startScroll(
                    0, scrollOffset,
                    0, -(itemHeight * index) - scrollOffset
            );
        } else {
            // Jumping sets the offset at once and reports the new index right away, since the
            // scroller was aborted above.
            scrollOffset = -(itemHeight * index);
            updateSelectedIndex();
        }
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        createGradient(w, h);
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    // 渐变色
    private void createGradient(int w, int h) {
        // Same RGB with alpha cleared, so the gradient fades from fully transparent at the edges
        // to the opaque secondary colour.
        int color1 = (textColorSecond & 0x00FFFFFF);
        int color2 = textColorSecond;
        int color3 = textColorSecond;
        int color4 = (textColorSecond & 0x00FFFFFF);

        float p1 = 0;
        // Stops lie one item height above and below the centre; e.g. h 300 and itemHeight 60 give
        // 0.3 and 0.7, so rows between y 90 and 210 are fully opaque.
        float p2 = (h / 2f - itemHeight) / h;
        float p3 = (h / 2f + itemHeight) / h;
        float p4 = 1;

        fadeShader = new LinearGradient(
                0, 0, 0, h,
                new int[]{color1, color2, color3, color4},
                new float[]{p1, p2, p3, p4},
                Shader.TileMode.CLAMP
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight(), width = getWidth();
        int drawBottom, drawTop, drawLeft, drawRight;

        // 获取可画区域
        drawLeft = getPaddingLeft();
        drawRight = width - getPaddingRight();
        // drawTop and drawBottom bound the centre row band, vertically centred in the view.
        drawTop = (height - itemHeight) >> 1;
        drawBottom = drawTop + itemHeight;


        // 获取中间的数字和它内边的偏移数
        int itemIndexInCenter = scrollOffset / itemHeight;
        // The Java remainder keeps scrollOffset's sign; e.g. itemHeight 60 and scrollOffset -150
        // give index -2 and drawn -30, so the centre date is drawn 30 px lower and the date for
        // index -3 fills the band's upper part.
        int drawn = scrollOffset % itemHeight;
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColorPrimary);

        //  绘中间数字
        canvas.save();
        canvas.clipRect(drawLeft, drawTop, drawRight, drawBottom);
        textBounds.set(drawLeft, drawTop - drawn, drawRight, drawBottom - drawn);
        // Clipped to the centre band, so the neighbouring row drawn next shows only the part that
        // has scrolled into it.
        drawItemText(formatDateAt(itemIndexInCenter), canvas, textBounds, textPaint, textOffsetX);

        if (drawn < 0) {
            // 更新中间文字的上方数字
            textBounds.set(textBounds.left, textBounds.top - itemHeight, textBounds.right, textBounds.bottom - itemHeight);
            drawItemText(formatDateAt(itemIndexInCenter - 1), canvas, textBounds, textPaint, textOffsetX);
        } else if (drawn > 0) {
            // 更新中间数值的下方数字
            textBounds.set(textBounds.left, textBounds.top + itemHeight, textBounds.right, textBounds.bottom + itemHeight);
            drawItemText(formatDateAt(itemIndexInCenter + 1), canvas, textBounds, textPaint, textOffsetX);
        }
        canvas.restore();

        // 。 绘除了中间的数字之外的其他数字，并应用渐变 .
        canvas.save();
        canvas.clipRect(drawLeft, 0, drawRight, drawTop);
        // Rows that fit above the centre band, used both to find the first row index and as how
        // far past the centre the loop runs; the division is on ints, so it is rounded down before
        // Math.ceil sees it.
        int itemsAbove = (int) Math.ceil(drawTop / itemHeight);
        // top of first item
        int startY = drawTop - itemHeight * itemsAbove - drawn;
        int itemIndex = itemIndexInCenter - itemsAbove;
        boolean clippedBg = false;

        // The shader colours text by its y position, fading rows toward the top and bottom edges;
        // it is removed after the loop so the next centre-row draw uses the plain colour.
        textPaint.setShader(fadeShader);
        textPaint.setAlpha(255);
        // Indices above 0 are skipped, so no day after the base day is drawn.
        for (int i = itemIndex; i <= itemIndexInCenter + itemsAbove + 1; i++) {
            if (i > 0) {
                continue;
            }

            textBounds.set(drawLeft, startY, drawRight, startY + itemHeight);
            drawItemText(formatDateAt(i), canvas, textBounds, textPaint, 0);

            // 越过中间区域后，改为只绘制中间区域下方
            if (!clippedBg && startY + itemHeight > drawTop) {
                canvas.clipRect(drawLeft, drawTop + itemHeight, drawRight, height, Region.Op.REPLACE);
                clippedBg = true;
            }

            startY += itemHeight;
        }


        textPaint.setShader(null);
        canvas.restore();
    }

    String formatDateAt(int indexFromCurrentNow) {
        // Resets the shared calendar first, so the label for index i is the base day plus i days,
        // whatever was computed before.
        calendar.setTimeInMillis(baseTimeMillis);
        calendar.add(Calendar.DAY_OF_MONTH, indexFromCurrentNow);

        return dateFormat.format(calendar.getTime());
    }
    protected void drawItemText(String text, Canvas canvas, Rect targetRect, Paint paint, int offsetX) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        float x = targetRect.centerX() + offsetX;
        // Centres the font's top-to-bottom box in the rect; fm.top is negative, e.g. rect height
        // 60, fm.top -28 and fm.bottom 8 give a baseline 12 + 28 = 40 px below the rect top.
        float y = targetRect.top + (targetRect.bottom - targetRect.top - fm.bottom + fm.top) / 2 - fm.top;
        canvas.drawText(text, x, y, paint);
    }

    private void snapToItem() {
        if (!isDragging) {
            // Remainder past a whole row, 0 or negative while scrollOffset is at or below 0.
            int position = scrollOffset % itemHeight;
            if (position == 0) {
                updateSelectedIndex();
            } else {
                int reservedDistance;
                // Within half a row it scrolls back toward 0, otherwise on to the next row; e.g.
                // itemHeight 60: offset -80 gives remainder -20 and scrolls +20 to -60, offset
                // -100 gives -40 and scrolls -20 to -120.
                if (position >= -(itemHeight / 2)) {
                    reservedDistance = -position;
                } else {
                    reservedDistance = -itemHeight - position;
                }

                // If the snap would end above 0, the distance becomes -scrollOffset so it lands
                // exactly on 0.
                int newScrollOffset = scrollOffset + reservedDistance > 0 ? -scrollOffset : reservedDistance;
                // No notification here; when this scroll ends, computeScroll calls snapToItem
                // again, the remainder is 0 and updateSelectedIndex runs.
                scroller.startScroll(0, scrollOffset, 0, newScrollOffset, SNAP_DURATION);
                invalidate();
            }
        }
    }

    @Override
    public void computeScroll() {
        // Each frame copies the scroller's y into scrollOffset and requests another frame; when it
        // stops, snapToItem either aligns to a row or reports the settled index. While a finger is
        // down, isDragging makes that call do nothing.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrY();
            invalidate();
        } else {
            snapToItem();
        }

        super.computeScroll();
    }

    void updateSelectedIndex() {
        // Skipped while a scroll is still animating so only a settled row is reported; the
        // itemHeight check avoids dividing by 0.
        if (!scroller.isFinished() || itemHeight <= 0) {
            return;
        }

        int currentIndex = scrollOffset / itemHeight;
        if (lastSelectedIndex != currentIndex) {
            lastSelectedIndex = currentIndex;
            notifyDateSelected();
        }
    }

    private void notifyDateSelected() {
        if (listener != null) {
            // 更新选择的日期
            listener.onDateSelected(getCurrentDate());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handled before passing UP to the detector: the snap started here is replaced if the
        // detector then reports a fling and onFling restarts the scroller.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onScrollFinished();
        }
        return gestureDetector.onTouchEvent(event);
    }

    // 滚动结束
    public void onScrollFinished() {
        isDragging = false;
        if (scroller.isFinished()) {
            snapToItem();
        }
        //停止嵌套滚动
        stopNestedScroll();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Marks the drag so computeScroll won't snap under the finger, stops any fling or snap,
        // and asks the parent not to take over the gesture.
        isDragging = true;
        scroller.abortAnimation();  // stops any current scrolling
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        //开始一个嵌套滚动
        startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The detector gives distance as previous minus current position, so moving the finger up
        // gives a positive distanceY and moves scrollOffset toward 0.
        int scrollDx = (int) distanceX;
        int scrollDy = (int) distanceY;

        consumedScroll[0] = 0;
        // The offset may not exceed 0. Overscroll past the base day is clamped to 0; only the
        // distance up to 0 is consumed, the rest is left to a nested parent.
        float scrolled = (scrollOffset + distanceY);
        if (scrolled < 0) {
            consumedScroll[1] = scrollDy;
            scrollOffset = (int) scrolled;
        } else {
            // E.g. scrollOffset -20 and distanceY 50: the sum 30 is not below 0, so 20 is
            // consumed, the offset becomes 0 and 30 goes to the parent as unconsumed.
            consumedScroll[1] = -scrollOffset;
            scrollOffset = 0;
        }

        // 分发 嵌套滚动
        if (dispatchNestedScroll(consumedScroll[0], consumedScroll[1], scrollDx - consumedScroll[0], scrollDy - consumedScroll[1], offsetInWindow)) {
            // When the parent moved this view, the event is shifted by the same amount so its
            // coordinates stay relative to the view.
            e2.offsetLocation(offsetInWindow[0], offsetInWindow[1]);
        }
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    // 按下后松开继续滚动
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocities are negated to match the distance sign used in onScroll; the y range from
        // -Integer.MAX_VALUE to 0 keeps the fling at or before the base day, and computeScroll
        // snaps once it stops.
        scroller.fling(0, scrollOffset,
                (int) -velocityX, (int) -velocityY,
                0, 0, -Integer.MAX_VALUE, 0);

        postInvalidate();
        return true;
    }

    /**
     * Receives the date of a newly settled row, from updateSelectedIndex or a non-smooth
     * setCurrentPos.
     */
    public static interface OnDateSelectListener {
        public void onDateSelected(Date date);
    }



    /**
     * The nested scrolling methods below forward to nestedHelper, which tracks the parent found in
     * onDown and released in onScrollFinished.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
