/*
 * Shows one bill category's spending or income curve over a date range, with a list of per-period
 * items below it. The range, books, members and category come from the launch intent. The user can
 * change the range through the month picker or a custom-range screen, and the period size through
 * the day, week, month and year tabs. Each change updates the shared startDate, endDate,
 * customRange and cycleType fields, then calls loadChart, which fetches data, builds chart data
 * and fills the curve, the adapter and the totals. Bus events for book or charge changes trigger
 * the same reloads.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FormDetailAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormData;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.RoundedBackgroundDrawable;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Fields are filled by readIntentExtras and setupViews in onCreate, and the other methods rely on
 * them.
 */
public class Form2CurveItemDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Root view used for most ViewFinder lookups; only the header's own children are looked up
     * through formHeaderView.
     */
    private View rootView;
    /**
     * Header layout taken out of the RecyclerView and handed to the adapter, so its tabs and curve
     * scroll with the list.
     */
    private View formHeaderView;
    private FormDetailAdapter detailAdapter;

    private boolean sampleData;//是否显示样例数据
    private String userId;
    private ArrayList<AccountBook> books;//那些账本的报表
    private ArrayList<FormMember> members;
    private Date startDate;
    private Date endDate;
    /**
     * Earliest charge date from loadDateRange. It stays null until that async call returns or when
     * no charge exists, so readers fall back to the current time.
     */
    private Date minDate;//最小时间

    /**
     * Starts true because the range passed in the intent is shown as a custom range rather than a
     * month-picker selection.
     */
    private boolean customRange = true;
    /**
     * Starts at the largest period; updateCycleTabs lowers it when the range is too short for that
     * period.
     */
    private int cycleType = 4;//1:日 2:周 3:月 4:年
    private int billType;//收入还是支出
    private String billName;//大项名称
    private int billColor;//大项颜色

    /**
     * Request code that onActivityResult matches to read the picked custom range.
     */
    private static final int REQUEST_CODE_DATE_RANGE = 34;
    private static final String EXTRA_IS_SAMPLE_DATA = "PARAM_IS_SAMPLE_DATA";
    private static final String EXTRA_BOOKS = "PARAM_BOOKS"; //ArrayList<AccountBook>
    private static final String EXTRA_USER_ID = "PARAM_USER_ID";
    private static final String EXTRA_MEMBERS = "PARAM_MEMBERS"; //ArrayList<FormMember>
    private static final String EXTRA_START_DATE = "PARAM_START_DATE";
    private static final String EXTRA_END_DATE = "PARAM_END_DATE";
    private static final String EXTRA_BILL_TYPE = "PARAM_BILL_TYPE";
    private static final String EXTRA_BILL_NAME = "PARAM_BILL_NAME";
    private static final String EXTRA_BILL_COLOR = "PARAM_BILL_COLOR";

    /**
     * Dates are stored as epoch millis, so beginDate and endDate must not be null. Books and
     * members go in as parcelable lists.
     */
    public static Intent createIntent(Context context, boolean sampleData, String userId,
                                      ArrayList<AccountBook> books, ArrayList<FormMember> members,
                                      Date beginDate, Date endDate, int billType, String billName, int billColor) {
        Intent intent = new Intent(context, Form2CurveItemDetailActivity.class);
        intent.putExtra(EXTRA_IS_SAMPLE_DATA, sampleData);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_BOOKS, books);
        intent.putExtra(EXTRA_MEMBERS, members);
        intent.putExtra(EXTRA_START_DATE, beginDate.getTime());
        intent.putExtra(EXTRA_END_DATE, endDate.getTime());
        intent.putExtra(EXTRA_BILL_TYPE, billType);
        intent.putExtra(EXTRA_BILL_NAME, billName);
        intent.putExtra(EXTRA_BILL_COLOR, billColor);
        return intent;
    }

    /**
     * Fails fast with IllegalArgumentException when userId or billName is missing or empty, which
     * ends onCreate. A missing date falls back to the current instant, a missing type to 1, and a
     * missing colour to the given default.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        sampleData = intent.getBooleanExtra(EXTRA_IS_SAMPLE_DATA, false);
        userId = intent.getStringExtra(EXTRA_USER_ID);
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("null userId");
        }
        books = intent.getParcelableArrayListExtra(EXTRA_BOOKS);
        // Each fallback calls currentTimeMillis separately, so with both dates absent the range is
        // an instant or zero length.
        startDate = new Date(intent.getLongExtra(EXTRA_START_DATE, System.currentTimeMillis()));
        endDate = new Date(intent.getLongExtra(EXTRA_END_DATE, System.currentTimeMillis()));
        members = intent.getParcelableArrayListExtra(EXTRA_MEMBERS);
        billType = intent.getIntExtra(EXTRA_BILL_TYPE, 1);
        billName = intent.getStringExtra(EXTRA_BILL_NAME);
        billColor = intent.getIntExtra(EXTRA_BILL_COLOR, 0xFFFC7A60);
        if (TextUtils.isEmpty(billName)) {
            throw new IllegalArgumentException("null billName");
        }
    }


    /**
     * The order matters. Extras must be read before setupViews, which reads sampleData, and before
     * bindHeader, which joins books and members and uses billName. Views must exist before any
     * loader callback touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form2_curve_detail);

        readIntentExtras();

        setupViews();
        bindHeader();
        loadDateRange();
        loadChart();

        // Book changes can move the earliest charge date, so both the picker start and the chart
        // reload. Charge changes only alter the amounts, so only the chart reloads.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof AccountBookChangedEvent) {
                            loadDateRange();
                            loadChart();
                        } else if (o instanceof ChargeChangedEvent) {
                            loadChart();
                        }
                    }
                }));
    }

    /**
     * Asks the form service for the earliest charge date, then sets the month picker's first
     * selectable month from it.
     */
    private void loadDateRange() {
        addDisposable(DataManager.getInstance().getFormService().getMinChargeDate(getContext(), sampleData, userId, false)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Result<Date>>() {
                    @Override
                    public void accept(Result<Date> result) throws Exception {
                        // An absent Result becomes null, which drives both the stored minDate and
                        // the fallback month below.
                        Date minDate = result.orNull();
                        Form2CurveItemDetailActivity.this.minDate = minDate;

                        Calendar calendar = Calendar.getInstance();
                        if (minDate == null) {
                            // No charges at all: the picker starts from a fixed month. Calendar
                            // months count from 0, so 11 is the twelfth month.
                            calendar.set(2015, 11, 1);
                        } else {
                            calendar.setTime(minDate);
                        }
                        ((FormMonthPickerView) ViewFinder.find(rootView, R.id.form_date_range))
                                .setStartMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    }
                }));
    }

    /**
     * Only a successful return from the range picker is handled. A cancelled picker leaves the
     * current range untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_DATE_RANGE) {
                // If the result lacks a start, the earliest charge date is used, or now when that
                // is still unknown. A missing end defaults to now.
                long rangeStart = data.getLongExtra("RESULT_START_DATE", minDate != null ? minDate.getTime() : System.currentTimeMillis());
                long rangeEnd = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
                startDate = new Date(rangeStart);
                endDate = new Date(rangeEnd);
                // The custom-range UI is refreshed first, then the tabs are clamped to the new
                // span, so loadChart sees the final cycleType.
                customRange = true;
                updateDateRange();
                updateCycleTabs();
                loadChart();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupViews() {

        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView listView = (RecyclerView) ViewFinder.find(rootView, R.id.form_list);

        //头部视图交给适配器显示
        formHeaderView = ViewFinder.find(rootView, R.id.form_detail_header);
        // Detaches the header from the list layout so FormDetailAdapter can show it as a list row
        // without the view having two parents.
        listView.removeView(formHeaderView);

        detailAdapter = new FormDetailAdapter(this, formHeaderView);
        listView.setAdapter(detailAdapter);

        ViewFinder.find(rootView, R.id.form_books).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_members).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_date_range_sel).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_date_range_title).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_date_range_del).setOnClickListener(this);

        // These listeners are on the header, so they keep working after the header moves into the
        // adapter.
        ViewFinder.find(formHeaderView, R.id.form_curve_cycle_day).setOnClickListener(this);
        ViewFinder.find(formHeaderView, R.id.form_curve_cycle_week).setOnClickListener(this);
        ViewFinder.find(formHeaderView, R.id.form_curve_cycle_month).setOnClickListener(this);
        ViewFinder.find(formHeaderView, R.id.form_curve_cycle_year).setOnClickListener(this);

        ViewFinder.find(formHeaderView, R.id.sample_data_mark).setVisibility(sampleData ? View.VISIBLE : View.GONE);

        FormMonthPickerView monthPickerView = (FormMonthPickerView) ViewFinder.find(rootView, R.id.form_date_range);
        // A picked month replaces any custom range. year == -1 means the whole history, month ==
        // -1 means a whole year, and anything else means one month.
        monthPickerView.setListener(new FormMonthPickerView.OnMonthPickedListener() {
            @Override
            public void onMonthPicked(int year, int month) {

                customRange = false;
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");

                Calendar calendar = Calendar.getInstance();
                if (year == -1) {
                    // Whole history runs from the earliest charge to now, using whatever minDate
                    // holds at the time.
                    startDate = minDate;
                    endDate = new Date();
                } else if (month == -1) {
                    // Only year, month and day are set, so the time of day of the current instant
                    // carries into both ends.
                    calendar.set(year, 0, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.YEAR, 1);
                    // Adding a year and stepping back one day gives the last day of the picked
                    // year. For a month, month index 1 gives its first day and then, after adding
                    // a month and taking one day off, its last day, which is the 29th in a leap
                    // year.
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = calendar.getTime();
                } else {
                    calendar.set(year, month, 1);
                    startDate = calendar.getTime();
                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    endDate = calendar.getTime();
                }
                // Tabs are re-clamped before loading, because the new span may not allow the
                // current period.
                updateCycleTabs();
                loadChart();
            }
        });
    }

    /**
     * Fills the title, the book and member filter labels, and the column captions from the intent
     * values.
     */
    private void bindHeader() {

        //设置标题
        setTitle(billName);

        //设置筛选条件
        TextView booksDesc = (TextView) ViewFinder.find(rootView, R.id.form_books);
        // Names are joined with a comma after each, then the last comma is removed. An empty list
        // leaves the text empty.
        StringBuilder books = new StringBuilder();
        for (AccountBook book : this.books) {
            books.append(book.getName()).append(',');
        }
        if (books.length() > 0) {
            books.deleteCharAt(books.length() - 1);
        }
        booksDesc.setText(books);
        TextView memberDesc = (TextView) ViewFinder.find(rootView, R.id.form_members);
        StringBuilder members = new StringBuilder();
        for (FormMember member : this.members) {
            members.append(member.memberName).append(',');
        }
        if (members.length() > 0) {
            members.deleteCharAt(members.length() - 1);
        }
        memberDesc.setText(members);

        //设置汇总
        String billName = billType == 0 ? "收入" : "支出";
        TextView col1Desc = (TextView) ViewFinder.find(formHeaderView, R.id.form_header_money);
        col1Desc.setText(this.billName + billName);
        TextView col2Desc = (TextView) ViewFinder.find(formHeaderView, R.id.form_header_percent);
        col2Desc.setText(this.billName + "占比");
        ((TextView) ViewFinder.find(rootView, R.id.form_total_percent_desc)).setText(col2Desc.getText());
        ((TextView) ViewFinder.find(rootView, R.id.form_total_money_desc)).setText(col1Desc.getText());

        //设置日期筛选条件
        updateCycleTabs();
        updateDateRange();
    }

    /**
     * Tab clicks set cycleType and reload. updateCycleTabs may lower the value first, so the chart
     * is loaded with the clamped period.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.form_curve_cycle_day:
                cycleType = 1;
                updateCycleTabs();
                loadChart();
                break;
            case R.id.form_curve_cycle_week:
                cycleType = 2;
                updateCycleTabs();
                loadChart();
                break;
            case R.id.form_curve_cycle_month:
                cycleType = 3;
                updateCycleTabs();
                loadChart();
                break;
            case R.id.form_curve_cycle_year:
                cycleType = 4;
                updateCycleTabs();
                loadChart();
                break;
            case R.id.form_date_range_sel:
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                // The custom-range screen gets the earliest charge date as its lower bound, or now
                // if that is unknown, plus the current filters.
                Intent intent = DataExportSegmentPickActivity.createIntent(getContext(),
                        minDate != null ? minDate.getTime() : System.currentTimeMillis(), -1L, "自定义时间",
                        books, members);
                startActivityForResult(intent, REQUEST_CODE_DATE_RANGE);
                break;
            // Tapping a shown custom range reopens the same picker as the edit button.
            case R.id.form_date_range_title:
                startActivityForResult(DataExportSegmentPickActivity.createIntent(getContext(),
                        minDate != null ? minDate.getTime() : System.currentTimeMillis(), -1L,
                        "自定义时间", books, members), REQUEST_CODE_DATE_RANGE);
                break;
            // Dropping the custom range brings back the month picker and its last selection. No
            // reload happens here; the range fields keep their values until a month is picked.
            case R.id.form_date_range_del:
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                customRange = false;
                updateDateRange();
                ((FormMonthPickerView) ViewFinder.find(rootView, R.id.form_date_range)).restoreSelection();
                break;
            case R.id.form_books:
                showBooksPopup();
                break;
            case R.id.form_members:
                showMembersPopup();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a dark tooltip under the books label with the full joined book list. The tooltip
     * closes on an outside touch because it is focusable and has a background drawable.
     */
    private void showBooksPopup() {
        TextView anchor = (TextView) ViewFinder.find(rootView, R.id.form_books);
        View arrow = ViewFinder.find(rootView, R.id.form_books_desc);


        int arrowSize = AppUtils.dpToPx(this, 4);
        int padding = AppUtils.dpToPx(this, 16);
        int radius = AppUtils.dpToPx(this, 4);

        // The arrow's horizontal position inside the background is half the gap between label and
        // arrow widths. For example, a 200px label and 20px arrow put the tip at 90px.
        int containerHeight = anchor.getWidth() - arrow.getWidth();
        int arrowX = containerHeight / 2;

        int backgroundColor = 0xFF333333;
        int shadowColor = 0xFF000000;

        TextView tip = new TextView(this);
        tip.setTextColor(0xFFFFFFFF);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tip.setPadding(padding, arrowSize, padding, arrowSize);

        PopupWindow window = new PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new RoundedBackgroundDrawable(radius, backgroundColor, arrowX,
                radius, shadowColor, 2));
        window.setOutsideTouchable(true);
        window.setFocusable(true);

        tip.setText("所选账本：" + anchor.getText());
        // A negative x offset of the label's width shifts the popup left from the arrow view, so
        // it lines up under the label text.
        window.showAsDropDown(arrow, -anchor.getWidth(), arrowSize);
    }

    /**
     * Same tooltip as showBooksPopup, showing the joined member names under the members label.
     */
    private void showMembersPopup() {
        TextView anchor = (TextView) ViewFinder.find(rootView, R.id.form_members);
        View arrow = ViewFinder.find(rootView, R.id.form_members_desc);

        int arrowSize = AppUtils.dpToPx(this, 4);
        int padding = AppUtils.dpToPx(this, 16);
        int radius = AppUtils.dpToPx(this, 4);

        int containerHeight = -anchor.getWidth() - arrow.getWidth();
        int arrowX = containerHeight / 2;

        int backgroundColor = 0xFF333333;
        int shadowColor = 0xFF000000;

        TextView tip = new TextView(this);
        tip.setTextColor(0xFFFFFFFF);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tip.setPadding(padding, arrowSize, padding, arrowSize);

        PopupWindow window = new PopupWindow(tip, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new RoundedBackgroundDrawable(radius, backgroundColor, arrowX,
                radius, shadowColor, 2));
        window.setOutsideTouchable(true);
        window.setFocusable(true);

        tip.setText("所选成员：" + anchor.getText());
        // Here the computed arrowX is also the popup's x offset from the arrow view.
        window.showAsDropDown(arrow, arrowX, arrowSize);
    }

    /**
     * Picks how many period tabs make sense for the current range (day, then week, month and
     * year), hides the rest, clamps cycleType and highlights the selected tab. It does nothing
     * until both dates are set.
     */
    private void updateCycleTabs() {

        if (startDate == null || endDate == null) {
            return;
        }

        // A range spanning different years allows all four periods.
        int cycleCount = 4;
        TextView[] tabViews = {
                (TextView) ViewFinder.find(formHeaderView, R.id.form_curve_cycle_day),
                (TextView) ViewFinder.find(formHeaderView, R.id.form_curve_cycle_week),
                (TextView) ViewFinder.find(formHeaderView, R.id.form_curve_cycle_month),
                (TextView) ViewFinder.find(formHeaderView, R.id.form_curve_cycle_year),
        };
        Calendar rangeBegin = Calendar.getInstance();
        Calendar rangeEnd = Calendar.getInstance();
        rangeBegin.setTime(startDate);
        rangeEnd.setTime(endDate);
        if (rangeBegin.get(Calendar.YEAR) == rangeEnd.get(Calendar.YEAR)) {
            if (rangeBegin.get(Calendar.MONTH) == rangeEnd.get(Calendar.MONTH)) {
                // Whole days by integer division, so a partial day is dropped. A range from the
                // 1st to the 31st at the same hour gives 30.
                long days = (rangeEnd.getTimeInMillis() - rangeBegin.getTimeInMillis()) / (24 * 60 * 60 * 1000);
                if (days < 7) {
                    //周一为0，周日为6
                    int beginDay = (rangeBegin.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    int endDay = (rangeEnd.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                    if (endDay >= beginDay) {
                        cycleCount = 1;
                    } else {
                        cycleCount = 2;
                    }
                } else {
                    // Same month and seven or more days allows day and week only.
                    cycleCount = 2;
                }
            } else {
                // Same year but different months allows day, week and month.
                cycleCount = 3;
            }
        }

        // For example, year (4) on a range inside one month with two tabs becomes week (2).
        // Because cycleCount is at least 1, the index below stays in bounds.
        if (cycleType > cycleCount) {
            cycleType = cycleCount;
        }
        TextView cycleView = (TextView) ViewFinder.find(formHeaderView, R.id.form_header_date);
        // The header's period caption copies the selected tab's text.
        cycleView.setText(tabViews[cycleType - 1].getText());
        // The third-level text colour marks the selected tab and the primary colour marks the
        // rest.
        int[] tabColors = {com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third"),
                com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_primary"),};
        boolean singleCycle = cycleCount == 1;
        for (int i = 0; i < tabViews.length; i++) {
            // With a single period there is nothing to choose, so every tab is hidden.
            tabViews[i].setVisibility(i < cycleCount && !singleCycle ? View.VISIBLE : View.GONE);
            tabViews[i].setTextColor(i == cycleType - 1 ? tabColors[0] : tabColors[1]);
        }
    }

    /**
     * Switches between the month picker (plus edit button) and a formatted custom range title
     * (plus delete button), based on customRange.
     */
    private void updateDateRange() {
        if (!customRange) {
            ViewFinder.find(rootView, R.id.form_date_range).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_title).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.form_date_range_del).setVisibility(View.GONE);
        } else {
            // INVISIBLE rather than GONE keeps the picker's space, so the layout does not jump
            // when switching modes.
            ViewFinder.find(rootView, R.id.form_date_range).setVisibility(View.INVISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_sel).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.form_date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_del).setVisibility(View.VISIBLE);

            TextView title = (TextView) ViewFinder.find(rootView, R.id.form_date_range_title);
            DateFormat format = DateUtils.getDateFormat();
            title.setText(format.format(startDate) + " ~ " + format.format(endDate));
        }
    }

    /**
     * Copies the range, cycle and filters into finals so the async chain keeps the values from the
     * moment of the call, even if the fields change before it finishes.
     */
    private void loadChart() {
        final Date start = startDate;
        final Date end = endDate;
        final int cycle = cycleType;
        final String userId = this.userId;
        final boolean sample = this.sampleData;
        addDisposable(DataManager.getInstance().getFormService().getBillCurveData(this, sample, userId, books, members, start, end, cycle, billType, billName)
                .map(new Function<FormData, Result<ChartDataBuilder.ChartData>>() {
                    @Override
                    public Result<ChartDataBuilder.ChartData> apply(FormData formData) throws Exception {
                        return ChartDataBuilder.build(formData, start, end, cycle, billName, billColor);
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Result<ChartDataBuilder.ChartData>>() {
                    @Override
                    public void accept(Result<ChartDataBuilder.ChartData> result) throws Exception {
                        // No data resets the totals to zero and shows the empty view in place of
                        // the list, which also hides the curve in the list header.
                        if (!result.isPresent()) {
                            TextView totalMoney = (TextView) ViewFinder.find(rootView, R.id.form_total_money);
                            TextView totalPercent = (TextView) ViewFinder.find(rootView, R.id.form_total_percent);
                            TextView maxMoney = (TextView) ViewFinder.find(rootView, R.id.form_max_money);
                            totalMoney.setText("0.00");
                            totalPercent.setText("0%");
                            maxMoney.setText("0.00");

                            View emptyList = ViewFinder.find(rootView, R.id.empty_list);
                            emptyList.setVisibility(View.VISIBLE);
                            ViewFinder.find(rootView, R.id.form_list).setVisibility(View.GONE);
                            return;
                        } else {
                            View emptyList = ViewFinder.find(rootView, R.id.empty_list);
                            emptyList.setVisibility(View.GONE);
                            ViewFinder.find(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                        }

                        FormCurveView2 curveView = (FormCurveView2) ViewFinder.find(formHeaderView, R.id.form_curve_view);
                        ChartDataBuilder.ChartData chartData = result.get();
                        // The curve gets its line types, points with extras, and x axis. The
                        // adapter gets the same items, together with the cycle and sample flag
                        // used for this load.
                        curveView.setLineTypes(chartData.lineTypes);
                        curveView.setLineDatas(chartData.lineDatas, chartData.lineExtras);
                        curveView.setXAxis(chartData.xAxis);
                        detailAdapter.setData(chartData.items, chartData.itemExtras, cycle, sample);

                        double totalMoney = 0;
                        double maxMoney = 0;
                        float totalPercent = 0;
                        // The total sums each item's money and percent. The maximum is the largest
                        // per-item maxMoney, not the total.
                        for (FormData.FormItem item : chartData.items) {
                            totalMoney += item.money;
                            totalPercent += item.percent;
                            maxMoney = Math.max(maxMoney, item.maxMoney);
                        }

                        TextView totalMoneyView = (TextView) ViewFinder.find(rootView, R.id.form_total_money);
                        TextView totalPercentView = (TextView) ViewFinder.find(rootView, R.id.form_total_percent);
                        TextView maxMoneyView = (TextView) ViewFinder.find(rootView, R.id.form_max_money);


                        totalMoneyView.setText(AppUtils.formatMoney(totalMoney));
                        // Percent is stored as a fraction: 0.256 shows as "25.6%".
                        totalPercentView.setText(String.format(Locale.getDefault(), "%.1f%%", totalPercent * 100));
                        maxMoneyView.setText(AppUtils.formatMoney(maxMoney));
                    }
                }));
    }


}
