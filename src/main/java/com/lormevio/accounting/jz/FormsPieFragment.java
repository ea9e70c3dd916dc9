/*
 * Shows a pie chart and a ranked list of income, expense or balance statistics for the current
 * account book over a date range, and lets the user switch between per-category and per-member
 * breakdowns. Arguments from newInstance, or later calls to onDateRangeChanged, set the cycle and
 * range. loadData then asks StatisticsDao for one breakdown query and one totals query at the same
 * time, and the results are drawn by showCategoryList, showMemberList, updateTotalMoney or
 * showTotals. The fields recordType, typeIndex and statisticsCycle are shared state: the click
 * handlers change them and then call loadData again. Tapping a list row opens a bill-flow screen
 * filtered to that row.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChartEntry;
import com.lormevio.accounting.data.ColoredChartItem;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.ui.FormPieView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

public class FormsPieFragment extends BaseFragment implements View.OnClickListener, FormsFragment.OnDateRangeChangedListener {

    /**
     * Read from the arguments but not used by loading or drawing; queries are driven only by
     * rangeStart, rangeEnd and statisticsCycle.
     */
    private Date chargeDate;
    private FundStatisticsAdapter adapter;
    /**
     * Selected tab: 0 is expense, 1 is income, 2 is balance, matching the ids passed to
     * selectRecordType in onClick.
     */
    private int recordType = 0;
    /**
     * Cycle code: 0 builds a year-month balance label, 1 a yearly label, 2 an overall label, and 3
     * a start-to-end period label. The code picks the query dateScope from it in loadData.
     */
    private int statisticsCycle;
    private View rootView;
    /**
     * Breakdown mode: 0 groups by category, 1 groups by member. It starts as 1 for shared books.
     */
    private int typeIndex = 0;
    /**
     * Inflated once on first use and reused, so its click listeners are registered only once.
     */
    private View typeMenuView;
    /**
     * A new window is created on each showTypeMenu call; the field keeps the latest one so the
     * option handlers can dismiss it.
     */
    private PopupWindow typeMenu;
    private Logger logger = new Logger();
    /**
     * Null when the caller passed no range; onLoadMore checks this before any query runs.
     */
    private Date rangeStart;
    private Date rangeEnd;

    /**
     * Dates are stored as epoch milliseconds, and a missing range bound is stored as -1.
     * readArguments turns -1 back into null.
     */
    public static FormsPieFragment newInstance(@NonNull Date date, @Nullable Date rangeStart, @Nullable Date rangeEnd,
                                               int statisticsCycle) {
        FormsPieFragment fragment = new FormsPieFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_STATISTICS_CYCLE", statisticsCycle);
        args.putLong("PARAM_CHARGE_START", date.getTime());
        args.putLong("PARAM_DATE_RANGE_START", rangeStart == null ? -1 : rangeStart.getTime());
        args.putLong("PARAM_DATE_RANGE_END", rangeEnd == null ? -1 : rangeEnd.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view must exist before readArguments and initList, because initList looks up
        // children of rootView.
        rootView = inflater.inflate(R.layout.fragment_forms_pie, container, false);
        readArguments();
        initList();
        User user = JZApp.loadCurrentUser();
        boolean shareBook = user.getUserExtra().isShareBook();
        // Shared books open on the member breakdown, and the selector icon is changed to match.
        // Other books keep the category default.
        typeIndex = shareBook ? 0x1 : 0x0;
        if (shareBook) {
            FloatingActionButton typeSelector = ViewFinder.findViewCached(rootView, R.id.btn_statistics_type);
            typeSelector.setImageResource(R.drawable.ic_form_member);
        }
        // The loading view stays visible when no range is ready yet. It is hidden by a later
        // loadData callback, after onDateRangeChanged supplies the dates.
        showLoading();
        if (onLoadMore()) {
            loadData();
        }
        return rootView;
    }

    /**
     * A custom period (cycle 3) needs both bounds. Every other cycle only needs a start.
     */
    private boolean onLoadMore() {
        return statisticsCycle == 3 ? rangeStart != null && rangeEnd != null :
                rangeStart != null;
    }

    private void showLoading() {
        // Guards against calls that happen before the view is inflated.
        if (rootView != null) {
            ViewFinder.findViewCached(rootView, R.id.form_pie_loading).setVisibility(View.VISIBLE);
        }
    }


    private void hideLoading() {
        if (rootView != null) {
            ViewFinder.findViewCached(rootView, R.id.form_pie_loading).setVisibility(View.GONE);
        }
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        // When there are no arguments, chargeDate stays null and the range fields keep their
        // current values.
        long start = -1;
        if (null != arguments) {
            start = arguments.getLong("PARAM_CHARGE_START", -1);
            long rangeStart = arguments.getLong("PARAM_DATE_RANGE_START", -1);
            long rangeEnd = arguments.getLong("PARAM_DATE_RANGE_END", -1);
            // Defaults to 0 (the year-month cycle) when the key is missing, because Bundle.getInt
            // returns 0 for absent keys.
            statisticsCycle = arguments.getInt("PARAM_STATISTICS_CYCLE");
            chargeDate = new Date(start);
            if (rangeStart != -1) {
                this.rangeStart = new Date(rangeStart);
            }
            if (rangeEnd != -1) {
                this.rangeEnd = new Date(rangeEnd);
            }
        }
    }

    private void initList() {
        View head = rootView.findViewById(R.id.form_pie_header);
        View footer = rootView.findViewById(R.id.form_list_bottom_div);
        final ListView listView = ViewFinder.findViewCached(rootView, R.id.form_list);
        // The header and footer are moved into the list so they scroll with the rows. This is also
        // why click positions are offset below.
        listView.addHeaderView(Utility2.prepareViewForList(head));
        listView.addFooterView(Utility2.prepareViewForList(footer));
        adapter = new FundStatisticsAdapter(getContext());
        listView.setAdapter(adapter);
        ViewFinder.findViewCached(rootView, R.id.recordType_in).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.recordType_out).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.recordType_total).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.btn_statistics_type).setOnClickListener(this);
        // Each tap reads the current user, so a switch between shared and personal books is
        // honoured without rebuilding the list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows come before adapter rows, so the position must be shifted before
                // indexing the adapter. A negative result means the header was tapped and is
                // ignored. A result at or past the item count means the footer was tapped.
                int pos = position - listView.getHeaderViewsCount();
                if (pos >= 0 && pos < adapter.getItems().size()) {
                    ChartEntry item = adapter.getItems().get(pos);
                    Intent intent;
                    String colorStr = Utility2.formatColorHex(item.getColor());
                    User user = JZApp.loadCurrentUser();
                    boolean shareBook = user.getUserExtra().isShareBook();
                    if (item instanceof IconChartItem) {
                        IconChartItem iconEntry = (IconChartItem) item;
                        // Shared books identify a category row by its title, and personal books by
                        // its name.
                        String name = shareBook ? iconEntry.getTitle() : iconEntry.getName();
                        intent = FormBillFlowActivity.createStatisticsIntent(getContext(), colorStr,
                                name, statisticsCycle, rangeStart, rangeEnd, false, shareBook,
                                null);
                    } else if (item instanceof ColoredChartItem) {
                        // 成员明细
                        ColoredChartItem memberItem = (ColoredChartItem) item;
                        Analytics.trackEvent(getContext().getApplicationContext(), "form_member_detail", "报表成员详情");
                        // Member rows also pass recordType, so the detail screen keeps the
                        // expense, income or balance tab that was selected.
                        intent = FormBillFlowActivity.createMemberFlowIntent(getContext(), colorStr,
                                memberItem.getName(), item.getLabel(), statisticsCycle, rangeStart,
                                rangeEnd, recordType, false, shareBook);
                    } else {
                        // Rows of any other ChartEntry type are not tappable.
                        return;
                    }
                    getContext().startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDateRangeChanged(Date date, Date start, Date end, int cycle) {
        // Replaces all range state at once. The reload is skipped while the fragment is not added,
        // and the new values are used when the view is next created.
        statisticsCycle = cycle;
        chargeDate = date;
        rangeStart = start;
        rangeEnd = end;
        if (isAdded()) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        switch (v.getId()) {
            case R.id.recordType_out:
                Analytics.trackEvent(context, "form_out", "报表-支出");
                // Each tab first updates the tab colours and indicator through selectRecordType,
                // then reloads with the new recordType.
                selectRecordType(0);
                loadData();
                break;
            case R.id.recordType_in:
                Analytics.trackEvent(context, "form_in", "报表-收入");
                selectRecordType(1);
                loadData();
                break;
            case R.id.recordType_total:
                // The balance tab sends the same event name as the income tab, with a different
                // label.
                Analytics.trackEvent(context, "form_in", "报表-结余");
                selectRecordType(2);
                loadData();
                break;
            case R.id.btn_statistics_type:
                showTypeMenu(v);
                break;
            // The two menu options live inside the popup view. They reach this handler because
            // showTypeMenu registers this fragment on them.
            case R.id.type_category:
                typeIndex = 0x0;
                if (typeMenu != null && typeMenu.isShowing()) {
                    typeMenu.dismiss();
                }
                FloatingActionButton typeSelector = ViewFinder.findViewCached(rootView, R.id.btn_statistics_type);
                typeSelector.setImageResource(R.drawable.ic_form_category);
                loadData();
                break;
            case R.id.type_member:
                typeIndex = 0x1;
                if (typeMenu != null && typeMenu.isShowing()) {
                    typeMenu.dismiss();
                }
                FloatingActionButton typeSelector2 = ViewFinder.findViewCached(rootView, R.id.btn_statistics_type);
                typeSelector2.setImageResource(R.drawable.ic_form_member);
                loadData();
                break;
        }
    }

    private void showTypeMenu(View anchor) {
        if (typeMenuView == null) {
            Context context = getContext();
            typeMenuView = LayoutInflater.from(context).inflate(R.layout.view_forms_statistics_type,
                    null);
            ViewFinder.findViewCached(typeMenuView, R.id.type_category).setOnClickListener(this);
            ViewFinder.findViewCached(typeMenuView, R.id.type_member).setOnClickListener(this);
        }
        Context context = getContext();
        // The last argument makes the popup focusable, so a tap outside dismisses it. The
        // transparent background drawable lets that outside-touch dismissal take effect on older
        // platforms.
        typeMenu = new PopupWindow(typeMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        typeMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The popup is not laid out yet, so it is measured with unspecified size to get its
        // natural width before placing it.
        typeMenuView.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.UNSPECIFIED));
        // Lines the popup's right edge up with the anchor's right edge, then moves it 7dp further
        // left. For example, a 300px menu, a 150px button and 7dp = 21px give an offset of
        // -(300-150)-21 = -171.
        int xOffset = -(typeMenuView.getMeasuredWidth() - anchor.getWidth()) - Utility2.dpToPx(context, 7);
        // A negative y offset pulls the popup up by 8dp so that it overlaps the bottom of the
        // button.
        int yOffset = -Utility2.dpToPx(context, 8);
        typeMenu.showAsDropDown(anchor, xOffset, yOffset);
        // Runs on every show, so the highlight matches typeIndex even after a change made
        // elsewhere.
        updateTypeSelection();
    }

    private void updateTypeSelection() {
        JZImageView optionCategory = ViewFinder.findViewCached(typeMenuView, R.id.type_category_icon);
        TextView titleCategory = ViewFinder.findViewCached(typeMenuView, R.id.type_category_name);
        JZImageView optionMember = ViewFinder.findViewCached(typeMenuView, R.id.type_member_icon);
        TextView titleMember = ViewFinder.findViewCached(typeMenuView, R.id.type_member_name);

        SkinConfig config = SkinManager.getInstance().getSkinConfig();
        int colorChecked = config.getColor("skin_color_text_third");
        int colorUnchecked = config.getColor("skin_color_text_second");

        // Any typeIndex other than 0 highlights the member option.
        if (typeIndex == 0) {
            optionCategory.setImageColor(colorChecked);
            titleCategory.setTextColor(colorChecked);
            optionMember.setImageColor(colorUnchecked);
            titleMember.setTextColor(colorUnchecked);
        } else {
            optionCategory.setImageColor(colorUnchecked);
            titleCategory.setTextColor(colorUnchecked);
            optionMember.setImageColor(colorChecked);
            titleMember.setTextColor(colorChecked);
        }
    }

    private void loadData() {
        // Prevents a query from starting when there is no context to build it with, and prevents
        // UI updates on a fragment that is leaving.
        if (getContext() != null && !isDetached() && !isRemoving()) {
            // Both values are copied into locals, so the callbacks use the tab and mode that were
            // current when the request was made, even if the user switches tabs before it
            // finishes.
            int statisticsType = typeIndex;
            int type = recordType;
            User user = JZApp.loadCurrentUser();
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            int dateScope;
            // Mapping from cycle to dateScope: 1 becomes 2 and 0 becomes 1, each with only a
            // start. 3 becomes 4 with both bounds. Any other cycle becomes 3, with both calendars
            // null, so no date limit is passed.
            if (statisticsCycle == 1) {
                dateScope = 2;
                start.setTime(rangeStart);
                end = null;
            } else if (statisticsCycle == 0) {
                dateScope = 1;
                start.setTime(rangeStart);
                end = null;
            } else if (statisticsCycle == 3) {
                dateScope = 4;
                start.setTime(rangeStart);
                end.setTime(rangeEnd);
            } else {
                dateScope = 3;
                start = null;
                end = null;
            }
            User userLocal = JZApp.loadCurrentUser();
            final boolean shareBook = userLocal.getUserExtra().isShareBook();
            StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
            Context appContext = getContext().getApplicationContext();
            // Income (recordType 1) is queried with value 0. Expense is queried with 1. The
            // balance tab never reaches the detail query.
            int typeValue = type == 1 ? 0 : 1;
            String booksId = user.getUserExtra().getAccountBook().getBooksId();
            // The balance tab skips the breakdown query; its pie and header come only from the
            // totals below.
            if (type != 2) {
                // 加载明细数据
                if (statisticsType == 1) {
                    // Shared books query per-book member items, and personal books query per-user
                    // details. Both return ColoredChartItem lists.
                    addDisposable((shareBook
                            ? statisticsDao.loadCalendarBookItems(appContext, start, user.getUserId(), dateScope, typeValue, booksId, end)
                            : statisticsDao.loadCalendarUserDetails(appContext, start, dateScope, user, typeValue, booksId, end))
                            .compose(JZApp.getSingleTransformer()).subscribe(new Consumer<List<ColoredChartItem>>() {
                        @Override
                        public void accept(List<ColoredChartItem> data) throws Exception {
                            showMemberList(data);
                            hideLoading();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                            logger.d("loadData failed!", throwable);
                            hideLoading();
                        }
                    }));
                } else {
                    // The category breakdown also has separate shared-book and personal-book
                    // queries, and both produce IconChartItem lists.
                    addDisposable((shareBook
                            ? statisticsDao.loadCalendarSummaries(appContext, start, dateScope, typeValue, booksId, end)
                            : statisticsDao.loadCalendarBookDetails(appContext, start, dateScope, user.getUserId(), typeValue, booksId, end))
                            .compose(JZApp.getSingleTransformer()).subscribe(new Consumer<List<IconChartItem>>() {
                        @Override
                        public void accept(List<IconChartItem> data) throws Exception {
                            showCategoryList(data);
                            hideLoading();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                            logger.d("loadData failed!", throwable);
                            hideLoading();
                        }
                    }));
                }
            }
            // The totals query runs for every tab. It returns income at index 0 and expense at
            // index 1, and these fill the header amount. On the balance tab they also drive the
            // two-slice pie.
            addDisposable((shareBook
                    ? statisticsDao.sumCalendarBook(appContext, start, dateScope, booksId, end)
                    : statisticsDao.sumCalendarUser(appContext, start, dateScope, user, booksId, end))
                    .compose(JZApp.<double[]>getSingleTransformer())
                    .subscribe(new Consumer<double[]>() {
                        @Override
                        public void accept(double[] totals) {
                            updateTotalMoney(type, totals[0], totals[1]);
                            if (type == 2) {
                                showTotals(totals[0], totals[1]);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("loadData failed!", throwable);
                            Toast.makeText(getContext().getApplicationContext(), "统计数据失败", Toast.LENGTH_SHORT).show();
                        }
                    }));
        }
    }

    /**
     * The pie's animation progress is reset to zero so that the next setData can animate from the
     * start.
     */
    private void selectRecordType(int type) {
        this.recordType = type;
        FormPieView pieChart = ViewFinder.findViewCached(rootView, R.id.form_pie_view);
        pieChart.setAnimProgress(0.0f);
        SkinConfig config = SkinManager.getInstance().getSkinConfig();
        int selectedColor = config.getColor("skin_color_text_third");
        int textColor = config.getColor("skin_color_text_second");
        TextView expense = ViewFinder.findViewCached(rootView, R.id.recordType_out);
        TextView income = ViewFinder.findViewCached(rootView, R.id.recordType_in);
        TextView total = ViewFinder.findViewCached(rootView, R.id.recordType_total);
        View indicator = ViewFinder.findViewCached(rootView, R.id.title_indicator);
        expense.setTextColor(type == 0 ? selectedColor : textColor);
        income.setTextColor(type == 1 ? selectedColor : textColor);
        total.setTextColor(type == 2 ? selectedColor : textColor);
        // The tabs are laid out as expense, income, balance, and the code assumes they have equal
        // width. With 120px tabs, the indicator moves to 0, 120 or 240px.
        int newX = income.getWidth();
        if (type != 1) {
            newX = type == 0 ? 0 : newX * 2;
        }
        indicator.animate().translationX(newX).start();
        ListView list = ViewFinder.findViewCached(rootView, R.id.form_list);
        // 滚动到头部
        list.setSelection(0);
        // The balance header is shown only on the balance tab; showTotals may show it again after
        // the data arrives.
        ViewFinder.findViewCached(rootView, R.id.form_total_header).setVisibility(type == 2 ? View.VISIBLE : View.GONE);
    }

    private void showCategoryList(final List<IconChartItem> data) {
        // Row highlighting is turned on only for cycle 0. The adapter also receives the range
        // start as its date.
        adapter.setHighlighted(statisticsCycle == 0);
        adapter.setDate(rangeStart);
        // A null or empty result hides the list and shows the empty view. The pie is left with
        // whatever data it had before.
        if (data == null || data.size() == 0) {
            ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            return;
        }
        ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.VISIBLE);
        FormPieView view = ViewFinder.findViewCached(rootView, R.id.form_pie_view);
        // The copy lets the pie and adapter receive ChartEntry lists without changing the caller's
        // typed list.
        ArrayList<ChartEntry> items = new ArrayList<>(data);
        view.setData(items, true);
        // The list rows are put in reverse natural order of ChartEntry by sorting ascending and
        // then reversing.
        Collections.sort(items);
        Collections.reverse(items);
        adapter.setItems(items, false);
    }

    private void showMemberList(final List<ColoredChartItem> data) {
        adapter.setHighlighted(statisticsCycle == 0);
        adapter.setDate(rangeStart);
        if (data == null || data.size() == 0) {
            ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            return;
        }
        ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.VISIBLE);
        FormPieView view = ViewFinder.findViewCached(rootView, R.id.form_pie_view);
        // Member rows are shown in the order the query returned them, with no sorting.
        ArrayList<ChartEntry> items = new ArrayList<>(data);
        adapter.setItems(items, false);
        view.setData(items, true);
    }

    private void updateTotalMoney(int type, double in, double out) {
        double totalMoney;
        TextView totalMoneyView = ViewFinder.findViewCached(rootView, R.id.total_money);
        TextView totalMoneyDescView = ViewFinder.findViewCached(rootView, R.id.total_money_desc);
        String title;
        // Type 1 shows income, type 0 shows expense, and anything else shows income minus expense.
        // For example, 500 in and 320 out display 180 under the balance title.
        if (type == 1) {
            title = "总收入";
            totalMoney = in;
        } else if (type == 0) {
            title = "总支出";
            totalMoney = out;
        } else {
            title = "结余";
            totalMoney = in - out;
        }
        totalMoneyView.setText(Utility2.formatMoney(totalMoney, false, false));
        totalMoneyDescView.setText(title);
    }

    @Override
    public void onDestroyView() {
        // Any running animations on the indicator and the pie are stopped, because rootView is
        // still held by this fragment after its views are destroyed.
        super.onDestroyView();
        // 去掉动画
        View indicator = ViewFinder.findViewCached(rootView, R.id.title_indicator);
        indicator.animate().cancel();
        FormPieView view = ViewFinder.findViewCached(rootView, R.id.form_pie_view);
        view.finishAnimation();
    }

    private void showTotals(double totalIn, double totalOut) {
        // Both totals being exactly zero counts as no data, and the empty view is shown instead of
        // the list.
        if (totalIn == 0 && totalOut == 0) {
            ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.findViewCached(rootView, R.id.form_total_header).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.form_list).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.GONE);
            List<ChartEntry> emptyList = new ArrayList<>(0);
            // The list gets no rows, so on the balance tab only its header (with the pie and
            // totals) and footer are visible.
            adapter.setItems(emptyList, false);
            TextView totalView = ViewFinder.findViewCached(rootView, R.id.form_total);
            TextView totalInView = ViewFinder.findViewCached(rootView, R.id.form_total_in);
            TextView totalOutView = ViewFinder.findViewCached(rootView, R.id.form_total_out);
            FormPieView pieChart = ViewFinder.findViewCached(rootView, R.id.form_pie_view);
            List<ChartEntry> totalItems = new ArrayList<>(2);
            // The two slices use fixed colours and icons: income is red and expense is green.
            totalItems.add(new IconChartItem("0", totalIn, 0, "总收入", "ic_zhuanru", "#f24444", false));
            totalItems.add(new IconChartItem("0", totalOut, 0, "总支出", "ic_zhuanchu", "#3ba34a", false));
            pieChart.setData(totalItems, true);
            // 显示日期
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rangeStart);
            String monthDesc;
            if (statisticsCycle == 0) {
                // Calendar months start at 0, so 1 is added. For example, month index 2 prints as
                // 03.
                monthDesc = String.format(Locale.CHINA, "%d年%02d月结余", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
            } else if (statisticsCycle == 1) {
                monthDesc = calendar.get(Calendar.YEAR) + "年结余";
            } else if (statisticsCycle == 2) {
                monthDesc = "总结余";
            } else {
                monthDesc = "期间结余";
            }
            // The balance line uses the large style. Its colour comes from the sign of income
            // minus expense.
            totalView.setText(buildAmountText(true, monthDesc, totalIn - totalOut));
            totalInView.setText(buildAmountText(false, "收入", totalIn));
            totalOutView.setText(buildAmountText(false, "支出", totalOut));
        }
    }

    /**
     * Builds two lines, the description and then the formatted amount. Only the amount part gets
     * the colour and size spans.
     */
    private CharSequence buildAmountText(boolean large, String desc, double amount) {
        int normalColor = SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_primary");
        int color;
        if (large) {
            // Zero counts as non-negative and uses the income colour.
            if (amount >= 0) {
                color = ContextCompat.getColor(getContext(), R.color.color_shouru);
            } else {
                color = ContextCompat.getColor(getContext(), R.color.color_zhichu);
            }
        } else {
            // A skin colour of -1 is taken as "not provided", and the primary text colour from
            // resources is used instead.
            color = normalColor != -1 ? normalColor : ContextCompat.getColor(getContext(),
                    R.color.skin_color_text_primary);
        }
        // The dp values are converted to pixels because AbsoluteSizeSpan built with one argument
        // takes its size in pixels.
        int amountSize = large ? Utility2.dpToPx(getContext(), 25) : Utility2.dpToPx(getContext(), 22);
        String expression = desc + "\n" + Utility2.formatMoney(amount, false, false);
        SpannableString descString = new SpannableString(expression);
        // The span starts at desc.length(), the position of the newline, and runs to the end, so
        // it covers the newline and the amount. For example, with "收入" it starts at index 2.
        descString.setSpan(new ForegroundColorSpan(color), desc.length(), descString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descString.setSpan(new AbsoluteSizeSpan(amountSize), desc.length(), descString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return descString;
    }
}
