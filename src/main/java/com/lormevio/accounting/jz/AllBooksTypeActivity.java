/*
 * Drives the summary screen for all ledgers: overall income and expense totals, plus a
 * per-category pie chart, a trend curve and a category list for a chosen month, year, all time or
 * custom range. onCreate builds the views, loads the overall totals and the earliest account date,
 * and reloads both when UserEntry or ChargeSelection events arrive on the app event bus. Tab
 * clicks, month picker selections and custom range results update the shared fields tabIndex,
 * inOutIndex, dateMode, calendar, rangeStart and rangeEnd, then call loadForm. loadForm zips three
 * DAO queries into a FormData, which showForm renders. loadForm does nothing until loadMinDate has
 * set minDate.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.ChartItem;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.ui.FormCurveView;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.FormPieView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ChartDateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 多账本的账本汇总界面
 * 金额显示参考{@link Utility2#formatMoney(double, boolean, boolean)}
 */
public class AllBooksTypeActivity extends BaseActivity implements View.OnClickListener, FormMonthPickerView
        .OnDateSelectedListener {

    /**
     * Sent with the custom range picker launch; onActivityResult handles only results carrying
     * this code.
     */
    private static final int REQUEST_CODE_DATE_RANGE = 34;
    private Logger logger = new Logger();
    //类型页签，0：日，1：周，2：月
    private int tabIndex;
    //收支页签，0：支出，1：收入
    private int inOutIndex;
    /**
     * Earliest account start date, or today if there is none. It stays null until loadMinDate's
     * query delivers, and while null the range buttons and loadForm do nothing.
     */
    private Date minDate;
    private FundStatisticsAdapter adapter;
    private View listHeader;
    /**
     * Starts as now while rangeStart is null. A custom range counts only when both ends are
     * non-null, as checked in updateDateRangeView.
     */
    private Date rangeEnd = new Date();
    private Date rangeStart;

    /**
     * Anchor of the picked period: the first day of the selected month or year, or year 0 January
     * 1 in all mode. It feeds the month and year queries and is the start date for bill flow
     * outside custom mode.
     */
    private Calendar calendar = Calendar.getInstance();
    //0：月模式，1：年模式，2：全部模式，3：自定义时间
    private int dateMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before the loads, because their callbacks look up views inside
        // listHeader, which initView sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_books_type);
        initView();
        loadTotals();
        loadMinDate();
        registerEvents();
    }

    private void registerEvents() {
        // Both event types trigger the same refresh: reload the overall totals and the earliest
        // date so the picker's lower bound follows the current user or selection.
        addDisposable(JZApp.getEventBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof UserEntry) {
                    loadTotals();
                    loadMinDate();
                } else if (o instanceof ChargeSelection) {
                    loadTotals();
                    loadMinDate();
                }
            }
        }));
    }

    private void initView() {
        //初始化头部
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A skin color of opaque white (0xffffffff) is treated as unset, and the app's resource
        // color is used instead.
        int skinColor = SkinManager.getInstance().getSkinConfig().getColor("skin_color_all_books_bg");
        if (skinColor == 0xffffffff) {
            skinColor = ContextCompat.getColor(this, R.color.skin_color_all_books_bg);
        }
        // Toolbar color is the skin color with its alpha multiplied by 1.5, e.g. alpha 0x80 (128)
        // becomes 192.
        int bc1 = Color.argb((int) (Color.alpha(skinColor) * 1.5f), Color.red(skinColor), Color.green(skinColor), Color
                .blue(skinColor));
        ColorDrawable toolbarBackground = new ColorDrawable(bc1);
        toolbar.setBackgroundDrawable(toolbarBackground);
        findViewById(R.id.total_msg_container).setBackgroundDrawable(toolbarBackground);
        // Same RGB with zero alpha, so the divider gradient fades from transparent at bottom-left
        // to the toolbar color at top-right. One drawable is shared by all four dividers.
        int bg2 = Color.argb(0, Color.red(skinColor), Color.green(skinColor), Color.blue(skinColor));
        GradientDrawable divBackground = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{bg2, bc1});
        findViewById(R.id.div1).setBackgroundDrawable(divBackground);
        findViewById(R.id.div2).setBackgroundDrawable(divBackground);
        findViewById(R.id.div3).setBackgroundDrawable(divBackground);
        findViewById(R.id.div4).setBackgroundDrawable(divBackground);

        //列表
        final ListView listView = findViewById(R.id.form_list);
        adapter = new FundStatisticsAdapter(this);
        //给listview添加头部，上面有饼图
        listHeader = findViewById(R.id.list_header);
        //先把头部从父布局移除
        ((ViewGroup) (listHeader.getParent())).removeView(listHeader);
        // ListView children need AbsListView.LayoutParams; the params from the old parent would
        // not fit.
        listHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        // Passing false makes the header unselectable, so item clicks on it carry header
        // positions, which the click handler filters out.
        listView.addHeaderView(listHeader, null, false);
        listView.setAdapter(adapter);
        //初始化报表和收支tab的事件
        ViewFinder.findViewCached(listHeader, R.id.type_day).setOnClickListener(this);
        ViewFinder.findViewCached(listHeader, R.id.type_week).setOnClickListener(this);
        ViewFinder.findViewCached(listHeader, R.id.type_month).setOnClickListener(this);
        ViewFinder.findViewCached(listHeader, R.id.type_in).setOnClickListener(this);
        ViewFinder.findViewCached(listHeader, R.id.type_out).setOnClickListener(this);
        //初始化月选择控件
        ViewFinder.findViewCached(listHeader, R.id.date_range_sel).setOnClickListener(this);
        ViewFinder.findViewCached(listHeader, R.id.date_range_title).setOnClickListener(this);
        ViewFinder.findViewCached(listHeader, R.id.date_range_del).setOnClickListener(this);
        FormMonthPickerView monthPickerView = (FormMonthPickerView) ViewFinder.findViewCached(listHeader, R.id
                .date_picker);
        monthPickerView.setDefaultPos(-1);
        monthPickerView.setListener(AllBooksTypeActivity.this);
        //list点击，跳账单流水
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count header rows. With one header, position 1 maps to adapter item 0
                // and position 0 is ignored.
                int start = listView.getHeaderViewsCount();
                if (position >= start) {
                    ChartItem item = (ChartItem) adapter.getItems().get(position - start);
                    String color = Utility2.formatColorHex(item.getColor());
                    // In custom mode the flow starts at rangeStart, otherwise at the calendar
                    // anchor. rangeEnd is passed as the end in every mode, and only IconChartItem
                    // rows open the flow.
                    Date mStartDate = dateMode == 3 ? rangeStart : calendar.getTime();
                    if (item instanceof IconChartItem) {
                        IconChartItem iconItem = (IconChartItem) item;
                        Intent intent = FormBillFlowActivity.createStatisticsIntent(asContext(), color, iconItem
                                .getName(), dateMode, mStartDate, rangeEnd, true, false, null);
                        asContext().startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //报表tab    
            case R.id.type_day:
                // Type tabs reload with redefineDateType false, so the tapped tab, not dateMode,
                // sets the curve granularity. Pie animation is off.
                selectTypeTab(0);
                loadForm(false, false);
                break;
            case R.id.type_week:
                selectTypeTab(1);
                loadForm(false, false);
                break;
            case R.id.type_month:
                selectTypeTab(2);
                loadForm(false, false);
                break;
            //收支tab
            case R.id.type_out:
                // The in/out tab keeps the current granularity but animates the pie, since its
                // categories change.
                selectInOutTab(0);
                loadForm(false, true);
                break;
            case R.id.type_in:
                selectInOutTab(1);
                loadForm(false, true);
                break;
            //选择日期
            case R.id.date_range_sel:
                // Needs minDate as the picker's lower bound. The picker opens only when no custom
                // start is set. The range is then cleared in the same click, which shows the month
                // picker again and reloads until a result arrives.
                if (minDate != null) {
                    if (rangeStart == null) {
                        Analytics.trackEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                        startActivityForResult(DataExportSegmentPickActivity.createIntent(asContext(), minDate.getTime(), -1, "自定义时间"),
                                REQUEST_CODE_DATE_RANGE);
                    }
                    //同时清除当前的自定义时间
                    Analytics.trackEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                    rangeEnd = rangeStart = null;
                    updateDateRangeView();
                }
                break;
            //选择日期
            case R.id.date_range_title:
                // Tapping the shown range reopens the picker so an existing custom range can be
                // replaced.
                if (minDate != null) {
                    startActivityForResult(DataExportSegmentPickActivity.createIntent(asContext(), minDate.getTime(), -1, "自定义时间"),
                            REQUEST_CODE_DATE_RANGE);
                }
                break;
            //清除日期
            case R.id.date_range_del:
                Analytics.trackEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                // Clearing both ends makes updateDateRangeView fall back to the month picker's
                // current selection.
                rangeEnd = rangeStart = null;
                updateDateRangeView();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_DATE_RANGE) {
            // Missing extras default to minDate and now. A value of 0 or less becomes null, which
            // updateDateRangeView treats as no custom range.
            long timeStart = data.getLongExtra("RESULT_START_DATE", minDate.getTime());
            long timeEnd = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            rangeStart = timeStart > 0 ? new Date(timeStart) : null;
            rangeEnd = timeEnd > 0 ? new Date(timeEnd) : null;
            updateDateRangeView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 选中日、周、月页签，index为0,1,2
     */
    private void selectTypeTab(int index) {
        // Index 0..2 picks the left, center or right drawable set. An index outside that range
        // leaves all three tabs in the normal style, though tabIndex still stores it.
        tabIndex = index;
        TextView day = (TextView) ViewFinder.findViewCached(listHeader, R.id.type_day);
        TextView week = (TextView) ViewFinder.findViewCached(listHeader, R.id.type_week);
        TextView month = (TextView) ViewFinder.findViewCached(listHeader, R.id.type_month);
        TextView[] dateType = new TextView[]{day, week, month};
        com.skin.core.SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        Drawable[] normalDrawables = new Drawable[]{skinConfig.getDrawable("skin_bg_title_tab_left_nor"), skinConfig.getDrawable
                ("skin_bg_title_tab_center_nor"), skinConfig.getDrawable("skin_bg_title_tab_right_nor")};
        Drawable[] selectedDrawables = new Drawable[]{skinConfig.getDrawable("skin_bg_title_tab_left_sel"), skinConfig.getDrawable
                ("skin_bg_title_tab_center_sel"), skinConfig.getDrawable("skin_bg_title_tab_right_sel")};
        int titleColorSel = skinConfig.getColor("skin_color_text_third");
        int titleColorNor = skinConfig.getColor("skin_color_text_second");
        for (int i = 0; i < dateType.length; i++) {
            dateType[i].setBackgroundDrawable(i == index ? selectedDrawables[i] : normalDrawables[i]);
            dateType[i].setTextColor(i == index ? titleColorSel : titleColorNor);
        }
    }

    /**
     * 选中支出、收入页签，index为0:支出，1:收入
     */
    private void selectInOutTab(int index) {
        // Only two tabs exist, so they use the left and right drawables and skip the center one.
        inOutIndex = index;
        TextView expense = (TextView) ViewFinder.findViewCached(listHeader, R.id.type_out);
        TextView income = (TextView) ViewFinder.findViewCached(listHeader, R.id.type_in);
        TextView[] inOutType = new TextView[]{expense, income};
        com.skin.core.SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        Drawable[] normalDrawables = new Drawable[]{skinConfig.getDrawable("skin_bg_title_tab_left_nor"), skinConfig.getDrawable
                ("skin_bg_title_tab_right_nor")};
        Drawable[] selectedDrawables = new Drawable[]{skinConfig.getDrawable("skin_bg_title_tab_left_sel"), skinConfig.getDrawable
                ("skin_bg_title_tab_right_sel")};
        int titleColorSel = skinConfig.getColor("skin_color_text_third");
        int titleColorNor = skinConfig.getColor("skin_color_text_second");
        for (int i = 0; i < inOutType.length; i++) {
            inOutType[i].setBackgroundDrawable(i == index ? selectedDrawables[i] : normalDrawables[i]);
            inOutType[i].setTextColor(i == index ? titleColorSel : titleColorNor);
        }
    }

    /**
     * year = -1 代表选择全部
     * month = -1 代表选择年
     */
    @Override
    public void onDateSelected(int year, int month) {
        Analytics.trackEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        // Month mode later redefines the curve to the day tab (0) and year mode to the month tab
        // (2). Any custom range is dropped, because a picker choice replaces it.
        if (year == -1) {
            // Year 0 January 1 marks all mode. The all mode query uses minDate and now instead of
            // this anchor.
            calendar.set(0, 0, 1);
            dateMode = 2;
        } else if (month == -1) {
            calendar.set(year, 0, 1);
            dateMode = 1;
        } else {
            calendar.set(year, month, 1);
            dateMode = 0;
        }
        rangeStart = null;
        rangeEnd = null;
        loadForm(true, true);
    }

    private void updateDateRangeView() {
        FormMonthPickerView monthPickerView = (FormMonthPickerView) ViewFinder.findViewCached(listHeader, R.id
                .date_picker);
        // Custom mode hides the month picker and shows the range, e.g. "2024-01-05 ~ 2024-02-10",
        // then fixes dateMode to 3.
        if (rangeStart != null && rangeEnd != null) {//自定义时间
            monthPickerView.setVisibility(View.GONE);
            ViewFinder.findViewCached(listHeader, R.id.date_range_sel).setVisibility(View.GONE);
            ViewFinder.findViewCached(listHeader, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(listHeader, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView title = (TextView) ViewFinder.findViewCached(listHeader, R.id.date_range_title);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            title.setText(format.format(rangeStart) + " ~ " + format.format(rangeEnd));
            dateMode = 3;
        } else {
            monthPickerView.setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(listHeader, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(listHeader, R.id.date_range_title).setVisibility(View.GONE);
            ViewFinder.findViewCached(listHeader, R.id.date_range_del).setVisibility(View.GONE);
            // Restores the picker's current month or year through onDateSelected, which resets
            // dateMode and calendar and issues its own load before the one below.
            FormMonthPickerView.MonthDate date = monthPickerView.getCurrentDate();
            if (date != null) {
                onDateSelected(date.year, date.month);
            }
        }
        loadForm(true, true);
    }

    //支出收入总额
    private void loadTotals() {
        StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
        // Whole-history totals: no start calendar, query type 3 (all) and no end. The result array
        // holds income at index 0 and expense at index 1, and a null result shows as zeros.
        Single observable = statisticsDao.getIncomeExpenseTotal(this, null, 3, JZApp.loadCurrentUser(), null, null);
        addDisposable(observable.compose(JZApp.getSingleTransformer()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                showTotals((double[]) o);
            }

            public void showTotals(double[] amounts) throws Exception {
                TextView totalIn = findViewById(R.id.total_in);
                TextView totalOut = findViewById(R.id.total_out);
                if (amounts == null) {
                    amounts = new double[2];
                }
                totalIn.setText(Utility2.formatMoney(amounts[0], false, false));
                totalOut.setText(Utility2.formatMoney(amounts[1], false, false));
            }
        }));
    }

    private void loadMinDate() {
        // Account start date for the current user. If there is none, today is used, so the picker
        // cannot go earlier than the current month.
        addDisposable(DaoManager2.getInstance().getLedgerDao().loadUserAccountStartDate(asContext(), JZApp.loadCurrentUser().getUserId(), null).subscribe(new
                Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                applyMinDate((OptionalValue<Date>) o);
            }

            public void applyMinDate(OptionalValue<Date> optional) throws Exception {
                if (optional.isPresent()) {
                    minDate = optional.get();
                } else {
                    minDate = new Date();
                }
                Calendar minCalendar = Calendar.getInstance();
                minCalendar.setTime(minDate);
                FormMonthPickerView view = (FormMonthPickerView) ViewFinder.findViewCached(listHeader, R.id.date_picker);
                // Calendar.MONTH is zero-based, so the picker receives 0 for January.
                view.setMinDate(minCalendar.get(Calendar.YEAR), minCalendar.get(Calendar.MONTH));
            }
        }));
    }

    /**
     * redefineDateType true derives the curve granularity from dateMode; false keeps the user's
     * tabIndex. withEffect only controls the pie animation.
     */
    private void loadForm(final boolean redefineDateType, final boolean withEffect) {
        if (minDate != null) {
            Date start = null, end = null;
            //查询的时间类型，1：月，2：年，3：全部，4：自定义时间
            int queryType;
            // A one-element array lets the anonymous classes below read a value assigned after
            // they are declared, which a non-final local would not allow.
            final int[] dateTypeRef = new int[]{-1};
            Calendar msCalendar = calendar;
            Calendar meCalendar = null;
            final User user = JZApp.loadCurrentUser();
            if (dateMode == 1) {//年模式
                Calendar temp = Calendar.getInstance();
                // Year mode, e.g. 2023: start 2023-01-01 00:00:01, then +1 year and −1 day gives
                // end 2023-12-31 00:00:01.
                temp.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 1);
                start = temp.getTime();
                temp.add(Calendar.YEAR, 1);
                temp.add(Calendar.DAY_OF_MONTH, -1);
                end = temp.getTime();
                queryType = 2;

                dateTypeRef[0] = redefineDateType ? 2 : tabIndex;
            } else if (dateMode == 0) {//月模式
                Calendar temp = Calendar.getInstance();
                // Month mode, e.g. March 2024: start 2024-03-01 00:00:01, +1 month gives April 1,
                // −1 day gives end 2024-03-31 00:00:01.
                temp.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 1);
                start = temp.getTime();
                temp.add(Calendar.MONTH, 1);
                temp.add(Calendar.DAY_OF_MONTH, -1);
                end = temp.getTime();
                queryType = 1;

                dateTypeRef[0] = redefineDateType ? 0 : tabIndex;
            } else if (dateMode == 3) {//自定义时间
                // Custom mode relies on both range ends being set, which updateDateRangeView
                // checks before entering mode 3. Separate start and end calendars replace the
                // anchor for the DAO calls.
                queryType = 4;
                start = rangeStart;
                end = rangeEnd;

                dateTypeRef[0] = redefineDateType ? ChartDateUtils.getRangeType(start, end) : tabIndex;
                msCalendar = Calendar.getInstance();
                msCalendar.setTime(rangeStart);
                meCalendar = Calendar.getInstance();
                meCalendar.setTime(rangeEnd);
            } else {//全部模式
                // All mode spans from the earliest account date to now, with the granularity
                // computed from that span.
                start = minDate;
                end = new Date();

                dateTypeRef[0] = redefineDateType ? ChartDateUtils.getRangeType(start, end) : tabIndex;
                queryType = 3;
                msCalendar = Calendar.getInstance();
                msCalendar.setTime(minDate);
                meCalendar = Calendar.getInstance();
                meCalendar.setTime(end);
            }
            final Date startDate = start;
            final Date endDate = end;
            // The in/out tab is captured now, so the result keeps the tab that was active when the
            // query started, even if the user switches before it returns.
            final int inOutTypeCopy = inOutIndex;
            //报表数据
            StatisticsDao dao = DaoManager2.getInstance().getStatisticsDao();
            // The category flag is inverted from the tab: income (1) passes 0 and expense (0)
            // passes 1.
            Single formItems = dao.loadCalendarBookDetails(asContext().getApplicationContext(), msCalendar,
                    queryType, user.getUserId(), inOutIndex == 1 ? 0 : 1, null, meCalendar);

            //总收入总支出    
            Single totals = dao.getIncomeExpenseTotal(asContext().getApplicationContext(), msCalendar, queryType, user,
                    null, meCalendar);

            // Curve pipeline: fetch records at the chosen granularity, fill missing days, then
            // turn them into chart points bounded by startDate and endDate.
            Single curve = dao.getChartRecords(this, dateTypeRef[0], user, null, start, end,
                    null).map(new Function() {//补全天数
                @Override
                public Object apply(Object o) throws Exception {
                    return fillDays((List<BillRecord>) o);
                }

                public List<BillRecord> fillDays(List<BillRecord> billRecords) {
                    return ChartDateUtils.fillMissingDays(dateTypeRef[0], billRecords);
                }
            }).map(new Function() {//构建点和线
                @Override
                public Object apply(Object o) throws Exception {
                    return buildCurve((List<BillRecord>) o);
                }

                public List<FormCurveView.ChartEntry> buildCurve(List<BillRecord> records) {
                    return ChartDateUtils.buildCurvePoints(dateTypeRef[0], records, startDate, endDate);
                }
            });

            // zipWith waits for both the category list and the totals. Items are sorted by their
            // natural order, then reversed to descending. A null totals array leaves both totals
            // at 0.
            addDisposable(formItems.zipWith(totals, new BiFunction<List<IconChartItem>, double[], FormData>
                            () {//合并报表list和总收入总支出
                        @Override
                        public FormData apply(List<IconChartItem> iconChartItems, double[] doubles) {
                            FormData data = new FormData();
                            Collections.sort(iconChartItems);
                            Collections.reverse(iconChartItems);//反转为降序
                            data.records = iconChartItems;
                            if (doubles != null) {
                                data.totalIncome = doubles[0];
                                data.totalExpense = doubles[1];
                            }
                            return data;
                        }
                    }               //继续合并曲线点
                    ).zipWith(curve, new BiFunction<FormData, List<FormCurveView.ChartEntry>, FormData>() {
                        @Override
                        public FormData apply(FormData formData, List<FormCurveView.ChartEntry> curves) {
                            formData.curvePoints = curves;
                            formData.dateType = dateTypeRef[0];
                            formData.inOutType = inOutTypeCopy;
                            return formData;
                        }
                    }).compose(JZApp.getSingleTransformer()).subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            display((FormData) o);
                        }

                        public void display(FormData data) throws Exception {
                            showForm(data, withEffect);
                        }
                    }));
        }
    }

    /**
     * Pie and list share a copy of the records rather than FormData's list. The heading and amount
     * follow the captured inOutType, and an empty list swaps the pie and total for the empty view.
     */
    private void showForm(FormData formData, boolean withEffect) {
        FormPieView pieView = (FormPieView) ViewFinder.findViewCached(listHeader, R.id.form_pie_view);
        List<IconChartItem> items = new ArrayList<>(formData.records);
        pieView.setData(items, withEffect);
        adapter.setItems(items, false);
        TextView texInOutTitle = (TextView) ViewFinder.findViewCached(listHeader, R.id.total_in_out_desc);
        TextView totalInOut = (TextView) ViewFinder.findViewCached(listHeader, R.id.total_in_out);
        if (formData.inOutType == 1) {
            texInOutTitle.setText("总收入");
            totalInOut.setText(Utility2.formatMoney(formData.totalIncome, false, false));
        } else {
            texInOutTitle.setText("总支出");
            totalInOut.setText(Utility2.formatMoney(formData.totalExpense, false, false));
        }
        View formEmptyView = ViewFinder.findViewCached(listHeader, R.id.form_pie_empty);
        View formTotalView = ViewFinder.findViewCached(listHeader, R.id.form_pie_total);
        if (items.size() == 0) {
            pieView.setVisibility(View.GONE);
            formTotalView.setVisibility(View.GONE);
            formEmptyView.setVisibility(View.VISIBLE);
        } else {
            pieView.setVisibility(View.VISIBLE);
            formTotalView.setVisibility(View.VISIBLE);
            formEmptyView.setVisibility(View.GONE);
        }
        // Syncs the type tabs, and tabIndex, to the granularity actually queried, so the curve
        // below is drawn with the same value.
        selectTypeTab(formData.dateType);
        FormCurveView curveView = (FormCurveView) ViewFinder.findViewCached(listHeader, R.id.form_curve);
        View chartEmptyView = ViewFinder.findViewCached(listHeader, R.id.form_curve_empty);
        if (formData.curvePoints == null || formData.curvePoints.size() == 0) {
            chartEmptyView.setVisibility(View.VISIBLE);
            curveView.setVisibility(View.GONE);
        } else {
            curveView.setData(formData.curvePoints, tabIndex);
            curveView.setVisibility(View.VISIBLE);
            chartEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Result of one loadForm pass, holding the sorted categories, period totals, curve points and
     * the tab states used to render them. Totals stay 0 when the DAO returns null.
     */
    static class FormData {
        double totalIncome = 0;
        double totalExpense = 0;
        List<IconChartItem> records;
        List<FormCurveView.ChartEntry> curvePoints;
        int dateType;
        int inOutType;
    }
}
