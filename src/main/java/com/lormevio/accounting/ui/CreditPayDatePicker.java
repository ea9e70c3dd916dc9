/*
 * Draws a vertically scrolling calendar covering every month from startDate's month through
 * endDate's month. setDateMsg supplies the range, the bill and repayment dates and the selectable
 * bounds; it must run before the first draw, since drawing reads these dates. setSelDate marks one
 * day. onDraw walks the months top to bottom, advancing the shared drawY, and records each enabled
 * day's rectangle in dayRects so that taps map back to dates for the DatePickListener. Gestures
 * drive a ScrollerCompat, and computeScroll copies its position into scrollOffset, bounded by
 * getMaxScrollY.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.DateUtils;
import com.skin.core.SkinManager;
import com.skin.core.SkinResourceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CreditPayDatePicker extends View {

    public void setOnDatePickerListener(DatePickListener datePickerListener) {
        this.listener = datePickerListener;
    }

    public interface DatePickListener {
        public void onDateSelected(Date date);
    }

    /**
     * Shared by titles, headers and days; color and size are set before each use.
     */
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int primaryTextColor;

    private int titleSize;
    private int dayTextSize;

    private int normalTextColor;
    private int weekTextColor;
    private int selectedBgColor;

    private float titleHeight;
    private float weekHeight;
    private float cellHeight;

    final int columnCount = 7;

    /**
     * Sunday first, matching getFirstWeekdayOffset, which maps Calendar.SUNDAY (1) to column 0.
     */
    final String[] weekLabels = new String[]{"日", "一", "二", "三", "四", "五", "六"};
    private int titleTextSize;

    /**
     * Scratch calendar reused by onDraw, drawDays, getMaxScrollY and countWeeks; each call resets
     * its time, and calls overwrite each other's state.
     */
    private Calendar calendar;
    private int noteTextSize;

    private float monthSpacing;

    Date startDate;//总体开始日期
    Date endDate;//总体结束日期
    Date billDate;//账单日
    Date repayDate;//还款日
    Date minDate;//可选最小日期
    Date maxDate;//可选最大日期

    Date selectedDate;

    RectF titleRect = new RectF();
    RectF weekRect = new RectF();
    RectF dayRect = new RectF();

    /**
     * Keys are the Dates of enabled days, with rectangles in view coordinates including the scroll
     * offset. Existing entries are updated in place on each draw and no entry is ever removed.
     */
    Map<Date, RectF> dayRects = new HashMap<>();
    private GestureDetectorCompat gestureDetector;

    private ScrollerCompat scroller;

    private DatePickListener listener;

    public CreditPayDatePicker(Context context) {
        super(context);
        init(context, null);
    }

    public CreditPayDatePicker(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CreditPayDatePicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        scroller = ScrollerCompat.create(context);

        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarPicker);
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;

        SkinResourceManager skinManager = SkinManager.getInstance().getResourceManager();
        int primaryColor = skinManager.getColor("skin_color_text_primary");
        int secondColor = skinManager.getColor("skin_color_text_second");
        int thirdColor = skinManager.getColor("skin_color_text_third");

        primaryColor = primaryColor == -1 ? ContextCompat.getColor(context, R.color.skin_color_text_primary) : primaryColor;
        secondColor = secondColor == -1 ? ContextCompat.getColor(context, R.color.skin_color_text_primary) : secondColor;
        thirdColor = thirdColor == -1 ? ContextCompat.getColor(context, R.color.skin_color_text_primary) : thirdColor;

        primaryTextColor = a.getColor(R.styleable.CalendarPicker_primaryTextColor, primaryColor);
        titleSize = a.getDimensionPixelSize(R.styleable.CalendarPicker_titleTextSize, res.getDimensionPixelSize(R.dimen.CalendarPickerTitleTextSize));
        dayTextSize = a.getDimensionPixelSize(R.styleable.CalendarPicker_dayTextSize, res.getDimensionPixelSize(R.dimen.CalendarPickerDayTextSize));
        normalTextColor = a.getColor(R.styleable.CalendarPicker_normalTextColor, primaryColor);
        weekTextColor = a.getColor(R.styleable.CalendarPicker_weekTextColor, secondColor);
        selectedBgColor = a.getColor(R.styleable.CalendarPicker_selectedBgColor, thirdColor);//CreditPayDatePicker 圆的颜色
        // Title, week header and day rows all use the same 40 dp height.
        titleHeight = weekHeight = cellHeight = (int) (40 * density);
        titleTextSize = (int) (18 * density);
        noteTextSize = (int) (10 * density);
        monthSpacing = 60 * density;
        // Day Dates built from this calendar are compared by equals against billDate, repayDate
        // and selectedDate, so those must carry the same time of day.
        calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);
        a.recycle();
    }

    public void setDateMsg(Date startDate, Date endDate, Date billDate, Date repayDate, Date minDate, Date maxDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.billDate = billDate;
        this.repayDate = repayDate;
        this.minDate = minDate;
        this.maxDate = maxDate;
        invalidate();
    }

    public void setSelDate(Date selectDate) {
        selectedDate = selectDate;
        invalidate();
    }

    /**
     * Counts calendar months inclusively, e.g. November of one year to February of the next: 1 *
     * 12 + (1 - 10) + 1 = 4. A null endDate means a single month.
     */
    private int getMonthCount() {
        if (endDate == null) {
            return 1;
        }
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(startDate);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(endDate);
        int cha_year = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
        int cha_month = endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
        return cha_year * 12 + cha_month + 1;
    }

    /**
     * Top of the next row to draw; each drawing helper adds the height it used.
     */
    float drawY;

    private float scrollOffset;

    @Override
    protected void onDraw(Canvas canvas) {
        // Content starts above the view top by the scroll offset.
        drawY = -scrollOffset;
        int monthCount = getMonthCount();
        for (int i = 0; i < monthCount; i++) {
            // The first month comes from startDate, the last from endDate, and the middle ones are
            // offset i months from the first day of startDate's month. With one month, only this
            // branch runs.
            if (i == 0) {
                calendar.setTime(startDate);
                drawMonth(canvas, calendar);
            } else if (i == monthCount - 1) {
                drawY += monthSpacing;
                calendar.setTime(endDate);
                drawMonth(canvas, calendar);
            } else {
                drawY += monthSpacing;
                calendar.setTime(startDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, i);
                drawMonth(canvas, calendar);
            }
        }
    }

    /**
     * Order matters because each helper advances drawY past its own rows.
     */
    private void drawMonth(Canvas canvas, Calendar calendar) {
        drawMonthTitle(canvas, calendar);
        drawWeekHeader(canvas);
        drawDays(canvas, calendar);
    }

    private void drawMonthTitle(Canvas canvas, Calendar calendar) {
        titleRect.set(0, drawY, getWidth(), drawY + titleHeight);
        textPaint.setTextSize(titleTextSize);
        textPaint.setColor(normalTextColor);
        drawCenteredText(DateUtils.formatDate(calendar.getTime(), "yyyy年MM月"), canvas, titleRect, textPaint);
        drawY += titleHeight;
    }

    private void drawWeekHeader(Canvas canvas) {
        // Integer division of the width by 7 happens before the float conversion, so cells are
        // whole pixels and leftover pixels stay at the right.
        float tempCellWidth = getWidth() / columnCount;
        float tempCellHeight = cellHeight;
        textPaint.setTextSize(dayTextSize);
        textPaint.setColor(weekTextColor);
        for (int i = 0; i < weekLabels.length; i++) {
            weekRect.set(i * tempCellWidth, drawY, (i + 1) * tempCellWidth, drawY + tempCellHeight);
            drawCenteredText(weekLabels[i], canvas, weekRect, textPaint);
        }
        drawY += weekHeight;
    }

    private void drawDays(Canvas canvas, Calendar calendar) {
        float tempCellWidth = getWidth() / columnCount;
        float tempCellHeight = cellHeight;

        // Number of days in the month being drawn.
        final int totalCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Also moves the calendar to day 1; the result runs from 0 for Sunday to 6 for Saturday.
        int clomunIndex = getFirstWeekdayOffset(calendar);

        for (int i = 1; i <= totalCount; i++) {
            dayRect.set(clomunIndex * tempCellWidth, drawY, (clomunIndex + 1) * tempCellWidth, drawY + tempCellHeight);
            clomunIndex += 1;
            calendar.set(Calendar.DAY_OF_MONTH, i);
            Date date = calendar.getTime();
            // Disabled days get the week color and still show a bill or repay note, but no
            // rectangle is stored for them, so taps on them are ignored.
            if(isDateDisabled(date)) {
                textPaint.setColor(weekTextColor);
                if (isBillDate(date)) {
                    textPaint.setColor(weekTextColor);
                    drawBottomText("账单日", canvas, dayRect, textPaint);
                } else if (isRepayDate(date)) {
                    textPaint.setColor(weekTextColor);
                    drawBottomText("还款日", canvas, dayRect, textPaint);
                }
            }else {
                if (isBillDate(date)) {
                    textPaint.setColor(normalTextColor);
                    drawBottomText("账单日", canvas, dayRect, textPaint);
                } else if (isRepayDate(date)) {
                    textPaint.setColor(normalTextColor);
                    drawBottomText("还款日", canvas, dayRect, textPaint);
                } else {
                    textPaint.setColor(normalTextColor);
                }
                // The circle radius is a third of the smaller cell side. The copied paint keeps
                // the fill color off the shared paint, and the number is then drawn in white on
                // top.
                if(selectedDate != null && selectedDate.equals(date)){
                    Paint paint = new Paint(textPaint);
                    paint.setColor(selectedBgColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(dayRect.centerX(),dayRect.centerY(),Math.min(dayRect.width(),dayRect.height())/3,paint);
                    textPaint.setColor(Color.WHITE);
                }
                // dayRect is reused for every cell, so the map needs its own copy.
                if (!dayRects.containsKey(date)) {
                    RectF rect = new RectF(dayRect);
                    dayRects.put(date, rect);
                } else {
                    dayRects.get(date).set(dayRect);
                }
            }
            drawCenteredText(String.valueOf(i), canvas, dayRect, textPaint);

            // After Saturday the row wraps. drawY is not advanced after the last day, so it stays
            // at the top of the month's last row and onDraw's monthSpacing covers that row plus
            // the gap.
            if (clomunIndex > 6) {
                clomunIndex = 0;
                if(i != totalCount) {
                    drawY += cellHeight;
                }
            }
        }
    }

    /**
     * Disabled if before minDate, after maxDate or after today's date with its time cleared;
     * minDate and maxDate must be non-null.
     */
    private boolean isDateDisabled(Date date){
        Calendar tempCalendar = Calendar.getInstance();
        DateUtils.clearTime(tempCalendar);
        return date.before(minDate) || date.after(maxDate) || date.after(tempCalendar.getTime());
    }

    private boolean isBillDate(Date date) {
        return billDate.equals(date);
    }

    private boolean isRepayDate(Date date) {
        return repayDate.equals(date);
    }

    /**
     * Side effect: leaves the calendar on day 1 of its month.
     */
    private int getFirstWeekdayOffset(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Sums title, header and week rows for each month, plus monthSpacing for every month after the
     * first and two extra rows for the last. The view height is then subtracted, with a floor of
     * 0. This also resets the shared calendar.
     */
    private float getMaxScrollY() {
        int monthCount = getMonthCount();
        float thisDrawY = 0;
        for (int i = 0; i < monthCount; i++) {
            thisDrawY += titleHeight;
            thisDrawY += weekHeight;
            if (i == 0) {
                int weekCount = countWeeks(startDate);
                thisDrawY += weekCount * cellHeight;
            } else if (i == monthCount - 1) {
                thisDrawY += monthSpacing;
                int weekCount = countWeeks(endDate);
                thisDrawY += weekCount * cellHeight;
                thisDrawY += cellHeight * 2;
            } else {
                thisDrawY += monthSpacing;
                calendar.setTime(startDate);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.add(Calendar.MONTH, i);
                int countWeeks = countWeeks(calendar.getTime());
                thisDrawY += cellHeight * countWeeks;
            }
        }
        float contentHeight = getMeasuredHeight();
        if (thisDrawY > contentHeight) {
            return thisDrawY - contentHeight;
        } else {
            return 0;
        }
    }

    /**
     * Each "-= -1" adds one. A 28-day month starting on Sunday wraps after days 7, 15 and 23,
     * giving 4 rows.
     */
    private int countWeeks(Date date) {
        //为固定7行还是按实际的来算
        int rowCount = 1;
        calendar.setTime(date);
        int columnIndex = getFirstWeekdayOffset(calendar);
        final int totalCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 1; i <= totalCount; i++) {
            if (columnIndex > 6) {
                columnIndex = 0;
                if (i != totalCount)
                    rowCount -= -1;
            } else {
                columnIndex -= -1;
            }
        }
        return rowCount;
    }


    protected void drawCenteredText(String text, Canvas canvas, RectF rect, Paint textPaint) {
        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // FontMetrics.top is negative, so this centres the glyph box vertically; horizontal
            // centring comes from the CENTER alignment set in init.
            float y = rect.top + (rect.bottom - rect.top - metrics.bottom + metrics.top) / 2 - metrics.top;
            canvas.drawText(text, rect.centerX(), y, textPaint);
        }
    }

    /**
     * The baseline sits on the cell's bottom edge; the copied paint keeps the smaller note size
     * off the shared paint.
     */
    protected void drawBottomText(String text, Canvas canvas, RectF rect, Paint textPaint) {
        if (!TextUtils.isEmpty(text)) {
            Paint tempPaint = new Paint(textPaint);
            tempPaint.setTextSize(noteTextSize);
            canvas.drawText(text, rect.centerX(), rect.bottom, tempPaint);
        }
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here lets the detector go on to deliver taps, scrolls and flings for
            // the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            final float touchX = e.getX();
            final float touchY = e.getY();

            Date selectedDate = null;
            for (Map.Entry<Date, RectF> rect : dayRects.entrySet()) {
                if (touchX >= rect.getValue().left && touchX <= rect.getValue().right && touchY >= rect.getValue().top && touchY <= rect.getValue().bottom) {
                    selectedDate = rect.getKey();
                    break;
                }
            }
            if (selectedDate != null && listener != null) {
                listener.onDateSelected(selectedDate);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A zero-duration scroll, so the next computeScroll jumps straight to offset +
            // distanceY; dragging the finger up gives a positive distance and a larger offset.
            scroller.startScroll(0, (int) scrollOffset, 0, (int) distanceY, 0);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The velocity is negated so that an upward fling, which has negative velocity,
            // increases the offset; the range is 0 to getMaxScrollY.
            scroller.fling(0, (int) scrollOffset, 0, - ((int) velocityY), 0, 0, 0, (int) getMaxScrollY());
            postInvalidate();
            return true;
        }

    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, whose return value decides whether the event is
        // consumed.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Offsets above the maximum are held at it and negative ones at 0; in both cases the
            // method returns before requesting another frame.
            scrollOffset = scroller.getCurrY();
            float maxScrollY = getMaxScrollY();
            if (scrollOffset > 0) {
                if (Math.abs(scrollOffset) > maxScrollY) {
                    scrollOffset = maxScrollY;
                    return;
                }
            } else if (scrollOffset < 0) {
                scrollOffset = 0;
                return;
            }
            postInvalidate();
        }
    }
}
