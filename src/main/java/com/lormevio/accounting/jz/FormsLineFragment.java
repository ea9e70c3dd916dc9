/*
 * Shows a line-chart report for a date range. The range comes from the arguments or from
 * date-range callbacks, and loadData turns it into a concrete start and end. It then fetches
 * totals, curve points and category sums as three Singles and zips them into one LineData that is
 * drawn at once. The range fields, statistics cycle, income/expense tab and granularity tab are
 * shared state read on every load. Range-driven loads pass true so the range picks the
 * granularity, while tab clicks pass false to keep the user's pick.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FormLineAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.ui.FormCurveView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ChartDateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FormsLineFragment extends BaseFragment implements View.OnClickListener, FormsFragment.OnDateRangeChangedListener {

    private Logger logger = new Logger();
    //日期范围参数
    private Date chargeStart;
    /**
     * A null rangeStart means no range is known yet, and canLoad blocks every load until it is
     * set.
     */
    private Date rangeStart;
    private Date rangeEnd;
    /**
     * Picks how loadData builds its range: 0 spans the whole month of rangeStart, 1 the whole
     * year, 3 runs from rangeStart to rangeEnd, and any other value runs from chargeStart to the
     * current time.
     */
    private int statisticsCycle;

    //收入|支出
    private int recordType = 0;
    //日|周|月
    private int cycleType = 0;

    private FormLineAdapter formAdapter;

    /**
     * Stays null until onCreateView; showLoading and hideLoading check for that, but the other
     * view lookups assume it is already set.
     */
    private View rootView;

    /**
     * Both range ends are stored as -1 when absent, and readArguments maps -1 back to an unset
     * field; chargeStart must be non-null because getTime is called on it directly.
     */
    public static FormsLineFragment newInstance(@NonNull Date chargeStart, @Nullable Date rangeStart, @Nullable Date rangeEnd, int statisticsCycle) {
        FormsLineFragment formsLineFragment = new FormsLineFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_STATISTICS_CYCLE", statisticsCycle);
        bundle.putLong("PARAM_CHARGE_START", chargeStart.getTime());
        bundle.putLong("PARAM_DATE_RANGE_START", rangeStart == null ? -1 : rangeStart.getTime());
        bundle.putLong("PARAM_DATE_RANGE_END", rangeEnd == null ? -1 : rangeEnd.getTime());
        formsLineFragment.setArguments(bundle);
        return formsLineFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Arguments are read before the load check because canLoad and loadData both depend on the
        // range fields.
        readArguments();
        rootView = inflater.inflate(R.layout.fragment_forms_line, container, false);
        initViews();
        // The loading view stays visible until a load's success or error handler hides it, so if
        // canLoad fails here it waits for a later load.
        showLoading();
        if (canLoad())
            loadData(true);
        return rootView;
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        if (canLoad())
            loadData(true);
    }

    private boolean canLoad() {
        // cycle 3 is a custom range and needs both ends
        if (statisticsCycle == 3)
            return rangeStart != null && rangeEnd != null;
        // Cycles 0 and 1 derive their whole range from rangeStart in loadData, so only that end is
        // required here.
        return rangeStart != null;
    }

    private void showLoading() {
        if (rootView != null)
            ViewFinder.findViewCached(rootView, R.id.form_line_loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        if (rootView != null)
            ViewFinder.findViewCached(rootView, R.id.form_line_loading).setVisibility(View.GONE);
    }

    /**
     * A missing cycle key reads as 0, the month view; chargeStart is always assigned, so a missing
     * key gives a Date at -1 ms rather than null, and the range fields are left unchanged when
     * their stored value is -1.
     */
    private void readArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            long start = bundle.getLong("PARAM_DATE_RANGE_START", -1);
            long end = bundle.getLong("PARAM_DATE_RANGE_END", -1);
            long chargeStart = bundle.getLong("PARAM_CHARGE_START", -1);
            int cycle = bundle.getInt("PARAM_STATISTICS_CYCLE");
            this.chargeStart = new Date(chargeStart);
            this.statisticsCycle = cycle;
            if (start != -1)
                this.rangeStart = new Date(start);
            if (end != -1)
                this.rangeEnd = new Date(end);
        }

    }

    private void initViews() {
        final ListView line = (ListView) ViewFinder.findViewCached(rootView, R.id.form_list);
        View header1 = ViewFinder.findViewCached(rootView, R.id.form_line_header1);
        View header2 = ViewFinder.findViewCached(rootView, R.id.form_line_header2);
        View header3 = ViewFinder.findViewCached(rootView, R.id.form_line_header3);
        // A view can have only one parent, so header2 is detached from its layout parent before
        // being added to the list, and it gets AbsListView params with a fixed height of 100 dp.
        if (header2.getParent() != null)
            ((ViewGroup) header2.getParent()).removeView(header2);
        header2.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utility2.dpToPx(getContext(), 100)));
        // Three headers are added, so list positions 0 to 2 are headers and adapter items start at
        // position 3.
        line.addHeaderView(header2);
        line.addHeaderView(Utility2.prepareViewForList(header1));
        line.addHeaderView(Utility2.prepareViewForList(header3));
        formAdapter = new FormLineAdapter(getContext());
        line.setAdapter(formAdapter);
        FormCurveView curveView = (FormCurveView) ViewFinder.findViewCached(rootView, R.id.form_curve);
        curveView.setListener(new FormCurveView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(FormCurveView.ChartEntry entry) {
                Analytics.trackEvent(JZApp.getAppContext(), "form_curve_move", "报表-折线图-挪动结余线");
            }
        });
        ViewFinder.findViewCached(rootView, R.id.cycle_day).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.cycle_week).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.cycle_month).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.recordType_out).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.axis_help).setOnClickListener(this);
        line.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With three headers, a click at position 3 maps to adapter item 0; the range
                // check drops header clicks and anything past the last item.
                int pos = position - line.getHeaderViewsCount();
                if (pos >= 0 && pos < formAdapter.getCount()) {
                    Analytics.trackEvent(getContext(), "forms_bar_chart", "折线图-类别条形图");
                    IconChartItem item = formAdapter.getItems().get(pos);
                    User user = JZApp.loadCurrentUser();
                    boolean share = user.getUserExtra().isShareBook();
                    // In a shared book the item's title is passed instead of its name, matching
                    // the shared-book queries that loadData uses for the list.
                    String name = share ? item.getTitle() : item.getName();
                    Intent intent = FormCurveItemActivity.createIntent(getContext(), statisticsCycle, rangeStart, rangeEnd, name, item.getLabel(), item.getColor(), recordType);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each tab click updates state and highlights its tab first, then reloads with false so
        // the user's granularity is kept rather than recomputed from the range.
        switch (v.getId()) {
            case R.id.recordType_out:
                selectRecordType(0);
                loadData(false);
                break;
            case R.id.recordType_in:
                selectRecordType(1);
                loadData(false);
                break;
            case R.id.cycle_day:
                Analytics.trackEvent(getContext(), "forms_line_day", "折线图-日");
                selectCycle(0);
                loadData(false);
                break;
            case R.id.cycle_week:
                Analytics.trackEvent(getContext(), "forms_line_week", "折线图-周");
                selectCycle(1);
                loadData(false);
                break;
            case R.id.cycle_month:
                Analytics.trackEvent(getContext(), "forms_line_month", "折线图-月");
                selectCycle(2);
                loadData(false);
                break;
            case R.id.axis_help:
                // The help toggle only applies to the week granularity, the one case where
                // selectCycle makes the help button visible.
                if (cycleType != 1) {
                    logger.d("onClick help with illegal state!");
                    return;
                }
                View msg = ViewFinder.findViewCached(rootView, R.id.axis_help_msg);
                msg.setVisibility(msg.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    /**
     * Stores the granularity in the field that loadData(false) reuses, colors the chosen tab and
     * slides the indicator beneath it.
     */
    private void selectCycle(final int cycle) {
        cycleType = cycle;
        final TextView[] tabs = new TextView[]{
                (TextView) ViewFinder.findViewCached(rootView, R.id.cycle_day),
                (TextView) ViewFinder.findViewCached(rootView, R.id.cycle_week),
                (TextView) ViewFinder.findViewCached(rootView, R.id.cycle_month)};
        SkinConfig config = SkinManager.getInstance().getConfig();
        int primaryColor = config.getColor("skin_color_text_third");
        int defaultColor = config.getColor("skin_color_text_second");
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == cycle ? primaryColor : defaultColor);
        }
        final View indicator = ViewFinder.findViewCached(rootView, R.id.cycle_indicator);
        // Posted so the width is read after layout, when it is no longer 0; with tabs 120 px wide,
        // cycle 2 shifts the indicator by 240 px. Only the first tab is measured, so all tabs are
        // treated as equally wide.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                int w = tabs[0].getWidth();
                indicator.setTranslationX(w * cycle);
            }
        });
        // Hiding the help button also hides its message, so a message opened in week view does not
        // stay on screen under another granularity.
        if (cycle == 1) {
            ViewFinder.findViewCached(rootView, R.id.axis_help).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.findViewCached(rootView, R.id.axis_help).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.axis_help_msg).setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same tab pattern, where index 0 is the expense tab and 1 the income tab, matching
     * the values stored in recordType.
     */
    private void selectRecordType(final int type) {
        recordType = type;
        final TextView[] tabs = new TextView[]{
                (TextView) ViewFinder.findViewCached(rootView, R.id.recordType_out),
                (TextView) ViewFinder.findViewCached(rootView, R.id.recordType_in)};
        SkinConfig config = SkinManager.getInstance().getConfig();
        int primaryColor = config.getColor("skin_color_text_third");
        int defaultColor = config.getColor("skin_color_text_second");
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == type ? primaryColor : defaultColor);
        }
        final View indicator = ViewFinder.findViewCached(rootView, R.id.recordType_indicator);
        indicator.post(new Runnable() {
            @Override
            public void run() {
                int w = tabs[0].getWidth();
                indicator.setTranslationX(w * type);
            }
        });
    }

    @Override
    public void onDateRangeChanged(Date chargeStart, Date start, Date end, int cycle) {
        // The range is stored even when the fragment is not added, but a later onCreateView calls
        // readArguments, which overwrites chargeStart, the cycle and any stored range end with the
        // original arguments.
        statisticsCycle = cycle;
        this.chargeStart = chargeStart;
        rangeStart = start;
        rangeEnd = end;
        if (!isAdded()) {
            return;
        }
        // Passing true lets the new range choose the granularity.
        loadData(true);
    }

    /**
     * @param resetCycle 是否依据时间范围重新设置时间粒度
     */
    private void loadData(boolean resetCycle) {
        // Returns early when there is no activity or the fragment is leaving, because the context
        // and views used below depend on it.
        if (getActivity() == null || isDetached() || isRemoving()) {
            return;
        }

        final Context context = getActivity().getApplicationContext();
        // A local copy, so the null fallback further down never writes back to the field.
        Date chargeStart = this.chargeStart;
        final Date start;
        final Date end;
        int type;
        final int cycleType;
        // For the year cycle, any rangeStart gives a start of January 1 at 00:00:01, keeping the
        // milliseconds of the current time because set does not clear them. Adding a year and then
        // subtracting a day lands on the last day of that year at the same time.
        if (statisticsCycle == 1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rangeStart);
            int year = calendar.get(Calendar.YEAR);
            calendar.set(year, Calendar.JANUARY, 1, 0, 0, 1);
            start = calendar.getTime();
            calendar.add(Calendar.YEAR, 1);
            calendar.add(Calendar.DATE, -1);
            end = calendar.getTime();
            type = 2;
            cycleType = resetCycle ? 2 : this.cycleType;
        } else if (statisticsCycle == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rangeStart);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            calendar.set(year, month, 1, 0, 0, 1);
            start = calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1);
            end = calendar.getTime();
            type = 1;
            cycleType = resetCycle ? 1 : this.cycleType;
        } else if (statisticsCycle == 3) {
            start = rangeStart;
            end = rangeEnd;
            cycleType = resetCycle ?
                    ChartDateUtils.getRangeType(start, end) :
                    this.cycleType;
            type = 4;
        } else {
            // Falls back to the current time when chargeStart arrived as null through
            // onDateRangeChanged, which makes start and end almost the same moment.
            if (chargeStart == null) {
                chargeStart = new Date();
            }
            type = 3;
            start = chargeStart;
            end = new Date();
            cycleType = resetCycle ?
                    ChartDateUtils.getRangeType(start, end) :
                    this.cycleType;
        }
        // Only the reset path syncs the tabs; the local cycleType drives the queries either way,
        // and selectCycle writes it back to the field so later tab reloads keep it.
        if (resetCycle && cycleType != this.cycleType) {
            selectCycle(cycleType);
        }
        StatisticsDao dao = DaoManager2.getInstance().getStatisticsDao();
        User user = JZApp.loadCurrentUser();
        boolean shareBook = user.getUserExtra().isShareBook();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        // The curve comes from the books-id query in a shared book and from the per-user query
        // otherwise; empty periods are filled in for the chosen granularity before points are
        // built across start to end.
        final Single<List<FormCurveView.ChartEntry>> lineData = (shareBook ?
                dao.loadMonthlyDetailsByAccount(context,
                        cycleType,
                        booksId,
                        start,
                        end,
                        null) :
                dao.getChartRecords(context,
                        cycleType,
                        user,
                        booksId,
                        start,
                        end,
                        null))
                .map(new Function<List<BillRecord>, List<BillRecord>>() {

                    @Override
                    public List<BillRecord> apply(List<BillRecord> dayRecords) throws Exception {
                        return ChartDateUtils.fillMissingDays(cycleType, dayRecords);
                    }
                })
                .map(new Function<List<BillRecord>, List<FormCurveView.ChartEntry>>() {

                    @Override
                    public List<FormCurveView.ChartEntry> apply(List<BillRecord> records) throws Exception {

                        return ChartDateUtils.buildCurvePoints(cycleType, records, start, end);
                    }
                });
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(start);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(end);
        // Totals are summed over the same start and end calendars that the category query below
        // uses.
        Single<double[]> balanceSource = shareBook ?
                dao.sumCalendarBook(context, startCal, 4, booksId, endCal) :
                dao.sumCalendarUser(context, startCal, 4, user, booksId, endCal);
        Single<LineData> balanceObservable = balanceSource
                .map(new Function<double[], LineData>() {

                    @Override
                    public LineData apply(double[] numbers) throws Exception {
                        // A null result becomes the -1/-1 pair that the subscriber treats as no
                        // data, showing the empty view.
                        if (numbers == null) {
                            numbers = new double[]{-1, -1};
                        }
                        double income = numbers[0];
                        double expense = numbers[1];
                        // Counts days inclusively, so a day-start difference of 29 gives 30; the
                        // absolute value keeps the count positive even if end comes before start.
                        int days = Math.abs(Utility2.daysBetweenDayStart(start, end)) + 1;
                        LineData data = new LineData();
                        data.income = income;
                        data.expense = expense;
                        data.dayCount = days;
                        return data;
                    }


                });
        // The dao receives the inverse of recordType: 1 while the expense tab (0) is selected and
        // 0 for income.
        Single<List<IconChartItem>> categoryObservable = (shareBook ?
                dao.loadCalendarSummaries(getContext(),
                        startCal,
                        type,
                        recordType == 1 ? 0 : 1,
                        booksId,
                        endCal) :
                dao.loadCalendarBookDetails(getContext().getApplicationContext(),
                        startCal,
                        type,
                        user.getUserId(),
                        recordType == 1 ? 0 : 1,
                        booksId,
                        endCal))
                .map(new Function<List<IconChartItem>, List<IconChartItem>>() {
                    @Override
                    public List<IconChartItem> apply(List<IconChartItem> items) throws Exception {
                        // sort item list
                        Collections.sort(items);
                        // After reversing, the first item is treated as the maximum, and each
                        // weight is its value divided by that, so values 200 and 50 give weights
                        // 1.0 and 0.25. An empty list skips the weighting.
                        Collections.reverse(items);
                        if (items.size() > 0) {
                            // 计算比率
                            double max = items.get(0).getValue();
                            for (IconChartItem item : items) {
                                item.setWeight((float) (item.getValue() / max));
                            }
                        }
                        return items;
                    }
                });
        // The zip waits for all three Singles and emits one LineData; any single failure goes to
        // the error consumer, which only logs and hides loading, so the previous content stays on
        // screen.
        addDisposable(balanceObservable
                .zipWith(lineData,
                        new BiFunction<LineData, List<FormCurveView.ChartEntry>, LineData>() {
                            @Override
                            public LineData apply(LineData lineData, List<FormCurveView.ChartEntry> lines) {
                                lineData.curvePoints = lines;
                                return lineData;
                            }
                        })
                .zipWith(categoryObservable, new BiFunction<LineData, List<IconChartItem>, LineData>() {
                    @Override
                    public LineData apply(LineData lineData, List<IconChartItem> iconChartItems) {
                        lineData.categoryItems = iconChartItems;
                        return lineData;
                    }
                })
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<LineData>() {
                    @Override
                    public void accept(LineData lineData) throws Exception {
                        // The -1/-1 pair shows the empty view and returns before the list, the
                        // totals or the curve are touched.
                        if (lineData.income == -1 && lineData.expense == -1) {
                            ViewFinder.findViewCached(rootView, R.id.empty_form).setVisibility(View.VISIBLE);
                            ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.GONE);
                            hideLoading();
                            return;
                        }
                        ViewFinder.findViewCached(rootView, R.id.empty_form).setVisibility(View.GONE);
                        ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                        if (lineData.categoryItems != null && lineData.categoryItems.size() > 0) {
                            ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.GONE);
                            // The adapter is handed a copy of the list.
                            ArrayList<IconChartItem> dest = new ArrayList<>(lineData.categoryItems);
                            formAdapter.setItems(dest, false);
                        } else {
                            formAdapter.clear();
                            ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                        }
                        showTotals(lineData.income, lineData.expense, lineData.dayCount);
                        FormCurveView curveView = (FormCurveView) ViewFinder.findViewCached(rootView, R.id.form_curve);
                        // The curve is drawn with the granularity this load queried with, so the
                        // points and axis labels agree.
                        curveView.setData(lineData.curvePoints, cycleType);
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadLineFragmentData failed!", throwable);
                        hideLoading();
                    }
                }));

    }

    /**
     * A skin color of -1 counts as missing: the income and expense colors fall back to resource
     * colors, while the balance text is left unchanged when the primary color is -1.
     */
    private void showTotals(double inTotal, double outTotal, int dayCount) {
        TextView tvInTotal = (TextView) ViewFinder.findViewCached(rootView, R.id.total_in);
        TextView tvOutTotal = (TextView) ViewFinder.findViewCached(rootView, R.id.total_out);
        TextView tvLeftTotal = (TextView) ViewFinder.findViewCached(rootView, R.id.total_left);

        SkinConfig config = SkinManager.getInstance().getConfig();
        int pc = config.getColor("skin_color_text_primary");
        int inColor = config.getColor("skin_color_form_curve_view_in_color");
        int outColor = config.getColor("skin_color_form_curve_view_out_color");
        if (inColor == -1) {
            inColor = ContextCompat.getColor(getContext(),
                    R.color.skin_color_form_curve_view_in_color);
        }
        if (outColor == -1) {
            outColor = ContextCompat.getColor(getContext(),
                    R.color.skin_color_form_curve_view_out_color);
        }
        tvInTotal.setText(buildTotalText("期间收入（元）", inTotal, inColor));
        tvOutTotal.setText(buildTotalText("期间支出（元）", outTotal, outColor));
        if (pc != -1) {
            // The balance is income minus expense, so 500.00 in and 320.50 out show 179.50.
            tvLeftTotal.setText(buildTotalText("期间结余（元）", inTotal - outTotal, pc));
        }
    }

    /**
     * The amount is formatted to two decimals, so 1234.5 becomes "1234.50", followed by a newline
     * and the label; the 20 dp size and the color cover only the amount's characters.
     */
    private CharSequence buildTotalText(String dec, double amount, int color) {
        DecimalFormat df = new DecimalFormat("0.00");
        String text = df.format(amount);
        Spannable spannable = new SpannableString(text + "\n" + dec);
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Filled in stages: the totals step sets income, expense and dayCount, then the two zips add
     * curvePoints and categoryItems.
     */
    static class LineData {
        double income;
        double expense;
        int dayCount;
        List<FormCurveView.ChartEntry> curvePoints;
        List<IconChartItem> categoryItems;
    }
}
