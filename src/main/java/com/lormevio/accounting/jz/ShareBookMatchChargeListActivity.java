/*
 * Shows one shared book's repayment summaries for one fund account as an expandable list, and
 * loads each group's charge items only when that group is opened. onCreate reads the book and
 * account ids from the intent, then loadGroups fetches the groups and restores which ones were
 * open. Expanding a group with no cached items calls loadGroupChargeItems, which pairs per-label
 * bill summaries with the charge items and hands both to the adapter. The expandedGroups set is
 * written by the expand and collapse listeners and read by loadGroups, so open groups survive the
 * reload that a UserEntry on the settings stream triggers.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.BiFunction;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.widget.ExpandableListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareBookMatchChargeListActivity extends BaseActivity {

    public static final String EXTRA_SHARE_BOOKS_NAME = "PARAM_SHARE_BOOKS_NAME";
    public static final String EXTRA_SHARE_BOOKS_ID = "PARAM_SHARE_BOOKS_ID";
    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    private ExpandableListView listView;
    private FundAccountDetailAdapter adapter;
    private String shareBooksId;
    private String fundAccountId;
    private Set<String> expandedGroups = new HashSet<>();

    /**
     * All three extras are read back in onCreate, and both ids are passed unchanged into every
     * query the screen makes.
     */
    public static Intent createIntent(Context context, String shareBookName, String shareBooksId,
                                      String fundAccountId) {
        Intent i = new Intent(context, ShareBookMatchChargeListActivity.class);
        i.putExtra(EXTRA_SHARE_BOOKS_NAME, shareBookName);
        i.putExtra(EXTRA_SHARE_BOOKS_ID, shareBooksId);
        i.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_match_charges);
        initViews();
        // The ids must be read before loadGroups runs, since the group query uses them.
        String shareBooksName = getIntent().getStringExtra(EXTRA_SHARE_BOOKS_NAME);
        shareBooksId = getIntent().getStringExtra(EXTRA_SHARE_BOOKS_ID);
        fundAccountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        setTitle(shareBooksName);
        loadGroups();
        // Only UserEntry events reload the groups; any other type emitted on the settings stream
        // is ignored. The subscription goes through addDisposable like the queries.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object type) {
                if (type instanceof UserEntry) {
                    loadGroups();
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = (ExpandableListView) findViewById(R.id.account_list);
        // The checker reads the list view's live expand state, not expandedGroups, so the adapter
        // shows credit extras only for groups currently open on screen.
        adapter = new FundAccountDetailAdapter(this, new FundAccountDetailAdapter.CreditExtraChecker() {
            @Override
            public boolean isCreditExtraShown(int groupPosition) {
                return listView.isGroupExpanded(groupPosition);
            }
        });
        listView.setAdapter(adapter);
        // The selector drawable is optional: when the skin config returns null the list keeps its
        // default selector, while the divider below is set without that check.
        Drawable skin_bg_transparent_view_selector = com.skin.core.SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_transparent_view_selector");
        if (skin_bg_transparent_view_selector != null) {
            listView.setSelector(skin_bg_transparent_view_selector);
        }

        listView.setDivider(com.skin.core.SkinManager.getInstance().getSkinConfig().getDrawable("skin_color_divider"));

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The key is recorded before any fetch starts, so a group reload that finishes
                // while items are still loading re-expands this group.
                expandedGroups.add(adapter.getGroupKey(groupPosition));
                RepaymentSummary item = adapter.getGroupItem(groupPosition);
                List<ChargeItemData> chargeItemDataList = adapter.getDayChargeItems(item.getLabel());
                // Items are queried only when the adapter has nothing for this label, so each
                // label is normally fetched once; a label whose query returned an empty list is
                // queried again on every expand.
                if (chargeItemDataList == null || chargeItemDataList.size() == 0) {
                    loadGroupChargeItems(item.getLabel());
                }
            }
        });

        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Dropping the key means the next loadGroups collapses this group instead of
                // reopening it.
                expandedGroups.remove(adapter.getGroupKey(groupPosition));
            }
        });
    }

    /**
     * Reloads the group list and shows a progress dialog that both result
     * paths dismiss.
     */
    private void loadGroups() {
        showProgressDialog();
        addDisposable(DaoManager2.getInstance().getStatisticsDao()
                .getShareBookRepaymentSummaries(this, fundAccountId,
                        shareBooksId, JZApp.loadCurrentUser().getUserId())
                .compose(JZApp.<List<RepaymentSummary>>getSingleTransformer())
                .subscribe(new Consumer<List<RepaymentSummary>>() {

                    @Override
                    public void accept(List<RepaymentSummary> billSummaryList) throws Exception {
                        adapter.setGroups(billSummaryList);
                        // With no groups returned, nothing is expanded and only the dialog is
                        // dismissed.
                        if (adapter.getGroupCount() > 0) {
                            if (expandedGroups.size() > 0) {
                                // Open state is matched by each summary's label rather than by
                                // position, so a group stays open even if a reload moves it. For
                                // example, with expandedGroups holding only the second summary's
                                // label, index 1 is expanded and every other index collapsed.
                                for (int i = 0; i < billSummaryList.size(); i++) {
                                    if (expandedGroups.contains(billSummaryList.get(i).getLabel())) {
                                        listView.expandGroup(i);
                                    } else {
                                        listView.collapseGroup(i);
                                    }
                                }
                            } else {
                                // On a first load, or after every group was collapsed, the first
                                // group is opened, which fires the expand listener and loads its
                                // charge items.
                                listView.expandGroup(0);
                            }
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        logger.d("loadMonthStatistics failed!", throwable);
                    }
                }));
    }

    private void loadGroupChargeItems(final String label) {
        StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
        String userId = JZApp.loadCurrentUser().getUserId();
        // The two queries for the same label are combined with zipWith, so the adapter is updated
        // once and only after both succeed. If either fails, only the error is logged and the
        // adapter still has no items for the label, so the next expand tries again.
        addDisposable(statisticsDao.loadShareBookFundSummaries(this, label, fundAccountId, shareBooksId, userId)
                .map(new Function<List<BillSummary>, Map<String, BillSummary>>() {
                    @Override
                    public Map<String, BillSummary> apply(List<BillSummary> billSummaries) throws Exception {
                        return toMap(billSummaries);
                    }

                    // Summaries are keyed by their label; when two share a label, the later one in
                    // the list replaces the earlier.
                    private Map<String, BillSummary> toMap(List<BillSummary> data) {
                        Map<String, BillSummary> dataMap = null;
                        if (data != null) {
                            dataMap = new HashMap<>(data.size());
                            for (BillSummary billSummary : data) {
                                dataMap.put(billSummary.getLabel(), billSummary);
                            }
                        }
                        return dataMap;
                    }
                }).zipWith(statisticsDao.loadChargeItemsByKeys(this, label,
                        fundAccountId, shareBooksId, userId), new BiFunction<Map<String, BillSummary>,
                        List<ChargeItemData>, Pair<Map<String, BillSummary>, List<ChargeItemData>>>() {
                    @Override
                    public Pair<Map<String, BillSummary>, List<ChargeItemData>> apply(
                            Map<String, BillSummary> billSummaryMap,
                            List<ChargeItemData> chargeItemDatas) {
                        return new Pair<>(billSummaryMap, chargeItemDatas);
                    }
                }).compose(JZApp.<Pair<Map<String, BillSummary>, List<ChargeItemData>>>getSingleTransformer())
                .subscribe(new Consumer<Pair<Map<String, BillSummary>,
                        List<ChargeItemData>>>() {
                    @Override
                    public void accept(Pair<Map<String, BillSummary>,
                            List<ChargeItemData>> pair) throws Exception {
                        // The results are stored under the same label that onGroupExpand later
                        // checks with getDayChargeItems, which is what stops a repeat query.
                        adapter.setDayItems(label, pair.second, pair.first);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("loadGroupChargeItems failed!", throwable);
                    }
                }));
    }


}
