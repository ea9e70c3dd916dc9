/*
 * Scrollable month calendar for picking a start day and an end day, with the current month at the
 * top and earlier months below it. Month grids are recorded as Picture objects on a background
 * HandlerThread. Setters, taps and setMinDate send messages through requestMonth or obtainMessage
 * to PictureHandler, which fills monthCache keyed by monthKey, and onDraw replays the cached
 * pictures while holding the same lock. One value, scrollOffset, is fed by the gesture listener
 * and ScrollerCompat through computeScroll and is kept within [0, maxScroll]. setMinDate does
 * nothing until onAttachedToWindow has created pictureHandler.
 */
package com.lormevio.accounting.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;
import com.skin.core.SkinConfig;
import com.skin.core.observer.SkinObserver;

import java.util.Calendar;

/**
 * Implements SkinObserver so applySkin can swap colours and the picked-day drawable at runtime;
 * every month grid is drawn from cached Pictures rather than directly in onDraw.
 */
public class DateSegmentPicker extends View implements SkinObserver {

    public interface OnDateSegmentPickedListener {
        void onDateSegmentPicked(Calendar startDate, Calendar endDate);
    }

    /**
     * Runs on the "picture builder" looper. The message what field selects the action: -1 clears
     * the cache, -2 trims it to a month range, -3 stores account days, and any other value is the
     * view width for a month rebuild.
     */
    private class PictureHandler extends Handler {

        public PictureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            synchronized (monthCache) {
            // The whole switch holds the monthCache lock, so onDraw and tap handling never see a
            // half-built cache or shared paint state.
            if (msg.what == -1) {
                // 清除缓存
                monthCache.clear();
                postInvalidate();

            } else if (msg.what == -2) {
                // 将小于最小日期及晚于当月的月份缓存清除
                int startIndex = monthCache.indexOfKey(monthKey(msg.arg1, msg.arg2));
                // indexOfKey returns a negative value when a month is not cached, and the checks
                // below then skip trimming.
                if (startIndex > 0) {
                    // Deleting the first entry on each pass removes the full prefix of months
                    // before the minimum.
                    for (int i = 0; i < startIndex; i++) {
                        monthCache.delete(monthCache.keyAt(0));
                    }
                }
                // Today's index is read after the prefix is gone, and deleting from the end
                // removes every month after today.
                int todayIndex = monthCache.indexOfKey(monthKey(today.get(Calendar.YEAR), today.get(Calendar.MONTH)));
                if (todayIndex >= 0 && todayIndex < monthCache.size() - 1) {
                    for (int i = monthCache.size() - 1; i > todayIndex; i--) {
                        monthCache.delete(monthCache.keyAt(i));
                    }
                }

                int size = monthCache.size();
                int h = 0;
                for (int i = 0; i < size; i++) {
                    MonthCache c = monthCache.valueAt(i);
                    if (c != null) {
                        h += c.height;
                    }
                }
                // maxScroll is the total month height minus the area below the week header. For
                // example, months totalling 3000 px in a 1000 px view with a 40 px header give
                // 2040.
                maxScroll = h - getHeight() + weekHeaderHeight;
                if (maxScroll <= 0) {
                    maxScroll = 0;
                }
                // Re-clamps the current offset, because trimming can shrink the content below the
                // old offset.
                scrollOffset = Math.min(Math.max(0, scrollOffset), maxScroll);
                postInvalidate();

            } else if (msg.what == -3) {
                // 缓存某月有账单的日期表
                int key = monthKey(msg.arg1, msg.arg2);
                MonthCache cache = monthCache.get(key);
                if (cache == null) {
                    cache = new MonthCache();
                    cache.year = msg.arg1;
                    cache.month = msg.arg2;
                    monthCache.put(key, cache);
                }
                // Months are created here even when no picture exists yet; the rebuild below only
                // runs once the view has a width.
                cache.accountDays = (SparseBooleanArray) msg.obj;

                if (getWidth() > 0) {
                    requestMonth(getWidth(), msg.arg1, msg.arg2, true);
                }

            } else {
                // 根据所给的月份创建缓存对象并绘制月历
                int key = monthKey(msg.arg1, msg.arg2);
                MonthCache cache = monthCache.get(key);
                if (cache == null) {
                    cache = new MonthCache();
                    cache.year = msg.arg1;
                    cache.month = msg.arg2;
                    monthCache.put(key, cache);
                }

                // A non-forced request is dropped when a picture already exists at the same width,
                // so repeated requests from onSizeChanged or setMinDate cost nothing.
                boolean forceRefresh = (boolean) msg.obj;

                if (!forceRefresh && cache.picture != null && msg.what == cache.width) {
                    return;
                }
                // A width of 0 is stored, but buildMonthPicture then returns without recording
                // anything.
                cache.width = msg.what;
                buildMonthPicture(cache);
                postInvalidate();
            }
            }

        }
    }

    private Drawable dotDrawable;
    private Drawable pickedDrawable;
    private int pictureBackgroundColor;
    private int textColor;
    private int dayColor;
    private int weekendColor;
    private int pickedTextColor;
    private int dayTextSize;
    private int weekHeaderHeight;
    private int monthTitleTextSize;
    private int rowPadding;
    private int rowHeight;
    private int titleTextSize;
    private int headerHeight;
    private int padding;
    private int dividerColor;
    private int backgroundColor;
    private Calendar today;
    private Calendar startDate;
    private Calendar endDate;
    private Looper looper;
    private PictureHandler pictureHandler;
    private ScrollerCompat scroller;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    private android.support.v4.view.GestureDetectorCompat gestureDetector;
    private Rect rect = new Rect();
    private OnDateSegmentPickedListener pickedListener;

    /**
     * Index 0 is Sunday, matching DAY_OF_WEEK - 1 in pickDay and buildMonthPicture, and indexes 0
     * and 6 are drawn in weekendColor.
     */
    final String[] weekdayLabels = {"日", "一", "二", "三", "四", "五", "六"};

    /**
     * SparseArray keeps keys sorted ascending, so index 0 is the oldest month and drawMonths walks
     * from the end to put the newest month first.
     */
    private SparseArray<MonthCache> monthCache = new SparseArray<>();
    /**
     * Stays at Integer.MAX_VALUE until a -2 trim message computes the real limit.
     */
    private int maxScroll = Integer.MAX_VALUE;
    private int scrollOffset;
    /**
     * Decides whether the next tapped day replaces startDate (true) or endDate (false).
     */
    private boolean pickingStart = false;

    /**
     * 每月缓存的月历 Picture 对象
     */
    private static class MonthCache {
        SparseBooleanArray accountDays;  // 有账单的日期
        int year;  // 年
        int month;  // 月
        int width = 0;  // Picture 宽
        int height = 0;  // Picture 高
        int top = 0;  // Picture 位于整个列表中的纵坐标
        Picture picture;  // 当前月的日历图案
    }


    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            scroller.abortAnimation();
            postInvalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // At the top with a downward drag (distanceY <= 0), the event is left unconsumed.
            // Otherwise a zero-duration scroll makes the next computeScroll jump by distanceY,
            // clamped there.
            if (scrollOffset != 0 || distanceY > 0) {
                scroller.startScroll(0, scrollOffset, 0, (int) distanceY, 0);
                postInvalidate();
            } else {
                return false;
            }
            return true;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocity is negated because an upward fling (negative velocityY) must increase the
            // offset; the scroller bounds are [0, maxScroll].
            scroller.fling(0, scrollOffset, 0, -(int) velocityY, 0, 0, 0, maxScroll);
            postInvalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            int x = (int) e.getX();
            // Converts the touch into content coordinates: tapping 100 px below the header at
            // offset 500 gives y = 600.
            int y = scrollOffset + (int) (e.getY() - weekHeaderHeight);  // 定位到 Picture 区域
            int currentItemOffset = 0;

            MonthCache pickCache = null;
            synchronized (monthCache) {
                // Uses the top values assigned by the last drawMonths pass, so a month not yet
                // drawn cannot be hit.
                for (int i = monthCache.size() - 1; i >= 0; i--) {
                    MonthCache cache = monthCache.valueAt(i);
                    if (cache.top <= y && cache.top + cache.height > y) {
                        pickCache = cache;
                        currentItemOffset = y - cache.top;
                        break;
                    }
                }
            }

            boolean picked = false;
            // Taps on the month title band (offset up to headerHeight) pick nothing.
            if (pickCache != null && currentItemOffset > headerHeight) {
                int row = (currentItemOffset - headerHeight) / rowHeight;
                // Splits the width into seven equal columns; x = 350 in a 700 px view gives column
                // 3.
                int column = x * 7 / getWidth();
                picked = pickDay(pickCache, row, column);
            }
            return picked;
        }
    };

    public DateSegmentPicker(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public DateSegmentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public DateSegmentPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DateSegmentPicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Picture replay is the reason for the software layer.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);  // 月历 Picture 使用软件图层绘制
        }

        paint.setTextAlign(Paint.Align.CENTER);
        today = Calendar.getInstance();

        scroller = ScrollerCompat.create(context);
        gestureDetector = new android.support.v4.view.GestureDetectorCompat(context, gestureListener);

        // Attributes are read by index into R.styleable.CalendarPicker, with theme colours and
        // dimensions used when an index is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CalendarPicker);
        Resources resources = context.getResources();
        final float density = resources.getDisplayMetrics().density;

        textColor = typedArray.getColor(1,
                ContextCompat.getColor(context, R.color.skin_color_text_primary));
        titleTextSize = typedArray.getDimensionPixelSize(0,
                resources.getDimensionPixelSize(R.dimen.CalendarPickerTitleTextSize));
        dayTextSize = typedArray.getDimensionPixelSize(2,
                resources.getDimensionPixelSize(R.dimen.CalendarPickerDayTextSize));
        dayColor = typedArray.getColor(3,
                ContextCompat.getColor(context, R.color.skin_color_text_primary));

        dividerColor = typedArray.getColor(4,
                ContextCompat.getColor(context, R.color.skin_color_divider2));

        pickedTextColor = typedArray.getColor(6, 0xffffffff);
        pickedDrawable = typedArray.getDrawable(5);
        padding = typedArray.getDimensionPixelSize(7, (int) (density * 6));
        if (pickedDrawable == null) {
            pickedDrawable = ContextCompat.getDrawable(context, R.drawable.skin_bg_calendar_day_picked);
        }

        dotDrawable = typedArray.getDrawable(9);
        if (dotDrawable == null) {
            dotDrawable = ContextCompat.getDrawable(context, R.drawable.ic_calendar_dot);
        }

        // Layout sizes are fixed in dp; at density 2, rowHeight is 122 px and headerHeight is 90
        // px.
        rowHeight = (int) (61 * density);
        headerHeight = (int) (45 * density);
        weekHeaderHeight = (int) (40 * density);
        rowPadding = (int) (20 * density);
        monthTitleTextSize = (int) (18 * density);

        weekendColor = ContextCompat.getColor(context, R.color.skin_color_text_third);
        pictureBackgroundColor = 0xffF6F6F6;
        backgroundColor = 0xffffffff;

        typedArray.recycle();
    }

    @Override
    public void applySkin(SkinConfig config) {

        int skin_color_text_primary = config.getColor("skin_color_text_primary");
        int skin_color_day = config.getColor("skin_color_text_primary");
        int skin_color_divider = config.getColor("skin_color_text_second");
        int skin_color_weekend = config.getColor("skin_color_text_third");
        int skin_color_background = config.getColor("skin_color_bg_white");

        // A colour of -1 from the config keeps the current value.
        if (skin_color_text_primary != -1) {
            textColor = skin_color_text_primary;
        }
        if (skin_color_day != -1) {
            dayColor = skin_color_day;
        }
        if (skin_color_divider != -1) {
            dividerColor = skin_color_divider;
        }
        if (skin_color_weekend != -1) {
            weekendColor = skin_color_weekend;
        }

        pictureBackgroundColor = 0x0;
        // Unlike the other colours, this one is applied without the -1 check.
        backgroundColor = skin_color_background;

        Drawable drawable = config.getDrawable("skin_bg_calendar_day_picked");
        if (drawable != null) {
            pickedDrawable = drawable;
        }

        invalidate();
    }

    public void setDateSegmentPickedListener(OnDateSegmentPickedListener l) {
        pickedListener = l;
    }

    public void setPickingStart(boolean pickingStart) {
        this.pickingStart = pickingStart;
    }

    public boolean isPickingStart() {
        return pickingStart;
    }

    /**
     * Stores a copy of the passed date, so later changes to the caller's Calendar do not move the
     * selection.
     */
    public void setDateEnd(Calendar date) {
        Calendar d = this.endDate;
        if (date != null) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date.getTimeInMillis());
            date = c;
        }
        this.endDate = date;
        // Must run before the redraw requests so that, after a swap, the other date's month is
        // also rebuilt below.
        boolean changed = ensureDateOrder();

        int width = getWidth();
        // Without a width no picture can be built yet; the new dates are picked up when the months
        // are first built.
        if (width > 0) {
            // 更新原日期高亮状态
            if (d != null) {
                requestMonth(width, d.get(Calendar.YEAR), d.get(Calendar.MONTH), true);
            }
            // 更新新设置的日期高亮状态
            if (date != null) {
                requestMonth(width, date.get(Calendar.YEAR), date.get(Calendar.MONTH), true);
            }
            // 如果日期顺序被调换, 这也更新另一个日期的状态
            if (changed && startDate != null) {
                requestMonth(width, startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), true);
            }
        }
    }

    public void setDateStart(Calendar date) {
        Calendar d = this.startDate;
        if (date != null) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date.getTimeInMillis());
            date = c;
        }
        this.startDate = date;
        // Same ordering and redraw sequence as setDateEnd, with the roles of the two dates
        // reversed.
        boolean changed = ensureDateOrder();

        int width = getWidth();
        if (width > 0) {
            // 更新原日期高亮状态
            if (d != null) {
                requestMonth(width, d.get(Calendar.YEAR), d.get(Calendar.MONTH), true);
            }
            // 更新新设置的日期高亮状态
            if (date != null) {
                requestMonth(width, date.get(Calendar.YEAR), date.get(Calendar.MONTH), true);
            }
            // 如果日期顺序被调换, 这也更新另一个日期的状态
            if (changed && endDate != null) {
                requestMonth(width, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), true);
            }
        }
    }

    @Override
    public void setScrollY(int scrollY) {
        // Clamps to [0, maxScroll], so any value is accepted, including negative ones.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollY));
        postInvalidate();
    }

    public void setMinDate(final int minYear, final int minMonth) {
        // Posted to the UI thread so today, the width and pictureHandler are read after
        // attachment.
        post(new Runnable() {
            @Override
            public void run() {
                int year = today.get(Calendar.YEAR);
                int month = today.get(Calendar.MONTH);

                // Nothing is built when the minimum month lies after the current month.
                if (pictureHandler == null || minYear > year || (minYear == year && minMonth > month)) {
                    return;
                }
                int width = getWidth();
                // Requests each month from the current one back to the minimum inclusive. With the
                // current month 1 of year Y and a minimum of month 11 of year Y-1, it requests
                // (Y,1), (Y,0) and (Y-1,11).
                do {
                    requestMonth(width, year, month, false);
                    month--;
                    if (month < 0) {
                        month = 11;
                        year--;
                    }
                } while (minYear <= year && (minYear != year || minMonth <= month));

                // Queued after the build requests on the same looper, so trimming and the
                // maxScroll calculation see every requested month.
                pictureHandler.obtainMessage(-2, minYear, minMonth).sendToTarget();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        // A new builder thread is started on each attach and its looper is quit on detach.
        HandlerThread thread = new HandlerThread("picture builder");
        thread.start();
        looper = thread.getLooper();
        pictureHandler = new PictureHandler(looper);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        looper.quit();
        super.onDetachedFromWindow();
    }

    /**
     * 设置某月有账单的日期, 有账单的日期下方显示一个小圆点
     *
     * @param year          年
     * @param month         月的数值 0~11
     * @param monthAccounts 以日期为键, 有账单的日期为 true
     */
    public void setMonthAccounts(final int year, final int month, final SparseBooleanArray monthAccounts) {
        post(new Runnable() {
            @Override
            public void run() {
                if (pictureHandler != null) {
                    // The array is handed to the builder thread as is and stored on the month, not
                    // copied.
                    pictureHandler.obtainMessage(-3, year, month, monthAccounts).sendToTarget();
                }
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (monthCache) {
            for (int i = 0; i < monthCache.size(); i++) {
                MonthCache cache = monthCache.valueAt(i);
                // Only months built at another width are re-requested, and a zero width is
                // ignored.
                if (cache != null && cache.width != w && w != 0) {
                    requestMonth(w, cache.year, cache.month, false);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }

        // The builder thread shares monthCache, paint, rect and fontMetrics.
        synchronized (monthCache) {
            drawWeekHeader(canvas);
            drawMonths(canvas);
        }
    }

    private void drawWeekHeader(Canvas canvas) {
        int w = getWidth() / 7;
        rect.set(0, 0, getWidth(), weekHeaderHeight);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
        paint.setTextSize(titleTextSize);
        for (int i = 0; i < weekdayLabels.length; i++) {
            if (i == 0 || i == weekdayLabels.length - 1) {
                paint.setColor(weekendColor);
            } else {
                paint.setColor(textColor);
            }
            rect.set(w * i, 0, w * (i + 1), weekHeaderHeight);
            drawCenteredText(weekdayLabels[i], canvas, rect, paint);
        }
    }

    private void drawMonths(Canvas canvas) {
        canvas.save();
        final int w = getWidth();
        // Months are clipped below the week header so scrolled content never covers it.
        canvas.clipRect(0, weekHeaderHeight, w, getHeight());
        canvas.translate(0, weekHeaderHeight);
        int contentH = getHeight() - weekHeaderHeight;

        canvas.translate(0, -scrollOffset);
        int h = 0;
        for (int i = monthCache.size() - 1; i >= 0; i--) {
            MonthCache n = monthCache.valueAt(i);
            // Assigns each month's top from the newest month downward; these values are what
            // onSingleTapConfirmed hit-tests against.
            n.top = h;
            h += n.height;
            // Months wholly above the viewport are skipped but still advance the translation, and
            // the loop stops once the viewport bottom is reached.
            if (h > scrollOffset) {
                if (n.picture != null) {
                    n.picture.draw(canvas);
                }
                if (h >= scrollOffset + contentH) {
                    break;
                }
            }
            canvas.translate(0, n.height);
        }
        canvas.restore();
    }

    /**
     * 选择日期主体
     */
    private boolean pickDay(MonthCache cache, int row, int column) {

        Calendar day = Calendar.getInstance();
        day.set(cache.year, cache.month, 1);
        // Sunday gives 0, so a month starting on Wednesday has 3 leading blank cells.
        int firstDayWeekIndex = day.get(Calendar.DAY_OF_WEEK) - 1;
        if (row == 0 && column < firstDayWeekIndex) {
            return false;  // 第一周, 第一日之前的空白区域
        }

        // 计算最后一周的坐标
        day.add(Calendar.MONTH, 1);
        day.add(Calendar.DATE, -1);
        int lastDay = day.get(Calendar.DATE);
        // For 3 blanks and 31 days, 34 cells give ceil(34/7) - 1 = row 4 and 34 % 7 - 1 = column
        // 5. A full last row (35 cells) gives -1, which is corrected to 6.
        int lastRow = (int) Math.ceil((float) (firstDayWeekIndex + lastDay) / 7) - 1;
        int lastDayColumnIndex = (firstDayWeekIndex + lastDay) % 7 - 1;
        if (lastDayColumnIndex < 0) {
            lastDayColumnIndex = 7 + lastDayColumnIndex;
        }
        if (row == lastRow && column > lastDayColumnIndex) {
            return false;
        }

        // Turns the grid cell into a day of the month: row 4, column 5 with 3 blanks gives 28 + 5
        // + 1 - 3 = 31.
        int d = row * 7 + column + 1 - firstDayWeekIndex;
        day.set(cache.year, cache.month, d);
        if (compareDate(day, today) > 0) {
            return false;  // 当日期已超过当天时, 不允许选择
        }

        Calendar c1;
        Calendar c2;
        // Replaces one end of the range with a new Calendar. The previous value is kept in c1 so
        // its month can be redrawn without the highlight.
        if (pickingStart) {
            // 正在选择开始日期
            c1 = startDate;
            c2 = endDate;
            startDate = day;
        } else {
            c1 = endDate;
            c2 = startDate;
            endDate = day;
        }

        // If the pick falls on the wrong side of the other date, the two are swapped, so c2's
        // month also needs a rebuild.
        boolean changed = ensureDateOrder();
        boolean p = true;
        // 更新新选择的日期所在月份
        requestMonth(getWidth(), cache.year, cache.month, true);

        // 更新原日期高亮状态
        if (c1 != null) {
            requestMonth(getWidth(), c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), true);
        }
        // 如果日期顺序被调换, 这也更新另一个日期的状态
        if (changed && c2 != null) {
            requestMonth(getWidth(), c2.get(Calendar.YEAR), c2.get(Calendar.MONTH), true);
        }

        if (pickedListener != null) {
            // The listener receives the view's own Calendar objects after ordering.
            pickedListener.onDateSegmentPicked(startDate, endDate);
        }

        return p;
    }

    /**
     * 调换保持开始日期早于结束日期
     *
     * @return true 为调换了日期顺序
     */
    private boolean ensureDateOrder() {
        // Compares full timestamps, including the time of day each Calendar was created with.
        if (startDate != null && endDate != null && startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
            Calendar c = endDate;
            endDate = startDate;
            startDate = c;
            return true;
        }
        return false;
    }

    @Override
    public void computeScroll() {
        boolean scrolling = scroller.computeScrollOffset();
        if (scrolling) {
            // Clamped again because startScroll targets are not bounded by the scroller.
            scrollOffset = scroller.getCurrY();
            scrollOffset = Math.min(Math.max(0, scrollOffset), maxScroll);
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public int monthKey(int year, int month) {
        // Keys sort by year and then by month: month index 4 of year Y gives Y * 100 + 5.
        return year * 100 + month + 1;
    }

    private String monthTitle(int year, int month) {
        return year + "年" + (month + 1) + "月";
    }

    private void requestMonth(int w, int year, int month, boolean forceRefresh) {
        if (pictureHandler != null) {
            // The width goes in what, so a negative width would collide with the control codes
            // handled by PictureHandler.
            pictureHandler.obtainMessage(w, year, month, forceRefresh).sendToTarget();
        }
    }

    /**
     * 构建日期 Picture 视图
     */
    private void buildMonthPicture(MonthCache cache) {
        if (cache.width <= 0) {
            return;
        }

        int w = cache.width / 7;
        int h = rowHeight;

        Calendar day = Calendar.getInstance();
        day.set(cache.year, cache.month, 1);
        int firstDayWeekIndex = day.get(Calendar.DAY_OF_WEEK) - 1;

        // 计算卡片高
        if (cache.height <= 0) {
            day.add(Calendar.MONTH, 1);
            day.add(Calendar.DATE, -1);
            int lastDay = day.get(Calendar.DATE);
            day.set(cache.year, cache.month, 1);

            // With 3 blanks and 31 days: ceil(34/7) = 5 rows, so height is headerHeight + 5 *
            // rowHeight.
            int rows = (int) Math.ceil((float) (lastDay + firstDayWeekIndex) / 7);
            int perHeight = headerHeight + h * rows;
            cache.height = perHeight;
        }

        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(cache.width, cache.height);

        paint.setColor(pictureBackgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, cache.width, headerHeight, paint);
        paint.setTextSize(monthTitleTextSize);
        paint.setColor(textColor);
        rect.set(0, 0, cache.width, headerHeight);
        drawCenteredText(monthTitle(cache.year, cache.month), canvas, rect, paint);

        paint.setTextSize(dayTextSize);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, headerHeight, cache.width, cache.height, paint);

        // Walks the day Calendar through the month, one day per pass, until it rolls into the next
        // month.
        while (day.get(Calendar.MONTH) == cache.month) {
            int cp = compareDate(day, today);
            boolean p = cp > 0;  // 当日期大于今天时, 显示置灰
            boolean t = cp == 0;  // 是否是当天
            boolean s = startDate != null && !p && isSameDay(day, startDate);  // 开始日期
            boolean e = endDate != null && !p && isSameDay(day, endDate);  // 结束日期

            // With 3 blanks, day 1 gives cell 3 (first row, fourth column) and day 5 gives cell 7
            // (second row, first column).
            int a = day.get(Calendar.DATE) + firstDayWeekIndex - 1; // 当前日期在月历格中的序号(星期日为第一列)
            int c = a / 7 + 1;  // 当前日期所在行数(从1开始)
            int r = a % 7;  // 当前日期所在列数

            final int left = w * r;
            final int top = headerHeight + (c - 1) * h;
            final int right = left + w;
            final int bottom = top + h;
            rect.set(left, top, right, bottom);

            // Half the side of the square day highlight: at density 1, rowHeight 61 and rowPadding
            // 20 give 61 - 20 + 2 = 43; with a 100 px cell that is 43 / 2 - 6 = 15, a 30 px
            // square.
            final int dayWidth = Math.min(rect.width(), (rect.height() - rowPadding + rowPadding / 7)) / 2 - padding;
            rect.set(rect.centerX() - dayWidth, top + padding, rect.centerX() + dayWidth, top + padding + dayWidth * 2);

            // 分割线
            if (c > 1 && r == 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(dividerColor);
                canvas.drawLine(0, top, cache.width, top, paint);
                paint.setStyle(Paint.Style.FILL);
            }

            // 开始/结束日期文字
            if (s || e) {
                pickedDrawable.setBounds(rect);
                pickedDrawable.draw(canvas);

                String text;
                if (s && e) {
                    text = "开始/结束";
                } else {
                    text = s ? "开始" : "结束";
                }
                paint.setColor(weekendColor);
                // The label sits in the padding strip at the bottom of the row, below the
                // highlighted square, using the day text size.
                canvas.drawText(text, rect.centerX(), (top + h) - (padding * 1.5f), paint);
            }

            int textColor;
            if (s || e) {
                textColor = pickedTextColor;
            } else if (p) {
                textColor = dividerColor;
            } else {
                textColor = dayColor;
            }
            paint.setColor(textColor);
            drawCenteredText(String.valueOf(day.get(Calendar.DATE)), canvas, rect, paint);

            if (!p && cache.accountDays != null && cache.accountDays.get(day.get(Calendar.DATE), false)) {
                // 此日期有账单时在日期下方画一个小圆点, 当天且被选中时圆点染成白色
                int dayH = dayTextSize / 3;
                dotDrawable.setBounds(rect.centerX() - dayH, rect.bottom - dayH * 2, rect.centerX() + dayH, rect.bottom);

                if (t && (s || e)) {
                    // The filter is cleared right after drawing because the same drawable is
                    // reused for the other days.
                    dotDrawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
                    dotDrawable.draw(canvas);
                    dotDrawable.setColorFilter(null);
                } else {
                    dotDrawable.draw(canvas);
                }
            }

            day.add(Calendar.DATE, 1);
        }

        picture.endRecording();
        cache.picture = picture;
    }

    protected void drawCenteredText(String s, Canvas canvas, Rect drawBound, Paint paint) {
        if (!TextUtils.isEmpty(s)) {
            paint.getFontMetrics(fontMetrics);
            // Centres the font's top-to-bottom box in the rect. For a rect from 0 to 40 with top
            // -20 and bottom 5, (40 - 5 - 20) / 2 + 20 gives a baseline of 27.5.
            float baseline = drawBound.top + (drawBound.bottom - drawBound.top
                    - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
            canvas.drawText(s, drawBound.centerX(), baseline, paint);
        }
    }

    /**
     * Compares only year, month and day, ignoring the time of day, and returns -1, 0 or 1.
     */
    private int compareDate(Calendar c1, Calendar c2) {
        if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) {
            return 1;
        } else if (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR)) {
            return -1;
        } else if (c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH)) {
            return 1;
        } else if (c1.get(Calendar.MONTH) < c2.get(Calendar.MONTH)) {
            return -1;
        } else if (c1.get(Calendar.DATE) > c2.get(Calendar.DATE)) {
            return 1;
        } else if (c1.get(Calendar.DATE) < c2.get(Calendar.DATE)) {
            return -1;
        }
        return 0;
    }

    private boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DATE) == c2.get(Calendar.DATE);
    }
}
