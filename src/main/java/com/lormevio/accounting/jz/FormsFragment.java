/*
 * Drives a report screen that shows either a pie or a line chart of charges, chosen by a two-tab
 * toggle, for a month, a year, all time or a custom date range. The month picker, the range picker
 * activity and the delete button all edit the shared fields selectedDate, rangeStart and rangeEnd.
 * resolveCycle and resolveStartDate turn those fields into a cycle code and a start date.
 * switchChart builds a new child chart from them, while refreshChart pushes them to the chart
 * already shown through OnDateRangeChangedListener. Event-bus messages and an async query for the
 * earliest charge date keep the picker's minimum and the chart current.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.Marker;
import com.lormevio.accounting.model.MemberSelection;
import com.lormevio.accounting.model.Ping;
import com.lormevio.accounting.model.TypeLabel;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FormsFragment extends BaseStateFragment implements View.OnClickListener
        , FormMonthPickerView.OnDateSelectedListener {
    /**
     * Request code for the custom range picker; onActivityResult only reads the range extras when
     * the result carries this code.
     */
    static final int REQUEST_CODE_DATE_RANGE = 34;

    static final String KEY_CHARGE_START = "PARAM_CHARGE_START";
    static final String KEY_DATE_RANGE_START = "PARAM_DATE_RANGE_START";
    static final String KEY_DATE_RANGE_END = "PARAM_DATE_RANGE_END";
    static final String KEY_STATISTICS_CYCLE = "PARAM_STATISTICS_CYCLE";

    private Logger logger = new Logger();

    private boolean showPieChart = true;
    /**
     * Earliest date the picker allows and the default start for the range picker;
     * loadFirstChargeDate fills it with a placeholder before its async query returns, so click
     * handlers can call getTime on it.
     */
    private Date firstChargeDate;
    /**
     * Its day of month encodes the picked cycle (1 = all, 2 = year, 3 = month), which resolveCycle
     * decodes; it stays null until the picker reports a date.
     */
    private Date selectedDate;
    /**
     * A custom range is active only while both rangeStart and rangeEnd are non-null; clearing them
     * falls back to the picker's cycle.
     */
    private Date rangeStart;
    private Date rangeEnd;
    private View rootView;
    /**
     * Child chart currently installed by switchChart; refreshChart updates it in place rather than
     * replacing it.
     */
    private OnDateRangeChangedListener chartFragment;

    interface OnDateRangeChangedListener {
        void onDateRangeChanged(Date chargeDateStart, Date rangeStart, Date rangeEnd, int cycle);
    }

    @Override
    int getContentLayoutId() {
        return R.layout.fragment_forms;
    }

    @Override
    void onContentViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        // Saved first so the helpers below, which all look views up under rootView, can run.
        this.rootView = contentView;
        FormMonthPickerView datePicker = (FormMonthPickerView) ViewFinder.findViewCached(rootView, R.id.date_picker);
        datePicker.setListener(this);

        ViewFinder.findViewCached(rootView, R.id.type_pie_chart).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.type_line_chart).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_books).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.date_range_title).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.date_range_sel).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.date_range_del).setOnClickListener(this);
        updateTitlePadding();
        // State is restored before loadFirstChargeDate so a saved first charge date replaces its
        // placeholder; a stored value of 0 or below, which is also what getLong returns for a
        // missing key, leaves the field null.
        if (savedInstanceState != null) {
            long ms = savedInstanceState.getLong("mDateRangeStart");
            if (ms > 0)
                rangeStart = new Date(ms);
            ms = savedInstanceState.getLong("mDateRangeEnd");
            if (ms > 0)
                rangeEnd = new Date(ms);
            showPieChart = savedInstanceState.getBoolean("currentShowPieChart", true);
            ms = savedInstanceState.getLong("mFirstChargeDate");
            if (ms > 0)
                firstChargeDate = new Date(ms);

        }
        loadFirstChargeDate();
        updateDateRangeViews();
        updateBookIcon();
        // Called last so the new chart receives the restored range and cycle.
        switchChart(showPieChart);
        // Each bus message either re-queries the first charge date (user, member, charge or book
        // changes), re-applies the header padding, or refreshes the pie chart when a type label
        // changes; the rootView checks skip work when there is no view to update.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof ChargeSelection) {
                    if (rootView != null)
                        loadFirstChargeDate();
                } else if (o instanceof UserEntry) {
                    if (rootView != null && ((UserEntry) o).mine) {
                        updateBookIcon();
                        loadFirstChargeDate();
                    }
                } else if (o instanceof MemberSelection) {
                    if (rootView != null && ((MemberSelection) o).position == 1) {
                        loadFirstChargeDate();
                    }
                } else if (o instanceof BooksChangedEvent) {
                    if (rootView != null) {
                        updateBookIcon();
                        if (((BooksChangedEvent) o).type == 2) {
                            loadFirstChargeDate();
                        }
                    }
                } else if (o instanceof Ping) {
                    updateTitlePadding();
                } else if (o instanceof TypeLabel && showPieChart) {
                    refreshChart();
                }
            }
        }));
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        if (rootView != null) {
            updateTitlePadding();
            switchChart(showPieChart);
        }
    }

    private void updateTitlePadding() {
        if (rootView != null) {
            View headerView = rootView.findViewById(R.id.form_title);
            // With a tinted status bar the header is pushed down by the status bar height so its
            // content sits below it; the host activity must be a BaseActivity.
            if (((BaseActivity) getActivity()).isStatusBarTinted()) {
                headerView.setPadding(0, Utility2.getStatusBarHeight(getContext()), 0, 0);
            } else {
                headerView.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null dates are stored, matching the restore logic, which treats a missing key
        // as no date.
        if (rangeStart != null)
            outState.putLong("mDateRangeStart", rangeStart.getTime());
        if (rangeEnd != null)
            outState.putLong("mDateRangeEnd", rangeEnd.getTime());
        outState.putBoolean("currentShowPieChart", showPieChart);
        if (firstChargeDate != null)
            outState.putLong("mFirstChargeDate", firstChargeDate.getTime());
    }

    @Override
    public void onDateSelected(int year, int month) {
        Analytics.trackEvent(JZApp.getAppContext(), "form_date_picked",
                "\u62a5\u8868-\u70b9\u51fb\u65f6\u95f4\u8f74");
        Calendar calendar = Calendar.getInstance();
        // The cycle is encoded in the day of month: year -1 means all time (day 1), month -1 means
        // a whole year (day 2), otherwise a single month (day 3); for example, year 2020 with
        // month 4 gives 3 May 2020, which resolveCycle reads as a month.
        if (year == -1)
            calendar.set(0, 0, 1);
        else if (month == -1)
            calendar.set(year, 0, 2);
        else
            calendar.set(year, month, 3);
        // Picking from the timeline always drops any custom range; the range views are only
        // toggled back when a range had been showing.
        boolean oldUseRange = rangeEnd != null;
        selectedDate = calendar.getTime();
        rangeStart = null;
        rangeEnd = null;
        if (oldUseRange) {
            // 将日期段隐藏
            updateDateRangeViews();
        }
        refreshChart();
    }

    private void updateBookIcon() {
        JZImageView bookIcon = (JZImageView) ViewFinder.findViewCached(rootView, R.id.account_books);
        UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
        // 加载账本icon
        int typeIndex = userExtra.getAccountBook().getParentType();
        String[] iconsGroup = getResources().getStringArray(R.array.bookParentIcon);
        // An out-of-range parent type falls back to the first icon rather than throwing.
        if (typeIndex < 0 || typeIndex >= iconsGroup.length)
            typeIndex = 0;
        String fontIcon = iconsGroup[typeIndex];
        // 字体图标和颜色图标一起设置
        String colorStr = userExtra.getAccountBook().getColor();
        // With no color the icon is left as it was; a comma-separated value uses only its first
        // color.
        if (!TextUtils.isEmpty(colorStr)) {
            int iconColor;
            if (colorStr.contains(","))
                iconColor = Color.parseColor(colorStr.split(",")[0]);
            else
                iconColor = Color.parseColor(colorStr);
            JZImageView.ImageStateBuilder state = new JZImageView.ImageStateBuilder()
                    .setIcon(fontIcon).setColor(iconColor);
            bookIcon.setImageState(state);
        }
    }

    private void updateDateRangeViews() {
        // Both ends must be set to show the range title and delete button; otherwise the month
        // picker and range button come back.
        if (rangeStart != null && rangeEnd != null) {
            ViewFinder.findViewCached(rootView, R.id.date_picker).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.date_range_sel).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView title = (TextView) ViewFinder.findViewCached(rootView, R.id.date_range_title);
            // Shows the range as start ~ end, each in year-month-day form.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            title.setText(format.format(rangeStart) + " ~ " + format.format(rangeEnd));
        } else {
            ViewFinder.findViewCached(rootView, R.id.date_picker).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.date_range_title).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.date_range_del).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_range_sel:
                // The range button only opens the picker when no range start is set; tapping the
                // range title always reopens it to edit the range.
                if (rangeStart == null) {
                    Analytics.trackEvent(JZApp.getAppContext(), "form_date_custom",
                            "\u62a5\u8868-\u7f16\u8f91\u997c\u56fe\u65f6\u95f4");
                    startActivityForResult(DataExportSegmentPickActivity.createIntent(getContext(),
                            firstChargeDate.getTime(), -1, "自定义时间"), REQUEST_CODE_DATE_RANGE);
                }
                break;
            case R.id.date_range_title:
                startActivityForResult(DataExportSegmentPickActivity.createIntent(getContext(),
                        firstChargeDate.getTime(), -1, "自定义时间"), REQUEST_CODE_DATE_RANGE);
                break;
            case R.id.date_range_del:
                Analytics.trackEvent(JZApp.getAppContext(), "form_date_custom_delete",
                        "\u62a5\u8868-\u5220\u9664\u81ea\u5b9a\u4e49\u997c\u56fe\u65f6\u95f4");
                // Clearing the range makes resolveCycle fall back to the picker's selection or to
                // all time.
                rangeEnd = null;
                rangeStart = null;
                updateDateRangeViews();
                refreshChart();
                break;
            case R.id.account_books:
                Analytics.trackEvent(getContext(), "forms_open_account_books",
                        "\u62a5\u8868-\u6253\u5f00\u8d26\u672c");
                JZApp.getEBus().post(new Marker());
                break;
            case R.id.type_pie_chart:
                switchChart(true);
                break;
            case R.id.type_line_chart:
                switchChart(false);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_DATE_RANGE) {
                // Missing extras default to the first charge date and now; a value of 0 or below
                // becomes null, which leaves the screen out of range mode.
                long startMs = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
                long endMs = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
                rangeStart = startMs > 0 ? new Date(startMs) : null;
                rangeEnd = endMs > 0 ? new Date(endMs) : null;
                updateDateRangeViews();
                refreshChart();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void switchChart(boolean showPie) {
        // Saved so state saving, lazy reload and the TypeLabel event see which chart is showing.
        showPieChart = showPie;
        TextView pieIcon = (TextView) ViewFinder.findViewCached(rootView, R.id.type_pie_chart);
        TextView lineIcon = (TextView) ViewFinder.findViewCached(rootView, R.id.type_line_chart);
        SkinConfig config = SkinManager.getInstance().getSkinConfig();
        int selColor = config.getColor("skin_color_text_third");
        int selNor = config.getColor("skin_color_text_second");
        // The selected tab gets the third text color and a selected background, the other tab the
        // second text color and a normal background, with left and right backgrounds for the pie
        // and line tabs.
        if (showPie) {
            pieIcon.setTextColor(selColor);
            lineIcon.setTextColor(selNor);

            Drawable selDraw = config.getDrawable("skin_bg_title_tab_left_sel");
            Drawable norDraw = config.getDrawable("skin_bg_title_tab_right_nor");
            lineIcon.setBackgroundDrawable(norDraw);
            pieIcon.setBackgroundDrawable(selDraw);
        } else {
            pieIcon.setTextColor(selNor);
            lineIcon.setTextColor(selColor);
            Drawable selDraw = config.getDrawable("skin_bg_title_tab_right_sel");
            Drawable norDraw = config.getDrawable("skin_bg_title_tab_left_nor");
            lineIcon.setBackgroundDrawable(selDraw);
            pieIcon.setBackgroundDrawable(norDraw);
        }
        int cycle = resolveCycle();
        // Local start date shadows the field and is the cycle-adjusted start, not necessarily the
        // custom range start.
        Date rangeStart = resolveStartDate(cycle);
        Fragment chartFragment = showPie ?
                FormsPieFragment.newInstance(firstChargeDate, rangeStart, rangeEnd, cycle) :
                FormsLineFragment.newInstance(firstChargeDate, rangeStart, rangeEnd, cycle);
        //noinspection ConstantConditions
        this.chartFragment = (OnDateRangeChangedListener) chartFragment;
        try {
            // The chart is replaced synchronously with commitNow; a failure is only logged,
            // leaving chartFragment pointing at a fragment that may not be attached.
            getChildFragmentManager().beginTransaction().replace(R.id.chart_container, chartFragment).commitNow();
        } catch (Exception e) {
            logger.error("change fragment failed!", e);
        }
    }

    private void refreshChart() {
        // Does nothing until switchChart has installed a chart.
        if (chartFragment != null) {
            int cycle = resolveCycle();
            Date rangeStart = resolveStartDate(cycle);
            chartFragment.onDateRangeChanged(firstChargeDate, rangeStart, rangeEnd, cycle);
        }
    }

    // 0: month 1: year 2: all 3: custom range
    private int resolveCycle() {
        // Cycle codes: 0 month, 1 year, 2 all, 3 custom range. Without a range or a picked date
        // the result is 2, and codes 0 and 1 are only returned when selectedDate is non-null,
        // which resolveStartDate relies on.
        int cycle = 2;
        if (rangeStart != null && rangeEnd != null) {
            cycle = 3;
        } else if (selectedDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            int day = calendar.get(Calendar.DATE);
            if (day == 1)
                cycle = 2;
            else if (day == 2)
                cycle = 1;
            else
                cycle = 0;
        }
        return cycle;
    }

    private Date resolveStartDate(int cycle) {
        Date rangeStart;
        // 0: month 1: year 2: all 3: custom range
        if (cycle == 3) {
            rangeStart = this.rangeStart;
        } else if (cycle == 2) {
            // For all time the picked date itself is passed, or null when nothing was picked yet.
            rangeStart = selectedDate;
        } else {
            Calendar rangeStartCalendar = Calendar.getInstance();
            rangeStartCalendar.setTime(selectedDate);
            // Month and year both snap to the first of the month: a year pick stored as 2 Jan 2020
            // starts 1 Jan 2020, a month pick stored as 3 May 2020 starts 1 May 2020.
            rangeStartCalendar.set(Calendar.DATE, 1);
            rangeStart = rangeStartCalendar.getTime();
        }
        return rangeStart;
    }

    private void loadFirstChargeDate() {
        // A fixed placeholder of 1 Dec 2015 is used only when no date is known yet, so the field
        // is non-null before the query finishes.
        if (firstChargeDate == null) {
            Calendar c = Calendar.getInstance();
            c.set(2015, Calendar.DECEMBER, 1);
            firstChargeDate = c.getTime();
        }
        final String userId = JZApp.loadCurrentUser().getUserId();
        final String booksId = JZApp.loadCurrentUser().getBooksType().getBooksId();
        final ChargeService ledgerDao = DaoManager2.getInstance().getLedgerDao();
        // Shared books query by book only; personal books query by user and book.
        addDisposable((JZApp.loadCurrentUser().getUserExtra().isShareBook() ?
                ledgerDao.getChargeDateByRemind(getContext(), booksId, null) :
                ledgerDao.loadUserAccountStartDate(getContext(), userId, booksId))
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<Date>>() {
                    @Override
                    public void accept(OptionalValue<Date> chargeDate) throws Exception {
                        Date startDate;
                        // With no charges found, today becomes the first charge date, limiting the
                        // picker to the current month.
                        if (chargeDate.isPresent())
                            startDate = chargeDate.get();
                        else
                            startDate = new Date();
                        firstChargeDate = startDate;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(startDate);
                        FormMonthPickerView datePicker = (FormMonthPickerView) ViewFinder.findViewCached(rootView, R.id.date_picker);
                        datePicker.setMinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        // Only a custom range chart is refreshed with the new first charge date;
                        // the other cycles keep their chart until the next selection.
                        if (resolveCycle() == 3)
                            refreshChart();
                    }
                }));
    }
}
