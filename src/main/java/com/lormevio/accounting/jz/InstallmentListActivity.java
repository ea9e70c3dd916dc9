/*
 * Lists credit-account bill months that are past their bill date, have no recorded repayment and
 * still show an amount owed; tapping a month opens InstallmentActivity for it. onCreate reads a
 * CreditExtra and FundAccount from the launch intent, builds the list, and starts a reactive chain
 * that fetches month statistics, adjusts each month with extra amounts, filters the months and
 * hands the survivors to the adapter. The nested adapter reads the activity's account and
 * creditExtra fields to render each row's month title, billing period and amount. Any
 * AccountChangeEvent on the app event bus closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.service.FormRepository;
import com.lormevio.accounting.service.RepaymentManager;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.ui.JZImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InstallmentListActivity extends BaseActivity {

    /**
     * Intent extra keys; newIntent writes both values and readIntentExtras reads them back with
     * getParcelableExtra.
     */
    public static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";
    public static final String EXTRA_CREDIT_EXTRA = "PARAM_CREDIT_EXTRA";

    /**
     * Both are set once in readIntentExtras and then read by loadStatistics, isBillDue, the item
     * click handler and the adapter's formatters.
     */
    private CreditExtra creditExtra;
    private FundAccount account;

    private DataManager dataManager = DataManager.getInstance();
    private InstallmentListAdapter adapter;

    public static Intent newIntent(Context context, CreditExtra extra, FundAccount account) {
        Intent intent = new Intent(context, InstallmentListActivity.class);
        intent.putExtra(EXTRA_CREDIT_EXTRA, extra);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment_list);
        // Extras must be read before initViews and loadStatistics, because the click handler and
        // the statistics chain both use account and creditExtra.
        readIntentExtras(getIntent());
        initViews();
        loadStatistics();

        // The screen is closed rather than reloaded when an account changes, since every listed
        // month was computed for the account passed in the intent.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object object) throws Exception {
                if (object instanceof AccountChangeEvent) {
                    finish();
                }
            }
        }));
    }

    private void readIntentExtras(Intent intent) {
        creditExtra = intent.getParcelableExtra(EXTRA_CREDIT_EXTRA);
        account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        // Either extra missing shows a toast and requests finish().
        if (creditExtra == null || account == null) {
            showToast("数据异常");
            finish();
        }
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ListView listView = (ListView) findViewById(R.id.installment_list);
        adapter = new InstallmentListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into the adapter's item list, which holds only the
                // months that passed the filter in loadStatistics.
                MonthTotalData item = adapter.getItems().get(position);
                startActivity(InstallmentActivity.newIntent(getActivityContext(), item, account, null));
            }
        });
    }

    private void loadStatistics() {
        final Context context = getActivityContext();
        final String userId = JZApp.getCurrentUserId();
        final FormRepository repository = dataManager.getFormRepository();
        final RepaymentManager repaymentManager = dataManager.getRepaymentManager();
        // The month statistics are converted to an Observable and flattened so map and filter
        // below see one MonthTotalData at a time, then toList gathers the survivors again.
        addDisposable(repository.getCreditMonthStatistics(context, creditExtra, null)
                .toObservable()
                .flatMap(new Function<List<MonthTotalData>, ObservableSource<MonthTotalData>>() {

                    @Override
                    public ObservableSource<MonthTotalData> apply(List<MonthTotalData> totalData) throws Exception {
                        return Observable.fromIterable(totalData);
                    }
                })
                .map(new Function<MonthTotalData, MonthTotalData>() {
                    @Override
                    public MonthTotalData apply(MonthTotalData item) throws Exception {
                        // blockingGet waits for the month's three amounts: index 0 becomes the
                        // credit balance, index 1 the pending amount, and index 2 is subtracted
                        // from totalExpense, changing the item in place.
                        double[] monthStats = repository.getCreditMonthAmounts(context, userId, account,
                                creditExtra, DateUtils.parseDate(item.getMonthLabel())).blockingGet();
                        item.setCreditBalance(monthStats[0]);
                        item.setPendingAmount(monthStats[1]);
                        item.totalExpense -= monthStats[2];
                        return item;
                    }
                }).filter(new Predicate<MonthTotalData>() {
                    @Override
                    public boolean test(MonthTotalData item) throws Exception {
                        // The same month label is parsed here with an explicit yyyy-MM pattern to
                        // get the start of the month for the repayment lookup.
                        Date monthStart = DateUtils.parseDateWithPattern(item.getMonthLabel(), "yyyy-MM");
                        // A null repayment after unwrapping means no repayment is recorded for
                        // this fund in that month.
                        CreditRepayment repayment = repaymentManager.getMonthRepayment(context, userId, account.getFundId(), monthStart).blockingGet().get();
                        // A month is kept only when all three checks pass; the balance is income
                        // plus pending minus expense, rounded to 2 places. Example: income 100,
                        // pending 50, expense 300 gives -150.00 and the month stays; with expense
                        // 150 the result is 0.00, which is not below zero, so the month is
                        // dropped.
                        return repayment == null//未还款
                                && isBillDue(item.getMonthLabel())//已过账单日
                                && AppUtils.round(2, item.totalIncome + item.pendingAmount - item.totalExpense) < 0.0;
                    }
                }).toList()
                .compose(JZApp.<List<MonthTotalData>>workerSThreadChange())
                .subscribe(new Consumer<List<MonthTotalData>>() {
                    @Override
                    public void accept(List<MonthTotalData> items) throws Exception {
                        // An empty result swaps the list for the empty hint; otherwise the list is
                        // shown again and its items replaced.
                        if (items.isEmpty()) {
                            findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                            findViewById(R.id.installment_list).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.empty_hint).setVisibility(View.GONE);
                            findViewById(R.id.installment_list).setVisibility(View.VISIBLE);
                            adapter.setItems(items, false);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error in the chain, including a failed blockingGet in map or filter,
                        // drops the whole list and leaves only a toast.
                        log.d("getCreditMonthStatistics failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * Returns true when today, with its time cleared, is strictly after the bill date taken from
     * the label. The date is moved back one day for every account except parent fund id "3"
     * accounts whose getBillDateInBill() is nonzero. Example: with a bill on the 10th, shifting to
     * the 9th makes the 10th itself count as due, while the unshifted case counts as due only
     * after the 10th.
     */
    private boolean isBillDue(String billMonth) {
        Calendar now = Calendar.getInstance();
        DateUtils.clearTime(now);

        Calendar target = Calendar.getInstance();
        DateUtils.clearTime(target);
        // setTime replaces the whole instant, so the target's time of day is whatever parseDate
        // returns.
        target.setTime(DateUtils.parseDate(billMonth));

        //调整账期
        if (account.getParent().getFundId().equals("3")) {
            if (creditExtra.getBillDateInBill() == 0) {
                target.add(Calendar.DATE, -1);
            }
        } else {
            target.add(Calendar.DATE, -1);
        }
        // after() is strict, so a target equal to today is not yet due.
        return now.after(target);
    }

    /**
     * Holds the activity so the formatters can read its account and creditExtra fields.
     */
    static class InstallmentListAdapter extends BaseListAdapter<MonthTotalData> {

        InstallmentListActivity activity;

        public InstallmentListAdapter(InstallmentListActivity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A layout is inflated only when no recycled row is passed in; the child views are
            // looked up again on every call.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.view_credit_installment_list_item, viewGroup, false);
            }
            TextView monthView = (TextView) view.findViewById(R.id.bill_month);
            TextView moneyView = (TextView) view.findViewById(R.id.bill_money);
            JZImageView stateIcon = (JZImageView) view.findViewById(R.id.bill_state_icon);
            TextView stateDesc = (TextView) view.findViewById(R.id.bill_state_desc);

            MonthTotalData monthTotalData = getItems().get(i);

            monthView.setText(formatMonthTitle(monthTotalData));
            moneyView.setText(formatAmount(monthTotalData));

            // Every row gets the same icon and status text because only unpaid, overdue months
            // reach this adapter.
            stateIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .setImageName("ic_bill_already_expire")
                    .setColor(AppUtils.getSkinColor(getContext(), R.color.skin_color_text_third)));

            stateDesc.setText("已出账单待还");
            return view;
        }


        /**
         * The title reads year and month, followed by the billing period in parentheses at 12dp
         * converted to pixels; the "%s" in the title is passed to formatWithSizeSpan together with
         * that tip and size.
         */
        private SpannableString formatMonthTitle(MonthTotalData month) {
            Calendar calendar = Calendar.getInstance();
            DateUtils.clearTime(calendar);
            calendar.setTime(DateUtils.parseDate(month.getMonthLabel()));

            String title = DateUtils.formatDate(calendar.getTime(), "yyyy年MM月");
            String tip = " (" + formatBillPeriod(month.getMonthLabel()) + ")";
            int tipSize = AppUtils.dip2px(activity, 12);
            return AppUtils.formatWithSizeSpan(title + "%s", tip, tipSize);
        }


        /**
         * Uses the same expression as the filter, without rounding, so listed rows show a negative
         * amount.
         */
        private String formatAmount(MonthTotalData month) {
            return AppUtils.formatMoney(month.totalIncome + month.pendingAmount - month.totalExpense);
        }

        /**
         * Builds the "MM.dd-MM.dd" billing period ending at the bill date. For parent fund ids "3"
         * and "23" with getBillDateInBill() equal to 1, the period runs from one month plus one
         * day before the bill date through the bill date; in every other case it runs from one
         * month before through the day before. Example with a bill on the 10th: the first case
         * gives the 11th of the previous month to the 10th, the others give the 10th of the
         * previous month to the 9th.
         */
        private String formatBillPeriod(String month) {
            Date billDate = DateUtils.parseDate(month);
            Calendar billDateCal = Calendar.getInstance();
            DateUtils.clearTime(billDateCal);
            billDateCal.setTime(billDate);

            Calendar from = Calendar.getInstance();
            // to starts as the current time but every branch overwrites it; only month and day are
            // formatted, so neither calendar needs its time cleared.
            Calendar to = Calendar.getInstance();
            String activityTypeId = activity.account.getParent().getFundId();
            if (activityTypeId.equals("3") || activityTypeId.equals("23")) {
                from.setTime(billDate);
                int billDateInMonth = activity.creditExtra.getBillDateInBill();
                if (billDateInMonth == 1) {
                    from.add(Calendar.MONTH, -1);
                    from.add(Calendar.DATE, 1);
                    to.setTime(billDate);
                } else {
                    from.add(Calendar.MONTH, -1);
                    to.setTime(billDate);
                    to.add(Calendar.DATE, -1);
                }
            } else {
                from.setTime(billDate);
                from.add(Calendar.MONTH, -1);
                to.setTime(billDate);
                to.add(Calendar.DATE, -1);
            }
            String tip = String.format("%s-%s",
                    DateUtils.formatDate(from.getTime(), "MM.dd"),
                    DateUtils.formatDate(to.getTime(), "MM.dd"));
            return tip;
        }
    }

}
