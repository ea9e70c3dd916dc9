/*
 * Shows one bill category's totals as a curve and a list of periods for the current user's book,
 * with tabs for the day, week or month cycle and either a month picker or a custom date range.
 * restoreState fills the date mode, picker date and range from saved state or from the intent, and
 * initViews then positions the picker from them. loadBillData queries the earliest record date to
 * bound the picker. loadFormData turns the date mode into a start and end, queries records, builds
 * bar items and feeds the curve, the summary and formItems. When the curve reports a visible span,
 * onRangeChanged slices formItems into the list adapter. The fields dateMode, cycleType,
 * pickerDate, rangeStart, rangeEnd and earliestDate are shared by all these paths.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FormCurveItemAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.ChartBarItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.model.BooksChangedEvent;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.MemberSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.ui.FormItemCurveView;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ChartDateUtils;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Handles its own tab and range buttons, the curve's span changes and the month picker's picks;
 * each of these paths ends in loadFormData or in a list update.
 */
public class FormCurveItemActivity extends BaseActivity implements View.OnClickListener, FormItemCurveView.OnRangeChangedListener, FormMonthPickerView.OnDateSelectedListener {

    /**
     * Extra keys read by restoreState, initViews and updateSummary; the cycle and range extras use
     * literal keys instead.
     */
    static final String billIdKey = "PARAM_BILL_ID";
    static final String billNameKey = "PARAM_BILL_NAME";
    static final String billColorKey = "PARAM_BILL_COLOR";
    static final String recordTypeKey = "PARAM_RECORD_TYPE";
    static final String currentPickerDateKey = "PARAM_CURRENT_PICKER_DATE";

    /**
     * Read only in the by-month and by-year branches of loadFormData; in all-history mode it holds
     * a year-0 position that loadFormData never reads.
     */
    private Date pickerDate;//选中的日期选择器时间
    private Date rangeStart, rangeEnd;//选中的时间范围
    private Date earliestDate;//最早的流水记录
    //统计周期：0日，1周，2月；日期模式：0按月，1按年，2全部，3区间
    private int cycleType, dateMode;
    private String billId;//选中的账单ID
    private FormCurveItemAdapter detailAdapter;
    /**
     * Holds the bar items of the last non-empty load in build order; onRangeChanged indexes it
     * with the curve's indices, so it must stay aligned with the entries given to the curve view.
     */
    private List<ChartBarItem> formItems = new ArrayList<>(0);
    private View rootView;
    //标记数据已改变
    private boolean dataChanged;
    /**
     * Date mode to return to when a custom range is deleted. onActivityResult records it just
     * before switching to mode 3, and it starts at 2 (all) if no range was ever picked.
     */
    private int lastDateMode = 2;

    /**
     * The mode argument is stored under the cycle key, but restoreState reads it back as dateMode.
     * A null start or end is stored as -1, which restoreState turns back into null.
     */
    public static Intent createIntent(Context context, int mode, Date start, @Nullable Date end,
                                      String billId, String billName, int colorInt, int recordType) {
        Intent it = new Intent(context, FormCurveItemActivity.class);
        it.putExtra("PARAM_STATISTICS_CYCLE", mode);
        it.putExtra("PARAM_DATE_RANGE_START", start == null ? -1L : start.getTime());
        it.putExtra("PARAM_DATE_RANGE_END", end == null ? -1L : end.getTime());
        it.putExtra(billIdKey, billId);
        it.putExtra(billNameKey, billName);
        it.putExtra(billColorKey, colorInt);
        it.putExtra(recordTypeKey, recordType);
        return it;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, which sets the picker's default position from pickerDate and
        // dateMode.
        restoreState(savedInstanceState);
        setContentView(R.layout.activity_form_curve_item);
        initViews();
        // Chooses between the picker and the range header before any data has arrived.
        updateDateRangeViews();
        // Starts the earliest-date query; that callback loads the chart itself only when dateMode
        // is 3.
        loadBillData();
        // Reloads on four event types: any charge selection, a change to the user's own entry, a
        // member selection at position 1, or a book change of type 2. Setting dataChanged first
        // makes loadBillData close the screen if the reload finds no records.
        addDisposable(JZApp.getSkinChangeObservable().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object object) {
                if (object instanceof ChargeSelection) {
                    if (rootView != null) {
                        dataChanged = true;
                        loadBillData();
                    }
                } else if (object instanceof UserEntry) {
                    if (rootView != null && ((UserEntry) object).mine) {
                        dataChanged = true;
                        loadBillData();
                    }
                } else if (object instanceof MemberSelection) {
                    if (rootView != null && ((MemberSelection) object).position == 1) {
                        dataChanged = true;
                        loadBillData();
                    }
                } else if (object instanceof BooksChangedEvent) {
                    if (rootView != null && ((BooksChangedEvent) object).type == 2) {
                        dataChanged = true;
                        loadBillData();
                    }
                }
            }
        }));
    }

    private void restoreState(Bundle state) {
        if (state != null) {
            // getLong returns 0 for a missing key, so the > 0 checks turn absent dates into null.
            // The picker date uses -1 as its absent marker instead. This matches
            // onSaveInstanceState, which writes only the non-null fields.
            long start = state.getLong("mDateRangeStart");
            rangeStart = start > 0 ? new Date(start) : null;
            long end = state.getLong("mDateRangeEnd");
            rangeEnd = end > 0 ? new Date(end) : null;
            long first = state.getLong("dFirst");
            earliestDate = first > 0 ? new Date(first) : null;
            // dateMode travels under the mCycle key written by onSaveInstanceState; cycleType is
            // not part of the bundle.
            dateMode = state.getInt("mCycle");
            long selDate = state.getLong("mPickerDate", -1);
            pickerDate = selDate != -1 ? new Date(selDate) : null;
        } else {
            long start = getIntent().getLongExtra("PARAM_DATE_RANGE_START", -1);
            long end = getIntent().getLongExtra("PARAM_DATE_RANGE_END", -1);
            dateMode = getIntent().getIntExtra("PARAM_STATISTICS_CYCLE", -1);
            rangeStart = start == -1 ? null : new Date(start);
            rangeEnd = end == -1 ? null : new Date(end);
            // Only custom-range mode (3) keeps a range. In the by-month, by-year and all modes the
            // passed start is the picker position, so rangeStart is cleared. Otherwise
            // updateDateRangeViews would show the range header.
            if (dateMode != 3) {
                pickerDate = rangeStart;
                rangeStart = null;
            }
        }

        // billId is read from the intent on both paths, so the bundle does not carry it.
        billId = getIntent().getStringExtra(billIdKey);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null dates are written, so restoreState's absent-key defaults map back to null.
        if (rangeStart != null) {
            outState.putLong("mDateRangeStart", rangeStart.getTime());
        }
        if (rangeEnd != null) {
            outState.putLong("mDateRangeEnd", rangeEnd.getTime());
        }
        if (earliestDate != null) {
            outState.putLong("dFirst", earliestDate.getTime());
        }
        outState.putInt("mCycle", dateMode);
        if (pickerDate != null) {
            outState.putLong("mPickerDate", pickerDate.getTime());
        }
    }

    private void initViews() {
        // Must be set first, because every later lookup goes through ViewFinder with rootView.
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(billNameKey));

        View listHeader = ViewFinder.findViewCached(rootView, R.id.list_header);
        View listHeader2 = ViewFinder.findViewCached(rootView, R.id.list_header2);
        final ListView listView = (ListView) ViewFinder.findViewCached(rootView, R.id.form_list);
        // Both headers scroll with the rows. listHeader2 is added first and sits above listHeader.
        // The click handler below subtracts this header count.
        listView.addHeaderView(Utility2.prepareViewForList(listHeader2));
        listView.addHeaderView(Utility2.prepareViewForList(listHeader));

        ViewFinder.findViewCached(rootView, R.id.cycle_day).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.cycle_week).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.cycle_month).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.date_range_title).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.date_range_sel).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.date_range_del).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.axis_help).setOnClickListener(this);

        detailAdapter = new FormCurveItemAdapter(asContext());
        // Rows and the curve take this colour, and red is used when the caller passes none.
        detailAdapter.setColor(getIntent().getIntExtra(billColorKey, Color.RED));
        listView.setAdapter(detailAdapter);
        FormMonthPickerView datePicker = (FormMonthPickerView) ViewFinder.findViewCached(rootView, R.id.date_picker);
        datePicker.setListener(this);
        // Restores the picker's position: the year alone for mode 1, the year and month for mode
        // 0, and (-1, -1) for all history. onDateSelected reads back the same pairs. This is
        // skipped for custom ranges, where the picker is hidden.
        if (pickerDate != null && dateMode != 3) {
            Calendar c = Calendar.getInstance();
            c.setTime(pickerDate);
            if (dateMode == 1) {
                datePicker.setDefaultPos(c.get(Calendar.YEAR), -1);
            } else if (dateMode == 0) {
                datePicker.setDefaultPos(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
            } else {
                datePicker.setDefaultPos(-1, -1);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // ListView positions count the header views, so taps on headers give a negative
                // pos and are ignored.
                int pos = i - listView.getHeaderViewsCount();
                if (pos >= 0 && pos < detailAdapter.getCount()) {
                    Analytics.trackEvent(asContext(), "forms_item_detail", "分类折线图-点击流水");
                    ChartBarItem item = detailAdapter.getItems().get(pos);
                    String colorString = Utility2.formatColorHex(detailAdapter.getColor());
                    boolean shareBook = JZApp.loadCurrentUser().getUserExtra().isShareBook();
                    // Opens the record flow for this bar's own start and end dates, in the same
                    // category colour and book type.
                    Intent intent = FormBillFlowActivity.createStatisticsIntent(
                            asContext(),
                            colorString, billId, 3, item.getStartDate(), item.getEndDate(), false, shareBook, null);
                    startActivity(intent);
                }
            }
        });
        ((FormItemCurveView) ViewFinder.findViewCached(rootView, R.id.form_curve)).setListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cycle_day:
                Analytics.trackEvent(asContext(), "forms_classify_cycle_day", "分类折线图-日");
                // Passing false keeps the cycle the user just picked instead of deriving one from
                // the date mode; the same holds for the other two tabs.
                setCycleType(0);
                loadFormData(false);
                break;
            case R.id.cycle_week:
                Analytics.trackEvent(asContext(), "forms_classify_cycle_week", "分类折线图-周");
                setCycleType(1);
                loadFormData(false);
                break;
            case R.id.cycle_month:
                Analytics.trackEvent(asContext(), "forms_classify_cycle_month", "分类折线图-月");
                setCycleType(2);
                loadFormData(false);
                break;
            case R.id.date_range_title:
                // Request code 34 is matched in onActivityResult. earliestDate is already non-null
                // here, because loadBillData fills in a default before its query starts.
                startActivityForResult(DataExportSegmentPickActivity.createIntent(asContext(), earliestDate.getTime(), -1, "自定义时间"), 34);
                break;
            case R.id.date_range_sel:
                // Opens the range picker only when no range is active; while a range is shown,
                // this view is hidden and the title view takes the tap.
                if (rangeStart == null) {
                    Analytics.trackEvent(JZApp.getAppContext(), "form_item_date_custom", "分类折线图-编辑时间");
                    startActivityForResult(DataExportSegmentPickActivity.createIntent(asContext(), earliestDate.getTime(), -1, "自定义时间"), 34);
                }
                break;
            case R.id.date_range_del:
                //删除自定义时间范围
                Analytics.trackEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                // Drops the range and returns to the mode held before it was picked. Passing true
                // re-derives the cycle for that mode.
                rangeStart = rangeEnd = null;
                dateMode = lastDateMode;
                updateDateRangeViews();
                loadFormData(true);
                break;
            case R.id.axis_help:
                // The help button is shown only for the weekly cycle (see setCycleType), so other
                // states only log.
                if (cycleType == 1) {
                    View help = ViewFinder.findViewCached(rootView, R.id.axis_help_msg);
                    help.setVisibility(help.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                } else {
                    log.d("onClick help with illegal state!");
                }
                break;
        }
    }

    @Override
    public void onDateSelected(int year, int month) {
        Analytics.trackEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        Calendar calendar = Calendar.getInstance();
        // (-1, -1) means all history, a year with month -1 means that whole year, and otherwise
        // one month. For example, (2023, -1) stores 2023-01-01 and mode 1. The year-0 date for all
        // history is not read by loadFormData.
        if (year == -1) {
            calendar.set(0, 0, 1);
            dateMode = 2;
        } else if (month == -1) {
            calendar.set(year, 0, 1);
            dateMode = 1;
        } else {
            calendar.set(year, month, 1);
            dateMode = 0;
        }
        // Range views need refreshing only if a range was active; otherwise they already show the
        // picker.
        boolean valid = rangeEnd != null;
        pickerDate = calendar.getTime();
        rangeEnd = rangeStart = null;
        if (valid) {
            updateDateRangeViews();
        }
        loadFormData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 34) {
            // A missing start falls back to earliestDate, or to -1 and then null, and a missing
            // end falls back to now. Values ≤ 0 become null, so a half-set range keeps the picker
            // visible in updateDateRangeViews.
            long start = data.getLongExtra("RESULT_START_DATE", earliestDate == null ? -1 : earliestDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            rangeStart = start > 0 ? new Date(start) : null;
            rangeEnd = end > 0 ? new Date(end) : null;
            // Must be saved before dateMode changes, so the delete button can restore it.
            lastDateMode = dateMode;
            dateMode = 3;
            updateDateRangeViews();
            loadFormData(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only toggles the picker and range views. The range text is shown only
     * when both ends are set, as yyyy-MM-dd ~ yyyy-MM-dd.
     */
    private void updateDateRangeViews() {
        FormMonthPickerView datePicker = (FormMonthPickerView) ViewFinder.findViewCached(rootView, R.id.date_picker);
        if (rangeStart != null && rangeEnd != null) {
            datePicker.setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.date_range_sel).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView tv = (TextView) ViewFinder.findViewCached(rootView, R.id.date_range_title);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            tv.setText(dateFormat.format(rangeStart) + " ~ " + dateFormat.format(rangeEnd));
        } else {
            datePicker.setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.date_range_title).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.date_range_del).setVisibility(View.GONE);
        }
    }

    private void loadBillData() {
        if (earliestDate == null) {//没有最早时间，默认为2015年
            Calendar c = Calendar.getInstance();
            // Calendar months are 0-based, so 11 is December. The default keeps earliestDate
            // non-null for the range picker until the query returns.
            c.set(2015, 11, 1);
            earliestDate = c.getTime();
        }
        //查询第一笔交易流水，并重新设置数据
        User user = JZApp.loadCurrentUser();
        String userId = user.getUserId();
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        ChargeService chargeService = DaoManager2.getInstance().getLedgerDao();
        Single<OptionalValue<Date>> dateObservable;
        // Shared books look up the first record by book only, and personal books by user and book.
        if (user.getUserExtra().isShareBook()) {
            dateObservable = chargeService.getChargeDateByRemind(asContext(), booksId, null);
        } else {
            dateObservable = chargeService.loadUserAccountStartDate(asContext(), userId, booksId);
        }
        addDisposable(dateObservable.compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<Date>>() {
                    @Override
                    public void accept(OptionalValue<Date> value) throws Exception {
                        Date first = value.getOrNull();
                        // With no records: if an event caused this reload, the screen closes
                        // because there is nothing left to chart. On the first load, now is used
                        // instead so the picker still gets a lower bound.
                        if (first == null) {
                            if (dataChanged) {
                                finish();
                                return;
                            } else {
                                first = new Date();
                            }
                        }
                        // Reset here so that a later empty result that no event triggered does not
                        // close the screen.
                        dataChanged = false;
                        earliestDate = first;
                        Calendar c = Calendar.getInstance();
                        c.setTime(first);
                        FormMonthPickerView datePicker = (FormMonthPickerView) ViewFinder.findViewCached(rootView, R.id.date_picker);
                        // Stops the picker from offering months before the first record.
                        datePicker.setMinDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
                        if (dateMode == 3) {
                            loadFormData(true);
                        }
                    }
                }));
    }

    /**
     * cycleUpdate true means the date mode or range changed, so the cycle is re-derived. By-year
     * shows months (2), by-month shows weeks (1), and range or all-history mode asks getRangeType.
     * With false the current cycleType is kept.
     */
    private void loadFormData(boolean cycleUpdate) {
        Date start;
        Date end;
        int cycle = cycleType;
        if (dateMode == 1) {//按年设置时间范围
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(pickerDate);
            // Runs from 1 January at 00:00:01 to the same moment a year later. For example, 2023
            // gives 2023-01-01 00:00:01 to 2024-01-01 00:00:01, and the millisecond field carries
            // over from pickerDate.
            calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 1);
            start = calendar.getTime();
            calendar.add(Calendar.YEAR, 1);
            end = calendar.getTime();
            cycle = cycleUpdate ? 2 : cycle;
        } else if (dateMode == 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(pickerDate);
            // Runs from the 1st at 00:00:01 to the last day of the month. Adding one month and
            // then subtracting one day handles any length; for example, February 2024 ends on
            // 02-29.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 1);
            start = calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1);
            end = calendar.getTime();
            cycle = cycleUpdate ? 1 : cycle;
        } else if (dateMode == 3) {
            start = rangeStart;
            end = rangeEnd;
            if (cycleUpdate) {
                cycle = ChartDateUtils.getRangeType(start, end);
            }
        } else {
            // All history runs from earliestDate, or from now if it is unset, up to now.
            start = earliestDate == null ? new Date() : earliestDate;
            end = new Date();
            if (cycleUpdate) {
                cycle = ChartDateUtils.getRangeType(start, end);
            }
        }

        // setCycleType also restyles the tabs and the axis help, so it runs only when the derived
        // cycle differs.
        if (cycleUpdate && cycle != cycleType) {
            setCycleType(cycle);
        }

        // These finals shadow the fields, so the rangeStart and rangeEnd fields stay as they are
        // while modes 0–2 compute their own span.
        final int _cycle = cycle;
        final Date rangeStart = start, rangeEnd = end;
        User user = JZApp.loadCurrentUser();
        StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
        // Shared books query by book across members, while personal books also pass the user. Both
        // take the category and the derived cycle.
        Single<List<BillRecord>> recordsObservable =
                user.getUserExtra().isShareBook()
                        ? statisticsDao.loadMonthlyDetailsByAccount(this, cycle,
                        user.getUserExtra().getAccountBook().getBooksId(),
                        rangeStart, rangeEnd, billId)
                        : statisticsDao.getChartRecords(this, cycle, user,
                        user.getUserExtra().getAccountBook().getBooksId(),
                        rangeStart, rangeEnd, billId);
        addDisposable(recordsObservable
                .map(new Function<List<BillRecord>, List<BillRecord>>() {

                    @Override
                    public List<BillRecord> apply(List<BillRecord> records) throws Exception {
                        // Both map steps use the cycle captured at query time rather than the
                        // field, so a tab click during the load cannot mix two cycles in one
                        // result.
                        return ChartDateUtils.fillMissingDays(_cycle, records);
                    }
                })
                .map(new Function<List<BillRecord>, List<ChartBarItem>>() {

                    @Override
                    public List<ChartBarItem> apply(List<BillRecord> records) throws Exception {
                        return ChartDateUtils.buildBarItems(_cycle, records, rangeStart, rangeEnd);
                    }
                })
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<ChartBarItem>>() {

                    @Override
                    public void accept(List<ChartBarItem> data) throws Exception {
                        // A null or empty result shows the empty view and clears both the adapter
                        // and formItems, so a later onRangeChanged works on an empty list.
                        if (data != null && data.size() != 0) {
                            ViewFinder.findViewCached(rootView, R.id.empty_form).setVisibility(View.GONE);
                            ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                            // The curve and formItems are built from the same list in the same
                            // order, which keeps curve indices valid for onRangeChanged.
                            loadCurvePoints(data, _cycle);
                            formItems.clear();
                            formItems.addAll(data);
                            updateSummary(data);
                        } else {
                            ViewFinder.findViewCached(rootView, R.id.empty_form).setVisibility(View.VISIBLE);
                            ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.GONE);
                            detailAdapter.clear();
                            formItems.clear();
                        }
                    }
                }));
    }

    private void updateSummary(List<ChartBarItem> data) {
        int dataValidCount = 0;
        // Only positive totals count toward the average and the maximum, so zero bars do not pull
        // the average down. For example, totals 0, 30 and 60 give a sum of 90, a count of 2, an
        // average of 45 and a maximum of 60. With no positive total, the average stays 0.
        double max = Double.MIN_VALUE, totalSum = 0, avgSum = 0;
        for (ChartBarItem item : data) {
            double total = item.getTotal();
            if (total > 0) {
                dataValidCount += 1;
                totalSum += total;
                if (total > max) {
                    max = total;
                }
            }
        }
        if (dataValidCount > 0) {
            avgSum = totalSum / dataValidCount;
        }

        TextView avg = (TextView) ViewFinder.findViewCached(rootView, R.id.range_avg_money);
        TextView tMax = (TextView) ViewFinder.findViewCached(rootView, R.id.range_max_money);
        TextView sum = (TextView) ViewFinder.findViewCached(rootView, R.id.range_total_money);
        SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        int skinColorThird = skinConfig.getColor("skin_color_text_third");
        int skinColorPri = skinConfig.getColor("skin_color_text_primary");
        // Record type 0 labels the amounts as expense and any other value as income. The average's
        // prefix follows cycleType: week for 1, month for 2, and day otherwise.
        int beanRecordType = getIntent().getIntExtra(recordTypeKey, 0);
        String label = beanRecordType == 0 ? "支出" : "收入";
        String prefix = cycleType == 1 ? "周" : cycleType == 2 ? "月" : "日";
        avg.setText(buildSummaryText(avgSum, prefix + "均" + label, skinColorPri));
        tMax.setText(buildSummaryText(max, "最大值", skinColorPri));
        // The total uses the third text colour, and the average and maximum use the primary one.
        sum.setText(buildSummaryText(totalSum, "合计", skinColorThird));
    }

    @Override
    public void onRangeChanged(int index, int start, int end) {
        // start and end are inclusive curve indices, and both are clamped into formItems. For
        // example, with size 10, start 8 and end 12 give subList(8, 10). With size 0 the result is
        // subList(0, 0).
        int size = formItems.size();
        int _start = Math.max(0, Math.min(start, size - 1));
        int _end = Math.max(0, Math.min(end + 1, size));
        List<ChartBarItem> subItems = formItems.subList(_start, _end);
        List<ChartBarItem> items = new LinkedList<>();
        for (ChartBarItem item : subItems) {
            if (item.getTotal() > 0) {
                // Keeps only positive-total items, each inserted at the front, so the list shows
                // the span in reverse of curve order.
                items.add(0, item);
            }
        }
        // The curve's index is passed through unchanged for the adapter to use.
        detailAdapter.setData(items, false, index);
    }

    /**
     * The amount goes on the first line and the label on the second. Only the amount gets the
     * colour and an 18 dp size, because the true flag makes the size density-independent.
     */
    private CharSequence buildSummaryText(double sum, String label, int lblColor) {
        String avgStr = Utility2.formatMoney(sum, false, false);
        SpannableString lblStr = new SpannableString(avgStr + "\n" + label);
        lblStr.setSpan(new ForegroundColorSpan(lblColor), 0, avgStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lblStr.setSpan(new AbsoluteSizeSpan(18, true), 0, avgStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return lblStr;
    }

    private void loadCurvePoints(List<ChartBarItem> data, int cycle) {
        // Maps each bar, in list order, to a curve entry with the two labels from
        // formatRangeLabels and the bar's total. The curve gets all entries at once, with the
        // adapter's colour.
        addDisposable(Observable.fromIterable(data).map(new Function<ChartBarItem, FormItemCurveView.ChartEntry>() {

            @Override
            public FormItemCurveView.ChartEntry apply(ChartBarItem item) throws Exception {
                String[] names = ChartDateUtils.formatRangeLabels(cycle, item.getStartDate(), item.getEndDate());
                return new FormItemCurveView.ChartEntry(names[0], names[1], item.getTotal());
            }
        }).toList().compose(JZApp.getSingleTransformer()).subscribe(new Consumer<List<FormItemCurveView.ChartEntry>>() {
            @Override
            public void accept(List<FormItemCurveView.ChartEntry> entries) throws Exception {
                ((FormItemCurveView) ViewFinder.findViewCached(rootView, R.id.form_curve)).setData(entries, detailAdapter.getColor(), cycle);
            }
        }));
    }

    private void setCycleType(int type) {
        cycleType = type;
        // Tab order is day, week, month, so type must be 0–2; it both selects the highlighted tab
        // and sets the indicator offset.
        TextView[] cycleItems = new TextView[]{
                (TextView) ViewFinder.findViewCached(rootView, R.id.cycle_day),
                (TextView) ViewFinder.findViewCached(rootView, R.id.cycle_week),
                (TextView) ViewFinder.findViewCached(rootView, R.id.cycle_month)
        };
        SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        int skinColorThird = skinConfig.getColor("skin_color_text_third");
        int skinColorSec = skinConfig.getColor("skin_color_text_second");
        for (int i = 0; i < cycleItems.length; i++) {
            cycleItems[i].setTextColor(i == type ? skinColorThird : skinColorSec);
        }
        final View indicator = ViewFinder.findViewCached(rootView, R.id.cycle_indicator);
        // Posted so the tabs have been measured. The offset is one tab width per index; for
        // example, type 2 with 120 px tabs moves the indicator 240 px.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                float translation = cycleItems[0].getWidth() * type;
                indicator.setTranslationX(translation);
            }
        });
        if (type == 1) {
            ViewFinder.findViewCached(rootView, R.id.axis_help).setVisibility(View.VISIBLE);
        } else {
            // Leaving the weekly cycle also hides any open help message, so it cannot stay visible
            // without its button.
            ViewFinder.findViewCached(rootView, R.id.axis_help).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.axis_help_msg).setVisibility(View.GONE);
        }
    }
}
