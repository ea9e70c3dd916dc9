/*
 * Searches the current user's bills in the active account book by keyword, switching one screen
 * between a list of past keywords and a list of matching bills with income and expense totals. The
 * isHistoryMode flag decides which container updateResultVisibility shows. Editing the text to
 * empty, the clear button and deleting history set it back to true, while search sets it to false.
 * A search sends two sort pairs to the statistics DAO, groups the rows by day in SearchResult,
 * fills the result adapter, then saves the keyword and reloads history. App-wide events rerun the
 * search while results are on screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.adapter.SearchHistoryAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.SearchHistorySelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sort pair of column key and descending flag. Despite its name it holds whichever key the
     * user chose last, and refreshSortIndicator reads only this pair. It starts as cbilldate with
     * the flag false.
     */
    private Pair<String, Boolean> timeOrder = new Pair<>("cbilldate", false);
    /**
     * Secondary sort pair: every header click sets it to the key not held by timeOrder, with its
     * flag false, and search sends it after timeOrder.
     */
    private Pair<String, Boolean> moneyOrder = new Pair<>("imoney", false);
    private SearchHistoryAdapter historyAdapter;
    private ChargeListAdapter resultAdapter;
    /**
     * True while the keyword history is shown; search sets it false only once the trimmed keyword
     * is non-empty.
     */
    private boolean isHistoryMode = true;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        // Draws the initial sort state before any search, so the time header starts highlighted
        // with the down arrow.
        refreshSortIndicator();
        // Passes null because the keyword only matters for the empty-result message in result
        // mode.
        loadSearchHistory(null);

        // Every subscription in this class goes through addDisposable; this one listens to
        // app-wide setting events.
        addDisposable(JZApp.getSettings().events().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof SearchHistorySelection) {
                    // A history selection only re-evaluates which container is visible.
                    updateResultVisibility(null, true);
                } else if (o instanceof UserEntry) {
                    // User and charge changes rerun the query only while results are shown, so the
                    // history screen is never replaced by an unrequested search.
                    if (!isHistoryMode)
                        search();
                } else if (o instanceof ChargeSelection) {
                    if (!isHistoryMode)
                        search();
                }
            }
        }));

    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        findViewById(R.id.search_btn).setOnClickListener(this);
        ViewFinder.findViewCached(rootView,R.id.back_arrow).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.order_by_money).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.order_by_time).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.search_text_clear).setOnClickListener(this);
        View headerView = ViewFinder.findViewCached(rootView, R.id.history_list_desc);
        View footerView = ViewFinder.findViewCached(rootView ,R.id.clear_history);
        ((ViewGroup) headerView.getParent()).removeView(headerView);
        ((ViewGroup) footerView.getParent()).removeView(footerView);
        // Both rows get 48dp; their params become AbsListView.LayoutParams because they are now
        // children of a ListView rather than of their original layout.
        int height = Utility2.dpToPx(this, 48.0F);
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        final ListView historyList = (ListView) ViewFinder.findViewCached(rootView ,R.id.history_list);
        historyList.addHeaderView(headerView);
        historyList.addFooterView(footerView);
        // Footer clicks reach the clear_history case of onClick, which deletes all stored
        // keywords.
        footerView.setOnClickListener(this);
        ListView resultList = (ListView) ViewFinder.findViewCached(rootView,R.id.list_search_result);
        final EditText searchInput = (EditText) ViewFinder.findViewCached(rootView,R.id.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field by any means returns to history mode, the same effect as the
                // clear button.
                if (s.length() == 0) {
                    ViewFinder.findViewCached(rootView,R.id.search_text_clear).setVisibility(View.GONE);
                    isHistoryMode = true;
                    updateResultVisibility(null, true);
                } else {
                    ViewFinder.findViewCached(rootView,R.id.search_text_clear).setVisibility(View.VISIBLE);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both DONE and SEARCH keyboard actions start a search; returning true marks the
                // action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        historyAdapter = new SearchHistoryAdapter(this);
        resultAdapter = new ChargeListAdapter(this);
        resultAdapter.enableSubtitles();
        historyList.setAdapter(historyAdapter);
        resultList.setAdapter(resultAdapter);

        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header row, so it is subtracted; tapping the header
                // gives -1 and is ignored. With one header, the first keyword arrives as 1 and
                // maps to index 0.
                position = position - historyList.getHeaderViewsCount();
                if (position >= 0) {
                    Analytics.trackEvent(getApplicationContext(), "search_pick_history", "点历史搜索词");
                    SearchHistory history = historyAdapter.getItems().get(position);
                    // The stored keyword is put back in the box, with the cursor at its end,
                    // because search reads the keyword from the EditText, not from this item.
                    searchInput.setText(history.getSearchStr());
                    searchInput.setSelection(searchInput.length());
                    search();
                }
            }
        });
        resultAdapter.setClickCallback(new Runnable() {
            @Override
            public void run() {
                Analytics.trackEvent(JZApp.getAppContext(), "search_click_result", "点搜索下的流水记录");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_arrow:
                finish();
                break;
            case R.id.search_btn:
                search();
                break;
            // Forces history mode directly, although setText("") also triggers afterTextChanged,
            // which does the same.
            case R.id.search_text_clear:
                Analytics.trackEvent(getApplicationContext(), "search_clear_history", "清空历史搜索词");
                EditText editText = (EditText) ViewFinder.findViewCached(rootView ,R.id.search_input);
                editText.setText("");
                isHistoryMode = true;
                updateResultVisibility(null, true);
                break;
            case R.id.clear_history:
                clearHistory();
                break;
            case R.id.order_by_time:
                Analytics.trackEvent(getApplicationContext(), "search_order_time", "搜索-时间");
                // Clicking time while time is already the key flips its descending flag; coming
                // from money resets the flag to false. Sequence: false, click true, click false.
                if (!"cbilldate".equals(timeOrder.first)) {
                    timeOrder = new Pair<>("cbilldate", false);
                } else {
                    timeOrder = new Pair<>("cbilldate", !timeOrder.second);
                }
                // Resets the secondary pair so a flag from an earlier choice never carries over.
                moneyOrder = new Pair<>("imoney", false);
                // search returns early on an empty keyword, but refreshSortIndicator still runs,
                // so the headers change even with nothing searched.
                search();
                refreshSortIndicator();
                break;
            case R.id.order_by_money:
                Analytics.trackEvent(getApplicationContext(), "search_order_money", "搜索-金额");
                // The one-time explanation about sorting by amount appears before the new order
                // takes effect.
                showMoneySortTip();
                // Same toggle as the time case, but imoney is written into timeOrder, so timeOrder
                // always carries the chosen key and moneyOrder the other one.
                if (!"imoney".equals(timeOrder.first)) {
                    timeOrder = new Pair<>("imoney", false);
                } else {
                    timeOrder = new Pair<>("imoney", !timeOrder.second);
                }
                moneyOrder = new Pair<>("cbilldate", false);
                search();
                refreshSortIndicator();
                break;
        }
    }

    private void showMoneySortTip() {
        // The flag defaults to true and is stored as false before the dialog opens, so the tip
        // appears only while the stored preference is still unset or true.
        boolean mFirstMoneySort = Utility2.getBoolean(this, "SEARCH_FIRST_MONEY_SORT", true);
        if (mFirstMoneySort) {
            Utility2.saveBoolean(this,"SEARCH_FIRST_MONEY_SORT", false);
            new CommonAlertDialog(this)
                    .setMessage("以收支类别的具体金额数目排序，不区分正负数")
                    .setPositiveButton("知道了", null)
                    .show();
        }
    }

    /**
     * With popup true, an empty list is replaced by a message with an image; every caller here
     * passes true. keyword is used only in result mode.
     */
    private void updateResultVisibility(String keyword, boolean popup) {
        final View resultContainer = ViewFinder.findViewCached(rootView,R.id.search_result_container);
        final View historyContainer = ViewFinder.findViewCached(rootView,R.id.search_history_container);
        TextView emptyList = (TextView) ViewFinder.findViewCached(rootView,R.id.empty_list);
        if (isHistoryMode) {
            resultContainer.setVisibility(View.GONE);
            // No stored keywords: hides the history container and shows the first-search prompt.
            if (popup && historyAdapter.getCount() == 0) {
                emptyList.setVisibility(View.VISIBLE);
                emptyList.setText("开启第一次神奇的搜索吧");
                historyContainer.setVisibility(View.GONE);
                emptyList.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.skin_bg_search_none, 0, 0);
            } else {
                emptyList.setVisibility(View.GONE);
                historyContainer.setVisibility(View.VISIBLE);
            }
        } else {
            historyContainer.setVisibility(View.GONE);
            if (popup && resultAdapter.getCount() == 0) {
                emptyList.setVisibility(View.VISIBLE);
                // A null or empty keyword gets the generic message; otherwise the keyword is
                // quoted inside the text.
                if (TextUtils.isEmpty(keyword)) {
                    emptyList.setText("什么也没找到，换个关键词看看？");
                } else {
                    emptyList.setText(String.format(Locale.getDefault(), "没有找到与“%s”相关的流水哦，\n换个搜索词再试试吧~", keyword));
                }
                emptyList.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_day_charge_none, 0, 0);
                resultContainer.setVisibility(View.GONE);
            } else {
                emptyList.setVisibility(View.GONE);
                resultContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshSortIndicator() {
        Pair<String, Boolean> order = timeOrder;

        TextView timeText = (TextView) ViewFinder.findViewCached(rootView,R.id.order_by_time);
        TextView moneyText = (TextView) ViewFinder.findViewCached(rootView,R.id.order_by_money);
        final View indicator = ViewFinder.findViewCached(rootView,R.id.order_indicator);
        SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        ImageView timeOrderImage = (ImageView) ViewFinder.findViewCached(rootView,R.id.order_by_time_arrow);
        ImageView moneyOrderImage = (ImageView) ViewFinder.findViewCached(rootView,R.id.order_by_money_arrow);

        // Only timeOrder decides which header is active. Its flag is unboxed here and is never
        // null, since every pair is built from a literal or a negated flag.
        final boolean byTime = "cbilldate".equals(order.first);
        boolean isDesc = (boolean) order.second;
        // The skin config may lack these drawables, so each null falls back to the bundled
        // resource of the same name.
        Drawable expandDrawable = skinConfig.getDrawable("skin_sort_type_up");
        Drawable narrowDrawable = skinConfig.getDrawable("skin_sort_type_down");
        Drawable normalDrawable = skinConfig.getDrawable("skin_sort_type_none");
        if (expandDrawable == null)
            expandDrawable = ContextCompat.getDrawable(this,R.drawable.skin_sort_type_up);
        if (narrowDrawable == null)
            narrowDrawable = ContextCompat.getDrawable(this,R.drawable.skin_sort_type_down);
        if (normalDrawable == null)
            normalDrawable = ContextCompat.getDrawable(this,R.drawable.skin_sort_type_none);
        if (byTime) {
            timeText.setTextColor(skinConfig.getColor("skin_color_text_third"));
            moneyText.setTextColor(skinConfig.getColor("skin_color_text_second"));
            // Descending shows the up arrow and ascending the down arrow; the inactive header
            // always gets the neutral arrow.
            timeOrderImage.setImageDrawable(isDesc ? expandDrawable : narrowDrawable);
            moneyOrderImage.setImageDrawable(normalDrawable);
        } else {
            timeText.setTextColor(skinConfig.getColor("skin_color_text_second"));
            moneyText.setTextColor(skinConfig.getColor("skin_color_text_third"));
            moneyOrderImage.setImageDrawable(isDesc ? expandDrawable : narrowDrawable);
            timeOrderImage.setImageDrawable(normalDrawable);
        }
        // Result rows show details only under the time sort.
        resultAdapter.setShowDetails(byTime);
        // Posted so getWidth is read on a later pass of the message queue rather than during
        // onCreate, before layout. The indicator rests at 0 for time and slides one indicator
        // width to the right for money.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                indicator.animate().translationX(byTime ? 0 : indicator.getWidth()).start();
            }
        });
    }

    private void search() {
        final EditText editText = (EditText) ViewFinder.findViewCached(rootView,R.id.search_input);
        final String keyword = editText.getText().toString().trim();
        // A blank or whitespace-only keyword does nothing and leaves the current mode unchanged.
        if (keyword.length() == 0)
            return;
        Utility2.hideSoftInput(this, editText);
        // Set before the query returns, so events arriving meanwhile rerun the search and the
        // result callbacks treat the screen as result mode.
        isHistoryMode = false;
        User user = JZApp.loadCurrentUser();
        String bookId = user.getUserExtra().getAccountBook().getBooksId();
        // timeOrder goes first, so the key the user chose comes before the other one.
        List<Pair<String, Boolean>> orders = new ArrayList<>();
        orders.add(timeOrder);
        orders.add(moneyOrder);

        addDisposable(DaoManager2.getInstance().getStatisticsDao().searchBills(this
                , user.getUserId(), bookId, keyword, orders)
                .map(new Function<List<ChargeItemData>, SearchResult>() {
                    @Override
                    public SearchResult apply(List<ChargeItemData> billBeans) throws Exception {
                        return new SearchResult(billBeans);
                    }
                })
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<SearchResult>() {
                    @Override
                    public void accept(SearchResult obj) throws Exception {
                        int count = 0;
                        // A null list is treated like an empty one, so the result adapter is
                        // cleared.
                        if (obj.items == null)
                            count = 0;
                        else
                            count = obj.items.size();

                        if (count == 0)
                            resultAdapter.clear();
                        else
                            resultAdapter.updateData2(obj.items, obj.dayGroups, false);
                        showSummary(obj, count);
                        updateResultVisibility(keyword, true);
                        // Every non-empty search is saved, even one with no hits. The save then
                        // reloads history, whose callback calls updateResultVisibility while
                        // isHistoryMode is still false, so the results stay visible.
                        saveSearchHistory(keyword);


                    }

                }));
    }

    private void showSummary(SearchResult result, int count) {
        TextView countText = (TextView) ViewFinder.findViewCached(rootView,R.id.search_result_count_text);
        TextView inText = (TextView) ViewFinder.findViewCached(rootView,R.id.search_result_total_in);
        TextView outText = (TextView) ViewFinder.findViewCached(rootView,R.id.search_result_total_out);
        TextView oneText = (TextView) ViewFinder.findViewCached(rootView,R.id.search_result_total_one);

        countText.setText(String.format(Locale.getDefault(), "搜索到%d条相关流水", count));
        // Two lines appear only when both totals are non-zero. Otherwise one line shows income if
        // it is non-zero, else expense, so income 0 and expense 0 shows the expense line.
        if (result.totalIncome != 0 && result.totalExpense != 0) {
            inText.setVisibility(View.VISIBLE);
            outText.setVisibility(View.VISIBLE);
            oneText.setVisibility(View.GONE);
            inText.setText("总收入：+" + Utility2.formatMoney(result.totalIncome, false, false) + "元");
            outText.setText("总支出：-" + Utility2.formatMoney(result.totalExpense, false, false) + "元");
        } else {
            inText.setVisibility(View.GONE);
            outText.setVisibility(View.GONE);
            oneText.setVisibility(View.VISIBLE);
            if (result.totalIncome != 0) {
                oneText.setText("总收入：+" + Utility2.formatMoney(result.totalIncome, false, false) + "元");
            } else {
                oneText.setText("总支出：-" + Utility2.formatMoney(result.totalExpense, false, false) + "元");
            }
        }
    }

    private void loadSearchHistory(final String keyword) {
        // Queries the current user's stored keywords with a fixed argument of 1000.
        addDisposable(DaoManager2.getInstance().getSearchHistoryDao().queryHistory(this, JZApp.loadCurrentUser().getUserId(), 1000)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<SearchHistory>>() {
                    @Override
                    public void accept(List<SearchHistory> obj) throws Exception {
                        // A null or empty result clears the adapter, so updateResultVisibility
                        // then sees zero items and shows the first-search prompt in history mode.
                        if (obj == null || obj.size() == 0) {
                            historyAdapter.clear();
                        } else {
                            historyAdapter.setItems(obj, false);
                        }
                        // Passes the keyword on so that, when called after a save, the
                        // empty-result message can still quote it.
                        updateResultVisibility(keyword, true);
                    }
                }));
    }

    private void saveSearchHistory(final String keyword) {
        SearchHistory history = new SearchHistory();
        // Each saved keyword carries the current time in milliseconds and the current user.
        history.setDate(System.currentTimeMillis());
        history.setUser(JZApp.loadCurrentUser());
        history.setSearchStr(keyword);

        addDisposable(DaoManager2.getInstance().getSearchHistoryDao().saveHistory(this, history)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer obj) throws Exception {
                        // History is reloaded only after the save completes, so the new keyword is
                        // in the query result.
                        loadSearchHistory(keyword);
                    }
                }));
    }

    private void clearHistory() {
        // Deletes every keyword of the current user, then empties the adapter locally instead of
        // querying again.
        addDisposable(DaoManager2.getInstance().getSearchHistoryDao().deleteHistory(this, JZApp.loadCurrentUser().getUserId())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer obj) throws Exception {
                        historyAdapter.clear();
                        updateResultVisibility(null, true);
                    }

                }));
    }

    /**
     * Holds the rows of one search plus overall income and expense totals and per-day subtotals.
     */
    static class SearchResult {

        double totalIncome = 0;
        double totalExpense = 0;
        List<ChargeItemData> items;
        List<BillSummary> dayGroups;

        SearchResult(List<ChargeItemData> billBeans) {
            items = billBeans;
            List<BillSummary> daySums = new ArrayList<>();
            BillSummary daySum = null;
            double amount;
            // Day keys use the default locale; bills whose formatted dates are equal share a key.
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String lastDay = null;
            String day;
            for (ChargeItemData bill : billBeans) {
                day = dayFormat.format(bill.getBillDate());
                // 每天的收支总额
                if (bill.getType() == 0) {
                    // Type 0 counts as income with a positive day amount; any other type is
                    // expense, added to totalExpense as is but negated in the day amount. Income
                    // 100 and expense 30 on one day give day amount 70, count 2, totalIncome 100
                    // and totalExpense 30.
                    amount = bill.getMoney();
                    totalIncome += bill.getMoney();
                } else {
                    amount = -bill.getMoney();
                    totalExpense += bill.getMoney();
                }
                // Only consecutive bills with the same day merge: days A, A, B, A give three
                // groups. daySum is non-null here because lastDay is set only together with a new
                // group.
                if (day.equals(lastDay)) {
                    daySum.setCount(daySum.getCount() + 1);
                    daySum.setAmount(amount + daySum.getAmount());
                } else {
                    if (daySum != null)
                        daySums.add(daySum);
                    daySum = new BillSummary(day, amount, 1);
                    lastDay = day;

                }
            }
            // Flushes the last open group; an empty list leaves dayGroups empty.
            if (daySum != null)
                daySums.add(daySum);
            dayGroups = daySums;
        }

        /**
         * Uses precomputed day groups; both totals stay 0 with this constructor.
         */
        SearchResult(List<BillSummary> billDayGroupBeans, List<ChargeItemData> billBeans) {
            dayGroups = billDayGroupBeans;
            this.items = billBeans;
        }
    }
}
