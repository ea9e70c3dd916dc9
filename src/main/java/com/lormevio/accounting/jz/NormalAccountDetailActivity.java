/*
 * Shows one fund account's detail screen: income, expense and balance totals, a list of charges
 * grouped by month, and buttons to edit the account, batch-manage its charges or add a record. On
 * create it loads the account by the id in the launching intent. Only after that lookup succeeds
 * does it build the views and call refreshAll, which starts three separate async queries. An
 * event-bus subscription keeps the screen current: most events call refreshAll, some close the
 * screen, and one opens the money-edit dialog. The fundAccount field is shared by all of these
 * paths, and expandedMonths keeps the open month groups across list reloads.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountDetailAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.AmountChangeEvent;
import com.lormevio.accounting.event.LoanChangeEvent;
import com.lormevio.accounting.event.AccountDeletedEvent;
import com.lormevio.accounting.event.ChargeChangedEvent;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.model.BudgetChangedEvent;
import com.lormevio.accounting.event.ChargeChangedEvent2;
import com.lormevio.accounting.event.FixedProductEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.dialog.MoneyEditDialog;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.util.AccountGroupHelper;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.Result;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NormalAccountDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key under which createIntent stores the account id and from which loadFundAccount reads it
     * back.
     */
    public static final String EXTRA_ACCOUNT_ID = "PARAM_ACCOUNT_ID";

    /**
     * The id goes into the intent unchanged, so a null id is passed on to the lookup in
     * loadFundAccount.
     */
    public static Intent createIntent(Context context, String fundId) {
        Intent intent = new Intent(context, NormalAccountDetailActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, fundId);
        return intent;
    }

    private ExpandableListView accountList;
    private AccountDetailAdapter accountAdapter;
    private View rootView;
    private AccountGroupHelper summaryHelper;
    /**
     * Set once in the constructor; updateTotals uses this field, while the other methods call
     * DataManager.getInstance() directly.
     */
    DataManager dataRepository;
    /**
     * Null until loadFundAccount's lookup delivers a result, and the event handler,
     * loadMonthStatistics and updateManageVisibility return early while it is null; an
     * AccountChangeEvent for the same fund id replaces it.
     */
    private FundAccount fundAccount;
    /**
     * Filled with adapter group keys by the expand listener and emptied by the collapse listener;
     * loadMonthStatistics checks month labels against it after refilling the adapter, and being a
     * set it ignores repeated expansions of one group.
     */
    private Set<String> expandedMonths = new HashSet<>();

    public NormalAccountDetailActivity() {
        dataRepository = DataManager.getInstance();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_normal_account_detail);
        // Views are not built here; initViews runs only after the asynchronous account lookup
        // succeeds.
        loadFundAccount(getIntent());

        // Every event type on the bus reaches this consumer, and events that arrive before the
        // account has loaded are dropped by the null check.
        addDisposable(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        if (fundAccount == null) return;

                        if (event instanceof AccountChangeEvent) {
                            AccountChangeEvent changeEvent = ((AccountChangeEvent) event);
                            if (changeEvent.account != null) {
                                // Only changes to this same fund id matter: type 2 closes the
                                // screen, and any other type adopts the new account object,
                                // retitles the toolbar and refreshes. For example, a successful
                                // save in showEditMoneyDialog posts type 1, so this screen
                                // refreshes itself.
                                if (fundAccount.getFundId().equals(changeEvent.account.getFundId())) {
                                    if (changeEvent.type == 2) {
                                        finish();
                                    } else {
                                        fundAccount = changeEvent.account;
                                        setTitle(fundAccount.getAccountName());
                                        refreshAll();
                                    }
                                }
                            } else {
                                // An account change event that carries no account refreshes the
                                // screen whichever account it concerns.
                                refreshAll();
                            }
                        } else if (event instanceof ChargeChangedEvent) {
                            refreshAll();
                        } else if (event instanceof LoanChangeEvent) {
                            LoanOwed loan = ((LoanChangeEvent) event).loanOwed;
                            // A null loan or one whose isEnd is not 1 refreshes instead of
                            // closing.
                            if (loan != null && loan.getIsEnd() == 1) {//如果借贷记录已经结束，则把当前界面关闭
                                finish();
                            } else {
                                refreshAll();
                            }
                        } else if (event instanceof BudgetChangedEvent) {
                            refreshAll();
                        } else if (event instanceof AccountBookChangedEvent) {
                            // Book changes refresh the screen only when the event's refresh flag
                            // is set.
                            if (((AccountBookChangedEvent) event).refresh) {
                                refreshAll();
                            }
                        } else if (event instanceof AccountDeletedEvent) {
                            // Closes on any deletion event, without comparing account ids.
                            finish();
                        } else if (event instanceof FixedProductEvent) {
                            // Whether to close or refresh depends on the product's state, so a
                            // lookup is needed first.
                            checkFixedProduct((FixedProductEvent) event);
                        } else if (event instanceof ChargeChangedEvent2) {
                            refreshAll();
                        } else if (event instanceof AmountChangeEvent) {//资金修改金额
                            // The dialog opens for any amount-change event; the event's account is
                            // not compared with this screen's.
                            showEditMoneyDialog((AmountChangeEvent) event);
                        }
                    }


                }));
    }

    /**
     * Looks up the product named in the event: an ended product (isEnd == 1) closes the screen,
     * while a missing or still-running product refreshes it. A failed lookup is only logged and
     * the screen stays as it is.
     */
    private void checkFixedProduct(FixedProductEvent event) {
        addDisposable(DataManager.getInstance().getFixedFinanceProductService().getFixedFinanceProduct(getContext(), event.productId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Result<FixedFinanceProduct>>() {
                    @Override
                    public void accept(Result<FixedFinanceProduct> result) throws Exception {
                        // An empty Result becomes null, so a missing product falls through to
                        // refreshAll.
                        FixedFinanceProduct product = result.isPresent() ? result.get() : null;
                        if (product != null) {
                            if (product.getIsEnd() == 1) {//如果结束了，则把界面关闭
                                finish();
                                return;
                            }
                        }
                        refreshAll();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("getFixedFinanceProduct failed->", throwable);
                    }
                }));
    }

    /**
     * The dialog is prefilled with event.money, and on confirm the signed difference is saved, not
     * the new value; editing 100 down to 85.5 saves -14.5.
     */
    private void showEditMoneyDialog(final AmountChangeEvent event) {
        final MoneyEditDialog dialog = new MoneyEditDialog(this);
        dialog.setTitleText(String.format("修改%s账单金额", event.name));
        dialog.setMoney(event.money);
        dialog.show();
        dialog.setOnMoneyConfirmListener(new MoneyEditDialog.OnMoneyConfirmListener() {
            @Override
            public void onMoneyConfirm(double value) {
                double changed = AppUtils.round(2, value - event.money);
                // The current time is read before the same calendar is reused for the charge date.
                Calendar calendar = DateUtils.getCalendar();
                Date nowData = calendar.getTime();
                Date chargeDate = event.date;
                calendar.setTime(chargeDate);
                // After this the calendar holds the charge date with its time cleared by
                // DateUtils.clearTime, which is the bound that "now" is compared with.
                DateUtils.clearTime(calendar);

                //如果“现在”的时间在账单时间之前
                Date adjustChargeDate = nowData.before(calendar.getTime()) ? nowData : chargeDate;
                // Uses "now" when it falls before that date (a charge dated tomorrow is saved at
                // today's time), otherwise the original chargeDate with its time. The save targets
                // the current fundAccount and yields a count, and only a positive count posts
                // AccountChangeEvent type 1.
                addDisposable(DataManager.getInstance().getAccountMoneyService().saveFundAccountMoney(getContext(), fundAccount, changed, adjustChargeDate)
                        .compose(JZApp.workerSIOThreadChange())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                // A count of zero or less is shown as a failure and posts nothing.
                                showToast(integer > 0 ? "修改成功" : "修改失败");
                                if (integer > 0) {
                                    JZApp.getEBus().post(new AccountChangeEvent(fundAccount, 1));
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showToast("修改失败");
                                log.d("saveFundAccountMoney failed->", throwable);
                            }
                        }));
            }
        });
    }

    /**
     * The lookup uses the current user id. An empty result or an error shows a toast and closes
     * the screen; success runs initViews before refreshAll, because the refresh callbacks use
     * rootView, accountAdapter, summaryHelper and accountList.
     */
    private void loadFundAccount(Intent intent) {
        final String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccountById(getContext(), JZApp.getCurrentUserId(), accountId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Result<FundAccount>>() {
                    @Override
                    public void accept(Result<FundAccount> result) {
                        // orNull maps an empty Result to null, which the check below treats as a
                        // missing account.
                        fundAccount = result.orNull();
                        if (fundAccount == null) {
                            showToast("账户不存在");
                            finish();
                            return;
                        }
                        initViews();
                        refreshAll();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        log.d("getFundAccountById failed->", throwable);
                        showToast("读取数据失败");
                        finish();
                    }
                }));
    }

    /**
     * Runs once per successful load, wiring the toolbar, the expandable list and its adapter, the
     * summary helper and the button listeners.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) ViewFinder.find(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(fundAccount.getAccountName());
        accountList = (ExpandableListView) ViewFinder.find(rootView, R.id.account_list);
        // The adapter reads expansion state from the list through this callback, not from its own
        // data.
        accountAdapter = new AccountDetailAdapter(this, new AccountDetailAdapter.GroupExpandChecker() {
            @Override
            public boolean isGroupExpanded(int groupPosition) {
                return accountList.isGroupExpanded(groupPosition);
            }
        });
        //为accountAdapter绑定当前账户
        accountAdapter.setFundAccount(fundAccount);
        View listHead = LayoutInflater
                .from(this).inflate(R.layout.normal_account_detail_list_head, accountList, false);
        // The header is added before setAdapter below, an order that older Android list views
        // require.
        accountList.addHeaderView(listHead);
        accountList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Records the group as open, then loads its charges through summaryHelper when
                // none are cached yet, whether the list is null or empty.
                expandedMonths.add(accountAdapter.getGroupKey(groupPosition));
                MonthTotalData monthData = accountAdapter.getMonthData(groupPosition);
                List<ChargeItemData> chargeItems = accountAdapter.getChargeItems(monthData.getMonthLabel());
                // summaryHelper is assigned later in initViews, but expansions only happen after
                // initViews ends, by the user or by loadMonthStatistics, so it is set by then.
                if (chargeItems == null || chargeItems.size() == 0) {
                    summaryHelper.loadMonthData(monthData.getMonthLabel(), null);
                }
            }
        });
        accountList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandedMonths.remove(accountAdapter.getGroupKey(groupPosition));
            }
        });
        accountList.setAdapter(accountAdapter);
        // Built after the adapter is attached, and given the same adapter so it can fill month
        // data into it.
        this.summaryHelper = new AccountGroupHelper(this, fundAccount, accountAdapter);
        // Bound to rootView here; showTotals later rebinds it to whichever view shows the totals.
        summaryHelper.bindView(rootView);

        //为几个按钮添加监听器
        ViewFinder.find(rootView, R.id.account_edit).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_manage).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_account).setOnClickListener(this);
    }

    /**
     * The three queries are started independently, so their results may arrive in any order.
     */
    private void refreshAll() {
        updateTotals();
        updateManageVisibility();
        loadMonthStatistics();
    }

    private void updateTotals() {
        // The second filter is passed as null. Inside map, the balance query is awaited with
        // blockingGet, so one array of [in, out, balance] reaches the subscriber; for example
        // [1200.0, 450.0] with a balance of 750.0 becomes [1200.0, 450.0, 750.0].
        addDisposable(dataRepository.getChargeService().getInOutTotals(this, fundAccount.getFundId(), (String) null)
                .map(new Function<double[], double[]>() {
                    @Override
                    public double[] apply(double[] result) throws Exception {
                        double remain = dataRepository.getChargeService()
                                .getFundBalance(getContext(), JZApp.getCurrentUserId(), fundAccount.getFundId()).blockingGet().doubleValue();
                        return new double[]{result[0], result[1], remain};
                    }
                }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<double[]>() {
                    @Override
                    public void accept(double[] result) throws Exception {
                        showTotals(result[0], result[1], result[2]);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败！");
                        log.d("updateTotalMsg failed!", throwable);
                    }
                }));

    }

    /**
     * Only when all three values are exactly zero does the empty view replace the list and hold
     * the totals; 0, 0, 50 still shows the list. The TextViews are looked up inside the chosen
     * view, so both layouts need the total_money, total_in_money and total_out_money ids.
     */
    private void showTotals(double tinMoney, double toutMoney, double totalMoney) {
        View emptyListBuddy;
        if (tinMoney == 0 && toutMoney == 0 && totalMoney == 0) {
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.account_list).setVisibility(View.GONE);
            emptyListBuddy = ViewFinder.find(rootView, R.id.empty_list);
        } else {
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.account_list).setVisibility(View.VISIBLE);
            emptyListBuddy = accountList;
        }
        // Gives the helper the latest account, which an AccountChangeEvent may have replaced,
        // before rebinding it.
        summaryHelper.setFundAccount(fundAccount);
        summaryHelper.bindView(emptyListBuddy);

        TextView ttotalMoney = (TextView) ViewFinder.find(emptyListBuddy, R.id.total_money);
        TextView tinTotal = (TextView) ViewFinder.find(emptyListBuddy, R.id.total_in_money);
        TextView toutTotal = (TextView) ViewFinder.find(emptyListBuddy, R.id.total_out_money);
        tinTotal.setText(AppUtils.formatMoney(tinMoney));//收入总计
        toutTotal.setText(AppUtils.formatMoney(toutMoney));//支出总计
        ttotalMoney.setText(AppUtils.formatMoney(totalMoney));//余额
    }


    /**
     * Fetches totals for each month, then clears and refills the adapter before restoring group
     * expansion.
     */
    private void loadMonthStatistics() {
        if (fundAccount == null) return;
        addDisposable(DataManager.getInstance().getChargeService()
                .getMonthTotals(NormalAccountDetailActivity.this, this.fundAccount, null)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<MonthTotalData>>() {

                    @Override
                    public void accept(List<MonthTotalData> monthTotalDatas) throws Exception {
                        //重置Adapter中的内容
                        accountAdapter.clear();

                        //重新设置数据
                        accountAdapter.setData(monthTotalDatas);

                        //如果有数据，恢复之前的展开状态，否则展开第一个
                        if (accountAdapter.getGroupCount() > 0) {
                            // Each list index i is used as the group position: the group is
                            // expanded if its month label is in expandedMonths and collapsed
                            // otherwise.
                            if (expandedMonths.size() > 0) {
                                for (int i = 0; i < monthTotalDatas.size(); i++) {
                                    if (expandedMonths.contains(monthTotalDatas.get(i).getMonthLabel())) {
                                        accountList.expandGroup(i);
                                    } else {
                                        accountList.collapseGroup(i);
                                    }
                                }
                            } else {
                                 // With nothing remembered, the first group is opened; this fires
                                 // the expand listener, which records it and loads its charges.
                                 accountList.expandGroup(0);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("读取数据失败");
                        log.d("updateMonthStatistics failed->", throwable);
                    }
                }));
    }

    /**
     * Hides the batch-manage button when the account has zero charges and shows it for any other
     * count.
     */
    private void updateManageVisibility() {
        if (fundAccount == null) return;
        addDisposable(DataManager.getInstance().getChargeService().countCharges(this, JZApp.getCurrentUserId(), fundAccount.getFundId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        ViewFinder.find(rootView, R.id.account_manage)
                                .setVisibility(integer == 0 ? View.GONE : View.VISIBLE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("countCharges failed->", throwable);
                    }
                }));
    }

    /**
     * Every branch uses fundAccount, which is set by the time these listeners exist, because
     * initViews attaches them only after the account loads.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_edit: {
                EventTracker.onEvent(this, "fund_edit", "资金详情-编辑");
                Intent accountIntent = AddNormalAccountActivity.newIntent(getContext(), fundAccount, null);
                startActivity(accountIntent);
                break;
            }
            case R.id.account_manage: {
                EventTracker.onEvent(this, "fund_batch_manage", "资金详情-批量操作");
                Intent intent = FundBatchManageActivity.newIntent(getContext(),
                        fundAccount.getAccountName(), fundAccount.getFundId());
                startActivity(intent);
            }
            // This break sits outside the case braces but still ends the batch-manage case.
            break;
            case R.id.btn_account:
                startActivity(AddRecordActivity.newIntent(this, fundAccount));
                break;
        }
    }
}
