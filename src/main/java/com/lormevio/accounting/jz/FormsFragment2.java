/*
 * Shows a report screen of expense, income and balance for the chosen account books, members and
 * date range, drawn either as a pie chart or as a curve chart inside a RecyclerView whose header
 * views are the two chart panels. Loading runs as a chain of Rx queries against FormRepository:
 * loadEarliestDate decides between the user's own data and sample data, loadFilters loads books
 * and members in parallel, loadDateBounds finds the earliest record for the current filters, and
 * updatePickerDate leads to reloadCharts, which fetches the totals and the data for the visible
 * chart. The filter state (selected books and members, range, type index, grouping, cycle,
 * sampleMode) lives in fields shared by all these steps, and outside sample mode filter changes
 * are saved into UserExtra. resetDisposables cancels a running chain whenever a new one starts.
 * The pie panel can also be shared as an image, with amounts shown or masked.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FormCurveAdapter;
import com.lormevio.accounting.adapter.FormPieAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.service.FormRepository;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.event.ChartRefreshEvent;
import com.lormevio.accounting.event.ChartSkipEvent;
import com.lormevio.accounting.event.MemberChangedEvent;
import com.lormevio.accounting.event.RecordChangedEvent;
import com.lormevio.accounting.event.UserSwitchEvent;
import com.lormevio.accounting.dialog.ShareDialog2;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormItem;
import com.lormevio.accounting.data.FormPieItem;
import com.lormevio.accounting.data.FormRecord;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.SampleDB;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.BitmapUtil;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.PrefUtil;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.ui.FormCurveView2;
import com.lormevio.accounting.ui.FormHintPopup;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.FormPieView;
import com.lormevio.accounting.ui.MultiSelectPopup;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 报表页面
 */
public class FormsFragment2 extends BaseStateFragment implements View.OnClickListener{

    /**
     * 报表可选的最早日期。
     */
    private Date baseDate = new Date(1451577600000L);

    //报表的数据的起始日期。
    private Date rangeStart = baseDate;
    //报表的数据的截止日期
    private Date rangeEnd = new Date();

    //已选取的账本
    private ArrayList<AccountBook> selectedBooks = new ArrayList<>(3);

    //已选取的成员
    private ArrayList<FormMember> selectedMembers = new ArrayList<>(3);

    //统计类型（支出、收入、结余）
    private int typeIndex = 0;

    // 是否显示饼状图。
    private boolean showPieChart = true;

    //是否按流水大类展示。
    private boolean splitByMember = true;

    //报表列表
    private RecyclerView formList;

    //报表页面的总的View
    private View rootView;

    //饼状图在列表中的头部标题View
    private View pieHeader;

    //曲线图在列表中的头部标题View
    private View curveHeader;

    /**
     * Both adapters are built once in initViews around the detached header views. toggleChartMode
     * only swaps which adapter is attached to formList, so the unattached one keeps its header and
     * the last data it received.
     */
    private FormPieAdapter pieAdapter;
    private FormCurveAdapter curveAdapter;

    /**
     * 统计的周期类型：1-日，2-周，3-月，4-年。
     */
    private int cycleType = 1;

    //所有账本
    private List<AccountBook> allBooks = new ArrayList<>();

    //所有成员
    private List<FormMember> allMembers = new ArrayList<>();

    //报表相关操作的订阅管理器
    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * This value is nonzero only while a share is being built. Any nonzero value hides the share
     * button and the grouping tabs, and 2 also replaces every amount with asterisks. shareChart
     * resets it to 0 on success and on failure.
     */
    private int moneyHidden = 0;  // 0-正常，1-分享时显示金额，2-分享时隐藏金额

    //统计的总支出、总收入、总结余
    private double[] totals = new double[3];

    //是否正在展示示例数据
    private boolean sampleMode;

    @Override
    int getLayoutId() {
        return R.layout.fragment_forms2;
    }

    /**
     * Initial setup runs in this order: detach the chart headers and wrap them in adapters, wire
     * the click listeners, restore the saved filters, refresh the filter views, then start the
     * async loading chain with loadEarliestDate. The event-bus subscription registered at the end
     * re-enters that chain when data changes.
     */
    @Override
    void initViews(View view, @Nullable Bundle savedInstanceState) {
        rootView = view.findViewById(R.id.rootView);

        //默认不是自定义时间
        customDateRange = false;

        //是否是饼状图。
        showPieChart = JZApp.getCurrentUser().getUserExtra().isFormShowPieView();
        // The list and both headers come from the same layout, so the headers have to be looked up
        // before they are removed from the list.
        formList = ViewFinder.find(rootView,R.id.form_list);

        curveHeader = ViewFinder.find(rootView, R.id.form_curve_header);
        pieHeader = ViewFinder.find(rootView, R.id.form_pie_header);

        // Android refuses to add a view that already has a parent. Detaching the headers here lets
        // the adapters attach them as their own header views.
        formList.removeView(pieHeader);
        formList.removeView(curveHeader);

        pieAdapter = new FormPieAdapter(getContext(), pieHeader);
        curveAdapter = new FormCurveAdapter(getContext(), curveHeader);

        // The starting chart mode comes from the isFormShowPieView preference read above, so the
        // screen reopens in the mode the user last chose.
        formList.setAdapter(showPieChart?pieAdapter : curveAdapter);

        ViewFinder.find(rootView, R.id.form_img_type).setOnClickListener(this);

        ViewFinder.find(rootView, R.id.form_books).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_members).setOnClickListener(this);

        ViewFinder.find(rootView, R.id.form_type_out).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_type_in).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_type_all).setOnClickListener(this);

        ViewFinder.find(rootView, R.id.form_date_range_sel).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_date_range_title).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.form_date_range_del).setOnClickListener(this);

        // Only the pie header has a share button, so the curve mode offers no sharing.
        ViewFinder.find(pieHeader, R.id.ic_share).setOnClickListener(this);

        //绑定按流水大类和按成员统计的点击事件。
        ViewFinder.find(pieHeader, R.id.form_pie_st_type).setOnClickListener(this);
        ViewFinder.find(pieHeader, R.id.form_pie_st_member).setOnClickListener(this);

        ViewFinder.find(curveHeader, R.id.form_curve_st_type).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_st_member).setOnClickListener(this);

        ViewFinder.find(curveHeader, R.id.form_curve_cycle_day).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_cycle_week).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_cycle_month).setOnClickListener(this);
        ViewFinder.find(curveHeader, R.id.form_curve_cycle_year).setOnClickListener(this);

        ViewFinder.find(rootView, R.id.take_account).setOnClickListener(this);

        // The picker passes a zero-based month, with -1 for a whole year, and year -1 for the full
        // history. Each branch sets the range from the first day of the period to one day before
        // the next period starts. For example, month index 1 gives the 1st of the second month
        // through its last day.
        FormMonthPickerView monthPickerView = ViewFinder.find(rootView, R.id.form_date_range);
        monthPickerView.setListener(new FormMonthPickerView.OnMonthPickedListener() {
            @Override
            public void onMonthPicked(int year, int month) {
                // Picking a month always leaves custom-range mode. pickerYearMonth keeps the year
                // and a one-based month (month + 1) for the share image.
                customDateRange = false;
                pickerYearMonth[0] = year;
                pickerYearMonth[1] = month + 1;

                EventTracker.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");//报表-点击时间轴
                Calendar calendar = Calendar.getInstance();
                // For "all", the range runs from baseDate, the earliest loaded record date, up to
                // the current time.
                if (year == -1) {//全部
                    rangeStart = baseDate;
                    rangeEnd = new Date();

                } else if (month == -1) {//整年
                    calendar.set(year, 0, 1);
                    rangeStart = calendar.getTime();

                    calendar.add(Calendar.YEAR, 1);
                    calendar.add(Calendar.DATE, -1);
                    rangeEnd = calendar.getTime();

                } else {//某月
                    calendar.set(year, month, 1);
                    rangeStart = calendar.getTime();

                    calendar.add(Calendar.MONTH, 1);
                    calendar.add(Calendar.DATE, -1);
                    rangeEnd = calendar.getTime();
                }

                // updateCycleTabs must run first because it clamps cycleType to the coarsest cycle
                // the new range allows, and reloadCharts reads cycleType when it builds the curve
                // query.
                updateCycleTabs();
                reloadCharts();
            }
        });

        //初始设置过滤器
        restoreFilters(JZApp.getCurrentUser().getUserExtra());
        // refreshFilterViews relies on restoreFilters having filled selectedBooks and
        // selectedMembers, otherwise the labels would show the empty-selection text.
        refreshFilterViews();
        // This starts the data chain: earliest date, then books and members, then date bounds,
        // then charts.
        loadEarliestDate();

        // The subscription is registered through addDisposable and not through the private
        // disposables field. resetDisposables therefore never cancels it, and events keep arriving
        // for the life of the fragment.
        addDisposable(JZApp.getEBus().toFlowable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // A change in charges restarts the whole chain from loadEarliestDate, because it
                // can move the user into or out of sample mode. The rootView checks skip events
                // that arrive before the views exist.
                if(o instanceof ChargeChangedEvent){
                    if (rootView == null) {
                        return;
                    }

                    loadEarliestDate();
                } else if(o instanceof AccountBookChangedEvent){
                    if (rootView == null) {
                        return;
                    }

                    // An account-book change reloads only when the event asks for it with
                    // needReload.
                    if(((AccountBookChangedEvent) o).needReload)
                        loadEarliestDate();

                } else if(o instanceof ChartRefreshEvent){
                    // Refresh requests are ignored in sample mode so that sample data is not
                    // replaced by the user's filters.
                    if(!sampleMode && rootView != null){
                        loadFilters();
                    }
                }
                else if (o instanceof RecordChangedEvent) {
                    if (!sampleMode && rootView != null) {
                        // Record changes reload the filters only when changeType is 2 or less.
                        if (((RecordChangedEvent) o).changeType <= 2) {
                            loadFilters();
                        }
                    }
                } else if (o instanceof ChartSkipEvent) {
                    // 不做处理
                } else if (o instanceof MemberChangedEvent) { //账本成员变更则自动刷新
                    if (!sampleMode) {
                        if (rootView != null) {
                            loadFilters();
                        }
                    }
                } else if (o instanceof UserSwitchEvent) {
                    // On a user switch, the filters are rebuilt from the new user's UserExtra and
                    // the labels are updated at once. loadEarliestDate then decides again whether
                    // to show sample data.
                    if (((UserSwitchEvent) o).isSwitched()) {
                        restoreFilters(JZApp.getCurrentUser().getUserExtra());
                        updateBooksLabel();
                        updateMembersLabel();
                        loadEarliestDate();
                    }
                }
            }
        }));
    }

    /**
     * 标识当前是否是自定义时间段。
     */
    private boolean customDateRange;

    /**
     * One popup instance, created on first use, serves both the book picker and the member picker.
     */
    private MultiSelectPopup filterPopup;

    /**
     * 自定义时间段的开始及结束日期文字，用于标题和分享图片。
     */
    private String dateRangeText;

    /**
     * Every filter change ends by updating its views and then either calling reloadCharts directly
     * or going through loadDateBounds, which also ends in a reload.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.take_account:
                Intent intent = AddRecordActivity.createIntent(JZApp.getAppContext(), (String) null);
                startActivity(intent);
                break;
            case R.id.form_books:
                showBooksPicker();
                break;
            case R.id.form_members:
                showMembersPicker();
                break;
            case R.id.form_date_range_sel:
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom","报表-编辑饼图时间");
                // The range picker receives baseDate as the earliest selectable time and the
                // current book and member filters. Its answer comes back in onActivityResult under
                // REQUEST_CODE_DATE_RANGE. The title button below opens the same picker without
                // logging the event.
                Intent datePickIntent = DataExportSegmentPickActivity.createIntent(getContext(), baseDate.getTime(), -1,
                        "自定义时间", selectedBooks, selectedMembers);
                startActivityForResult(datePickIntent, REQUEST_CODE_DATE_RANGE);
                break;
            case com.lormevio.accounting.R.id.form_date_range_title:
                datePickIntent = DataExportSegmentPickActivity.createIntent(getContext(), baseDate.getTime(), -1,
                        "自定义时间", selectedBooks, selectedMembers);
                startActivityForResult(datePickIntent, REQUEST_CODE_DATE_RANGE);
                break;
            // Deleting the custom range only switches the views back to the month picker and asks
            // the picker to restore its selection. rangeStart and rangeEnd are not changed here.
            case R.id.form_date_range_del:
                EventTracker.onEvent(JZApp.getAppContext(), "form_date_custom_delete","报表-删除自定义饼图时间");
                customDateRange = false;

                updateDateRangeView();
                FormMonthPickerView monthPickerView = ViewFinder.find(rootView, R.id.form_date_range);
                monthPickerView.restoreSelection();
                break;

            // A cycle tap only takes effect within what the range allows, because updateCycleTabs
            // lowers cycleType when it is coarser than the range supports.
            case R.id.form_curve_cycle_day:
                cycleType = CYCLE_DAY;
                updateCycleTabs();
                reloadCharts();
                break;
            case R.id.form_curve_cycle_week:
                cycleType = CYCLE_WEEK;
                updateCycleTabs();
                reloadCharts();
                break;
            case R.id.form_curve_cycle_month:
                cycleType = CYCLE_MONTH;
                updateCycleTabs();
                reloadCharts();
                break;
            case R.id.form_curve_cycle_year:
                cycleType = CYCLE_YEAR;
                updateCycleTabs();
                reloadCharts();
                break;
            case R.id.form_img_type:
                toggleChartMode();
                break;
            // typeIndex 0, 1 and 2 select expense, income and balance. It indexes the totals
            // array, the tab views and the indicator offset in updateTypeTabs.
            case R.id.form_type_out:
                typeIndex = 0;
                updateTypeTabs(false);
                reloadCharts();
                break;
            case R.id.form_type_in:
                typeIndex = 1;
                updateTypeTabs(false);
                reloadCharts();
                break;
            case R.id.form_type_all:
                typeIndex = 2;
                updateTypeTabs(false);
                reloadCharts();
                break;

            case R.id.ic_share:
                EventTracker.onEvent(getContext(), "forms_share","报表-分享报表");
                showShareDialog();
                break;

            //按大类统计。
            case R.id.form_pie_st_type:
            case R.id.form_curve_st_type:
                if (splitByMember) {
                    return;
                }
                splitByMember = true;
                updateFilterStyles();
                reloadCharts();
                break;

            //按成员统计。
            case R.id.form_pie_st_member:
            case R.id.form_curve_st_member:
                if (!splitByMember) {
                    return;
                }
                splitByMember = false;
                updateFilterStyles();
                reloadCharts();
                break;
        }
    }

    /**
     * Each dialog button sets the masking level before sharing: 1 keeps amounts visible, 2 masks
     * them. Any other result id does nothing.
     */
    private void showShareDialog() {
        new ShareDialog2(getContext(), new ShareDialog2.OnShareClickListener() {
            @Override
            public void onClick(int res) {
                switch (res) {
                    case R.id.btn_show_money:
                        EventTracker.onEvent(getContext(), "forms_show_money","报表分享-显示金额");//报表分享-显示金额
                        moneyHidden = 1;
                        shareChart();
                        break;
                    case R.id.btn_hide_money:
                        EventTracker.onEvent(getContext(), "forms_hide_money","报表分享-隐藏金额");//报表分享-隐藏金额
                        moneyHidden = 2;
                        shareChart();
                        break;
                }
            }
        }).show();
    }

    /**
     * The list is captured on the calling thread after refreshAfterShare has applied the masking.
     * The composite image is then built, saved and previewed inside a Single, and both outcomes
     * set moneyHidden back to 0 and refresh the views again.
     */
    private void shareChart() {

        // This must run before the capture so the bitmap already lacks the share button and tabs,
        // and has masked amounts when moneyHidden is 2.
        refreshAfterShare();
        final Bitmap listImage = BitmapUtil.captureView(formList, 0);

        Single.create(new SingleOnSubscribe<String>() {

            @Override
            public void subscribe(io.reactivex.SingleEmitter<String> emitter) throws Exception {
                // The share image combines the captured list with the type tabs, the type
                // indicator, the selected type, and either the month picked or the custom range
                // text.
                final Bitmap shareBk = BitmapUtil.createShareImage((BaseActivity) getActivity(),
                        listImage, rootView.findViewById(R.id.form_types),
                        rootView.findViewById(R.id.form_type_indicator), typeIndex, customDateRange, pickerYearMonth,
                        dateRangeText);

                // The image is always written to the same relative file name, so each share
                // overwrites the last one.
                final String imgPath = BitmapUtil.saveBitmap(getContext(), "camera/forms_pie.jpg", shareBk);

                getContext().startActivity(SharePreviewActivity.createIntent(getContext(), imgPath));

                emitter.onSuccess(imgPath);
            }
        }).compose(JZApp.workerSIOThreadChange()).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                // Tracking this subscription through addDisposable ties it to the fragment rather
                // than to the report disposables that resetDisposables clears.
                addDisposable(d);
            }

            @Override
            public void onSuccess(String imgPath) {
                onShared(imgPath);
            }

            public void onShared(String imgPath) {
                moneyHidden = 0;
                refreshAfterShare();
            }

            @Override
            public void onError(Throwable e) {
                // A failed share also clears the masking, so the screen does not stay in its
                // hidden-amount state.
                log.d("forms share failed", e);
                moneyHidden = 0;
                refreshAfterShare();
            }
        });
    }

    /**
     * This one method applies the current moneyHidden to the grouping tabs, the totals texts and
     * the pie adapter. It runs once before the capture and once after.
     */
    private void refreshAfterShare() {
        updateFilterStyles();
        updateTotals();
        if (pieAdapter != null) {
            pieAdapter.setMoneyHidden(moneyHidden);
        }
    }

    /**
     * 根据不同的条件更新过滤器样式。
     */
    private void updateFilterStyles() {
        // The grouping tabs appear only when not sharing and when more than one member is
        // selected, and the active tab is tinted with the theme color. When the tabs are hidden
        // outside a share, grouping falls back to category. During a share the choice is kept so
        // it comes back afterwards.
        TextView type = ViewFinder.find(curveHeader, R.id.form_curve_st_type);
        TextView member = ViewFinder.find(curveHeader, R.id.form_curve_st_member);
        TextView pieType = ViewFinder.find(pieHeader, R.id.form_pie_st_type);
        TextView pieMember = ViewFinder.find(pieHeader, R.id.form_pie_st_member);
        View stDiv = ViewFinder.find(pieHeader, R.id.st_div);
        View shareBtn = ViewFinder.find(pieHeader, R.id.ic_share);
        // The share button is hidden during a share so it is not drawn into the captured image.
        shareBtn.setVisibility(moneyHidden == 0 ? View.VISIBLE : View.GONE);

        if (moneyHidden == 0 && selectedMembers != null && selectedMembers.size() > 1) {   // 多于一个成员时才显示切换标签
            type.setVisibility(View.VISIBLE);
            member.setVisibility(View.VISIBLE);
            pieType.setVisibility(View.VISIBLE);
            pieMember.setVisibility(View.VISIBLE);
            stDiv.setVisibility(View.VISIBLE);
            // Colors come from the active skin, so the tab highlight follows the current theme.
            com.skin.core.SkinConfig skinPackage = com.skin.core.SkinManager.getInstance().getSkinConfig();
            int theme = skinPackage.getColor("skin_color_text_third");
            int divider = skinPackage.getColor("skin_color_divider");
            int primary = skinPackage.getColor("skin_color_text_primary");
            if (splitByMember) {
                type.getBackground().setColorFilter(theme, PorterDuff.Mode.SRC_IN);
                pieType.getBackground().setColorFilter(theme, PorterDuff.Mode.SRC_IN);
                type.setTextColor(Color.WHITE);
                pieType.setTextColor(Color.WHITE);
                member.getBackground().setColorFilter(divider, PorterDuff.Mode.SRC_IN);
                pieMember.getBackground().setColorFilter(divider, PorterDuff.Mode.SRC_IN);
                member.setTextColor(primary);
                pieMember.setTextColor(primary);
            } else {
                member.getBackground().setColorFilter(theme, PorterDuff.Mode.SRC_IN);
                pieMember.getBackground().setColorFilter(theme, PorterDuff.Mode.SRC_IN);
                member.setTextColor(Color.WHITE);
                pieMember.setTextColor(Color.WHITE);
                type.getBackground().setColorFilter(divider, PorterDuff.Mode.SRC_IN);
                pieType.getBackground().setColorFilter(divider, PorterDuff.Mode.SRC_IN);
                type.setTextColor(primary);
                pieType.setTextColor(primary);
            }
        } else {
            type.setVisibility(View.GONE);
            member.setVisibility(View.GONE);
            pieType.setVisibility(View.GONE);
            pieMember.setVisibility(View.GONE);
            stDiv.setVisibility(View.GONE);
            // The reset to category grouping happens only outside a share. This way a
            // member-grouped chart keeps its grouping after a share ends.
            if (moneyHidden == 0) {
                splitByMember = true;
            }
        }
    }

    /**
     * A picked range arrives as epoch milliseconds. A missing extra falls back to baseDate for the
     * start and to the current time for the end. The cycle tabs are updated before the reload so
     * cycleType fits the new range.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_DATE_RANGE) {
            long start = data.getLongExtra("RESULT_START_DATE", baseDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            rangeStart = new Date(start);
            rangeEnd = new Date(end);
            customDateRange = true;

            updateDateRangeView();
            updateCycleTabs();
            reloadCharts();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Outside custom mode the month picker and its edit button are shown. In custom mode the
     * picker is made INVISIBLE, which keeps its layout space, and the range title and delete
     * button appear instead.
     */
    private void updateDateRangeView() {
        if (!customDateRange) {
            ViewFinder.find(rootView, R.id.form_date_range).setVisibility(View.VISIBLE);

            ViewFinder.find(rootView, R.id.form_date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_title).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.form_date_range_del).setVisibility(View.GONE);
        } else {
            ViewFinder.find(rootView, R.id.form_date_range).setVisibility(View.INVISIBLE);

            ViewFinder.find(rootView, R.id.form_date_range_sel).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.form_date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.form_date_range_del).setVisibility(View.VISIBLE);

            TextView dateRangeTitle = (TextView)ViewFinder.find(rootView, R.id.form_date_range_title);
            DateFormat dateFormat = DateUtils.getDateFormat();
            // dateRangeText is refreshed only in custom mode, and shareChart passes it to the
            // share image together with customDateRange.
            dateRangeText = dateFormat.format(rangeStart) + " ~ " + dateFormat.format(rangeEnd);
            dateRangeTitle.setText(dateRangeText);
        }

    }

    /**
     * The popup works with positions. The callback maps those positions back through the books
     * snapshot taken here, so they still match the items shown even if allBooks is reloaded while
     * the popup is open. Shared books get a different icon from BooksType books.
     */
    private void showBooksPicker() {
        if (filterPopup == null) {
            filterPopup = new MultiSelectPopup(getContext());
        }

        final List<AccountBook> books = new ArrayList<>(allBooks);
        List<MultiSelectPopup.MultiSelectItem> items = new ArrayList<>(allBooks.size());
        Set<Integer> selections = new HashSet<>();
        for (int i = 0, books_size = books.size(); i < books_size; i++) {
            AccountBook accountBook = books.get(i);
            String imgName = accountBook instanceof BooksType ? "ic_books_normal" : "ic_books_share";
            items.add(new MultiSelectPopup.MultiSelectItem(imgName,
                    accountBook.getName(), com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_second")));
            // The preselection uses contains, which means equals. After loadFilters these entries
            // are the same instances as in the loaded list.
            if (selectedBooks.contains(accountBook)) {
                selections.add(i);
            }
        }
        View popupAnchor = ViewFinder.find(rootView, R.id.form_books);
        View removeIcon = ViewFinder.find(rootView, R.id.form_books_arrow);
        filterPopup.show(popupAnchor, removeIcon, items, selections, new MultiSelectPopup.MultiSelectListener() {
            @Override
            public void onSelected(Set<Integer> selected) {
                ArrayList<AccountBook> sel = new ArrayList<>();
                for (int i = 0, sz = books.size(); i < sz; i++) {
                    if (selected.contains(i)) {
                        sel.add(books.get(i));
                    }
                }
                selectedBooks = sel;
                // An empty choice outside sample mode refills selectedBooks through restoreBooks
                // from the saved list, or from all books. The list stored into UserExtra below is
                // still the raw choice.
                if (selectedBooks.size() == 0 && !sampleMode) {
                    restoreBooks(JZApp.getCurrentUser().getUserExtra());
                }
                if (!sampleMode) {
                    UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                    extra.setFormBooks(sel);
                    saveUserExtra(false, extra);
                }
                updateBooksLabel();
                // loadDateBounds recomputes the earliest date for the new filter and ends in a
                // chart reload. That is why no direct reloadCharts call is made here.
                loadDateBounds();
            }
        });
    }

    /**
     * Works like showBooksPicker for members. It also calls updateFilterStyles, because the number
     * of selected members decides whether the grouping tabs are shown.
     */
    private void showMembersPicker() {
        if (filterPopup == null) {
            filterPopup = new MultiSelectPopup(getContext());
        }

        final List<FormMember> members = new ArrayList<>(allMembers);
        List<MultiSelectPopup.MultiSelectItem> items = new ArrayList<>(allMembers.size());
        Set<Integer> selections = new HashSet<>();
        for (int i = 0, mSize = allMembers.size(); i < mSize; i++) {
            FormMember member = allMembers.get(i);
            items.add(new MultiSelectPopup.MultiSelectItem(null, member.memberName, member.memberIndex));
            if (selectedMembers.contains(member)) {
                selections.add(i);
            }
        }
        View popupAnchor = ViewFinder.find(rootView, R.id.form_members);
        View removeIcon = ViewFinder.find(rootView, R.id.form_members_arrow);
        filterPopup.show(popupAnchor, removeIcon, items, selections, new MultiSelectPopup.MultiSelectListener() {
            @Override
            public void onSelected(Set<Integer> selected) {
                ArrayList<FormMember> sel = new ArrayList<>();
                for (int i = 0, sz = members.size(); i < sz; i++) {
                    if (selected.contains(i)) {
                        sel.add(members.get(i));
                    }
                }
                selectedMembers = sel;
                if (selectedMembers.size() == 0 && !sampleMode) {
                    restoreMembers(JZApp.getCurrentUser().getUserExtra());
                }
                if (!sampleMode) {
                    UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                    extra.setFormMembers(sel);
                    saveUserExtra(false, extra);
                }
                updateMembersLabel();
                updateFilterStyles();
                loadDateBounds();
            }
        });
    }

    /**
     * The request code passed to the range picker and checked in onActivityResult.
     */
    private static final int REQUEST_CODE_DATE_RANGE = 34;

    /**
     * This stores the new earliest date and asks the month picker to select that date's year and
     * month. Only when selectMonth returns false does this method reload the charts itself.
     */
    private void updatePickerDate(Date baseDate) {

        this.baseDate = baseDate;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseDate);
        FormMonthPickerView monthPickerView = ViewFinder.find(rootView, R.id.form_date_range);
        if (!monthPickerView.selectMonth(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))) {
            reloadCharts();
        }
    }

    /**
     * 加载账本和成员筛选数据
     */
    private void loadFilters() {
        //重开订阅管理器
        resetDisposables();

        //获取查询实例。
        final FormRepository formRepository = DataManager.getInstance().getFormRepository();
        // In sample mode every query uses a fixed sample-user id instead of the current user's id.
        final String userId = sampleMode ? "81f31c02-c888-4e70-8c81-62fd0da56859" : JZApp.getCurrentUser().getUserId();

        // The books query and the members query run in parallel, and each calls
        // runnableLoadBaseDate when it finishes. Only the second completion, where the count
        // reaches 2, shows the hints and loads the date bounds. A new counter is created on every
        // call, and earlier runs are cancelled by resetDisposables.
        final AtomicInteger counter = new AtomicInteger(0);

        // 显示示例数据标记
        if (sampleMode) {
            ViewFinder.find(curveHeader, R.id.sample_data_curve_mark).setVisibility(View.VISIBLE);
            ViewFinder.find(pieHeader, R.id.sample_data_pie_mark).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.find(curveHeader, R.id.sample_data_curve_mark).setVisibility(View.GONE);
            ViewFinder.find(pieHeader, R.id.sample_data_pie_mark).setVisibility(View.GONE);
        }

        final Runnable runnableLoadBaseDate = new Runnable() {
            @Override
            public void run() {
               if (counter.incrementAndGet() >= 2) {
                    //账本和成员都加载完后显示提示。
                    showGuideHints();
                    //加载时间范围。
                    loadDateBounds();
                }
            }
        };

        // The result runs through JZApp's thread transformer before the consumer, and the consumer
        // updates views.
        disposables.add(formRepository.getBooks(getContext(), sampleMode, userId)
                //异步线程与UI线程的转换
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<List<AccountBook>>() {
                    public void onBooks(List<AccountBook> books) throws Exception {
                        allBooks.clear();
                        allBooks.addAll(books);
                        //只保留仍然存在的已选账本
                        ArrayList<AccountBook> tempBooks = new ArrayList<>(selectedBooks.size());
                        for (int i = 0; i < selectedBooks.size(); i++) {
                            int idx = books.indexOf(selectedBooks.get(i));
                            if (idx >= 0) {
                                tempBooks.add(books.get(idx));
                            }

                        }
                        selectedBooks = tempBooks;
                        // When nothing survives outside sample mode, all loaded books are selected
                        // and saved. If nothing was loaded either, the saved list is cleared and
                        // restoreBooks falls back to the extra's own account book. In sample mode
                        // a fixed sample book is selected.
                        if (selectedBooks.size() == 0) {
                            if (!sampleMode) {
                                UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                                if (allBooks.size() > 0) {
                                    selectedBooks.addAll(allBooks);
                                    extra.setFormBooks(selectedBooks);
                                } else {
                                    extra.setFormBooks(null);
                                    restoreBooks(extra);
                                }
                                saveUserExtra(false, extra);
                            } else { // 示例模式默认选中日常账本
                                selectedBooks.add(new BooksType("81f31c02-c888-4e70-8c81-62fd0da56859", "日常账本", 0, "", 0));
                            }
                        }
                        // If the query returned nothing, the selection becomes the full list, so
                        // the labels and the picker still have entries. updateBooksLabel then
                        // shows the single name, or the all-books text when sizes match.
                        if (allBooks.size() == 0) {
                            allBooks.addAll(selectedBooks);
                        }
                        //更新显示的标题。
                        updateBooksLabel();
                        runnableLoadBaseDate.run();
                    }

                    @Override
                    public void accept(List<AccountBook> books) throws Exception {
                        onBooks(books);
                    }
                }));

        //加载成员相关数据。
        disposables.add(formRepository.getMembers(getContext(), sampleMode, userId)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe( new Consumer<List<FormMember>>() {
                    public void onMembers(List<FormMember> members) throws Exception {
                        // The member result follows the same rules as the books result: keep the
                        // selected members that still exist, select all when none remain, and use
                        // a fixed member in sample mode.
                        allMembers.clear();//清空历史。如果非空，则会出现相同的成员。
                        allMembers.addAll(members);

                        ArrayList<FormMember> tempMembers = new ArrayList<>(selectedMembers.size());
                        for (int i = 0; i < selectedMembers.size(); i++) {
                            int idx = members.indexOf(selectedMembers.get(i));
                            if (idx >= 0) {
                                tempMembers.add(members.get(idx));
                            }
                        }
                        selectedMembers = tempMembers;
                        if (selectedMembers.size() == 0) {
                            if (!sampleMode) {
                                UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                                if (allMembers.size() > 0) {
                                    selectedMembers.addAll(allMembers);
                                    extra.setFormMembers(selectedMembers);
                                } else {
                                    extra.setFormMembers(null);
                                    restoreMembers(extra);
                                }
                                saveUserExtra(false, extra);
                            } else {
                                // The fixed sample member uses the sample-user id.
                                selectedMembers.add(new FormMember("81f31c02-c888-4e70-8c81-62fd0da56859", true, "我", "#fffc7a60"));
                            }
                        }
                        if (allMembers.size() == 0) {
                            allMembers.addAll(selectedMembers);
                        }
                        updateMembersLabel();
                        runnableLoadBaseDate.run();
                    }

                    @Override
                    public void accept(List<FormMember> member) throws Exception {
                        onMembers(member);
                    }
                }));
    }

    /**
     * This walks up the ancestors of rootView. It records the ViewPager with id fragment_pager and
     * stops at the one with id pager. It returns true only when the fragment is resumed and
     * visible, fragment_pager is found below pager, fragment_pager shows item 1 and pager shows
     * item 0. If either pager is missing, the result is false.
     */
    private boolean isCurrentFormPage() { //报表是否是tab下的当前页面，如果不是则不显示提示。
        if (!isResumed() || !isVisible()) {
            return false;
        }
        View view;
        ViewParent parent = rootView.getParent();
        ViewPager fragmentPager = null;
        ViewPager tabPager = null;
        while (parent instanceof ViewGroup) {
            view = (ViewGroup) parent;
            if (view instanceof ViewPager) {
                if (view.getId() == R.id.fragment_pager) {
                    fragmentPager = (ViewPager)view;
                }else if(view.getId() == R.id.pager) {
                    tabPager = (ViewPager)view;
                    break;
                }
            }
            parent = parent.getParent();
        }

        if(tabPager != null && fragmentPager != null){
            return fragmentPager.getCurrentItem() == 1 && tabPager.getCurrentItem() == 0;
        }else {
            log.d("this code need update!!!", new RuntimeException());
        }
        return false;
    }

    /**
     * This builds a queue of up to three hints. The books and members hints need more than one
     * entry, and each hint appears only until its preference flag is set. Each popup's dismiss
     * listener runs the next queued hint, so the hints appear one after another.
     */
    private void showGuideHints() { //显示新手引导
        if (!isCurrentFormPage()) {
            return;
        }
        final List<Runnable> hints = new ArrayList<>(3);
        if (!PrefUtil.getBoolean(getContext(), "SP_FORM2_BOOKS_HINT", false) && allBooks.size() > 1) {
            hints.add(new Runnable() {
                @Override
                public void run() {
                    // Each hint removes itself before showing its popup, so the dismiss listener's
                    // get(0) reaches the next hint rather than the same one. The preference flag
                    // is set once the hint has been shown, so it does not appear again.
                    hints.remove(this);
                    showBooksHint(hints);
                    PrefUtil.putValue(getContext(), "SP_FORM2_BOOKS_HINT", true);
                }
            });
        }
        if (!PrefUtil.getBoolean(getContext(), "SP_FORM2_MEMBER_HINT", false) && allMembers.size() > 1) {
            hints.add(new Runnable() {
                @Override
                public void run() {
                    hints.remove(this);
                    showMembersHint(hints);
                    PrefUtil.putValue(getContext(), "SP_FORM2_MEMBER_HINT", true);
                }
            });
        }
        if (!PrefUtil.getBoolean(getContext(), "SP_FORM2_CURVE_HINT", false)) {
            hints.add(new Runnable() {
                @Override
                public void run() {
                    hints.remove(this);
                    showCurveHint(hints);
                    PrefUtil.putValue(getContext(), "SP_FORM2_CURVE_HINT", true);
                }
            });
        }
        if (hints.size() > 0) {
            ViewParent parent = (ViewParent) rootView;
            // This climbs the parent chain and closes the first drawer_layout ancestor, so the
            // hint popups are not covered by an open drawer. It stops at the root when no drawer
            // is found.
            for (; ; ) {
                parent = parent.getParent();
                if (parent == null) {
                    break;
                }
                if (parent instanceof View && ((View) parent).getId() == R.id.drawer_layout) {
                    ((DrawerLayout) parent).closeDrawers();
                    break;
                }
            }
            hints.get(0).run();
        }
    }

    /**
     * The dismiss listener continues the queue built in showGuideHints. The same pattern is used
     * for the members and curve hints below.
     */
    private void showBooksHint(final List<Runnable> hints) { //显示账本筛选的相关提示
        View anchor = ViewFinder.find(rootView, R.id.form_books);
        FormHintPopup hint = new FormHintPopup(getContext(), "这里可筛选账本", 0);
        hint.show(anchor, 0, 0, Gravity.LEFT).setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (hints != null && hints.size() > 0) {
                    hints.get(0).run();
                }
            }
        });
    }

    private void showMembersHint(final List<Runnable> hints) { //显示成员筛选的相关提示
        View anchor = ViewFinder.find(rootView, R.id.form_members);
        FormHintPopup hint = new FormHintPopup(getContext(), "这里可筛选成员", 0);
        hint.show(anchor, 0, 0, Gravity.CENTER).setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (hints != null && hints.size() > 0) {
                    hints.get(0).run();
                }
            }
        });
    }

    /**
     * The curve hint is anchored to the chart-mode toggle. It does not depend on how many books or
     * members exist.
     */
    private void showCurveHint(final List<Runnable> hints) { //显示切换折线图和饼状图提示
        View anchor = ViewFinder.find(rootView, R.id.form_img_type);
        FormHintPopup hint = new FormHintPopup(getContext(), "切换后可查看收支状况", 0);
        hint.show(anchor, 0, 0, Gravity.RIGHT).setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (hints != null && hints.size() > 0) {
                    hints.get(0).run();
                }
            }
        });
    }

    /**
     * 加载所选账本和成员的最早流水日期。
     */
    private void loadDateBounds() {
        final FormRepository formRepository = DataManager.getInstance().getFormRepository();
        ArrayList<AccountBook> tmpBooks = new ArrayList<>(selectedBooks.size() == 0 ? allBooks : selectedBooks);
        ArrayList<FormMember> tmpMembers = new ArrayList<>(selectedMembers.size() == 0 ? allMembers : selectedMembers);
        final boolean realSampleMode = sampleMode;
        final String userId = realSampleMode ? "81f31c02-c888-4e70-8c81-62fd0da56859" :
                JZApp.getCurrentUserId();

        // This is added to disposables, so the next resetDisposables cancels it if it is still
        // pending.
        disposables.add(formRepository.getFilteredEarliestDate(getContext(), realSampleMode, userId,
                tmpBooks,
                tmpMembers
        )
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Result<Date>>() {

                    public void onBoundsLoaded(Result<Date> dateResult) throws Exception {
                        if (realSampleMode) {
                            if(dateResult.isPresent()){
                                baseDate = dateResult.get();
                            }else {
                                throw new RuntimeException("sample.db 没有流水？？？是不是搞错UserId了");
                            }
                        } else{
                            if(!dateResult.isPresent()){
                                baseDate = new Date();
                            }else {
                                baseDate = dateResult.get();
                            }
                        }
                        updatePickerDate(baseDate);
                    }

                    @Override
                    public void accept(Result<Date> dateResult) throws Exception {
                        onBoundsLoaded(dateResult);
                    }
                }));
    }

    /**
     * One selected book shows that book's name. None, or all of them, shows the all-books text.
     * Otherwise the count is shown, for example 2 of 5 gives "2个账本". updateMembersLabel below
     * applies the same rules to members.
     */
    private void updateBooksLabel() {
        TextView booksView = ViewFinder.find(rootView, R.id.form_books);
        if (selectedBooks.size() == 1) {
            booksView.setText(selectedBooks.get(0).getName());
        } else if (selectedBooks.size() == 0 || selectedBooks.size() == allBooks.size()) {
            booksView.setText("全部账本");
        } else {
            booksView.setText(String.format(Locale.getDefault(), "%d个账本", selectedBooks.size()));
        }
    }

    private void updateMembersLabel() {
        TextView membersView = ViewFinder.find(rootView, R.id.form_members);
        if (selectedMembers.size() == 1) {
            membersView.setText(selectedMembers.get(0).memberName);
        } else if (selectedMembers.size() == 0 || selectedMembers.size() == allMembers.size()) {
            membersView.setText("全部成员");
        } else {
            membersView.setText(String.format(Locale.getDefault(), "%d个成员", selectedMembers.size()));
        }
    }

    /**
     * Before the pie adapter is attached, its animation progress is reset to 0 so the pie animates
     * again. The icon shows the mode that a tap would switch to. The choice is saved outside
     * sample mode. reloadCharts is needed because it loads data only for the chart that is
     * currently shown.
     */
    private void toggleChartMode() {
        showPieChart = !showPieChart;

        RecyclerView formList = ViewFinder.find(rootView, R.id.form_list);
        if (showPieChart) {
            View pieView = ViewFinder.find(pieHeader, R.id.form_pie_view);
            // 重置饼图的动画进度。
            ((FormPieView) pieView).setAnimProgress(0);
        }

        formList.setAdapter(showPieChart ? pieAdapter : curveAdapter);
        formList.getAdapter().notifyDataSetChanged();

        ImageView form_img_type = ViewFinder.find(rootView, R.id.form_img_type);
        if (showPieChart) {
            form_img_type.setImageResource(R.drawable.ic_form2_curve);
        } else {
            form_img_type.setImageResource(R.drawable.ic_form2_pie);
        }

        if (!sampleMode) {
            UserExtra extra = JZApp.getCurrentUser().getUserExtra();
            extra.setFormShowPieView(showPieChart);
            saveUserExtra(false, extra);
        }

        reloadCharts();
    }

    /**
     * Every filter value is copied into final locals so that callbacks still apply the parameters
     * their request used, even if the user changes a filter while it runs. An empty selection
     * falls back to the full lists. The totals query always runs, followed by either the pie query
     * or the curve query.
     */
    private void reloadCharts() {
        if (rangeStart == null || selectedBooks == null || selectedMembers == null) {
            return;
        }

        ArrayList<AccountBook> sl_Books =
                new ArrayList<>(selectedBooks.size() == 0 ? allBooks : selectedBooks);
        ArrayList<FormMember> sl_Meberes = new ArrayList<>(selectedMembers.size() == 0 ?
                allMembers : selectedMembers);
        final Date loadRangeStart = rangeStart;
        final Date loadRangeEnd = rangeEnd;
        final int type = typeIndex;
        final boolean memberFlag = splitByMember;
        //折线类型。日周月年。
        final int loadCycleType = cycleType;
        final String userId = sampleMode ? "81f31c02-c888-4e70-8c81-62fd0da56859" : JZApp.getCurrentUserId();
        final boolean sampleFormMode = sampleMode;
        final FormRepository formRepository = DataManager.getInstance().getFormRepository();

        disposables.add(formRepository.getTotals(getContext(), sampleFormMode, userId, sl_Books,
                sl_Meberes, loadRangeStart, loadRangeEnd)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    // The sums are kept in totals so updateTotals can redraw them later, for
                    // example when the masking changes during a share, without querying again.
                    public void onTotals(double[] sums) throws Exception {
                        totals = sums;
                        updateTotals();
                    }

                    @Override
                    public void accept(double[] totals) throws Exception {
                        onTotals(totals);
                    }
                }));


        if (showPieChart) {
            disposables.add(formRepository.getPieItems(getContext(), sampleFormMode, userId, sl_Books,
                    sl_Meberes, loadRangeStart, loadRangeEnd, type, memberFlag)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<FormPieItem>>() {
                        public void onPieItems(List<FormPieItem> items) throws Exception {
                            FormPieView pieView = ViewFinder.find(pieHeader, R.id.form_pie_view);
                            AdView adView = ViewFinder.find(pieHeader, R.id.ad_form_total);
                            boolean hasData = items.size() > 0;
                            // Category grouping with balance selected: items with getType 0 are
                            // summed as income and all others as expense, and the pie shows only
                            // those two slices. For example, 300 income against 200 + 100 of
                            // expense gives two equal slices. The adapter gets an empty list and
                            // the ad is shown.
                            if (hasData && memberFlag && type == 2) { //按类别统计结余时，按收支类型汇总
                                double income = 0;
                                double expense = 0;
                                for (FormPieItem item : items) {
                                    if (item.getType() == 0) {
                                        income += item.getMoney();
                                    } else {
                                        expense += item.getMoney();
                                    }
                                }
                                List<FormItem> fsi = new ArrayList<>(2);
                                fsi.add(new FormPieItem(0, "总收入", income, "ic_zhuanru", 0xFFF24444));
                                fsi.add(new FormPieItem(1, "总支出", expense, "ic_zhuanchu", 0xFF3BA34A));
                                pieView.setData(fsi, true);
                                pieAdapter.setData(sampleFormMode, userId, sl_Books, sl_Meberes, loadRangeStart, loadRangeEnd, type, true, new ArrayList<FormPieItem>(0));
                                adView.setShowAd(true);
                            } else if(hasData && type == 2){ //按成员统计结余时，汇总各成员的收入与支出
                                adView.setShowAd(false);
                                double income = 0;
                                double expense = 0;
                                for (FormPieItem item : items) {
                                    income += item.getIncome();
                                    expense += item.getExpense();
                                }
                                List<FormItem> fsi = new ArrayList<>(2);
                                fsi.add(new FormPieItem(0, "总收入", income, "ic_zhuanru", 0xFFF24444));
                                fsi.add(new FormPieItem(1, "总支出", expense, "ic_zhuanchu", 0xFF3BA34A));
                                pieView.setData(fsi, true);
                                pieAdapter.setData(sampleFormMode, userId, sl_Books, sl_Meberes, loadRangeStart, loadRangeEnd, type, false, items);
                            } else {
                                adView.setShowAd(false);
                                List<FormItem> fsi = new ArrayList<>(items.size());
                                fsi.addAll(items);

                                pieView.setData(fsi, true);
                                pieAdapter.setData(sampleFormMode, userId, sl_Books, sl_Meberes, loadRangeStart, loadRangeEnd, type, memberFlag, items);
                            }

                            //细化标签视图的可见性。
                            if (hasData && (!memberFlag && type == 2)) {
                                ViewFinder.find(pieHeader, R.id.form_pie_total_member_header).setVisibility(View.VISIBLE);
                                ViewFinder.find(pieHeader, R.id.form_pie_bottom_div).setVisibility(View.GONE);

                            } else {
                                ViewFinder.find(pieHeader, R.id.form_pie_total_member_header).setVisibility(View.GONE);
                                View pieTypeView = ViewFinder.find(pieHeader, R.id.form_pie_st_type);
                                View pieDiv = ViewFinder.find(pieHeader, R.id.form_pie_bottom_div);
                                // Otherwise the bottom divider copies the visibility of the
                                // category tab, which updateFilterStyles controls.
                                pieDiv.setVisibility(pieTypeView.getVisibility());
                            }

                            // An empty result swaps the list for the empty view and the add-record
                            // button.
                            if (!hasData) {
                                ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                                ViewFinder.find(rootView, R.id.take_account).setVisibility(View.VISIBLE);
                                ViewFinder.find(rootView, R.id.form_list).setVisibility(View.GONE);
                            } else {
                                ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
                                ViewFinder.find(rootView, R.id.take_account).setVisibility(View.GONE);
                                ViewFinder.find(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void accept(List<FormPieItem> formPieItems) throws Exception {
                            onPieItems(formPieItems);
                        }
                    }));
        } else {
            disposables.add(formRepository.getCurveRecord(getContext(), sampleFormMode, userId,
                    sl_Books, sl_Meberes,
                    loadRangeStart,
                    loadRangeEnd,
                    memberFlag,
                    loadCycleType,
                    type)
                    .map(new Function<FormRecord, Result<ChartDataBuilder.FormData>>() {
                        @Override
                        public Result<ChartDataBuilder.FormData> apply(FormRecord record) throws Exception {
                            return ChartDataBuilder.build(record, memberFlag, loadRangeStart, loadRangeEnd, loadCycleType, sl_Meberes, type);
                        }
                    })
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Result<ChartDataBuilder.FormData>>() {
                        @Override
                        public void accept(Result<ChartDataBuilder.FormData> result) throws Exception {
                            if (!result.isPresent()) {

                                ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
                                ViewFinder.find(rootView, R.id.take_account).setVisibility(View.VISIBLE);
                                ViewFinder.find(rootView, R.id.form_list).setVisibility(View.GONE);
                            } else {
                                ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
                                ViewFinder.find(rootView, R.id.take_account).setVisibility(View.GONE);
                                ViewFinder.find(rootView, R.id.form_list).setVisibility(View.VISIBLE);

                                FormCurveView2 curveView = ViewFinder.find(curveHeader, R.id.form_curve_view);

                                ChartDataBuilder.FormData data = result.get();
                                // Lines the user had hidden in the previous data stay hidden,
                                // because their flags are copied before setLineTypes.
                                applyLineVisibility(curveView, data.lineTypes);

                                curveView.setLineTypes(data.lineTypes);
                                curveView.setLineDatas(data.lineDatas, data.maxValue);
                                curveView.setXAxis(data.xAxis);
                                curveAdapter.setData(userId, sampleFormMode, sl_Books,
                                        sl_Meberes,
                                        loadRangeStart,
                                        loadRangeEnd,
                                        type,
                                        memberFlag,
                                        loadCycleType,
                                        data.listItems,
                                        data.listTotals);
                            }
                        }
                    }));
        }
    }

    /**
     * Display the totals dynamically.
     */
    private void updateTotals() {
        TextView exp = ViewFinder.find(rootView, R.id.form_type_out_money);
        TextView inc = ViewFinder.find(rootView, R.id.form_type_in_money);
        TextView rema = ViewFinder.find(rootView, R.id.form_type_all_money);
        if (moneyHidden == 2) {
            exp.setText("*****");
            inc.setText("*****");
            rema.setText("*****");
        } else {
            exp.setText(AppUtils.formatMoney(totals[0]));
            inc.setText(AppUtils.formatMoney(totals[1]));
            rema.setText(AppUtils.formatMoney(totals[2]));
        }

        if (showPieChart) {
            TextView pieTotal = ViewFinder.find(pieHeader, R.id.form_pie_total_money);
            TextView pieTotalDesc = ViewFinder.find(pieHeader, R.id.form_pie_total_money_desc);
            String totalText = null;
            if (typeIndex == 0) {
                totalText = AppUtils.formatMoney(totals[0]);
                pieTotalDesc.setText("总支出");
            } else if (typeIndex == 1) {
                totalText = AppUtils.formatMoney(totals[1]);
                pieTotalDesc.setText("总收入");
            } else if (typeIndex == 2) {
                totalText = AppUtils.formatMoney(totals[2]);
                pieTotalDesc.setText("总结余");
            }
            pieTotal.setText(moneyHidden == 2 ? "*****" : totalText);
        }
    }

    /**
     * 保留曲线图中已隐藏的折线状态
     */
    private void applyLineVisibility(FormCurveView2 curveView, List<FormCurveView2.LineType> lineTypes) {
        for (FormCurveView2.LineType lineType : lineTypes) {
            Boolean hidden = curveView.isLineHidden(lineType.key);
            if (hidden != null && hidden) {
                lineType.setHidden(true);
            }
        }
    }

    /**
     * The cycle values run from finest to coarsest. updateCycleTabs relies on this order when it
     * compares cycleType with the allowed maximum, and it uses cycleType - 1 as an index into the
     * tab array.
     */
    private static final int CYCLE_DAY = 1;
    private static final int CYCLE_WEEK = 2;
    private static final int CYCLE_MONTH = 3;
    private static final int CYCLE_YEAR = 4;

    /**
     * Holds the last picked year and a one-based month, for the share image.
     */
    private int[] pickerYearMonth = new int[2];

    /**
     * 根据时间段更新周期标签的显示与选中状态
     */
    private void updateCycleTabs() {

        // dType is the coarsest cycle the range allows. Different years allow year; the same year
        // but different months allow month; one month with a span of 7 or more whole days allows
        // week. Shorter spans allow week only if they cross a week boundary, and day otherwise.
        if (rangeStart == null || rangeEnd == null) {
            return;
        }

        TextView cycleDay = ViewFinder.find(curveHeader, R.id.form_curve_cycle_day);
        TextView cycleWeek = ViewFinder.find(curveHeader, R.id.form_curve_cycle_week);
        TextView cycleMonth = ViewFinder.find(curveHeader, R.id.form_curve_cycle_month);
        TextView cycleYear = ViewFinder.find(curveHeader, R.id.form_curve_cycle_year);
        TextView[] timeTexts = new TextView[]{cycleDay, cycleWeek, cycleMonth, cycleYear};

        int dType = CYCLE_YEAR;
        Calendar stc = Calendar.getInstance();
        Calendar enc = Calendar.getInstance();
        stc.setTime(rangeStart);
        enc.setTime(rangeEnd);


        if (stc.get(Calendar.YEAR) == enc.get(Calendar.YEAR)) {
            dType = CYCLE_MONTH;
            //跨月
            if (stc.get(Calendar.MONTH) != enc.get(Calendar.MONTH)) {
                ;
            } else if ((enc.getTimeInMillis() - stc.getTimeInMillis()) / 3600000 / 24 < 7) {//7天之内
                int ds = (stc.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                int de = (enc.get(Calendar.DAY_OF_WEEK) + 5) % 7;

                if (de < ds) {//跨周
                    dType = CYCLE_WEEK;
                } else {
                    dType = CYCLE_DAY;
                }
            } else {
                dType = CYCLE_WEEK;
            }
        }

        // A cycle coarser than the range allows is lowered to the allowed one. Finer cycles are
        // kept.
        if (cycleType > dType) {
            cycleType = dType;
        }

        TextView formCurveListTitle = ViewFinder.find(curveHeader, R.id.form_curve_list_title_1);
        // The list title copies the text of the selected cycle tab.
        formCurveListTitle.setText(timeTexts[cycleType - 1].getText());


        int selColor = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_third");
        int normalColor = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_primary");
        for (int i = 0; i < timeTexts.length; i++) {
            // Only tabs up to the allowed cycle are shown, and all are hidden when only day is
            // allowed. For example, with month allowed, the day, week and month tabs are visible
            // and year is hidden.
            timeTexts[i].setVisibility(i >= dType || dType == CYCLE_DAY ? View.GONE : View.VISIBLE);
            timeTexts[i].setTextColor(i == cycleType - 1 ? selColor : normalColor);
        }
    }

    /**
     * Colors the selected type's amount and label and slides the indicator by its width times
     * typeIndex, so a 120 px indicator moves 240 px for balance. When animateFrom0 is false and
     * grouping is by category, the curve lines are also shown or hidden to match the type.
     */
    private void updateTypeTabs(boolean animateFrom0) {
        final TextView v1 = ViewFinder.find(rootView, R.id.form_type_out_money);
        final TextView v2 = ViewFinder.find(rootView, R.id.form_type_in_money);
        final TextView v3 = ViewFinder.find(rootView, R.id.form_type_all_money);

        final TextView d1 = ViewFinder.find(rootView, R.id.form_type_out_desc);
        final TextView d2 = ViewFinder.find(rootView, R.id.form_type_in_desc);
        final TextView d3 = ViewFinder.find(rootView, R.id.form_type_all_desc);

        com.skin.core.SkinConfig skinPackage = com.skin.core.SkinManager.getInstance().getSkinConfig();
        final int selColor = skinPackage.getColor("skin_color_text_third");
        final int normalColor = skinPackage.getColor("skin_color_text_primary");
        final int normalDescColor = skinPackage.getColor("skin_color_text_second");
        ArrayList<TextView> views = new ArrayList<>();
        views.add(v1);
        views.add(v2);
        views.add(v3);

        ArrayList<TextView> descViews = new ArrayList<>();
        descViews.add(d1);
        descViews.add(d2);
        descViews.add(d3);

        for (int i = 0, sz = views.size(); i < sz; i++) {
            if (i == typeIndex) {
                TextView view = views.get(i);
                view.setTextColor(selColor);

                TextView dv = descViews.get(i);
                dv.setTextColor(selColor);
            } else {
                TextView view = views.get(i);
                view.setTextColor(normalColor);

                TextView dv = descViews.get(i);
                dv.setTextColor(normalDescColor);
            }
        }
        View indicator = ViewFinder.find(rootView, R.id.form_type_indicator);
        indicator.animate().translationX(indicator.getWidth() * typeIndex).start();

        // 更新曲线图上折线的显示。
        if (!animateFrom0 && splitByMember) {
            FormCurveView2 curveView2 = ViewFinder.find(curveHeader, R.id.form_curve_view);
            curveView2.setLineTypeVisible(ChartDataBuilder.lineTypeVisibility(typeIndex));
        }
    }


    /**
     * Cancels the pending report queries, because their callbacks look up views inside rootView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resetDisposables();
    }

    /**
     * A disposed CompositeDisposable also disposes anything added to it afterwards, so a new one
     * is created each time. loadEarliestDate and loadFilters call this to cancel the previous
     * chain before starting a new one.
     */
    private void resetDisposables() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        disposables = new io.reactivex.disposables.CompositeDisposable();
    }

    /**
     * Books are restored before members. Both read the given extra, which is the sample extra in
     * sample mode.
     */
    private void restoreFilters(UserExtra extra) {

        restoreBooks(extra);

        restoreMembers(extra);
    }

    /**
     * The saved list is used when it has entries. Otherwise, in sample mode or when no books are
     * known yet, only the extra's account book is selected; otherwise all known books are
     * selected.
     */
    private void restoreBooks(UserExtra extra) {
        selectedBooks.clear();
        ArrayList<AccountBook> sb = extra.getFormBooks();
        if (sb == null || sb.size() == 0) {
            if (sampleMode || allBooks == null || allBooks.size() <= 0) {
                selectedBooks.add(extra.getAccountBook());
            } else {
                selectedBooks.addAll(allBooks);
            }
        } else {
            selectedBooks.addAll(sb);
        }
    }

    /**
     * Same rules as restoreBooks. The fallback is a member built from the extra's user id with the
     * label "我".
     */
    private void restoreMembers(UserExtra extra) {
        selectedMembers.clear();
        ArrayList<FormMember> members = extra.getFormMembers();
        if (members == null || members.size() == 0) {
            if (sampleMode || allMembers == null || allMembers.size() <= 0) {
                selectedMembers.add(new FormMember(extra.getUserId(), true, "我", "ffffa223"));
            } else {
                selectedMembers.addAll(allMembers);
            }
        } else {
            selectedMembers.addAll(members);
        }
    }

    /**
     * 刷新所有视图
     */
    private void refreshFilterViews() {

        //tab 的点选状态。
        updateTypeTabs(false);

        updateBooksLabel();
        updateMembersLabel();
        updateFilterStyles();

        updateDateRangeView();
    }


    /**
     * rootView is null until initViews has run, so a show before that is ignored. Otherwise the
     * type tabs are repainted without touching the curve lines.
     */
    @Override
    protected void onFragmentShown(){
        super.onFragmentShown();
        if(rootView == null){
            return;
        }
        updateTypeTabs(true);
    }

    /**
     * Queries the current user's earliest record, never the sample user's. With no record, the
     * fragment enters sample mode once and restores filters from the sample UserExtra, creating
     * one if the database has none. When a record exists and sample mode was on, filters come back
     * from the real user's extra. Every path ends in loadFilters.
     */
    private void loadEarliestDate() {
        resetDisposables();
        //查询实例
        final FormRepository formRepository = DataManager.getInstance().getFormRepository();
        disposables.add(formRepository.getUserEarliestDate(getContext(), false, JZApp.getCurrentUserId(), true)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Result<Date>>() {

                    public void onEarliest(Result<Date> dateResult) throws Exception {
                        //当前用户没有流水时展示示例数据。
                        Date date = dateResult.orNull();
                        if(date == null){
                            if(!sampleMode) {
                                sampleMode = true;

                                UserExtra extra = SampleDB.getInstance(getContext())
                                        .getUserExtraDao().queryForId("81f31c02-c888-4e70-8c81-62fd0da56859");
                                if (extra == null) {
                                    extra = new UserExtra("81f31c02-c888-4e70-8c81-62fd0da56859");
                                    Log.e("---", "Sample Db读取UserExtra失败，数据库没升级还是userId配置错误？？？");
                                }
                                restoreFilters(extra);
                            }
                            loadFilters();
                        }else{
                            if (sampleMode) {
                                sampleMode = false;
                                restoreFilters(JZApp.getCurrentUser().getUserExtra());
                                loadFilters();
                            }else {
                                loadFilters();
                            }
                        }
                    }

                    @Override
                    public void accept(Result<Date> dateResult) throws Exception {
                        onEarliest(dateResult);
                    }
                }));
    }

    /**
     * With sample true, the extra is updated in the sample database through a Single. Otherwise it
     * goes through the user-extra service. Every call in this class passes false, so sample-mode
     * changes are never saved from here.
     */
    private void saveUserExtra(final boolean sample, final UserExtra extra) { //存储用户配置信息
        if (sample) {
            final Single<Integer> integerflowable = Single
                    .create(new SingleOnSubscribe<Integer>() {
                        @Override
                        public void subscribe(io.reactivex.SingleEmitter<Integer> emitter) throws Exception {
                            int result = SampleDB.getInstance(getContext()).getUserExtraDao().update(extra);
                            emitter.onSuccess(result);
                        }
                    })
                    .compose(JZApp.workerSThreadChange());
            addDisposable(integerflowable.subscribe());

        } else {
            addDisposable(DataManager.getInstance().getUserExtraService()
                    .updateUserExtra(getContext(), extra).compose(JZApp.workerSThreadChange()).subscribe());
        }
    }
}
