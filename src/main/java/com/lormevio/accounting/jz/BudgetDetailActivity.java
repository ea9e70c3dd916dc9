/*
 * Shows one budget's detail screen: its date range, how much was spent against the amount, the
 * daily allowance left, and a per-category breakdown as a pie and a list, with arrows to step
 * through other budgets that the history queries return. Data flows from the budget id in the
 * launching intent through loadBudget, which looks up the budget and its spend, into bindSpendList
 * and bindSummary for display; loadHistory then fetches the neighbouring budgets for the arrows.
 * The fields initialBudget, currentBudget, beforeBudget, afterBudget, budgetHistory and
 * historyIndex form a shared navigation cursor that onClick moves and loadSpendData rebinds.
 * Events on the app settings observable trigger a reload, so changes made elsewhere show up here.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.BudgetDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.model.BudgetChangedEvent;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.ui.BudgetProgressHView;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.ui.FormPieView;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BudgetDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the budget id; newIntent writes it and onCreate reads it back.
     */
    private static final String EXTRA_BUDGET_ID = "PARAM_BUDGET_ID";

    /**
     * Bill-type value that marks a budget as covering all bill types; isTotalBudget compares
     * against it to choose between the total and the per-category layouts.
     */
    public static final String ALL_BILL_TYPE = "all";

    private View rootView;
    /**
     * Summary headers that bindSpendList inflates lazily, one for total budgets and one for
     * category budgets. They are kept so the same view objects can be removed and re-added on each
     * rebind.
     */
    private View totalBudgetHeader;
    private View partBudgetHeader;
    /**
     * Header added after the summary header, above the breakdown rows.
     */
    private View spendListHeader;
    private ListView spendList;
    /**
     * Recreated on every non-empty bind. The row click handler reads its data, so it must match
     * what the list currently shows.
     */
    private FundStatisticsAdapter spendAdapter;


    /**
     * Builds the launch intent for a budget id. An empty or null id makes loadBudget finish the
     * activity.
     */
    public static Intent newIntent(Context context, String budgetId) {
        Intent intent = new Intent(context, BudgetDetailActivity.class);
        intent.putExtra(EXTRA_BUDGET_ID, budgetId);
        return intent;
    }

    /**
     * Id of the budget being shown; replaced when a BudgetChangedEvent of type 1 arrives.
     */
    String budgetId;
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    /**
     * Navigation cursor: initialBudget is the budget loaded by id and the one treated as latest,
     * currentBudget is the one displayed, and beforeBudget and afterBudget are its neighbours. A
     * null neighbour disables the matching arrow.
     */
    private Budget initialBudget;
    private Budget currentBudget;
    private Budget beforeBudget;
    private Budget afterBudget;

    /**
     * Budgets from the history query, filled by loadHistory; element k is displayed when
     * historyIndex is k+1.
     */
    List<Budget> budgetHistory = new ArrayList<>();
    /**
     * Number of steps taken back from initialBudget; 0 means initialBudget is displayed.
     */
    private int historyIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_budget);
        // Views must be looked up before loading, because every bind step reads rootView.
        initViews();
        budgetId = getIntent().getStringExtra(EXTRA_BUDGET_ID);
        loadBudget(budgetId);
        // Reloads on bus events. A BudgetChangedEvent of type 1 switches to the event's budget id,
        // and a ChargeSelection reloads the current id. Either way loadBudget resets history
        // navigation to that budget.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof BudgetChangedEvent) {
                    BudgetChangedEvent eventInTask = (BudgetChangedEvent) o;
                    if (eventInTask.type == 1) {
                        budgetId = eventInTask.budgetId;
                        loadBudget(budgetId);
                    }
                } else if (o instanceof ChargeSelection) {
                    loadBudget(budgetId);
                }
            }
        }));
    }

    /**
     * Fetches the budget by id, computes its spend for the current books type over its date range,
     * then binds the display and loads history. A missing budget throws inside map, so it reaches
     * the error consumer and is only logged, and the screen keeps what it showed before.
     */
    private void loadBudget(String budgetId) {
        if (TextUtils.isEmpty(budgetId)) {
            finish();
            return;
        }
        final User user = JZApp.loadCurrentUser();
        DaoManager2.getInstance().getBudgetDao().queryBudgetById(this, user, budgetId)
                .map(new Function<OptionalValue<Budget>, BudgetOutData>() {
                    @Override
                    public BudgetOutData apply(OptionalValue<Budget> optional) throws Exception {
                        if (!optional.isPresent()) throw new RuntimeException("budget not found!");
                        final Budget budget = optional.get();
                        // blockingGet waits for the spend query inside the map step, so the budget
                        // and its spend reach the subscriber together as one BudgetOutData.
                        double spend = DaoManager2.getInstance().getStatisticsDao()
                                .getSpendMoney(BudgetDetailActivity.this,
                                        user,
                                        user.getUserExtra().getCurBooksType(),
                                        budget.getStartDate(),
                                        budget.getEndDate(),
                                        budget.getBillType())
                                .blockingGet();
                        BudgetOutData budgetData = new BudgetOutData(budget, spend);
                        return budgetData;
                    }
                })
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<BudgetOutData>() {
                    @Override
                    public void accept(BudgetOutData budgetOutData) {
                        if (budgetOutData != null) {
                            // A successful load resets the cursor: the loaded budget becomes both
                            // initial and current, with no newer neighbour. beforeBudget keeps its
                            // old value until loadHistory replaces it.
                            initialBudget = currentBudget = budgetOutData.budget;
                            historyIndex = 0;
                            afterBudget = null;
                            showDateRange(currentBudget.getStartDate(), currentBudget.getEndDate());
                            bindSpendList(budgetOutData);
                            // The history queries use currentBudget's type, start date and bill
                            // type, so they run only after currentBudget is set.
                            loadHistory();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("loadBudget failed ->", throwable);
                    }
                });
    }

    /**
     * Wires the two arrows and the edit button to onClick, and list rows to the bill flow screen
     * for the tapped category.
     */
    private void initViews() {
        rootView = findViewById(R.id.ll_budget_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ViewFinder.findViewCached(rootView, R.id.iv_budget_after).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.iv_budget_before).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.edit_budget).setOnClickListener(this);
        spendList = (ListView) ViewFinder.findViewCached(rootView, R.id.spend_list);
        spendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions include the summary and list headers, so taps on headers are ignored
                // and the rest are shifted back by the header count to index the adapter data.
                // With two headers, position 2 is data item 0.
                int headerCount = spendList.getHeaderViewsCount();
                if(position < headerCount){
                    return;
                }
                IconChartItem item = (IconChartItem) spendAdapter.getAllData().get(position - headerCount);
                int icon = item.getColor();
                // The item's getColor value is formatted with Utility2.formatColorHex and passed
                // as the first id argument, along with the item name and the current budget's date
                // range.
                int billType=icon;
                String booksId=Utility2.formatColorHex(billType);
                Intent intent = FormBillFlowActivity.createStatisticsIntent(BudgetDetailActivity.this,
                        booksId, item.getName(), 3, currentBudget.getStartDate(), currentBudget.getEndDate(), false, false,null);
                startActivity(intent);
            }
        });
    }

    /**
     * Fills the summary inside the given container, which is either the whole screen (nothing
     * spent) or the inflated list header. Views shared by both layouts, such as the edit button
     * and the remaining-days row, are looked up in the activity root instead. Only the budget
     * whose id matches initialBudget shows remaining money, days and the edit button. Any other
     * budget shows its amount and spend in the history fields.
     */
    private void bindSummary(BudgetOutData budgetOutData, ViewGroup rootView) {
        TextView historyBudget, historySpend, alreadySpend, remainMoney;
        View remainDay = ViewFinder.findViewCached(this.rootView, R.id.ll_budget_left_day);
        TextView totalEditBtn = (TextView) ViewFinder.findViewCached(this.rootView, R.id.edit_budget);
        if (isTotalBudget(budgetOutData.budget)) {
            historySpend = (TextView) rootView.findViewById(R.id.total_history_spend);
            historyBudget = (TextView) rootView.findViewById(R.id.total_history_budget);
            alreadySpend = (TextView) rootView.findViewById(R.id.total_already_spend);
            remainMoney = (TextView) rootView.findViewById(R.id.total_remain_money);
        } else {
            historySpend = (TextView) rootView.findViewById(R.id.part_history_spend);
            historyBudget = (TextView) rootView.findViewById(R.id.part_history_budget);
            alreadySpend = (TextView) rootView.findViewById(R.id.part_already_spend);
            remainMoney = (TextView) rootView.findViewById(R.id.part_remain_money);
        }
        TextView type = (TextView) ViewFinder.findViewCached(this.rootView, R.id.budget_type);
        type.setText(budgetTypeTitle(budgetOutData));
        boolean isThisLatest = budgetOutData.budget.getBudgetId()
                .equals(initialBudget.getBudgetId());
        remainDay.setVisibility(isThisLatest ? View.VISIBLE : View.GONE);
        alreadySpend.setVisibility(isThisLatest ? View.VISIBLE : View.GONE);
        remainMoney.setVisibility(isThisLatest ? View.VISIBLE : View.GONE);
        totalEditBtn.setVisibility(isThisLatest ? View.VISIBLE : View.GONE);
        historySpend.setVisibility(isThisLatest ? View.GONE : View.VISIBLE);
        historyBudget.setVisibility(isThisLatest ? View.GONE : View.VISIBLE);
        if (isThisLatest) {
            TextView totalBudget = (TextView) ViewFinder.findViewCached(this.rootView, R.id.total_budget);
            totalBudget.setText(moneyFormat.format(budgetOutData.budget.getBudgetMoney()));
            alreadySpend.setText("已花:" + moneyFormat.format(budgetOutData.spendMoney));
            showRemainDays();
            bindProgress(budgetOutData, rootView);
            bindRemainText(budgetOutData, rootView);
        } else {
            String budget = "预算:" + moneyFormat.format(budgetOutData.budget.getBudgetMoney());
            String spend = "已花:" + moneyFormat.format(budgetOutData.spendMoney);
            historyBudget.setText(budget);
            historySpend.setText(spend);
            bindProgress(budgetOutData, rootView);
        }
    }

    /**
     * Chooses the heading from the total/category split and getType: 0 is weekly, 1 is monthly,
     * and any other value is yearly.
     */
    private String budgetTypeTitle(BudgetOutData budgetOutData) {
        String title;
        if (isTotalBudget(budgetOutData.budget)) {
            if (budgetOutData.budget.getType() == 0) {
                title = "周预算金额";
            } else if (1 == budgetOutData.budget.getType()) {
                title = "月预算金额";
            } else {
                title = "年预算金额";
            }
        } else {
            if (budgetOutData.budget.getType() == 0) {
                title = "分类周预算";
            } else if (1 == budgetOutData.budget.getType()) {
                title = "分类月预算";
            } else {
                title = "分类年预算";
            }
        }
        return title;
    }

    /**
     * Formats both ends as month.day without leading zeros; for example, March 1 to March 31 gives
     * 3.1 ~ 3.31.
     */
    private void showDateRange(Date startDate, Date endDate) {
        TextView dateRangeView = (TextView) ViewFinder.findViewCached(this.rootView, R.id.type_title);
        SimpleDateFormat dateFormat = new SimpleDateFormat("M.d", Locale.CHINA);
        dateRangeView.setText(dateFormat.format(startDate) + " ~ " + dateFormat.format(endDate));
    }

    /**
     * Shows the whole days from today, after Utility2.clearTime is applied to the calendar, to
     * currentBudget's end date, and returns the count for bindRemainText.
     */
    private int showRemainDays() {
        Calendar currentCal = Calendar.getInstance();
        final Date endDate = currentBudget.getEndDate();
        Utility2.clearTime(currentCal);
        final Date currentDay = currentCal.getTime();
        TextView remaindayType = (TextView) ViewFinder.findViewCached(rootView, R.id.remain_day_type);
        remaindayType.setText("距结算日");
        // Integer division truncates, so an end date 3.5 days ahead gives 3 and an end date before
        // today gives a negative count. The end date comes from currentBudget, not from any budget
        // the caller holds.
        int remainDays = (int) ((endDate.getTime() - currentDay.getTime()) / (24 * 3600 * 1000));
        TextView remainDay = (TextView) ViewFinder.findViewCached(rootView, R.id.remain_day);
        remainDay.setText(remainDays + "天");
        return remainDays;
    }

    /**
     * Draws progress for one budget. Total budgets use BudgetProgressView plus a remaining or
     * overspent label. Category budgets use a horizontal bar whose colour comes from the bill
     * types, fetched asynchronously.
     */
    private void bindProgress(final BudgetOutData data, ViewGroup rootView) {
        double budgetMoney = data.budget.getBudgetMoney();
        double spendMoney = data.spendMoney;
        double leftMoney = budgetMoney - spendMoney;
        // Double division: 1200 spent of 3000 gives 0.4. A zero budget gives Infinity, or NaN if
        // spend is also zero, instead of throwing.
        final float ratio = (float) (spendMoney / budgetMoney);
        // The layout choice follows currentBudget, while the amounts come from data.budget.
        if (isTotalBudget(currentBudget)) {
            final BudgetProgressView progressView = (BudgetProgressView) rootView.findViewById(R.id.detail_budget_progress);
            final TextView leftExceedText = (TextView) rootView.findViewById(R.id.left_exceed);
            final TextView leftMoneyText = (TextView) rootView.findViewById(R.id.left_money);
            progressView.setProgress(ratio);
            // Over budget (for example 3000 - 3200 = -200.00) and exactly zero both use white
            // text; only the label differs.
            if (leftMoney < 0) {
                leftMoneyText.setTextColor(Color.WHITE);
                leftExceedText.setTextColor(Color.WHITE);
                leftExceedText.setText("超支");
                leftMoneyText.setText(moneyFormat.format(leftMoney));
            } else if (leftMoney == 0) {
                leftMoneyText.setTextColor(Color.WHITE);
                leftExceedText.setTextColor(Color.WHITE);
                leftExceedText.setText("剩余");
                leftMoneyText.setText(moneyFormat.format(leftMoney));
            } else {
                // Under budget uses the theme's primary text colour, applied only when it is not
                // white; otherwise the text keeps whatever colour it already has.
                int textPrimary = ContextCompat.getColor(this, R.color.text_primary);
                if (textPrimary != Color.WHITE) {
                    leftMoneyText.setTextColor(textPrimary);
                    leftExceedText.setTextColor(textPrimary);
                }
                leftExceedText.setText("剩余");
                leftMoneyText.setText(moneyFormat.format(leftMoney));
            }
        } else {
            final BudgetProgressHView progressView = (BudgetProgressHView) rootView.findViewById(R.id.budget_ratio);
            // The budget's bill types are stored as a comma-separated list, split here into the
            // ids passed to the lookup.
            String bookTypes = data.budget.getBillType();
            User user = JZApp.loadCurrentUser();
            DaoManager2.getInstance().getUserBillTypeService().getUserBillTypes(this, user.getUserId(),
                    user.getBooksType().getBooksId(), bookTypes.split(",")).compose(JZApp.getSingleTransformer()).subscribe(new Consumer<List<UserBillType>>() {
                @Override
                public void accept(List<UserBillType> list) {
                    // Several bill types share the skin's budget colour. Otherwise the first
                    // returned type's own colour is used, through parseColor.
                    if (list.size() > 1) {
                        progressView.setDefaultColor(ContextCompat.getColor(asContext(), R.color.skin_color_detail_budget));
                    } else {
                        progressView.setDefaultColor(parseColor(list.get(0).getColor()));
                    }
                    // The bar takes the raw spend and budget amounts, not the ratio, and then
                    // animates.
                    progressView.setProgress((float) data.spendMoney, (float) data.budget.getBudgetMoney());
                    progressView.animateProgress();
                }
            });
        }
    }

    /**
     * Converts a stored colour string to an int, adding a leading '#' when it is absent, so FF8800
     * becomes #FF8800. Empty or unparseable input falls back to black instead of throwing.
     */
    private int parseColor(String color) {
        int parsedColor = Color.BLACK;
        if (!TextUtils.isEmpty(color)) {
            if (!color.startsWith("#")) color = "#" + color;
            try {
                parsedColor = Color.parseColor(color);
            } catch (Exception ignore) {
            }
        }
        return parsedColor;
    }

    /**
     * Writes the remaining-money hint. At or under budget it shows the daily amount still
     * available; over budget it shows the excess.
     */
    private void bindRemainText(BudgetOutData data, ViewGroup rootView) {
        TextView remainText;
        if (isTotalBudget(data.budget)) {
            remainText = (TextView) rootView.findViewById(R.id.total_remain_money);
        } else {
            remainText = (TextView) rootView.findViewById(R.id.part_remain_money);
        }
        double remain = data.budget.getBudgetMoney() - data.spendMoney;
        SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        // Both span colours read the same skin key, so the two cases use one colour.
        int highlight = skinConfig.getColor("skin_color_text_third");
        int normal = skinConfig.getColor("skin_color_text_third");
        // Adding 1 counts today as a spending day: with 8 days left and 1800 remaining, remainDays
        // is 9 and the hint shows 200.00. The zero check only applies when showRemainDays returns
        // -1.
        int remainDays = showRemainDays() + 1;
        String remainSpend;
        // All three period branches compute the same value.
        if (data.budget.getType() == 0) {
            if (remainDays != 0) {
                remainSpend = moneyFormat.format(remain / remainDays);
            } else {
                remainSpend = moneyFormat.format(remain);
            }
        } else if (1 == data.budget.getType()) {
            if (remainDays != 0) {
                remainSpend = moneyFormat.format(remain / remainDays);
            } else {
                remainSpend = moneyFormat.format(remain);
            }
        } else {
            if (remainDays != 0) {
                remainSpend = moneyFormat.format(remain / remainDays);
            } else {
                remainSpend = moneyFormat.format(remain);
            }
        }
        if (remain >= 0) {
            String days = "距离结算日前,您剩余每天还可花" + remainSpend + "元哦！";
            SpannableString remainSpannable = new SpannableString(days);
            // The span starts at 15, the length of the fixed text before the amount, and covers
            // the amount's characters.
            remainSpannable.setSpan(new ForegroundColorSpan(highlight), 15, 15 + remainSpend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remainText.setText(remainSpannable);
        } else {
            // Math.abs turns -200 into 200.00, so the hint shows a positive excess; its span
            // starts after the 11-character prefix.
            String remainMoney = moneyFormat.format(Math.abs(remain));
            String hint = "亲爱的小主,您已经超支" + remainMoney + "元哦！";
            SpannableString remainSpannable = new SpannableString(hint);
            remainSpannable.setSpan(new ForegroundColorSpan(normal), 11, 11 + remainMoney.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remainText.setText(remainSpannable);
        }
    }

    /**
     * Rebinds the spend area for one budget. With nothing spent, the static summary include for
     * the budget's kind and an empty placeholder replace the list. Otherwise the list is shown
     * with a summary header and a list header, and the per-category items load asynchronously.
     */
    private void bindSpendList(final BudgetOutData data) {

        // Exact comparison with 0: any nonzero spend takes the list branch.
        if (data.spendMoney == 0) {
            if (isTotalBudget(currentBudget)) {
                ViewFinder.findViewCached(rootView, R.id.include_total_budget_spend).setVisibility(View.VISIBLE);
                ViewFinder.findViewCached(rootView, R.id.include_part_budget_spend).setVisibility(View.GONE);
            } else {
                ViewFinder.findViewCached(rootView, R.id.include_part_budget_spend).setVisibility(View.VISIBLE);
                ViewFinder.findViewCached(rootView, R.id.include_total_budget_spend).setVisibility(View.GONE);
            }
            ViewFinder.findViewCached(rootView, R.id.detail_empty_list).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.spend_list).setVisibility(View.GONE);

            // The whole root is passed, so bindSummary finds its fields inside whichever include
            // is visible.
            bindSummary(data, (ViewGroup) rootView);

        } else {
            ViewFinder.findViewCached(rootView, R.id.include_total_budget_spend).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.include_part_budget_spend).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.detail_empty_list).setVisibility(View.GONE);
            spendList = (ListView) ViewFinder.findViewCached(rootView, R.id.spend_list);
            spendList.setVisibility(View.VISIBLE);
            if (isTotalBudget(currentBudget)) {
                // Each header is inflated once and kept in a field, so removeHeaderView below
                // receives the exact instance that was added earlier.
                if (totalBudgetHeader == null) {
                    totalBudgetHeader = LayoutInflater.from(this)
                            .inflate(R.layout.view_total_budget_spend, spendList, false);
                }
            } else {
                if (partBudgetHeader == null) {
                    partBudgetHeader = LayoutInflater.from(this)
                            .inflate(R.layout.view_part_budget_spend, spendList, false);
                }
            }
            if (spendListHeader == null) {
                spendListHeader = LayoutInflater.from(asContext())
                        .inflate(R.layout.view_spend_list_header, spendList, false);
            }

            // Rebinding happens on every reload and navigation step. Removing the headers first
            // stops them from stacking, which would also shift the header count the row click
            // handler subtracts.
            if (spendList.getHeaderViewsCount() > 0) {
                spendList.removeHeaderView(totalBudgetHeader);
                spendList.removeHeaderView(partBudgetHeader);
                spendList.removeHeaderView(spendListHeader);
            }

            if (isTotalBudget(currentBudget)) {
                spendList.addHeaderView(totalBudgetHeader);
                bindSummary(data, (ViewGroup) totalBudgetHeader);
            } else {
                spendList.addHeaderView(partBudgetHeader);
                bindSummary(data, (ViewGroup) partBudgetHeader);
            }
            spendList.addHeaderView(spendListHeader);

            // A fresh adapter on each bind drops the previous budget's rows before the new items
            // arrive.
            spendAdapter = new FundStatisticsAdapter(this);
            spendAdapter.setBudgetMode(true);
            spendList.setAdapter(spendAdapter);

            Budget budget = data.budget;
            User user = JZApp.loadCurrentUser();
            addDisposable(DaoManager2.getInstance()
                    .getStatisticsDao()
                    .getSpendItems(this, user,
                            budget.getStartDate(),
                            budget.getEndDate(), budget.getBillType(), user.getBooksType().getBooksId())
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<List<IconChartItem>>() {
                        @Override
                        public void accept(List<IconChartItem> charges) throws Exception {
                            // An empty result leaves the title and pie as they were, and the list
                            // stays empty with the fresh adapter.
                            if (charges.size() > 0) {
                                bindSpendTitle(data);
                                FormPieView pieView = (FormPieView) findViewById(R.id.spend_detail_pie);
                                // The pie and the adapter each get their own copy of the list.
                                pieView.setData(new ArrayList(charges), true);
                                spendAdapter.updateData(new ArrayList(charges), true);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("setDetailSpend failed ->", throwable);
                            showToastDebounced("统计支出数据失败");
                        }
                    }));
        }
    }

    /**
     * Sets the breakdown heading: a period title for total budgets, or the category names for
     * category budgets once the bill types load.
     */
    private void bindSpendTitle(BudgetOutData data) {
        final TextView title = (TextView) findViewById(R.id.type_spend_detail);
        if (isTotalBudget(currentBudget)) {
            String spendTitle;
            if (data.budget.getType() == 0) {
                spendTitle = "周预算消费明细";
            } else if (1 == data.budget.getType()) {
                spendTitle = "月预算消费明细";
            } else {
                spendTitle = "年预算消费明细";
            }
            title.setText(spendTitle);
        } else {
            String billTypes = data.budget.getBillType();
            User user = JZApp.loadCurrentUser();
            DaoManager2.getInstance().getUserBillTypeService().getUserBillTypes(this, user.getUserId(),
                    user.getBooksType().getBooksId(), billTypes.split(","))
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<List<UserBillType>>() {
                        @Override
                        public void accept(List<UserBillType> userBillTypes) {
                            // Joins up to four names with commas and stops at the fourth (i == 3).
                            // If a comma follows it, more types exist and that trailing comma
                            // becomes 等, so A,B,C,D, becomes A,B,C,D等. Otherwise exactly four
                            // exist and the comma before the last name becomes 和, giving A,B,C和D.
                            // Three or fewer names stay plain, as in A,B,C.
                            StringBuilder typeName = new StringBuilder();
                            for (int i = 0; i < userBillTypes.size(); i++) {
                                typeName.append(userBillTypes.get(i).getName());
                                if (i < userBillTypes.size() - 1) {
                                    typeName.append(",");
                                }
                                if (i == 3) {
                                    if (typeName.charAt(typeName.length() - 1) == ',') {
                                        int start = typeName.lastIndexOf(",");
                                        typeName.replace(start, start + 1, "等");
                                    } else {
                                        int start = typeName.lastIndexOf(",");
                                        typeName.replace(start, start + 1, "和");
                                    }
                                    break;
                                }
                            }
                            title.setText("预算分类:" + typeName.toString());
                        }
                    });
        }
    }

    /**
     * Moves the navigation cursor. Going back increments historyIndex, makes the old current the
     * newer neighbour and takes the next one from budgetHistory. Going forward reverses this,
     * taking the newer neighbour from budgetHistory at historyIndex - 2, or initialBudget once
     * historyIndex is 1. With history [A, B] and initial I: back shows A (after I, before B), back
     * again shows B (after A, before null), and forward shows A with after I.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_budget_after:
                if (afterBudget != null) {
                    --historyIndex;
                    beforeBudget = currentBudget;
                    currentBudget = afterBudget;
                    if (historyIndex > 1) {
                        afterBudget = budgetHistory.get(historyIndex - 2);
                    } else if (historyIndex == 1) {
                        afterBudget = initialBudget;
                    } else {
                        afterBudget = null;
                    }
                    // Only the date range and spend area are refreshed; budgetHistory is kept, so
                    // moving does not query history again.
                    showDateRange(currentBudget.getStartDate(), currentBudget.getEndDate());
                    loadSpendData(currentBudget);
                    updateNavArrows();
                }
                break;
            case R.id.iv_budget_before:
                if (beforeBudget != null) {
                    ++historyIndex;
                    afterBudget = currentBudget;
                    currentBudget = beforeBudget;
                    if (historyIndex < budgetHistory.size()) {
                        beforeBudget = budgetHistory.get(historyIndex);
                    } else {
                        beforeBudget = null;
                    }
                    showDateRange(currentBudget.getStartDate(), currentBudget.getEndDate());
                    loadSpendData(currentBudget);
                    updateNavArrows();
                }
                break;
            case R.id.edit_budget:
                // The edit button is visible only while the initial budget is shown, so
                // currentBudget is that budget here.
                startActivity(AddBudgetActivity.createEditIntent(this, currentBudget.getBudgetId()));
                break;
        }
    }

    /**
     * Fetches the budgets related to currentBudget and replaces budgetHistory with them. Total
     * budgets are queried by start date and type, and category budgets also by bill type. Element
     * 0 becomes beforeBudget, the first step back.
     */
    private void loadHistory() {
        boolean isTotalBudget = isTotalBudget(currentBudget);
        BudgetDao budgetDao = DaoManager2
                .getInstance()
                .getBudgetDao();
        User user = JZApp.loadCurrentUser();
        if (isTotalBudget) {
            addDisposable(budgetDao.queryHistoryTotalBudgets(this, user, currentBudget.getStartDate(), currentBudget.getType())
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<List<Budget>>() {
                        @Override
                        public void accept(List<Budget> budgetList) {
                            // The list is cleared before filling, so a reload replaces the entries
                            // instead of appending to them.
                            if (budgetHistory.size() > 0) budgetHistory.clear();
                            budgetHistory.addAll(budgetList);
                            beforeBudget = budgetList.size() > 0 ? budgetList.get(0) : null;
                            updateNavArrows();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("loadLatestTotalBudget failed ->", throwable);
                        }
                    }));
        } else {
            addDisposable(budgetDao.queryHistoryPartBudgets(this, user, currentBudget.getType(), currentBudget.getStartDate(), currentBudget.getBillType())
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<List<Budget>>() {
                        @Override
                        public void accept(List<Budget> budgetList) {
                            // Same replace-and-seed step as the total-budget branch, for category
                            // history.
                            if (budgetHistory.size() > 0) budgetHistory.clear();
                            budgetHistory.addAll(budgetList);
                            beforeBudget = budgetList.size() > 0 ? budgetList.get(0) : null;
                            updateNavArrows();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("loadLatestPartBudget failed ->", throwable);
                        }
                    }));
        }
    }

    /**
     * Dims and disables each arrow that has no neighbour: a null neighbour gets
     * skin_color_text_second and is not clickable, otherwise skin_color_text_third and clickable.
     */
    private void updateNavArrows() {
        SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        int res1 = skinConfig.getColor("skin_color_text_third");
        int res2 = skinConfig.getColor("skin_color_text_second");
        JZImageView beforeArrow = (JZImageView) ViewFinder.findViewCached(rootView, R.id.iv_budget_before);
        JZImageView afterArrow = (JZImageView) ViewFinder.findViewCached(rootView, R.id.iv_budget_after);
        beforeArrow.setImageColor(beforeBudget == null ? res2 : res1);
        afterArrow.setImageColor(afterBudget == null ? res2 : res1);
        beforeArrow.setClickable(beforeBudget != null);
        afterArrow.setClickable(afterBudget != null);
    }

    /**
     * Recomputes spend for a budget reached by navigation and rebinds it. The Budget object is
     * already in hand, so no lookup by id is done. The books type is a new BooksType built from
     * the user's books id, rather than the user extra's current books type that loadBudget uses.
     */
    private void loadSpendData(Budget budget) {
        final User user = JZApp.loadCurrentUser();
        final BooksType booksType = new BooksType(user.getBooksType().getBooksId());
        addDisposable(Observable.just(budget)
                .map(new Function<Budget, BudgetOutData>() {
                    @Override
                    public BudgetOutData apply(Budget budget) throws Exception {
                        double spend = DaoManager2.getInstance()
                                .getStatisticsDao()
                                .getSpendMoney(BudgetDetailActivity.this, user,
                                        booksType,
                                        budget.getStartDate(),
                                        budget.getEndDate(), budget.getBillType())
                                .blockingGet();
                        BudgetOutData budgetOutData = new BudgetOutData(budget, spend);
                        return budgetOutData;
                    }
                })
                .compose(JZApp.getObservableTransformer())
                .subscribe(new Consumer<BudgetOutData>() {
                    @Override
                    public void accept(BudgetOutData budgetOutData) {
                        bindSpendList(budgetOutData);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("loadBudgetSpendData failed ->", throwable);
                    }
                }));
    }

    /**
     * A budget counts as total only when its bill type equals ALL_BILL_TYPE exactly; any other
     * value, including a list of types, is a category budget.
     */
    private boolean isTotalBudget(Budget budget) {
        return budget.getBillType().equals(ALL_BILL_TYPE);
    }
}
