/*
 * Draws a month calendar as a seven-by-seven grid: one weekday header row plus six week rows, with
 * each month recorded into a Picture. refreshPictures records the previous, current and next month
 * around showMonth. onDraw lays those three side by side, shifted by scrollX, so drags, flings and
 * PageScroller animations slide between them until moveMonth advances showMonth and records them
 * again. Taps are mapped back to a date, stored in userPickedDate and reported through
 * CalendarListener. Inside a CollapsingToolbarLayout the content is shifted up so the picked row
 * stays visible, and applySkin recolors the view.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.lormevio.accounting.R;
import com.skin.core.SkinConfig;
import com.skin.core.observer.SkinObserver;

import java.util.Calendar;
import java.util.Date;

/**
 * 自定义日期选择器，可联动支持账本账套的月流水或日收支信息的显示。
 */
public class CalendarPicker extends View implements SkinObserver {
    /**
     * Shared by header text, day numbers and divider lines, so every draw step sets its size and
     * color first instead of relying on a previous one.
     */
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every cell drawn in renderMonth and drawCenteredText, so no Rect is allocated per
     * cell.
     */
    private Rect cellRect = new Rect();

    private PageScroller scroller = new PageScroller();
    /**
     * The three recorded months. onDraw draws nothing until all three are non-null, and that needs
     * a non-zero view size.
     */
    private Picture prevPicture, currentPicture, nextPicture;
    /**
     * Horizontal drag offset in pixels: positive moves toward the next month, negative toward the
     * previous one; once it reaches plus or minus the width, moveMonth resets it to 0.
     */
    private int scrollX;
    /**
     * Set to the first day of a month by setShowMonth and then moved only by whole months, so it
     * identifies the displayed month.
     */
    private Calendar showMonth = Calendar.getInstance();
    private Calendar userPickedDate = Calendar.getInstance();
    /**
     * Captured when the view is created and never reassigned in this class, so future-day checks
     * compare against that date.
     */
    private Calendar today = Calendar.getInstance();

    private int titleColor, dayColor, todayColor, dividerColor, disabledColor;
    private int titleTextSize, dayTextSize, pickedInset;
    private Drawable pickedDrawable;
    /**
     * Grid row (1 to 6) of the picked date, taken from the last render of a month that contains
     * it; otherwise it keeps its old value. Used for the collapse shift and for taps on the top
     * row.
     */
    private int lastRow = -1;

    /**
     * Also used as the row count: height divided by seven gives the header row plus six week rows,
     * and index math converts day offsets to row and column.
     */
    final int columnCount = 7;
    final String[] weekdayLabels = new String[]{"日", "一", "二", "三", "四", "五", "六"};

    // 是否禁用未来时间的点击
    private boolean disableFutureDays = true, showNextMonthDays = true, showPrevMonthDays = true;

    private CalendarListener calendarListener;

    private GestureDetectorCompat gestureDetector;

    /**
     * Starts as the title text size; onMeasure either derives it from an exact height or uses it
     * to compute the height.
     */
    private int rowHeight;
    /**
     * Top from the last layout pass; getScrollOffset measures how far the view has been moved from
     * it since.
     */
    private int layoutTop;

    private boolean showMonthDayAccountDots = false, canCollapse = true;
    /**
     * Keyed by year*100+month with month 1 to 12, so March 2024 becomes 202403; each value maps a
     * day of the month to whether that day has entries.
     */
    private SparseArray<SparseBooleanArray> monthAccounts = new SparseArray<>();
    private Drawable accountDotDrawable;
    /**
     * Holds the square bounds of the picked-day background for the cell being drawn.
     */
    private Rect dotRect = new Rect();

    public CalendarPicker(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CalendarPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CalendarPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CalendarPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Forces a software layer so the Pictures replayed in onDraw are drawn on a software
            // canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Centered alignment lets drawCenteredText pass the cell's centerX directly as the x
        // coordinate.
        textPaint.setTextAlign(Paint.Align.CENTER);

        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        // The numeric indices below are positions in R.styleable.CalendarPicker; each read falls
        // back to a resource value or a color when the attribute is absent.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CalendarPicker);

        Resources resources = context.getResources();
        titleColor = attributes.getColor(1, ContextCompat.getColor(context, R.color.skin_color_text_primary));
        titleTextSize = attributes.getDimensionPixelSize(0, resources
                .getDimensionPixelSize(R.dimen.CalendarPickerTitleTextSize));

        dayTextSize = attributes.getDimensionPixelSize(2, resources
                .getDimensionPixelSize(R.dimen.CalendarPickerDayTextSize));

        dayColor = attributes.getColor(3, ContextCompat.getColor(context, R.color.skin_color_text_primary));
        dividerColor = attributes.getColor(4, ContextCompat.getColor(context, R.color.skin_color_divider));
        todayColor = attributes.getColor(6, Color.WHITE);

        disabledColor = ContextCompat.getColor(context, R.color.skin_color_text_third);

        pickedDrawable = attributes.getDrawable(5);
        pickedInset = attributes.getDimensionPixelSize(7, 0);
        // Only the picked background has a fallback; accountDotDrawable stays null when attribute
        // 9 is unset, and renderMonth then skips the dots.
        if (pickedDrawable == null) {
            pickedDrawable = ContextCompat.getDrawable(context, R.drawable.skin_bg_calendar_day_picked);
        }

        accountDotDrawable = attributes.getDrawable(9);
        // Provisional value only; onMeasure replaces it when the height is exact.
        rowHeight = attributes.getDimensionPixelSize(8, titleTextSize);

        attributes.recycle();
    }

    /**
     * Each color is applied only when config.getColor returns something other than -1, which is
     * read as "no value"; the picked drawable is replaced only when non-null. Only invalidate is
     * called, so the recorded Pictures keep their old colors until the next refreshPictures.
     */
    @Override
    public void applySkin(SkinConfig config) {
        int newTitleColor = config.getColor("skin_color_text_primary");
        int newDayColor = config.getColor("skin_color_text_primary");
        int newDividerColor = config.getColor("skin_color_text_second");
        int newDisabledColor = config.getColor("skin_color_text_third");
        int newTodayColor = config.getColor("skin_color_text_primary");

        if (newTitleColor != -1) {
            titleColor = newTitleColor;
        }

        if (newDayColor != -1) {
            dayColor = newDayColor;
        }

        if (newDividerColor != -1) {
            dividerColor = newDividerColor;
        }

        if (newDisabledColor != -1) {
            disabledColor = newDisabledColor;
        }

        if (newTodayColor != -1) {
            todayColor = newTodayColor;
        }

        Drawable selectedDrawable = config.getDrawable("skin_bg_calendar_day_picked");
        if (selectedDrawable != null) {
            pickedDrawable = selectedDrawable;
        }

        invalidate();
    }

    /**
     * 设置月流水信息
     *
     * @param year     年
     * @param month    月份（1-12）
     * @param accounts 月流水信息
     */
    public void setMonthAccounts(int year, int month, SparseBooleanArray accounts) {
        // Uses the same key that renderMonth builds from its 0-based month plus one.
        monthAccounts.put(year * 100 + month, accounts);
        // Records again only when dots are visible; otherwise the data is used at the next render.
        if (showMonthDayAccountDots) {
            refreshPictures();
        }
    }

    /**
     * 设置显示的月份
     *
     * @param year  年
     * @param month 月（1-12）
     */
    public void setShowMonth(int year, int month) {
        // Converts to Calendar's 0-based month and pins the day to 1, so setShowMonth(2024, 3)
        // stores March 1, 2024 (MONTH 2).
        showMonth.set(year, month - 1, 1);
        refreshPictures();
        if (calendarListener != null) {
            calendarListener.onMonthChanged(year, month);
        }
    }

    /**
     * 设置用户手动选择的日期
     *
     * @param date    选中的日期
     * @param seekDay {@code true} 同时回到选中日期所在的月；{@code false} 只设置选中日期，显示月不变
     */
    public void setUserPickedDate(Date date, boolean seekDay) {
        userPickedDate.setTime(date);
        // With seekDay, setShowMonth already reports onMonthChanged for the new month; the
        // listener block below then reports the picked date's month and day again, whichever
        // branch ran.
        if (seekDay) {
            setShowMonth(userPickedDate.get(Calendar.YEAR), userPickedDate.get(Calendar.MONTH) + 1);
        } else {
            refreshPictures();
        }
        if (calendarListener != null) {
            calendarListener.onMonthChanged(userPickedDate.get(Calendar.YEAR), userPickedDate.get(Calendar.MONTH) + 1);
            calendarListener.onDaySelected(userPickedDate.get(Calendar.YEAR), userPickedDate.get(Calendar.MONTH) + 1, userPickedDate.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * 设置日期中是否显示账本账套对应日流水点，性能问题：如果要显示，最好先设置好月流水集合数据{@link #setMonthAccounts(int,
     * int, SparseBooleanArray)}，再调用此方法
     *
     * @param showMonthDayAccountDots 是否显示日流水点
     */
    public void setShowMonthDayAccountDots(boolean showMonthDayAccountDots) {
        this.showMonthDayAccountDots = showMonthDayAccountDots;
        // Records again even when the flag is unchanged, unlike the other setters.
        refreshPictures();
    }

    /**
     * 显示上一个月
     */
    public void showPreviousMonth() {
        // Only starts the animation; showMonth changes when the animation reaches full width and
        // PageScroller calls moveMonth.
        scroller.startScroll(PageScroller.SCROLL_DIRECTION_PREVIOUS);
    }

    /**
     * 显示下一个月
     */
    public void showNextMonth() {
        scroller.startScroll(PageScroller.SCROLL_DIRECTION_NEXT);
    }

    /**
     * @return 当前显示月份
     */
    public Calendar getCurrentShowMonth() {
        // Returns a new Calendar, so callers cannot change the displayed month through it.
        Calendar result = Calendar.getInstance();
        result.setTime(showMonth.getTime());
        return result;
    }

    /**
     * 获取当前选中日期
     */
    public Calendar getUserPickedDate() {
        Calendar result = Calendar.getInstance();
        result.setTime(userPickedDate.getTime());
        return result;
    }

    /**
     * 是否允许选择今天之后的日子，默认{@code true} 不允许
     */
    public void setDisableFutureDays(boolean disableFutureDays) {
        // Records the months again only on an actual change, because renderMonth reads this flag
        // for colors and taps.
        if (this.disableFutureDays != disableFutureDays) {
            this.disableFutureDays = disableFutureDays;
            refreshPictures();
        }
    }

    /**
     * 是否显示和日历有关的下个月的日子
     */
    public void setShowNextMonthDays(boolean showNextMonthDays) {
        if (this.showNextMonthDays != showNextMonthDays) {
            this.showNextMonthDays = showNextMonthDays;
            refreshPictures();
        }
    }

    /**
     * 是否显示和日历有关的上个月的日子
     */
    public void setShowPrevMonthDays(boolean show) {
        if (showPrevMonthDays != show) {
            showPrevMonthDays = show;
            refreshPictures();
        }
    }

    /**
     * 设置日历组件监听事件
     */
    public void setCalendarListener(CalendarListener listener) {
        calendarListener = listener;
    }

    /**
     * Takes a 0-based month. Returns null before the view has a size or in the layout editor, and
     * refreshPictures stores that null unchanged.
     */
    private Picture renderMonth(int year, int month) {
        Picture picture = null;
        if (getWidth() > 0 && getHeight() > 0 && !isInEditMode()) {
            Calendar monthCalendar = Calendar.getInstance();
            monthCalendar.set(year, month, 1);

            picture = new Picture();
            Canvas canvas = picture.beginRecording(getWidth(), getHeight());
            // Height is also divided by seven: row 0 holds the weekday labels and rows 1 to 6 hold
            // the weeks.
            int cellWidth = getWidth() / columnCount;
            int cellHeight = getHeight() / columnCount;

            textPaint.setTextSize(titleTextSize);
            textPaint.setColor(titleColor);
            for (int i = 0; i < weekdayLabels.length; i++) {
                cellRect.set(i * cellWidth, 0, (i + 1) * cellWidth, cellHeight);
                drawCenteredText(weekdayLabels[i], canvas, cellRect, textPaint);
            }

            textPaint.setTextSize(dayTextSize);
            int availableDays = 0;

            // month + 1 turns the 0-based month back into the map key; March 2024 arrives as month
            // 2 and looks up 202403.
            boolean showDayDots = showMonthDayAccountDots && monthAccounts.get(year * 100 + month + 1) != null;
            SparseBooleanArray dayOfMonthAccounts = showDayDots ? monthAccounts.get(year * 100 + month + 1) : null;
            // fill prev month days
            int firstColumn = monthCalendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (firstColumn > 0 && showPrevMonthDays) {
                textPaint.setColor(dividerColor);
                // Steps back firstColumn days to fill the leading cells; the loop then advances
                // back to the 1st, which the while loop below needs. When this block is skipped,
                // the calendar is already on the 1st.
                monthCalendar.add(Calendar.DATE, -firstColumn);
                for (int i = 0; i < firstColumn; i++) {
                    cellRect.set(i * cellWidth, cellHeight, (i + 1) * cellWidth, cellHeight * 2);
                    drawCenteredText(String.valueOf(monthCalendar.get(Calendar.DAY_OF_MONTH)), canvas, cellRect, textPaint);
                    monthCalendar.add(Calendar.DATE, 1);
                }

            }

            // fill current month days
            while (monthCalendar.get(Calendar.MONTH) == month) {
                availableDays++;
                boolean isFutureDate = compareDays(monthCalendar, today) > 0;
                boolean isToday = compareDays(monthCalendar, today) == 0;
                // A picked date in the future is never highlighted.
                boolean isUserPicked = !isFutureDate && isSameDay(monthCalendar, userPickedDate);
                // For a month starting on Wednesday (firstColumn 3), day 1 gives offset 3, so row
                // 1 and column 3; day 5 gives offset 7, so row 2 and column 0.
                int row = (monthCalendar.get(Calendar.DAY_OF_MONTH) + firstColumn - 1) / columnCount + 1;
                int column = (monthCalendar.get(Calendar.DAY_OF_MONTH) + firstColumn - 1) % columnCount;
                cellRect.set(column * cellWidth, row * cellHeight, (column + 1) * cellWidth, (row + 1) * cellHeight);
                if (isUserPicked) {
                    // Stored for onDraw's collapse shift and for top-row taps in onSingleTapUp.
                    lastRow = row;
                    // Half of the cell's shorter side minus the inset; for a 100x80 cell with
                    // inset 4 this is 36, giving a 72-pixel square.
                    int width = Math.min(cellRect.width(), cellRect.height()) / 2 - pickedInset;
                    dotRect.set(cellRect.centerX() - width, cellRect.centerY() - width, cellRect.centerX() + width, cellRect
                            .centerY() + width);
                    if (showMonthDayAccountDots) {
                        // In dots mode only a picked today gets the full background; other picked
                        // days get alpha 0x33. Alpha is restored to 0xff because the same drawable
                        // is reused for later cells and renders.
                        if (isToday) {
                            pickedDrawable.setBounds(dotRect);
                            pickedDrawable.draw(canvas);
                        } else {
                            pickedDrawable.setBounds(dotRect);
                            pickedDrawable.setAlpha(0x33);
                            pickedDrawable.draw(canvas);
                            pickedDrawable.setAlpha(0xff);
                        }
                    } else {
                        pickedDrawable.setBounds(dotRect);
                        pickedDrawable.draw(canvas);
                    }
                }

                // Picked days are white if also today, else todayColor. Future days use
                // dividerColor when disabled, else the normal dayColor. Past days and today use
                // the normal color, except today in dots mode, which uses disabledColor. The local
                // variable shadows the field, hence the qualified field references.
                int dayColor = isUserPicked ? isToday ? Color.WHITE : todayColor
                        : isFutureDate ? disableFutureDays ? CalendarPicker.this.dividerColor : CalendarPicker.this.dayColor
                        : showMonthDayAccountDots && isToday ? disabledColor : CalendarPicker.this.dayColor;
                textPaint.setColor(dayColor);
                drawCenteredText(String.valueOf(monthCalendar.get(Calendar.DAY_OF_MONTH)), canvas, cellRect, textPaint);

                // dayOfMonthAccounts is non-null whenever showDayDots is true, so the lookup only
                // runs with data present; days missing from the map count as false.
                if (!isFutureDate && showDayDots && accountDotDrawable != null
                        && dayOfMonthAccounts.get(monthCalendar.get(Calendar.DAY_OF_MONTH), false)) {
                    // With dayTextSize 36 the radius is 12, so the dot spans 24 pixels, centered
                    // horizontally, ending 5 pixels above the cell bottom.
                    int dotRadius = dayTextSize / 3;
                    accountDotDrawable.setBounds(cellRect.centerX() - dotRadius, cellRect.bottom - dotRadius * 2 - 5, cellRect
                            .centerX() + dotRadius, cellRect.bottom - 5);
                    // The dot is tinted white on a picked today so it shows on the full
                    // background; the filter is cleared because the drawable is shared.
                    if (isToday && isUserPicked) {
                        accountDotDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        accountDotDrawable.draw(canvas);
                        accountDotDrawable.setColorFilter(null);
                    } else {
                        accountDotDrawable.draw(canvas);
                    }
                }

                monthCalendar.add(Calendar.DATE, 1);
            }

            // fill next month days
            if (showNextMonthDays) {
                textPaint.setColor(dividerColor);
                // Starts at the first cell after the month's last day, firstColumn +
                // availableDays.
                for (int day = firstColumn + availableDays; day < columnCount * columnCount; day++) {
                    int row = day / columnCount + 1;
                    int column = day % columnCount;
                    cellRect.set((column - 1) * cellWidth, row * cellHeight, column * cellWidth, (row + 1) * cellHeight);
                    cellRect.set(column * cellWidth, row * cellHeight, (column + 1) * cellWidth, (row + 1) * cellHeight);

                    drawCenteredText(String.valueOf(monthCalendar.get(Calendar.DAY_OF_MONTH)), canvas, cellRect, textPaint);
                    monthCalendar.add(Calendar.DATE, 1);
                }
            }
            // Recording must end before the Picture is drawn in onDraw.
            picture.endRecording();
        }
        return picture;
    }

    /**
     * Compares calendar fields only, so the time of day never affects the result.
     */
    private boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns -1, 0 or 1 by comparing year, then month, then day; the time of day is ignored. Both
     * renderMonth and onSingleTapUp use it against today.
     */
    private int compareDays(Calendar c1, Calendar c2) {
        int result = 0;
        if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) {
            result = 1;
        } else if (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR)) {
            result = -1;
        } else if (c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH)) {
            result = 1;
        } else if (c1.get(Calendar.MONTH) < c2.get(Calendar.MONTH)) {
            result = -1;
        } else if (c1.get(Calendar.DAY_OF_MONTH) > c2.get(Calendar.DAY_OF_MONTH)) {
            result = 1;
        } else if (c1.get(Calendar.DAY_OF_MONTH) < c2.get(Calendar.DAY_OF_MONTH)) {
            result = -1;

        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first point at which renderMonth can produce Pictures; earlier refreshPictures calls
        // store nulls.
        refreshPictures();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() != 0 && getHeight() != 0 && nextPicture != null && currentPicture != null && prevPicture != null) {
            // The local copy keeps one value for all three translations in this frame.
            int scrollX = this.scrollX;
            int w = getWidth(), h = getHeight();
            float scrollOffset = getScrollOffset();
            // Shifts content up in proportion to the picked row, so an offset of 150 with lastRow
            // 4 moves it up by 100 pixels.
            float offsetY = scrollOffset > 0 ? -scrollOffset * lastRow / (columnCount - 1) : 0;
            canvas.save();
            // Places the previous month at -w-scrollX, the current one at -scrollX and the next at
            // w-scrollX; with w 1080 and scrollX 300 the current month starts at -300 and the next
            // at 780.
            canvas.translate(-scrollX - w, offsetY);
            prevPicture.draw(canvas);
            textPaint.setColor(dividerColor);
            // Each line sits on the right edge of the picture just drawn, separating it from the
            // following month.
            canvas.drawLine(w, 0, w, h, textPaint);
            canvas.translate(w, 0);
            currentPicture.draw(canvas);
            textPaint.setColor(dividerColor);
            canvas.drawLine(w, 0, w, h, textPaint);
            canvas.translate(w, 0);
            nextPicture.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Called for each drag step; crossing a full width commits the month change, anything less
     * just redraws.
     */
    private void handleScroll() {
        int width = getWidth();
        if (scrollX <= -width) {
            moveMonth(-1);
        } else if (scrollX >= width) {
            moveMonth(1);
        } else {
            invalidate();
        }
    }

    /**
     * showMonth moves first because refreshPictures records around it; scrollX returns to 0
     * because the neighbour is now the centered picture.
     */
    private void moveMonth(int offset) {
        showMonth.add(Calendar.MONTH, offset);
        refreshPictures();
        scrollX = 0;
        invalidate();
        if (calendarListener != null) {
            calendarListener.onMonthChanged(showMonth.get(Calendar.YEAR), showMonth.get(Calendar.MONTH) + 1);
        }
    }

    private void refreshPictures() {
        // Works on a copy so showMonth is untouched; Calendar's 0-based MONTH is passed straight
        // to renderMonth.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(showMonth.getTime());
        calendar.add(Calendar.MONTH, -1);
        Picture prev = renderMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        calendar.add(Calendar.MONTH, 1);
        Picture current = renderMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        calendar.add(Calendar.MONTH, 1);
        Picture next = renderMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
        // The fields are assigned only after all three renders are done, so onDraw never mixes old
        // and new pictures.
        prevPicture = prev;
        currentPicture = current;
        nextPicture = next;
        invalidate();
    }

    /**
     * Computes a baseline that centers the font's full height in the rect. For top 100, height 80
     * and metrics top -40 and bottom 10: (80-10-40)/2 = 15, plus 40, gives a baseline of 155.
     * Empty text is skipped.
     */
    protected void drawCenteredText(String text, Canvas canvas, Rect rect, Paint paint) {
        if (!TextUtils.isEmpty(text)) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            canvas.drawText(
                    text,
                    rect.centerX(),
                    rect.top + (rect.bottom - rect.top - fontMetrics.bottom + fontMetrics.top) / (float) 2 - fontMetrics.top,
                    paint
            );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // settleScroll runs before the detector sees the UP event, so a fling detected on that
        // same event restarts the scroller in the fling's direction.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            settleScroll();
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * With width 1080, half is 540: scrollX 600 settles to the next month, -700 to the previous
     * one, and 300 slides back to 0.
     */
    private void settleScroll() {
        if (scrollX != 0) {
            int halfWidth = getWidth() / 2;
            int direction = PageScroller.SCROLL_DIRECTION_CURRENT;
            if (scrollX < -halfWidth) {
                direction = PageScroller.SCROLL_DIRECTION_PREVIOUS;
            } else if (scrollX > halfWidth) {
                direction = PageScroller.SCROLL_DIRECTION_NEXT;
            }
            scroller.startScroll(direction);
        }
    }

    /**
     * Gesture state lives here: hasDirection locks the drag axis from the first onScroll of each
     * gesture.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        boolean hasDirection = false;
        boolean horizontalScroll = true;
        private Calendar dayCalendar = Calendar.getInstance();

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops any animation, freezing scrollX where it is. The parent is kept from
            // intercepting until the axis is known, and returning true lets later events arrive.
            scroller.stopScroll();
            hasDirection = false;
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!hasDirection) {
                // The first scroll event decides the axis; a vertical drag hands interception back
                // to the parent, so this view then ignores the gesture.
                horizontalScroll = Math.abs(distanceY) < Math.abs(distanceX);
                hasDirection = true;
                getParent().requestDisallowInterceptTouchEvent(horizontalScroll);
            }

            if (horizontalScroll) {
                // distanceX is positive when the finger moves left, so scrollX grows toward the
                // next month.
                scrollX += distanceX;
                handleScroll();
            }
            return horizontalScroll;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!horizontalScroll) {
                return false;
            }

            // A negative velocityX means a leftward swipe, which goes to the next month.
            scroller.startScroll(velocityX < 0 ? PageScroller.SCROLL_DIRECTION_NEXT : PageScroller.SCROLL_DIRECTION_PREVIOUS);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float offset = getScrollOffset();
            // Taps are ignored while the view is partly collapsed; they are accepted when fully
            // expanded or collapsed down to one row.
            if (offset > 0 && offset < getHeight() - (rowHeight + getPaddingTop() + getPaddingBottom())) {
                return false;
            }

            int cellWidth = getWidth() / columnCount;
            int cellHeight = getHeight() / columnCount;
            int clickColumn = (int) (e.getX() / cellWidth);
            int clickRow = (int) (e.getY() / cellHeight);
            // When expanded, the top row is the weekday header and is ignored; when collapsed, the
            // picked row is shifted to the top, so the tap maps to lastRow.
            if (clickRow == 0) {
                if (offset == 0) {
                    return false;
                }
                clickRow = lastRow;
            }
            // Drops the header row, so a tap in grid row 2, column 0 gives clickDay 8, the eighth
            // day cell counted from the month's first column.
            clickRow -= 1;

            int clickDay = clickRow * columnCount + clickColumn + 1;
            dayCalendar.set(showMonth.get(Calendar.YEAR), showMonth.get(Calendar.MONTH), 1);
            int firstColumn = dayCalendar.get(Calendar.DAY_OF_WEEK) - 1;

            // Rolling back one day from the 1st wraps within the same month, giving its last day
            // (31 for March) without changing MONTH.
            dayCalendar.roll(Calendar.DAY_OF_MONTH, -1);
            int lastDayOfMonth = dayCalendar.get(Calendar.DAY_OF_MONTH);
            // Cells before the 1st or after the last day hold numbers from the neighbouring
            // months; tapping them does nothing.
            if (clickDay <= firstColumn || clickDay > lastDayOfMonth + firstColumn) {
                return false;
            }

            dayCalendar.set(Calendar.DAY_OF_MONTH, 1);
            // Turns the cell index into a date: with firstColumn 3, clickDay 8 becomes day 5.
            dayCalendar.add(Calendar.DATE, clickDay - firstColumn - 1);
            if (disableFutureDays && compareDays(dayCalendar, today) > 0) {
                return false;
            }

            // onMonthChanged is not called here because showMonth does not change.
            userPickedDate.setTime(dayCalendar.getTime());
            refreshPictures();
            if (calendarListener != null) {
                calendarListener.onDaySelected(
                        userPickedDate.get(Calendar.YEAR),
                        userPickedDate.get(Calendar.MONTH) + 1,
                        userPickedDate.get(Calendar.DAY_OF_MONTH)
                );
            }
            return true;
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An exact height of 700 gives rowHeight 100; otherwise the height is seven times
        // rowHeight.
        if (heightMode == MeasureSpec.EXACTLY) {
            rowHeight = heightSize / columnCount;
        } else {
            heightSize = rowHeight * columnCount;
        }

        int desiredWidth = widthSize;
        // Any width that is not exact is replaced by the full screen width.
        if (widthMode != MeasureSpec.EXACTLY) {
            desiredWidth = getResources().getDisplayMetrics().widthPixels;
        }

        setMeasuredDimension(desiredWidth, heightSize);
        // The parent's minimum height becomes one row plus padding, the height left when the
        // calendar collapses.
        if (getParent() != null) {
            ((ViewGroup) getParent()).setMinimumHeight(getPaddingTop() + rowHeight + getPaddingBottom());
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout resets the reference point; later offsets applied by the parent show up as a
        // difference from getTop().
        layoutTop = t;
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        // A parent offset changes getScrollOffset, so redrawing applies the new vertical shift;
        // skipped when canCollapse is false.
        super.offsetTopAndBottom(offset);
        if (canCollapse) {
            invalidate();
        }
    }

    /**
     * The offset is divided by the parallax multiplier inside a CollapsingToolbarLayout, so a top
     * 60 pixels below layoutTop with multiplier 0.5 gives 120.
     */
    public float getScrollOffset() {
        float result = getTop() - layoutTop;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp instanceof CollapsingToolbarLayout.LayoutParams) {
            result /= ((CollapsingToolbarLayout.LayoutParams) lp).getParallaxMultiplier();
        }
        return result;
    }

    public void setCanCollapsed(boolean canCollapsed) {
        this.canCollapse = canCollapsed;
    }

    /**
     * 日历组件监听事件
     */
    public interface CalendarListener {
        /**
         * 月份切换回调
         *
         * @param year  当前显示日历的年份
         * @param month 当前显示日历的月份
         */
        void onMonthChanged(int year, int month);

        /**
         * 日期选中回调
         *
         * @param year  选中日期的年
         * @param month 选中日期的月
         * @param day   选中日期的日
         */
        void onDaySelected(int year, int month, int day);
    }

    /**
     * Animates scrollX over time by re-posting frameRunnable until the target is reached, then
     * commits pendingMonths through moveMonth.
     */
    class PageScroller {
        static final int SCROLL_DIRECTION_PREVIOUS = -1;
        static final int SCROLL_DIRECTION_CURRENT = 0;
        static final int SCROLL_DIRECTION_NEXT = 1;

        static final int ANIMATION_DURATION = 200;

        private int scrollStart;
        private int scrollTarget;
        private int duration;
        /**
         * Direction to commit when the animation ends: -1 or 1 moves a month, 0 (settling back)
         * changes nothing.
         */
        private int pendingMonths;
        private long startTime;
        private Interpolator interpolator = new DecelerateInterpolator();

        private boolean scrolling = false;
        Runnable frameRunnable = new Runnable() {

            @Override
            public void run() {
                if (scrolling) {
                    int currentTime = (int) (System.currentTimeMillis() - startTime);
                    // Past the duration the value snaps to the target and scrolling stops before
                    // moveMonth runs, so the month change happens exactly once.
                    if (currentTime > duration) {
                        scrollX = scrollTarget;
                        scrolling = false;
                        invalidate();
                        if (pendingMonths != 0) {
                            moveMonth(pendingMonths);
                        }
                    } else {
                        float progress = interpolator.getInterpolation(currentTime * 1f / duration);
                        // DecelerateInterpolator output scales the distance, so from 300 toward
                        // 1080 with progress 0.5 this gives 690.
                        scrollX = (int) (scrollStart + progress * (scrollTarget - scrollStart));
                        invalidate();
                        post(this);
                    }
                }
            }
        };

        void startScroll(int direction) {
            int dx = 0;
            if (direction < PageScroller.SCROLL_DIRECTION_CURRENT) {
                dx = -getWidth();
            } else if (direction > PageScroller.SCROLL_DIRECTION_CURRENT) {
                dx = getWidth();
            }

            // Does nothing when scrollX already equals the target; otherwise it restarts from the
            // current scrollX, replacing any animation in progress.
            if (scrollX != dx) {
                pendingMonths = direction;
                scrollStart = scrollX;
                scrollTarget = dx;
                duration = ANIMATION_DURATION;
                scrolling = true;
                startTime = System.currentTimeMillis();
                post(frameRunnable);
            }
        }

        void stopScroll() {
            scrolling = false;
            // Clears the flag and removes the queued frame so no further frames move scrollX.
            removeCallbacks(frameRunnable);
        }

        boolean isScrolling() {
            return scrolling;
        }
    }
}
