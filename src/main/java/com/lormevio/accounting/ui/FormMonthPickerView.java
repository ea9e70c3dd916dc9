/*
 * Horizontal strip of tappable labels built from a list of MonthDate. It starts with one entry for
 * everything, then each year from the start year to the current year gets a whole-year entry
 * followed by its months, ending at the current month. rebuild() regenerates both the dates and
 * the TextViews, whose tags hold their index. select() stores selectedIndex and lastSelected,
 * recolours the labels, scrolls the chosen label toward the centre and can notify both listener
 * types. The default choice, a restore after clearSelection and widening the range to an earlier
 * month all go through select, so both listeners always see the same (year, month) pair.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 报表时间轴：全部、每一年、每个月，从起始月一直排到本月。
 * 选中项回调 (year, month)：year == -1 表示全部，month == -1 表示整年，month 从 0 开始。
 */
public class FormMonthPickerView extends HorizontalScrollView implements View.OnClickListener {

    private final LinearLayout container;
    private final List<MonthDate> dates = new ArrayList<>();

    private int startYear;
    private int startMonth;

    // 默认选中：index >= 0 为下标，< 0 从末尾数（-1 为本月）；defaultDate 不为 null 时优先
    private int defaultIndex = -1;
    private MonthDate defaultDate;

    private int selectedIndex = -1;
    /**
     * Kept through clearSelection and rebuild, so restoreSelection and setMinDate can find the
     * same year and month again in the new list.
     */
    private MonthDate lastSelected;

    private OnDateSelectedListener dateSelectedListener;
    private OnMonthPickedListener monthPickedListener;

    private int normalColor;
    private int selectedColor;
    private int yearColor;

    public FormMonthPickerView(Context context) {
        this(context, null);
    }

    public FormMonthPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormMonthPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        normalColor = ContextCompat.getColor(context, R.color.skin_color_text_second);
        yearColor = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        selectedColor = ContextCompat.getColor(context, R.color.skin_color_text_blue);
        Calendar calendar = Calendar.getInstance();
        startYear = calendar.get(Calendar.YEAR);
        // Until setMinDate is called, the strip starts at the first month of the current year.
        startMonth = 0;
        rebuild();
    }

    public void setListener(OnDateSelectedListener listener) {
        this.dateSelectedListener = listener;
    }

    public void setListener(OnMonthPickedListener listener) {
        this.monthPickedListener = listener;
    }

    /**
     * index >= 0 为下标，&lt; 0 从末尾数（-1 为本月）。
     */
    public void setDefaultPos(int index) {
        defaultIndex = index;
        defaultDate = null;
        // Applies the default without notifying listeners.
        selectDefault(false);
    }

    /**
     * (-1, -1) 全部；(year, -1) 整年；(year, month) 某月。
     */
    public void setDefaultPos(int year, int month) {
        // defaultIndex is kept as the fallback when this date is not in the list.
        defaultDate = new MonthDate(year, month);
        selectDefault(false);
    }

    /**
     * 设置最早的月份，重建时间轴并回调当前选中项。
     */
    public void setMinDate(int year, int month) {
        startYear = year;
        startMonth = month;
        rebuild();
        // Keeps the previous choice if it still exists after the rebuild and otherwise falls back
        // to the default. Either way, listeners are notified.
        int index = lastSelected == null ? -1 : indexOf(lastSelected.year, lastSelected.month);
        if (index >= 0) {
            select(index, true);
        } else {
            selectDefault(true);
        }
    }

    public void setStartMonth(int year, int month) {
        setMinDate(year, month);
    }

    /**
     * 选中某月。选中项有变化时回调并返回 true。
     */
    public boolean selectMonth(int year, int month) {
        int index = indexOf(year, month);
        // A month before the current start extends the strip back to it. The selection index is
        // reset because every index shifts after the rebuild.
        if (index < 0 && compare(year, month, startYear, startMonth) < 0) {
            startYear = year;
            startMonth = month;
            rebuild();
            selectedIndex = -1;
            index = indexOf(year, month);
        }
        // Months after the current month are never in the list, so they return false and nothing
        // changes.
        if (index < 0 || index == selectedIndex) {
            return false;
        }
        select(index, true);
        return true;
    }

    public void clearSelection() {
        if (selectedIndex >= 0) {
            // Remembers the choice before clearing it, so restoreSelection can bring it back.
            lastSelected = dates.get(selectedIndex);
        }
        selectedIndex = -1;
        updateViews();
    }

    /**
     * 恢复上次的选中项并回调（没有就回到默认项）。
     */
    public void restoreSelection() {
        int index = lastSelected == null ? -1 : indexOf(lastSelected.year, lastSelected.month);
        if (index >= 0) {
            select(index, true);
        } else {
            selectDefault(true);
        }
    }

    public MonthDate getCurrentDate() {
        if (selectedIndex < 0 || selectedIndex >= dates.size()) {
            return null;
        }
        return dates.get(selectedIndex);
    }

    private void selectDefault(boolean notify) {
        int index = -1;
        if (defaultDate != null) {
            index = indexOf(defaultDate.year, defaultDate.month);
        }
        if (index < 0) {
            // Example: 7 entries with defaultIndex -1 give 6, the current month, and -2 gives 5.
            index = defaultIndex >= 0 ? defaultIndex : dates.size() + defaultIndex;
        }
        if (index < 0 || index >= dates.size()) {
            // Any result still out of range falls back to the last entry.
            index = dates.size() - 1;
        }
        select(index, notify);
    }

    private void select(int index, boolean notify) {
        if (index < 0 || index >= dates.size()) {
            return;
        }
        selectedIndex = index;
        lastSelected = dates.get(index);
        updateViews();
        final View child = container.getChildAt(index);
        if (child != null) {
            // Posted so the scroll uses the child's laid-out position, which may not be known yet
            // right after rebuild.
            post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls so the label is centred, clamped at 0 for labels near the start.
                    smoothScrollTo(Math.max(0, child.getLeft() - (getWidth() - child.getWidth()) / 2), 0);
                }
            });
        }
        if (notify) {
            MonthDate date = dates.get(index);
            if (dateSelectedListener != null) {
                dateSelectedListener.onDateSelected(date.year, date.month);
            }
            if (monthPickedListener != null) {
                monthPickedListener.onMonthPicked(date.year, date.month);
            }
        }
    }

    private int indexOf(int year, int month) {
        for (int i = 0; i < dates.size(); i++) {
            MonthDate d = dates.get(i);
            if (d.year == year && d.month == month) {
                return i;
            }
        }
        return -1;
    }

    private static int compare(int y1, int m1, int y2, int m2) {
        // Orders by year, then month, so month -1 (the whole year) sorts before month 0 of that
        // year.
        return y1 != y2 ? (y1 < y2 ? -1 : 1) : (m1 < m2 ? -1 : (m1 == m2 ? 0 : 1));
    }

    private void rebuild() {
        dates.clear();
        Calendar now = Calendar.getInstance();
        int endYear = now.get(Calendar.YEAR);
        int endMonth = now.get(Calendar.MONTH);
        // A start after the current month is pulled back to the current month.
        if (compare(startYear, startMonth, endYear, endMonth) > 0) {
            startYear = endYear;
            startMonth = endMonth;
        }
        dates.add(new MonthDate(-1, -1));
        for (int y = startYear; y <= endYear; y++) {
            dates.add(new MonthDate(y, -1));
            // Example: start (Y, 10) and current month (Y+1, 1) give all, Y, 11月, 12月, Y+1, 1月 and
            // 2月, seven entries. A start month of -1 is treated as 0.
            int from = y == startYear ? Math.max(0, startMonth) : 0;
            int to = y == endYear ? endMonth : 11;
            for (int m = from; m <= to; m++) {
                dates.add(new MonthDate(y, m));
            }
        }
        container.removeAllViews();
        Context context = getContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        for (int i = 0; i < dates.size(); i++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(padding, 0, padding, 0);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setText(dates.get(i).getLabel());
            // The tag carries the index into dates for onClick, so the views and dates must be
            // rebuilt together.
            tv.setTag(i);
            tv.setOnClickListener(this);
            container.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // A selection past the end of the new list is dropped. An index still in range is kept,
        // even if it now points at a different month.
        if (selectedIndex >= dates.size()) {
            selectedIndex = -1;
        }
        updateViews();
    }

    private void updateViews() {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView tv = (TextView) container.getChildAt(i);
            MonthDate d = dates.get(i);
            tv.setSelected(i == selectedIndex);
            // The selected label uses the selected colour, and whole-year labels use the year
            // colour. The everything entry also has month -1, so it gets the year colour too.
            tv.setTextColor(i == selectedIndex ? selectedColor : (d.month == -1 ? yearColor : normalColor));
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            select((Integer) tag, true);
        }
    }

    public static class MonthDate {
        public final int year;
        public final int month;

        public MonthDate(int year, int month) {
            this.year = year;
            this.month = month;
        }

        String getLabel() {
            if (year == -1) {
                return "全部";
            }
            if (month == -1) {
                return year + "年";
            }
            // Month is 0-based, so 0 shows as 1月.
            return (month + 1) + "月";
        }
    }

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int month);
    }

    public interface OnMonthPickedListener {
        void onMonthPicked(int year, int month);
    }
}
