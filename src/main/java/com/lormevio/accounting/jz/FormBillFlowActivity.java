/*
 * Shows a screen of charge records, filtered either by bill type or by member, over a start date
 * and an optional end date, in one of two layouts. The two static factories put the filters into
 * an Intent, and onCreate reads them back and decides whether the range spans more than one month.
 * A single month goes to a flat list that loadDayBills fills for the start day. Several months go
 * to an expandable list of groups that loadMonthBills fills, and expanding a group calls
 * loadDayBills for that group's label. Settings events and the expandedGroups set make reloads
 * keep the groups the user had opened, and every load closes the screen when it comes back empty.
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
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.ui.ExpandXListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

public class FormBillFlowActivity extends BaseActivity {

    /**
     * Adapter for the expandable multi-month list; it receives group summaries from loadMonthBills
     * and per-day items from loadDayBills.
     */
    private FundAccountDetailAdapter flowAdapter;
    /**
     * Adapter for the flat single-month list; only loadDayBills fills it, and only when
     * isMultiMonth is false.
     */
    private ChargeListAdapter monthAdapter;
    private ExpandXListView listView;

    /**
     * Extra keys shared by the two factories and onCreate; a key written under one name and read
     * under another would silently fall back to the defaults in onCreate.
     */
    private static String EXTRA_TITLE_COLOR = "PARAM_TITLE_COLOR";
    private static String EXTRA_BILL_TYPE_ID = "PARAM_BILL_TYPE_ID";
    private static String EXTRA_STATISTICS_TYPE = "PARAM_STATISTICS_TYPE";
    private static String EXTRA_START_DATE = "PARAM_START_DATE";
    private static String EXTRA_END_DATE = "PARAM_END_DATE";
    private static String EXTRA_MEMBER_ID = "PARAM_MEMBER_ID";
    private static String EXTRA_MEMBER_NAME = "PARAM_MEMBER_NAME";
    private static String EXTRA_RECORD_TYPE = "PARAM_RECORD_TYPE";
    private static String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";
    private static String EXTRA_IS_SHARE_BOOK = "PARAM_IS_SHARE_BOOK";

    /**
     * startDate is required and the screen finishes without it; endDate is only read from the
     * Intent when statisticsType is 3, so for the other types it stays null when passed to the
     * queries.
     */
    private Date startDate;
    private Date endDate;

    private String billTypeId;
    private String memberId;
    private String memberName;
    private int recordType;

    /**
     * 0 means a single month, 1 and 2 mean several months, and 3 means a custom range whose layout
     * depends on whether both ends fall in the same month; 2 and 3 also make loadMonthBills query
     * with no year.
     */
    private int statisticsType;
    private boolean isShareBook;
    // 是否多个月份一起查看
    private boolean isMultiMonth;
    /**
     * Group keys recorded on expand and removed on collapse; loadMonthBills compares them with
     * group labels to restore the open groups after a reload.
     */
    private Set<String> expandedGroups = new HashSet<>();

    /**
     * startDate must be non-null because getTime is called on it; a null endDate is stored as -1,
     * which onCreate turns back into null.
     */
    public static Intent createStatisticsIntent(Context context,
                                                @Nullable String titleColor,
                                                String billTypeId,
                                                int statisticsType,
                                                @NonNull Date startDate,
                                                @Nullable Date endDate, boolean booksIdFlag,
                                                boolean isShareBook, String memberId) {
        Intent intent = new Intent(context, FormBillFlowActivity.class);
        intent.putExtra(EXTRA_TITLE_COLOR, titleColor);
        intent.putExtra(EXTRA_BILL_TYPE_ID, billTypeId);
        intent.putExtra(EXTRA_STATISTICS_TYPE, statisticsType);
        intent.putExtra(EXTRA_START_DATE, startDate.getTime());
        intent.putExtra(EXTRA_END_DATE, endDate == null ? -1 : endDate.getTime());
        intent.putExtra(EXTRA_BOOKS_ID, booksIdFlag);
        intent.putExtra(EXTRA_IS_SHARE_BOOK, isShareBook);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        return intent;
    }

    /**
     * Puts no bill type id in the Intent, so the screen is titled with memberName and loadDayBills
     * and loadMonthBills take their member query branches.
     */
    public static Intent createMemberFlowIntent(Context context,
                                                @Nullable String titleColor,
                                                String memberId,
                                                String memberName,
                                                int statisticsType,
                                                @NonNull Date startDate,
                                                @Nullable Date endDate,
                                                int recordType, boolean booksIdFlag, boolean isShareBook) {
        Intent intent = new Intent(context, FormBillFlowActivity.class);
        intent.putExtra(EXTRA_TITLE_COLOR, titleColor);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_MEMBER_NAME, memberName);
        intent.putExtra(EXTRA_STATISTICS_TYPE, statisticsType);
        intent.putExtra(EXTRA_START_DATE, startDate.getTime());
        intent.putExtra(EXTRA_END_DATE, endDate == null ? -1 : endDate.getTime());
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        intent.putExtra(EXTRA_BOOKS_ID, booksIdFlag);
        intent.putExtra(EXTRA_IS_SHARE_BOOK, isShareBook);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_flow);

        billTypeId = getIntent().getStringExtra(EXTRA_BILL_TYPE_ID);
        memberId = getIntent().getStringExtra(EXTRA_MEMBER_ID);
        memberName = getIntent().getStringExtra(EXTRA_MEMBER_NAME);
        isShareBook = getIntent().getBooleanExtra(EXTRA_IS_SHARE_BOOK, false);
        // A missing type defaults to 2, so the screen opens in multi-month mode and queries with
        // no year.
        statisticsType = getIntent().getIntExtra(EXTRA_STATISTICS_TYPE, 2);
        recordType = getIntent().getIntExtra(EXTRA_RECORD_TYPE, 0);
        long dateValue = getIntent().getLongExtra(EXTRA_START_DATE, -1);
        startDate = dateValue == -1 ? null : new Date(dateValue);
        // Without a start date neither layout can be chosen or queried, so the screen closes
        // before any view is set up.
        if (startDate == null) {
            finish();
            return;
        }

        if (statisticsType == 0) {
            isMultiMonth = false;
        } else if (statisticsType == 1 || statisticsType == 2) {
            isMultiMonth = true;
        } else if (statisticsType == 3) {
            long dateTime = getIntent().getLongExtra(EXTRA_END_DATE, -1);
            endDate = dateTime == -1 ? null : new Date(dateTime);
            Calendar start = Calendar.getInstance();
            start.setTime(startDate);
            Calendar end = Calendar.getInstance();
            end.setTime(endDate);
            // Multi-month only when the two ends differ in year or month; for example, ends on the
            // 3rd and the 20th of the same month give the flat single-month list, while ends in
            // two adjacent months give the expandable list.
            isMultiMonth = !(start.get(Calendar.YEAR) == end.get(Calendar.YEAR) && start.get(Calendar.MONTH) == end.get(Calendar.MONTH));
        }

        initViews();
        loadBills();
        // Reloads on settings events: a ChargeSelection with a non-null charge, or a UserEntry
        // whose mine flag is set.
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof ChargeSelection) {
                            onAccountChanged((ChargeSelection) o);
                        } else if (o instanceof UserEntry) {
                            onSyncStateChanged((UserEntry) o);
                        }
                    }
                }));
    }

    private void initViews() {
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        // Member flows (no bill type id) are titled with the member name; bill type flows get a
        // fixed title.
        setTitle(TextUtils.isEmpty(billTypeId) ? memberName : "流水");

        listView = (ExpandXListView) findViewById(R.id.list);
        // Tells the adapter whether a group is currently expanded, so it can decide per group
        // whether to show the extra credit content.
        flowAdapter = new FundAccountDetailAdapter(this, new FundAccountDetailAdapter.CreditExtraChecker() {
            @Override
            public boolean isCreditExtraShown(int groupPosition) {
                return listView.isGroupExpanded(groupPosition);
            }
        });
        flowAdapter.showMemos();
        listView.setAdapter(flowAdapter);
        // Pinned group headers are turned off while an external skin is active.
        listView.setPinnedGroupEnable(!com.skin.core.SkinManager.getInstance().isExternalSkin());
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandedGroups.add(flowAdapter.getGroupKey(groupPosition));
                RepaymentSummary item = flowAdapter.getGroupItem(groupPosition);
                List<ChargeItemData> items = flowAdapter.getDayChargeItems(item.getLabel());
                // Day records are queried only the first time a group opens; once the adapter
                // holds items for that label, re-expanding it reuses them.
                if (items == null || items.size() == 0) {
                    loadDayBills(item.getLabel());
                }
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandedGroups.remove(flowAdapter.getGroupKey(groupPosition));
            }
        });

        ListView monthList = (ListView) findViewById(R.id.list_month);
        monthAdapter = new ChargeListAdapter(this);
        monthAdapter.enableSubtitles();
        // Both views are expected in activity_form_flow; the assertions stop setup early if the
        // layout lacks them.
        Assert.assertNotNull(monthList);
        monthList.setAdapter(monthAdapter);

        TextView tv = (TextView) findViewById(R.id.date_range);
        Assert.assertNotNull(tv);
        // The range label appears only for a custom range whose two ends are different instants.
        if (statisticsType == 3 && startDate.getTime() != endDate.getTime()) {
            tv.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            tv.setText(sdf.format(startDate) + " ~ " + sdf.format(endDate));
        } else {
            tv.setVisibility(View.GONE);
        }

        // Only one of the two lists is ever visible, matching which adapter the loaders fill.
        if (isMultiMonth) {
            listView.setVisibility(View.VISIBLE);
            monthList.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            monthList.setVisibility(View.VISIBLE);
        }
    }

    private void loadBills() {
        // Single-month mode loads the start day formatted as yyyy-MM-dd, and multi-month mode
        // loads the group summaries; this runs at creation and again on each reload event.
        if (!isMultiMonth) {
            loadDayBills(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(startDate));
        } else {
            loadMonthBills();
        }
    }

    /**
     * Pairs the per-date summaries with the charge items, so that both zipped query results reach
     * the subscriber together.
     */
    static class BillResult {
        Map<String, BillSummary> billMap;

        List<ChargeItemData> chargeItems;

        public BillResult(Map<String, BillSummary> billMap, List<ChargeItemData> chargeItems) {
            this.billMap = billMap;
            this.chargeItems = chargeItems;
        }
    }

    private void loadDayBills(final String day) {
        StatisticsDao dao = DaoManager2.getInstance().getStatisticsDao();
        User user = JZApp.loadCurrentUser();
        String bookId;

        // When the books flag is set, no book id is passed to the queries; otherwise the current
        // user's book id narrows them.
        if (getIntent().getBooleanExtra(EXTRA_BOOKS_ID, false)) {
            bookId = null;
        } else {
            bookId = user.getBooksType().getBooksId();
        }
        Single<List<BillSummary>> billSources;
        Single chargeItemSource;

        // The pair of queries is chosen by two switches: an empty bill type id means a member
        // flow, and isShareBook picks the shared-book variants, giving four summary and item query
        // pairs.
        if (TextUtils.isEmpty(billTypeId)) {
            if (isShareBook) {
                billSources = dao.loadShareBookMemberDayRecords(this, memberId, day, bookId, startDate, endDate, recordType);
                chargeItemSource = dao.loadRecordsByRangeLimited(this, user.getUserId(), memberId, day, bookId, startDate, endDate, recordType);
            } else {
                billSources = dao.loadMemberDayRecords(this, memberId, user, day, bookId, startDate, endDate, recordType);
                chargeItemSource = dao.loadChargeItemsForBookLimited(this, memberId, user, day, bookId, startDate, endDate, recordType);
            }
        } else {
            if (isShareBook) {
                billSources = dao.loadShareBookDayRecords(this, billTypeId, memberId, day, bookId, startDate, endDate);
                chargeItemSource = dao.loadChargeItemsByRange(this, billTypeId, user.getUserId(), memberId, day, bookId, startDate, endDate);
            } else {
                billSources = dao.loadBookTypeRecords(this, billTypeId, user, day, bookId, startDate, endDate);
                chargeItemSource = dao.loadChargeItemsForBook(this, billTypeId, user, day, bookId, startDate, endDate);
            }
        }

        addDisposable(billSources
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return toBillMap((List<BillSummary>) o);
                    }

                    // Keys summaries by date in list order; a later summary with the same date
                    // replaces the earlier value but keeps its position, so dates A, B, A give a
                    // map ordered A, B that holds the third summary under A.
                    public Map<String, BillSummary> toBillMap(List<BillSummary> summaries) {
                        Map<String, BillSummary> map;
                        if (summaries == null) {
                            map = null;
                        } else {
                            map = new LinkedHashMap<>(summaries.size());
                            for (BillSummary summary : summaries) {
                                map.put(summary.getDate(), summary);
                            }
                        }
                        return map;
                    }
                })
                .zipWith(chargeItemSource, new BiFunction<Map<String, BillSummary>, List<ChargeItemData>, BillResult>() {
                    @Override
                    public BillResult apply(Map<String, BillSummary> billSummaryMap, List<ChargeItemData> chargeItemData) {
                        return new BillResult(billSummaryMap, chargeItemData);
                    }
                })
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleResult((BillResult) o);
                    }

                    public void handleResult(BillResult result) throws Exception {
                        // In single-month mode the map's values, still in date order, become the
                        // subtitle list for the flat adapter, and the screen closes if nothing is
                        // left to show.
                        if (!isMultiMonth) {
                            List<BillSummary> temp = new ArrayList<>(result.billMap.size());
                            temp.addAll(result.billMap.values());
                            monthAdapter.updateData2(result.chargeItems, temp, false);
                            if (monthAdapter.getCount() == 0) {
                                finish();
                            }
                        } else {
                            // In multi-month mode the items are stored under the day label they
                            // were loaded for, and the screen closes if the adapter ends up with
                            // no groups.
                            flowAdapter.setDayItems(day, result.chargeItems, result.billMap);
                            if (flowAdapter.getGroupCount() == 0) {
                                finish();
                            }
                        }
                    }
                }));
    }

    private void loadMonthBills() {
        StatisticsDao dao = DaoManager2.getInstance().getStatisticsDao();
        User user = JZApp.loadCurrentUser();
        String bookId;

        if (getIntent().getBooleanExtra(EXTRA_BOOKS_ID, false)) {
            bookId = null;
        } else {
            bookId = user.getBooksType().getBooksId();
        }

        int year;

        // Types 2 and 3 query with no year (-1); type 1 uses the year of the start date. Type 0
        // never reaches here, because it is single-month.
        if (statisticsType == 2
                || statisticsType == 3) {
            year = -1;
        } else {
            Calendar instance = Calendar.getInstance();
            instance.setTime(startDate);
            year = instance.get(Calendar.YEAR);
        }

        Single<List<RepaymentSummary>> summarySource;
        if (TextUtils.isEmpty(billTypeId)) {
            if (isShareBook) {
                summarySource = dao.loadBookRangeDetails(this, memberId, year, bookId, startDate, endDate, recordType);
            } else {
                summarySource = dao.loadMemberMonthRecords(this, memberId, user, year, bookId, startDate, endDate, recordType);
            }
        } else {
            if (isShareBook) {
                summarySource = dao.loadShareBookMonthRecords(this, memberId, billTypeId, year, bookId, startDate, endDate);
            } else {
                summarySource = dao.loadBookTypeDetails(this, billTypeId, user, year, bookId, startDate, endDate);
            }
        }
        addDisposable(summarySource.compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        handleSummaries((List<RepaymentSummary>) o);
                    }

                    public void handleSummaries(List<RepaymentSummary> summaries) throws Exception {
                        // An empty or null month list closes the screen rather than showing an
                        // empty list.
                        if (summaries == null || summaries.size() == 0) {
                            finish();
                        } else {
                            flowAdapter.setGroups(summaries);
                            if (flowAdapter.getGroupCount() > 0) {
                                // After a reload, groups whose label was recorded as expanded are
                                // reopened and the rest are closed; on the first load nothing is
                                // recorded, so only the first group is opened.
                                if (expandedGroups.size() > 0) {
                                    for (int i = 0; i < summaries.size(); ++i) {
                                        if (expandedGroups.contains(summaries.get(i).getLabel())) {
                                            listView.expandGroup(i);
                                        } else {
                                            listView.collapseGroup(i);
                                        }
                                    }
                                } else {
                                    listView.expandGroup(0);
                                }
                            }
                        }
                    }
                }));
    }

    /**
     * Reloads only when the selection event carries a charge.
     */
    private void onAccountChanged(ChargeSelection cs) {
        if (cs.charge != null) {
            loadBills();
        }
    }

    /**
     * Reloads only for sync events marked as the user's own.
     */
    private void onSyncStateChanged(UserEntry event) {
        if (event.mine) {
            loadBills();
        }
    }
}
