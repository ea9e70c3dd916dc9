/*
 * Lists the months of a credit card account that still carry an unpaid balance, and lets the user
 * open a repayment screen for one month or the full repayment record. onCreate reads the
 * CreditExtra and FundAccount from the intent, wires the views, then builds a reactive stream that
 * expands the month statistics into single months, fills in each month's amounts, and keeps only
 * months whose rounded balance is below zero. The collected list either fills BillListAdapter or
 * shows the empty hint. The adapter reads the activity's creditExtra to work out each month's
 * billing period and whether its bill date has passed. The page closes itself on any
 * AccountChangeEvent.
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
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.ui.JZImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CreditBillListActivity extends BaseActivity {

    private DataManager dataManager = DataManager.getInstance();
    private BillListAdapter adapter;

    private CreditExtra creditExtra;
    private FundAccount account;

    public static final String CREDIT_EXTRA_KEY = "PARAM_CREDIT_EXTRA";
    public static final String ACCOUNT_KEY = "PARAM_ACCOUNT";

    /**
     * Builds the launch intent; both values are read back by readIntentExtras under the same keys,
     * so they must be Parcelable and non-null for the page to load.
     */
    public static Intent newIntent(Context context, CreditExtra creditExtra, FundAccount fundAccount){
        Intent i = new Intent(context, CreditBillListActivity.class);
        i.putExtra(CREDIT_EXTRA_KEY, creditExtra);
        i.putExtra(ACCOUNT_KEY, fundAccount);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_bill_list);

        // Must run before initViews and loadBills, since both rely on the creditExtra and account
        // fields.
        readIntentExtras(getIntent());
        initViews();
        loadBills();
        // Subscribes to the app event bus; the subscription is passed to addDisposable along with
        // the bill query.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // 账户变更后关闭页面
                if (o instanceof AccountChangeEvent) {
                    finish();
                }
            }
        }));
    }

    private void readIntentExtras(Intent intent){
        creditExtra = intent.getParcelableExtra(CREDIT_EXTRA_KEY);
        account = intent.getParcelableExtra(ACCOUNT_KEY);
        // finish() does not stop onCreate, so initViews and loadBills still run after this;
        // loadBills therefore returns early when creditExtra is null.
        if (creditExtra == null || account == null){
            showToast("数据异常");
            finish();
        }
    }

    private void initViews(){
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ListView billListView = (ListView) findViewById(R.id.bill_list);
        adapter = new BillListAdapter(this);
        billListView.setAdapter(adapter);
        billListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes the adapter's current items, which are the filtered
                // months in stream order.
                MonthTotalData data = adapter.getItems().get(position);
                startActivity(CreditRefundActivity.newIntent(getContext(), data, account, null));
                EventTracker.onEvent(getContext(), "cr_repay_month", "还款--选择还款月份");
            }
        });

        findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(CreditRefundListActivity.newIntent(getContext(), creditExtra, account));
                EventTracker.onEvent(getContext(), "cr_repay_record", "还款-还款记录");
            }
        });
    }

    /**
     * Both branches share the same shape: expand the statistics list into single months, enrich
     * each month through blocking calls, then keep only months that still owe money. Only the
     * bill-date branch also looks up and deducts a recorded repayment.
     */
    private void loadBills(){

        final FormRepository formRepository = dataManager.getFormRepository();
        final RepaymentManager repaymentManager = dataManager.getRepaymentManager();
        final String userId = JZApp.getCurrentUserId();
        final Context context = getContext();

        if (creditExtra == null){
            return;
        }

        Observable<MonthTotalData> stream;

        // A useBillDate value of 1 selects the branch that accounts for repayments; any other
        // value skips repayment lookup.
        if (creditExtra.getUseBillDate() == 1){
            stream = formRepository.getCreditMonthStatistics(context, creditExtra, null).toObservable().flatMap(new Function<List<MonthTotalData>, Observable<MonthTotalData>>() {
                @Override
                public Observable<MonthTotalData> apply(List<MonthTotalData> monthTotalData) throws Exception {
                    return Observable.fromIterable(monthTotalData);
                }
            }).map(new Function<MonthTotalData, MonthTotalData>() {
                @Override
                public MonthTotalData apply(MonthTotalData monthTotalData) throws Exception {
                    // The month label is parsed as year and month to look up that month's
                    // repayment record.
                    Date date = DateUtils.parseDate(monthTotalData.getMonthLabel(), "yyyy-MM");
                    // blockingGet waits for the lookup inside the map step, so each month is
                    // enriched one after another.
                    Result paymentResult = (Result) repaymentManager
                            .getMonthRepayment(context, userId, account.getFundId(), date).blockingGet();
                    CreditRepayment repayment = (CreditRepayment) paymentResult.getValue();
                    // A month without a recorded repayment keeps its repayment unset, and the
                    // filter then leaves its expense untouched.
                    if (repayment != null){
                        monthTotalData.setRepayment(repayment);
                    }
                    // The returned array holds the credit balance at index 0 and the pending
                    // amount at index 1.
                    double[] total = formRepository.getMonthAmounts(context, userId, account
                            , creditExtra, DateUtils.toDate(monthTotalData.getMonthLabel())).blockingGet();
                    monthTotalData.setCreditBalance(total[0]);
                    monthTotalData.setPendingAmount(total[1]);
                    return monthTotalData;
                }
            }).filter(new Predicate<MonthTotalData>() {
                @Override
                public boolean test(MonthTotalData monthTotalData) throws Exception {
                    // This mutates the item itself, so the reduced totalExpense is also what
                    // formatAmount later displays. Example: income 0, pending 0, expense 500,
                    // repayment 200 gives expense 300 and balance -300, so the month is kept.
                    if (monthTotalData.getRepayment() != null){
                        monthTotalData.totalExpense -= monthTotalData.getRepayment().getRepaymentMoney();
                    }
                    // The balance is rounded to two decimals before the sign test, so a tiny
                    // leftover such as -0.001 rounds to zero and the month is dropped.
                    double balance = AppUtils.round(2, monthTotalData.totalIncome
                            + monthTotalData.pendingAmount - monthTotalData.totalExpense);
                    return balance < 0;
                }
            });
        } else {
            stream = formRepository.getCreditMonthStatistics(context, creditExtra, null).toObservable().flatMap(new Function<List<MonthTotalData>, Observable<MonthTotalData>>() {
                @Override
                public Observable<MonthTotalData> apply(List<MonthTotalData> monthTotalData) throws Exception {
                    return Observable.fromIterable(monthTotalData);
                }
            }).map(new Function<MonthTotalData, MonthTotalData>() {
                @Override
                public MonthTotalData apply(MonthTotalData monthTotalData) throws Exception {
                    // Same amount lookup as the bill-date branch, without any repayment deduction.
                    double[] total = formRepository.getMonthAmounts(context, userId, account
                            , creditExtra, DateUtils.toDate(monthTotalData.getMonthLabel()))
                            .blockingGet();
                    monthTotalData.setCreditBalance(total[0]);
                    monthTotalData.setPendingAmount(total[1]);
                    return monthTotalData;
                }
            }).filter(new Predicate<MonthTotalData>() {
                @Override
                public boolean test(MonthTotalData monthTotalData) throws Exception {
                    // Months with a balance of zero or above are settled and are filtered out.
                    double balance = AppUtils.round(2, monthTotalData.totalIncome
                            + monthTotalData.pendingAmount - monthTotalData.totalExpense);
                    return balance < 0;
                }
            });
        }

        // toList gathers every kept month into one list, so the view updates once after the whole
        // stream completes.
        addDisposable(stream.toList()
                .subscribe(new Consumer<List<MonthTotalData>>() {
                    @Override
                    public void accept(List<MonthTotalData> billList) throws Exception {
                        // The empty hint and the list are toggled as a pair so exactly one of them
                        // is visible.
                        if (billList.isEmpty()){
                            findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                            findViewById(R.id.bill_list).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.empty_hint).setVisibility(View.GONE);
                            findViewById(R.id.bill_list).setVisibility(View.VISIBLE);
                            // append false replaces any earlier rows with this result.
                            adapter.setData(billList, false);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the previous list contents stay on screen, and only a log
                        // entry and a toast are produced.
                        logger.d("getCreditMonthStatistics failed->", throwable);
                        showToast("读取数据失败");
                    }
                }));
    }

    /**
     * Static so it holds no hidden outer reference; the explicit activity field gives access to
     * creditExtra and is used as the context for dp conversion.
     */
    private static class BillListAdapter extends BaseListAdapter<MonthTotalData>{

        CreditBillListActivity activity;

        public BillListAdapter(CreditBillListActivity activity) {
            super(activity);
            this.activity = activity;
        }

        /**
         * append false replaces the rows, true adds them after the current ones
         */
        public void setData(List<MonthTotalData> data, boolean append) {
            setItems(data, append);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is passed in and inflates a new one only otherwise.
            if (view == null){
                view = LayoutInflater.from(getContext())
                        .inflate(R.layout.view_credit_bill_list_item, viewGroup, false);
            }

            TextView titleView = (TextView) view.findViewById(R.id.bill_month);
            TextView amountView = (TextView) view.findViewById(R.id.bill_money);
            JZImageView stateIconView = (JZImageView) view.findViewById(R.id.bill_state_icon);
            TextView stateView = (TextView) view.findViewById(R.id.bill_state_desc);

            MonthTotalData data = getItems().get(i);

            titleView.setText(formatTitle(data));
            amountView.setText(formatAmount(data));
            // The icon and label are chosen by whether today is past the month's bill cutoff
            // computed in isOverdue.
            if (isOverdue(data.getMonthLabel())){
                stateIconView.setImageState(new JZImageView.ImageStateBuilder()
                        .setImageName("ic_bill_already_expire")
                        .setColor(AppUtils.getColor(getContext(), R.color.skin_color_text_third)));
                stateView.setText("已出账单待还");
            } else {
                stateIconView.setImageState(new JZImageView.ImageStateBuilder()
                        .setImageName("ic_bill_not_expire")
                        .setColor(AppUtils.getColor(getContext(), R.color.skin_color_text_primary)));
                stateView.setText("未出账单待还");
            }

            return view;
        }

        private SpannableString formatTitle(MonthTotalData data){
            Calendar calendar = Calendar.getInstance();
            DateUtils.resetTime(calendar);
            calendar.setTime(DateUtils.toDate(data.getMonthLabel()));
            // The title keeps a trailing %s placeholder; the period text p is passed separately to
            // createSizeSpan with a 12dp size.
            String title = DateUtils.formatDate(calendar.getTime(), "yyyy年MM月") + "%s";
            String p = " (" + formatPeriod(data.getMonthLabel()) + ")";
            return AppUtils.createSizeSpan(title, p, AppUtils.dpToPx(activity, 12.0F));
        }

        private String formatAmount(MonthTotalData data){
            // Shows the same income plus pending minus expense figure the filter tested, before
            // rounding, so it is negative for every listed month.
            return AppUtils.formatMoney(data.totalIncome + data.pendingAmount - data.totalExpense);
        }

        /** 返回账单周期，格式 MM.dd-MM.dd */
        private String formatPeriod(String monthLabel){
            Date billDate = DateUtils.toDate(monthLabel);
            Calendar c = Calendar.getInstance();
            DateUtils.resetTime(c);
            c.setTime(billDate);
            Calendar d1 = Calendar.getInstance();
            Calendar d2 = Calendar.getInstance();
            // A type of 0 honours the billDateInBill flag; any other type always uses the rule
            // where the period ends the day before the bill date.
            if (activity.creditExtra.getType() == 0){
                d1.setTime(billDate);
                // With the bill day counted in the bill and a bill date on the 10th, the period
                // runs from the 11th of the previous month to the 10th.
                if (activity.creditExtra.getBillDateInBill() == 1){
                    // 开始时间：上个月下一天
                    d1.add(Calendar.MONTH, -1);
                    d1.add(Calendar.DAY_OF_MONTH, 1);
                    d2.setTime(billDate);
                } else {
                    // Without it, the period runs from the 10th of the previous month to the 9th,
                    // for the same bill date.
                    d1.add(Calendar.MONTH, -1);
                    // 结束时间：前一天
                    d2.setTime(billDate);
                    d2.add(Calendar.DAY_OF_MONTH, -1);
                }
            } else {
                d1.setTime(billDate);
                d1.add(Calendar.MONTH, -1);
                d2.setTime(billDate);
                d2.add(Calendar.DAY_OF_MONTH, -1);
            }

            return String.format("%s-%s",DateUtils.formatDate(d1.getTime(), "MM.dd")
                    , DateUtils.formatDate(d2.getTime(), "MM.dd"));
        }

        /** 当前时间是否已过账单日期 */
        private boolean isOverdue(String monthLabel){
            // Both calendars are reset so only whole days are compared.
            Calendar now = Calendar.getInstance();
            DateUtils.resetTime(now);
            Calendar billDate = Calendar.getInstance();
            DateUtils.resetTime(billDate);
            billDate.setTime(DateUtils.toDate(monthLabel));

            // The cutoff is the bill date itself only for type 0 with billDateInBill 1; in every
            // other case it moves one day earlier.
            if (activity.creditExtra.getType() == 0){
                if (activity.creditExtra.getBillDateInBill() == 0){
                    billDate.add(Calendar.DAY_OF_MONTH, -1);
                }
            } else {
                billDate.add(Calendar.DAY_OF_MONTH, -1);
            }

            // after is strict. Example with a bill date on the 10th: the cutoff is the 9th when
            // the bill day is excluded, so the 10th already counts as overdue; when it is included
            // the cutoff is the 10th, so overdue starts on the 11th.
            return now.after(billDate);
        }
    }
}
