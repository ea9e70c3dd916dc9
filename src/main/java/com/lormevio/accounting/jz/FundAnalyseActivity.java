/*
 * Shows a user's net assets, assets and debt over a date range as a curve and a list, grouped by
 * day, week, month or year. onCreate builds the views, then loads the user's start date;
 * applyStartDate either selects that month in the month picker or calls loadFundData itself. The
 * month picker, the cycle buttons and a custom range returned by DataExportSegmentPickActivity all
 * update the shared fields startDate, endDate and cycleType before calling loadFundData.
 * loadFundData fetches FundPeriod rows, turns them into curve points in buildFundSummary, and
 * hands both to the adapter and the FundCurveView. Callbacks from the curve then fill the legend
 * and value labels in the list header.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.adapter.ViewFinder.find;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundListAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.FundPeriod;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.FundCurveView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the fund analysis screen. cycleType is 1 for day, 2 for week, 3 for month and 4 for year,
 * as set by the cycle buttons in onClick.
 */
public class FundAnalyseActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the custom date range picker; onActivityResult acts only on results that
     * carry it.
     */
    private static final int REQUEST_DATE_RANGE = 34;

    private View rootView;
    private View listHeaderView;
    private FundListAdapter adapter;
    /**
     * The fund load still in flight, kept so that a newer request can cancel it before the old
     * result overwrites the screen.
     */
    private io.reactivex.disposables.Disposable loadDisposable;

    private int cycleType = 1;
    /**
     * Earliest selectable date; this fixed value is replaced by the user's own start date in
     * applyStartDate.
     */
    private Date minDate = new Date(1451577600000l);
    /**
     * True while the range comes from the custom picker rather than the month picker;
     * refreshDateRangeViews uses it to choose which controls to show.
     */
    private boolean customRange = false;
    private Date startDate = minDate;
    private Date endDate = new Date();

    /**
     * One toggle bit per cycle type, at bit position cycleType, so each cycle remembers its own
     * zoom state.
     */
    private int scaleFlags = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_analyse);
        initViews();
        // Runs after initViews because applyStartDate looks up the month picker through rootView.
        loadUserStartDate();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.rootView);
        listHeaderView = find(rootView, R.id.fund_list_header);
        RecyclerView listView = (RecyclerView) find(rootView, R.id.fund_list);
        // The header view is taken out of the RecyclerView's children and passed to
        // FundListAdapter instead.
        listView.removeView(listHeaderView);
        adapter = new FundListAdapter(this, listHeaderView);
        listView.setAdapter(adapter);
        FundCurveView curveView = find(listHeaderView, R.id.fund_curve_view);
        curveView.setListener(new FundCurveView.SelectionListener() {

            // Last list reported by the curve, cached so onLineDataSelected can pass it to
            // updateLegendValues; it stays null until the first onLineTypesChanged.
            private List<FundCurveView.LineType> lineTypes = null;

            @Override
            public void onLineTypesChanged(List<FundCurveView.LineType> types) {
                lineTypes = types;
                View[] headerStyles = new View[]{
                        find(listHeaderView, R.id.fund_type_style_1),
                        find(listHeaderView, R.id.fund_type_style_2),
                        find(listHeaderView, R.id.fund_type_style_3)
                };
                final int size = types.size();
                // Shows only the header style whose index matches the number of line types (1, 2
                // or 3) and hides the other two.
                for (int i = 1; i <= headerStyles.length; i++) {
                    headerStyles[i - 1].setVisibility(i == size ? View.VISIBLE : View.GONE);
                }
                TextView[] legends = new TextView[]{
                        find(listHeaderView, R.id.fund_list_title_1),
                        find(listHeaderView, R.id.fund_list_title_2),
                        find(listHeaderView, R.id.fund_list_title_3)
                };
                // Legends are filled from the right. With types [a visible, b visible, c hidden],
                // c is skipped, b goes to slot 2, a to slot 1, and slot 0 is left for the loop
                // below.
                int start = legends.length - 1;
                for (int i = types.size() - 1; i >= 0; i--) {
                    FundCurveView.LineType type = types.get(i);
                    if (type.isVisible()) {
                        legends[start].setVisibility(View.VISIBLE);
                        legends[start].setText(type.name);
                        start--;
                    }
                }
                // Slots left unused are made INVISIBLE rather than GONE, so the filled legends
                // keep their positions on the right.
                for (int i = 0; i <= start; i++) {
                    legends[i].setVisibility(View.INVISIBLE);
                }
                adapter.setLineTypes(types);
            }

            @Override
            public void onLineDataSelected(int pos, FundCurveView.LineData lineData) {
                updateLegendValues(pos, lineTypes, lineData);
            }
        });
        List<FundCurveView.LineType> lineTypes = new ArrayList<>(3);
        // The three series: net assets visible, assets visible, debt not visible at first. The
        // series names are also the keys that buildFundSummary writes into each point's value map.
        lineTypes.add(new FundCurveView.LineType(true, "净资产", 0xffee4f4f, true, "fund_analyse_jingzichan"));
        lineTypes.add(new FundCurveView.LineType(true, "资产", 0xff8a37e8, false, "fund_analyse_zichan"));
        lineTypes.add(new FundCurveView.LineType(false, "负债", 0xff059b5e, false, "fund_analyse_fuzhai"));
        curveView.setLineTypes(lineTypes);
        find(rootView, R.id.form_date_range_sel).setOnClickListener(this);
        find(rootView, R.id.form_date_range_title).setOnClickListener(this);
        find(rootView, R.id.form_date_range_del).setOnClickListener(this);
        find(listHeaderView, R.id.form_curve_cycle_day).setOnClickListener(this);
        find(listHeaderView, R.id.form_curve_cycle_week).setOnClickListener(this);
        find(listHeaderView, R.id.form_curve_cycle_month).setOnClickListener(this);
        find(listHeaderView, R.id.form_curve_cycle_year).setOnClickListener(this);
        find(listHeaderView, R.id.fund_curve_scale).setOnClickListener(this);
        FormMonthPickerView monthPickerView = find(rootView, R.id.form_date_range);
        monthPickerView.setDefaultPos(-2);
        monthPickerView.setListener(new FormMonthPickerView.OnMonthPickedListener() {
            @Override
            public void onMonthPicked(int year, int month) {
                // Picking a month leaves custom-range mode and rebuilds the range from the picker.
                customRange = false;
                EventTracker.onEvent(JZApp.getAppContext(), "fund_analyse_date_picked", "移动时间轴");
                Calendar calendar = Calendar.getInstance();
                // A year of -1 selects everything from minDate to now. A month of -1 selects the
                // whole year, from January 1 to December 31. Otherwise the range runs from the
                // first to the last day of that month. Calendar.set here does not clear the
                // time-of-day fields, so the dates keep the current time.
                if (year == -1) {
                    startDate = minDate;
                    endDate = new Date();
                    cycleType = 3;
                } else if (month == -1) {
                    calendar.set(year, 0, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = calendar.getTime();
                    cycleType = 3;
                } else {
                    calendar.set(year, month, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = calendar.getTime();
                    cycleType = 1;
                }
                // refreshCycleButtons may lower the cycleType chosen here if the new range is too
                // short, and loadFundData must run after that so it uses the adjusted cycle.
                refreshCycleButtons();
                loadFundData();
            }
        });
    }

    /**
     * Fills the header value labels for the selected point pos. The case used is the number of
     * line types, matching the header style shown in onLineTypesChanged.
     */
    private void updateLegendValues(int pos, List<FundCurveView.LineType> lineTypes, FundCurveView.LineData data) {
        if (lineTypes == null || lineTypes.size() == 0) return;
        switch (lineTypes.size()) {
            // The three-series layout always shows net assets as the main value and fills the two
            // smaller labels from the point's value map by series name.
            case 3: {
                TextView name = find(listHeaderView, R.id.fund_type_style_3_type1);
                TextView total = find(listHeaderView, R.id.fund_type_style_3_money1);
                TextView zichan = find(listHeaderView, R.id.fund_type_style_3_type2);
                TextView fuzhai = find(listHeaderView, R.id.fund_type_style_3_type3);
                name.setText("净资产");
                total.setText(AppUtils.formatMoney(data.getValues().get("净资产")));
                zichan.setText("负债  " + AppUtils.formatMoney(data.getValues().get("负债")));
                fuzhai.setText("资产  " + AppUtils.formatMoney(data.getValues().get("资产")));
                break;
            }
            case 2: {
                FundCurveView.LineType type1 = lineTypes.get(0);
                FundCurveView.LineType type2 = lineTypes.get(1);
                TextView name1 = find(listHeaderView, R.id.fund_type_style_2_type1);
                TextView value1 = find(listHeaderView, R.id.fund_type_style_2_money1);
                TextView name2 = find(listHeaderView, R.id.fund_type_style_2_type2);
                TextView value2 = find(listHeaderView, R.id.fund_type_style_2_money2);
                name1.setText(type1.name);
                value1.setText(AppUtils.formatMoney(data.getValues().get(type1.name)));
                name2.setText(type2.name);
                value2.setText(AppUtils.formatMoney(data.getValues().get(type2.name)));
                break;
            }
            case 1: {
                FundCurveView.LineType type1 = lineTypes.get(0);
                TextView name = find(listHeaderView, R.id.fund_type_style_1_type);
                TextView value = find(listHeaderView, R.id.fund_type_style_1_money);
                TextView compare = find(listHeaderView, R.id.fund_type_style_1_compare);
                name.setText(type1.name);
                value.setText(AppUtils.formatMoney(data.getValues().get(type1.name)));
                FundCurveView curveView = find(listHeaderView, R.id.fund_curve_view);
                // Case 1 compares the selected value with the curve's entry at pos + 1. When there
                // is no such entry, the comparison text is cleared.
                FundCurveView.LineData lastData = curveView.getLineData(pos + 1);
                if (lastData == null) {
                    compare.setText(null);
                    break;
                }
                double val1 = data.getValues().get(type1.name);
                double val2 = lastData.getValues().get(type1.name);
                String fmt = "比%s：%s%.2f%%";
                // In week mode the baseline's axis label is wrapped in brackets, because week
                // labels are ranges such as "MM.dd~MM.dd".
                if (cycleType == 2) {
                    fmt = "比【%s】：%s%.2f%%";
                }
                // A zero on either side clears the text, which also avoids dividing by val2 = 0.
                if (val1 == 0 || val2 == 0) {
                    compare.setText(null);
                } else if (val2 >= 0) {
                    float diff = (float) ((val1 / val2 - 1) * 100);
                    compare.setText(String.format(Locale.getDefault(), fmt, lastData.getAxisLabel(), diff >= 0 ? "+" : "", diff));
                } else {
                    float diff = (float) ((1 - val1 / val2) * 100);
                    compare.setText(String.format(Locale.getDefault(), fmt, lastData.getAxisLabel(), diff >= 0 ? "+" : "", diff));
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each cycle button sets cycleType, then clamps and recolours the buttons, then
            // reloads. The order matters because refreshCycleButtons may reduce cycleType before
            // loadFundData reads it.
            case R.id.form_curve_cycle_day:
                cycleType = 1;
                refreshCycleButtons();
                loadFundData();
                EventTracker.onEvent(this, "fund_analyse_day", "时间单位-天");
                break;
            case R.id.form_curve_cycle_week:
                cycleType = 2;
                refreshCycleButtons();
                loadFundData();
                EventTracker.onEvent(this, "fund_analyse_week", "时间单位-周");
                break;
            case R.id.form_curve_cycle_month:
                cycleType = 3;
                refreshCycleButtons();
                loadFundData();
                EventTracker.onEvent(this, "fund_analyse_month", "时间单位-月");
                break;
            case R.id.form_curve_cycle_year:
                cycleType = 4;
                refreshCycleButtons();
                loadFundData();
                EventTracker.onEvent(this, "fund_analyse_year", "时间单位-年");
                break;
            case R.id.fund_curve_scale:
                FundCurveView curveView = find(listHeaderView, R.id.fund_curve_view);
                // Flips this cycle's bit in scaleFlags. When the bit becomes set, the curve is
                // scaled by getFundScale; when it is cleared, the scale goes back to 1. The label
                // is then redrawn from the new bit.
                boolean isZoomedIn = !isScaleToggled();
                setScaleToggled(isZoomedIn);
                curveView.setFundScale(isZoomedIn ? getFundScale(cycleType) : 1);
                updateScaleLabel(cycleType);
                if (cycleType == 1) {
                    EventTracker.onEvent(this, isZoomedIn ? "fund_analyse_30day" : "fund_analyse_7day", "选择7天/30天");
                } else if (cycleType == 3) {
                    EventTracker.onEvent(this, isZoomedIn ? "fund_analyse_12month" : "fund_analyse_6month", "选择6月/30月");
                }
                break;
            case R.id.form_date_range_title:
                // The title and the edit button both open the range picker with minDate as the
                // lower bound and -1 as the end argument. The result comes back through
                // onActivityResult.
                startActivityForResult(DataExportSegmentPickActivity.getStartIntent(getContext(), minDate.getTime(), -1l, "自定义时间"), REQUEST_DATE_RANGE);
                break;
            case R.id.form_date_range_sel:
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                startActivityForResult(DataExportSegmentPickActivity.getStartIntent(getContext(), minDate.getTime(), -1l, "自定义时间"), REQUEST_DATE_RANGE);
                break;
            case R.id.form_date_range_del:
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                // Deleting the custom range only switches the controls back to the month picker
                // and clears its selection; the loaded data is not changed here.
                customRange = false;
                refreshDateRangeViews();
                FormMonthPickerView monthPickView = find(rootView, R.id.form_date_range);
                monthPickView.clearSelection();
                break;
        }
    }

    /**
     * Reads the bit at position cycleType. For example, with cycleType 3 and scaleFlags 8, (8 >>
     * 3) & 1 is 1, so the toggle is on.
     */
    private boolean isScaleToggled() {
        int flags = scaleFlags >> cycleType;
        return (flags & 0x01) == 1;
    }

    /**
     * Sets or clears only the bit for the current cycleType, leaving the other cycles' saved
     * toggles untouched.
     */
    private void setScaleToggled(boolean toggled) {
        if (!toggled) {
            scaleFlags = scaleFlags & ~(1 << cycleType);
        } else {
            scaleFlags = scaleFlags | 1 << cycleType;
        }
    }

    /**
     * Limits the available cycles to what the current range can hold. maxCycle is 4 across years,
     * 3 within one year but across months, and 1 or 2 within a single month. It then clamps
     * cycleType to maxCycle and highlights the selected button.
     */
    private void refreshCycleButtons() {
        if (startDate == null || endDate == null) return;
        final int length = 4;
        TextView[] buttons = new TextView[]{
                find(listHeaderView, R.id.form_curve_cycle_day),
                find(listHeaderView, R.id.form_curve_cycle_week),
                find(listHeaderView, R.id.form_curve_cycle_month),
                find(listHeaderView, R.id.form_curve_cycle_year),
        };
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTime(startDate);
        endCal.setTime(endDate);
        int maxCycle = length;
        if (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
            if (startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH)) {
                maxCycle = 3;
            } else {
                // Whole days between the two instants, found by integer division of the
                // millisecond difference.
                long dayCount = (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (24 * 60 * 60 * 1000l);
                if (dayCount < 7) {
                    // (DAY_OF_WEEK + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6. An end
                    // weekday index below the start index means the range crosses a Monday. For
                    // example, Friday (4) to the next Monday (0) allows the week button.
                    int startDayOfWeek = (startCal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    int endDayOfWeek = (endCal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    if (endDayOfWeek < startDayOfWeek) {
                        maxCycle = 2;
                    } else {
                        maxCycle = 1;
                    }
                } else {
                    // Seven or more days within one month always cover at least part of two weeks,
                    // so week grouping is allowed.
                    maxCycle = 2;
                }
            }
        }
        if (cycleType > maxCycle) {
            cycleType = maxCycle;
        }
        updateScaleLabel(cycleType);
        int selectedColor = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third");
        int normalColor = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_primary");
        for (int i = 0; i < length; i++) {
            buttons[i].setVisibility(i < maxCycle ? View.VISIBLE : View.GONE);
            // Buttons are ordered day, week, month, year, so index cycleType - 1 is the selected
            // one. Buttons at index maxCycle and above are removed with GONE.
            buttons[i].setTextColor(i == cycleType - 1 ? selectedColor : normalColor);
        }
    }

    /**
     * Shows the zoom toggle only for day and month cycles. The label and the icon side follow the
     * toggle bit, which isScaleToggled reads from the field cycleType, not from this parameter;
     * every caller here passes the field's value.
     */
    public void updateScaleLabel(int cycleType) {
        TextView scaleCycle = find(listHeaderView, R.id.fund_curve_scale);
        if (cycleType == 2 || cycleType == 4) {
            scaleCycle.setVisibility(View.GONE);
            return;
        }
        scaleCycle.setVisibility(View.VISIBLE);

        boolean scale = !isScaleToggled();
        if (cycleType == 1) {
            // The label shows "7日" while the toggle is off and "30日" while it is on; month mode
            // uses "6月" and "12月" the same way.
            scaleCycle.setText(scale ? "7日" : "30日");
        } else if (cycleType == 3) {
            scaleCycle.setText(scale ? "6月" : "12月");
        }
        //设置scale入口图标
        Drawable scaleEntry = getResources().getDrawable(R.drawable.bg_fund_switch_anchor);
        // The icon sits on the right while the toggle is off and on the left while it is on.
        if (scale) {
            scaleCycle.setCompoundDrawablesWithIntrinsicBounds(null, null, scaleEntry, null);
        } else {
            scaleCycle.setCompoundDrawablesWithIntrinsicBounds(scaleEntry, null, null, null);
        }
    }

    private void loadUserStartDate() {
        User user = JZApp.getCurrentUser();
        addDisposable(DataManager.getInstance().getFundRepository().loadStartDate(this, user.getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Result<Date>>() {
                    @Override
                    public void accept(Result<Date> dateResult) throws Exception {
                        // If the start-date query fails, today's date is used as the earliest date
                        // instead.
                        if (dateResult.isSuccess()) {
                            applyStartDate(dateResult.getData());
                        } else {
                            applyStartDate(new Date());
                        }
                    }
                })
        );
    }

    /**
     * Saves the start date as minDate and asks the month picker to select its year and month. Only
     * when selectMonth returns false is the data loaded directly from here.
     */
    private void applyStartDate(Date date) {
        minDate = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(minDate);
        FormMonthPickerView monthPickView = ViewFinder.find(rootView, R.id.form_date_range);
        if (!monthPickView.selectMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))) {
            loadFundData();
        }
    }

    private void refreshDateRangeViews() {
        // Month mode shows the picker and the edit button. Custom mode hides them and shows the
        // formatted "start ~ end" title with its delete button. The picker is made INVISIBLE
        // rather than GONE, so it keeps its space.
        if (!customRange) {
            find(rootView, R.id.form_date_range).setVisibility(View.VISIBLE);
            find(rootView, R.id.form_date_range_sel).setVisibility(View.VISIBLE);
            find(rootView, R.id.form_date_range_title).setVisibility(View.GONE);
            find(rootView, R.id.form_date_range_del).setVisibility(View.GONE);
        } else {
            find(rootView, R.id.form_date_range).setVisibility(View.INVISIBLE);
            find(rootView, R.id.form_date_range_sel).setVisibility(View.GONE);
            find(rootView, R.id.form_date_range_title).setVisibility(View.VISIBLE);
            find(rootView, R.id.form_date_range_del).setVisibility(View.VISIBLE);
            TextView dateRange = find(rootView, R.id.form_date_range_title);
            DateFormat df = DateUtils.getDateFormat();
            dateRange.setText(df.format(startDate) + " ~ " + df.format(endDate));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_DATE_RANGE) {
            // Missing extras fall back to minDate and the current time, so the range is always
            // defined.
            long start = data.getLongExtra("RESULT_START_DATE", minDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            startDate = new Date(start);
            endDate = new Date(end);
            customRange = true;
            // The cycle is derived from the range before refreshCycleButtons runs, so the clamping
            // and highlighting act on the new value.
            cycleType = resolveCycleType(startDate, endDate);
            refreshDateRangeViews();
            refreshCycleButtons();
            loadFundData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooses a default grouping for a custom range: any range that crosses a year or month
     * boundary is shown by month, and a range inside one month is shown by day.
     */
    private int resolveCycleType(Date start, Date end) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH);
        calendar.setTime(end);
        int endYear = calendar.get(Calendar.YEAR);
        int endMonth = calendar.get(Calendar.MONTH);
        if (startYear != endYear) {
            return 3;//month
        }
        if (startMonth != endMonth) {
            return 3;//month
        }
        return 1;//day
    }

    private void loadFundData() {
        // Cancels the previous request so that a slower, older result cannot overwrite the data
        // for the newest range.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        showLoading();
        final String userId = JZApp.getCurrentUserId();
        // Copies the fields into finals so the mapping and the subscriber use the values from
        // request time, even if the user changes the range or cycle while the load is running.
        final Date startDate = this.startDate;
        final Date endDate = this.endDate;
        final int cycleType = this.cycleType;
        // When the range crosses a year boundary, buildFundSummary uses a date format that
        // includes the year.
        final boolean spanYears = startDate.getYear() != endDate.getYear();
        addDisposable(loadDisposable = DataManager.getInstance().getFundRepository()
                .loadFundPeriods(this, userId, startDate, endDate, cycleType)
                .map(new Function<List<FundPeriod>, FundAnalyseResult>() {
                    @Override
                    public FundAnalyseResult apply(List<FundPeriod> totalAssets) throws Exception {
                        return buildFundSummary(totalAssets, cycleType, spanYears);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<FundAnalyseResult>() {
                    @Override
                    public void accept(FundAnalyseResult fundAnalyseResult) throws Exception {
                        adapter.setData(fundAnalyseResult.periods, cycleType);
                        FundCurveView curveView = find(listHeaderView, R.id.fund_curve_view);
                        // Reapplies this cycle's saved zoom, because a different cycle may have
                        // had another scale before this load.
                        curveView.setFundScale(isScaleToggled() ? getFundScale(cycleType) : 1);
                        // getSpanForCycle supplies the second argument of setLineDatas for the
                        // loaded cycle.
                        curveView.setLineDatas(fundAnalyseResult.lineDatas, getSpanForCycle(cycleType));
                        //更新time scale文字区域
                        TextView memo = find(listHeaderView, R.id.fund_type_memo);
                        // The note under the curve explains which day stands for each week, month
                        // or year; day mode needs no note.
                        if (cycleType == 1) {
                            memo.setVisibility(View.GONE);
                        } else if (cycleType == 2) {
                            memo.setVisibility(View.VISIBLE);
                            memo.setText("注：每周统计取周一至周日，当周则统计至今日");
                        } else if (cycleType == 3) {
                            memo.setVisibility(View.VISIBLE);
                            memo.setText("注：每月统计取月末日，当月则统计到今日");
                        } else if (cycleType == 4) {
                            memo.setVisibility(View.VISIBLE);
                            memo.setText("注：每年统计取年底最后1日，当年则统计至今日");
                        }
                        //load end
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // The loading indicator is hidden on failure too, so it never stays on
                        // screen after a failed load.
                        showToast("读取失败！");
                        FundAnalyseActivity.this.logger.d("getFundAnalyseData failed!", throwable);
                        hideLoading();
                    }
                })
        );
    }

    /**
     * Turns each FundPeriod into a LineData with an axis label, a time-scale caption, a line label
     * and a value map holding net assets (assets minus debt), assets and debt. The points keep the
     * same order as periods.
     */
    private FundAnalyseResult buildFundSummary(List<FundPeriod> periods, int cycleType, boolean spanYear) {
        final List<FundCurveView.LineData> lineDatas = new LinkedList<>();
        final Calendar startCal = Calendar.getInstance();
        //时间正规化到00:00
        DateUtils.normalize(startCal);
        final long today = startCal.getTimeInMillis();
        startCal.add(Calendar.DAY_OF_MONTH, -1);
        final long yesterday = startCal.getTimeInMillis();
        startCal.add(Calendar.DAY_OF_MONTH, 1);
        // Moves back to Monday of the current week. For example, Wednesday (DAY_OF_WEEK 4) gives
        // (4+5)%7 = 2 days back, and Sunday (1) gives 6 days back.
        startCal.add(Calendar.DAY_OF_MONTH, -(startCal.get(Calendar.DAY_OF_WEEK) + 5) % 7);
        //一周内的开始日期
        final long thisWeek = startCal.getTimeInMillis();
        final DateFormat simpleFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
        final DateFormat format = spanYear
                ? new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
                : new SimpleDateFormat("MM.dd", Locale.getDefault());
        // Walks the periods backwards and inserts each point at index 0, so lineDatas ends up in
        // the same order as periods.
        for (int i = periods.size() - 1; i >= 0; i--) {
            final FundPeriod period = periods.get(i);
            final ArrayMap<String, Double> data = new ArrayMap<>(3);
            data.put("净资产", period.getAssets() - period.getDebt());
            data.put("资产", period.getAssets());
            data.put("负债", period.getDebt());
            // Reuses startCal; its earlier value is no longer needed once thisWeek has been
            // stored.
            startCal.setTime(period.getStartDate());
            //时间也正规化到00:00
            DateUtils.normalize(startCal);
            int year = startCal.get(Calendar.YEAR);
            int month = startCal.get(Calendar.MONTH) + 1;
            String axisLabel = null;
            String timeScale = null;
            String lineLabel = null;
            switch (cycleType) {
                case 1://日
                    // lineLabel is first used as a format pattern for axisLabel and then
                    // overwritten with the display date.
                    lineLabel = "%02d日";
                    timeScale = "%d年%02d月";
                    axisLabel = String.format(Locale.getDefault(), lineLabel, startCal.get(Calendar.DAY_OF_MONTH));
                    timeScale = String.format(Locale.getDefault(), timeScale, year, month);
                    // Exact millisecond matches work here because both sides are normalized to
                    // midnight.
                    if (startCal.getTimeInMillis() == today) {
                        lineLabel = format.format(startCal.getTime()) + " 今天";
                    } else if (startCal.getTimeInMillis() == yesterday) {
                        lineLabel = format.format(startCal.getTime()) + " 昨天";
                    } else {
                        lineLabel = format.format(startCal.getTime());
                    }
                    break;
                case 2://周
                    lineLabel = "%s~%s";
                    Date startDate = period.getStartDate();
                    Date endDate = period.getEndDate();
                    axisLabel = String.format(Locale.getDefault(), lineLabel, simpleFormat.format(startDate), simpleFormat.format(endDate));
                    timeScale = year + "年";
                    // The week whose start equals this week's Monday gets the "本周" suffix. Its
                    // label date is capped at today, so an unfinished week shows today's date.
                    if (startCal.getTimeInMillis() == thisWeek) {//本周
                        lineLabel = format.format(new Date(Math.min(period.getEndDate().getTime(), today))) + " 本周";
                    } else {//非本周
                        lineLabel = format.format(new Date(Math.min(period.getEndDate().getTime(), today)));
                    }
                    break;
                case 3://月
                    lineLabel = "%02d月";
                    axisLabel = String.format(Locale.getDefault(), lineLabel, month);
                    timeScale = year + "年";
                    // Month and year labels show the period's end date, or today if the period has
                    // not ended yet.
                    lineLabel = format.format(new Date(Math.min(period.getEndDate().getTime(), today)));
                    break;
                case 4://年
                    axisLabel = year + "年";
                    timeScale = null;
                    lineLabel = format.format(new Date(Math.min(period.getEndDate().getTime(), today)));
                    break;
            }
            lineDatas.add(0, new FundCurveView.LineData(axisLabel, timeScale, lineLabel, data));
        }
        FundAnalyseResult result = new FundAnalyseResult();
        result.periods = periods;
        result.lineDatas = lineDatas;
        return result;
    }

    /**
     * Returns the span handed to FundCurveView.setLineDatas: 5 for week, 6 for month, and 7 for
     * day, year or any other value.
     */
    private int getSpanForCycle(int cycleType) {
        switch (cycleType) {
            case 1:
                return 7;
            case 2:
                return 5;
            case 3:
                return 6;
            case 4:
                return 7;
            default:
                return 7;
        }
    }

    /**
     * 缩放至原版的多少
     */
    private float getFundScale(int cycleType) {
        // Only day and month cycles have a zoom factor. Week and year return 1, and their toggle
        // is hidden in updateScaleLabel.
        switch (cycleType) {
            case 1:
                return 0.20689656f;
            case 3:
                return 0.45454547f;
            default:
                return 1;
        }
    }

    /**
     * Carries the raw periods for the list adapter and the built curve points for the curve from
     * the mapping step to the subscriber.
     */
    private static class FundAnalyseResult {
        private List<FundPeriod> periods;
        private List<FundCurveView.LineData> lineDatas;
    }

}
