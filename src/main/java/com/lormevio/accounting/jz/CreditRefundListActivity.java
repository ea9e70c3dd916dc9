/*
 * Shows a credit account's repayments grouped by billing month, in an expandable list that opens a
 * repayment's detail screen when tapped. The activity reads a credit profile and a fund account
 * from its launch intent, then loadMonthlyStats turns the monthly totals into one MonthRefundGroup
 * per month that has repayments, together with that month's repayment list, and hands both to
 * RefundListAdapter. The click listeners read the adapter's groups and month-keyed child lists to
 * find the tapped repayment, and openRefundDetail resolves it to a charge before starting
 * CreditRefundActivity. Any AccountChangeEvent on the app event bus closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.exception.ChargeLoadException;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditRefundListActivity extends BaseActivity {

    /**
     * Intent key for the credit profile; newIntent writes it and loadParams reads it back.
     */
    public static final String CREDIT_EXTRA_KEY = "PARAM_CREDIT_EXTRA";

    /**
     * Intent key for the fund account whose fund id scopes every repayment query on this screen.
     */
    public static final String ACCOUNT_KEY = "PARAM_ACCOUNT";

    /**
     * Holds the bill date and type that isStatementIssued uses; it is also the filter for the
     * monthly statistics query.
     */
    private CreditExtra creditExtra;

    private FundAccount account;

    /**
     * Created in initViews and read by both click listeners, so it must exist before any list
     * click arrives.
     */
    private RefundListAdapter adapter;

    DataManager dataManager = DataManager.getInstance();

    /**
     * Builds the only launch intent this screen reads; both values are stored as parcelable extras
     * and are required by loadParams.
     */
    public static Intent newIntent(Context context, CreditExtra extra, FundAccount account) {
        Intent intent = new Intent(context, CreditRefundListActivity.class);
        intent.putExtra(CREDIT_EXTRA_KEY, extra);
        intent.putExtra(ACCOUNT_KEY, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund_list);
        // Parameters are loaded before initViews and loadMonthlyStats because the statistics query
        // and the repayment lookups read creditExtra and account.
        loadParams(getIntent());
        initViews();

        loadMonthlyStats();

        // Any AccountChangeEvent closes this screen rather than refreshing it, so the list is
        // rebuilt the next time it is opened.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof AccountChangeEvent){
                    finish();
                }
            }
        }));
    }

    /**
     * Both extras are required; if either is missing the user sees a toast and finish() is
     * requested.
     */
    private void loadParams(Intent intent) {
        creditExtra = intent.getParcelableExtra(CREDIT_EXTRA_KEY);
        account = intent.getParcelableExtra(ACCOUNT_KEY);
        if (creditExtra == null || account == null) {
            showToast("数据异常");
            finish();
        }
    }

    private void initViews() {
        Toolbar actionBar = findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);

        final ExpandableListView listView = findViewById(R.id.refund_list);
        adapter = new RefundListAdapter(this);
        listView.setAdapter(adapter);
        // Months with several repayments expand normally; a month with a single repayment has no
        // children and opens that repayment directly.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                MonthRefundGroup group = adapter.getGroups().get(groupPosition);
                // A null repayment marks a multi-repayment month, so only then does the arrow
                // turn: 180 degrees, posted 50 ms later, when expanding, and straight back to 0
                // when collapsing.
                if (group.repayment == null) {
                    final ImageView image = v.findViewById(R.id.expand_arrow);
                    //列表展开前
                    if (!listView.isGroupExpanded(groupPosition)) {
                        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                image.animate().rotation(180).setDuration(50).start();
                            }
                        }, 50);
                    } else {
                        image.animate().rotation(0).setDuration(50).start();
                    }
                } else {
                    openRefundDetail(group.repayment);
                    // Returning true consumes the click so the list does not try to expand a group
                    // with zero children.
                    return true;
                }
                // Returning false leaves the expand or collapse to ExpandableListView.
                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                MonthRefundGroup group = adapter.getGroups().get(groupPosition);
                // Children are found by the group's month Date, the same object used as the map
                // key when the data was collected, so the lookup matches the group.
                CreditRepayment repayment = adapter.getChildrenByMonth().get(group.month).get(childPosition);
                openRefundDetail(repayment);
                return true;
            }
        });
    }

    private void openRefundDetail(CreditRepayment repayment) {
        // Resolves the repayment to its linked charge and opens CreditRefundActivity with that
        // charge id and no credit extra.
        addDisposable(dataManager.getCreditRepaymentService().getRepaymentCharge(getContext(), account.getFundId(),
                repayment.getRepaymentId())
                .map(new Function<Result<UserCharge>, UserCharge>() {
                    @Override
                    public UserCharge apply(Result<UserCharge> result) throws Exception {
                        // An empty Result becomes a ChargeLoadException so that it reaches the
                        // error consumer below and shows the same toast as a failed query.
                        if (result.isPresent()) {
                            return result.get();
                        } else {
                            throw new ChargeLoadException();
                        }
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<UserCharge>() {
                    @Override
                    public void accept(UserCharge userCharge) throws Exception {
                        startActivity(CreditRefundActivity.newIntent(getContext(), null,
                                account, userCharge.getChargeId()));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        showToast("读取数据失败");
                        log.d("getRepaymentCharge failed->", t);
                    }
                }));

    }

    /**
     * Builds the list in two stages: a worker chain produces one Pair per statistics month, and an
     * Observer collects the non-null groups and hands them to the adapter only on completion.
     */
    private void loadMonthlyStats() {
        final Context context = getContext();
        final String userId = JZApp.getCurrentUserId();

        // The monthly statistics list is flattened so that each month is processed on its own by
        // the next flatMap.
        dataManager.getCreditService().getCreditMonthStatistics(context, creditExtra, null).toObservable().flatMap(new Function<List<MonthTotalData>, ObservableSource<MonthTotalData>>() {
            @Override
            public ObservableSource<MonthTotalData> apply(List<MonthTotalData> monthTotalDatas) throws Exception {
                return Observable.fromIterable(monthTotalDatas);
            }
        }).flatMap(new Function<MonthTotalData, ObservableSource<Pair<MonthRefundGroup, List<CreditRepayment>>>>() {
            @Override
            public ObservableSource<Pair<MonthRefundGroup, List<CreditRepayment>>> apply(MonthTotalData monthTotalData) throws Exception {
                // The "yyyy-MM" label gives the month used for both repayment queries; the two
                // blockingGet calls run inside the chain, one month at a time.
                Date month = DateUtils.parseDate(monthTotalData.getMonthLabel(), "yyyy-MM");
                //判断整个月有没有已经还款的，如果有扣减到消费里面去
                CreditRepayment desc = dataManager.getCreditRepaymentService()
                        .getMonthRepayment(context, userId, account.getFundId(), month).blockingGet().orNull();
                // Money from the month's repayment record is taken out of that month's expense
                // before the owed amount is computed; this changes the MonthTotalData in place.
                if (desc != null) {
                    monthTotalData.totalExpense -= desc.getRepaymentMoney();
                }
                MonthRefundGroup group = null;
                List<CreditRepayment> list = dataManager.getCreditRepaymentService()
                        .getMonthRepaymentList(context, userId, account.getFundId(), month).blockingGet();
                // The owed amount is the absolute income-minus-expense gap rounded to two places,
                // e.g. income 0 and expense 500 with a 100 repayment record gives |0 - 400| = 400.
                double totalAmount = AppUtils.round(2, Math.abs(monthTotalData.totalIncome - monthTotalData.totalExpense));
                double repayMoney = 0;
                if (list.size() > 0) {
                    group = new MonthRefundGroup();
                    // The state is overwritten on each pass, so the label left is the one set for
                    // the last repayment in list order, tested against the running sum up to it.
                    for (CreditRepayment child : list) {
                        repayMoney += child.getRepaymentMoney();
                        // Both sides are rounded to two places so that float sums such as 150 +
                        // 250 compare equal to 400; with owed 400 the first repayment of 150 gives
                        // partly repaid and the second gives fully repaid, provided each month's
                        // statement has been issued.
                        if (AppUtils.round(2, repayMoney) < totalAmount) {
                            if (!isStatementIssued(child.getRepaymentMonth())) {
                                group.setState("未出账单");
                            } else {
                                group.setState("部分还款");
                            }
                        } else {
                            if (!isStatementIssued(child.getRepaymentMonth())) {
                                group.setState("未出账单");
                            } else {
                                group.setState("全部还清");
                            }
                        }
                    }

                    // Only a one-repayment month stores its repayment; the adapter and the group
                    // click listener rely on null here to mean the month has children.
                    group.setRepayment(list.size() == 1 ? list.get(0) : null);
                    group.setMonth(DateUtils.toDate(monthTotalData.getMonthLabel()));
                    group.setCount(list.size());
                    group.setMoney(repayMoney);

                    // The list is reversed only after the sum and state are worked out, so only
                    // the child display order changes.
                    Collections.reverse(list);
                }
                // A month with no repayments emits a null group with its empty list; the Observer
                // drops it.
                return Observable.just(Pair.create(group, list));
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Observer<Pair<MonthRefundGroup, List<CreditRepayment>>>() {

            // The groups and their child lists build up across onNext calls and reach the adapter
            // together in onComplete.
            List<MonthRefundGroup> groups = new ArrayList<>();

            Map<Date, List<CreditRepayment>> childrenByMonth = new HashMap<>();

            @Override
            public void onSubscribe(Disposable disposable) {
                addDisposable(disposable);
            }

            @Override
            public void onNext(Pair<MonthRefundGroup, List<CreditRepayment>> p) {
                // Only non-null groups are kept, so the map holds one entry per shown month.
                if (p.first != null) {
                    groups.add(p.first);
                    childrenByMonth.put(p.first.month, p.second);
                }
            }

            @Override
            public void onError(Throwable t) {
                // An error ends the stream, so onComplete does not run and the list keeps whatever
                // it showed before.
                showToast("读取数据失败");
                log.d("getCreditMonthStatistics failed->", t);
            }

            @Override
            public void onComplete() {
                // With no months carrying repayments the empty hint replaces the list; otherwise
                // the adapter takes all collected groups at once.
                if (groups.isEmpty()) {
                    findViewById(R.id.empty_hint).setVisibility(View.VISIBLE);
                    findViewById(R.id.refund_list).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.empty_hint).setVisibility(View.GONE);
                    findViewById(R.id.refund_list).setVisibility(View.VISIBLE);
                    adapter.setData(groups, childrenByMonth);
                }

            }
        });
    }

    /**
     * Decides whether the given month's statement is out by comparing today with the bill day of
     * that month moved back one day.
     */
    private boolean isStatementIssued(Date month) {
        Calendar calendar = Calendar.getInstance();
        DateUtils.clearTime(calendar);

        Calendar billCalendar = Calendar.getInstance();
        DateUtils.clearTime(billCalendar);
        billCalendar.setTime(month);
        // The bill day is capped at the month's length, e.g. a bill date of 31 in a 28-day
        // February gives the 28th, and after the shift below the 27th.
        billCalendar.set(Calendar.DAY_OF_MONTH, Math.min(creditExtra.getBillDate(), billCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));

        //出账单时间
        if (creditExtra.getType() == 0 && creditExtra.getBillDateInBill() == 0) {
            billCalendar.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            billCalendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        // Strictly after: on the shifted bill day itself the statement still counts as not issued.
        return calendar.after(billCalendar);
    }


    /**
     * Supplies month rows as groups and, for months with several repayments, each repayment as a
     * child row.
     */
    static class RefundListAdapter extends BaseExpandableListAdapter {

        /**
         * Spaces group ids so that child ids within a group do not collide with each other or with
         * the group id.
         */
        public static final int CHILD_ID_STRIDE = 1000000;

        private List<MonthRefundGroup> groups = new ArrayList<>();

        private Map<Date, List<CreditRepayment>> childrenByMonth = new HashMap<>();

        private CreditRefundListActivity activity;

        public RefundListAdapter(CreditRefundListActivity hostActivity) {
            this.activity = hostActivity;
        }

        /**
         * An empty or null list is ignored; loadMonthlyStats only calls this with at least one
         * group, and otherwise hides the list instead.
         */
        public void setData(List<MonthRefundGroup> datas, Map<Date, List<CreditRepayment>> children) {
            if (datas == null || datas.isEmpty()) {
                return;
            }
            groups.clear();
            childrenByMonth.clear();
            groups.addAll(datas);
            this.childrenByMonth.putAll(children);
            notifyDataSetChanged();
        }

        public List<MonthRefundGroup> getGroups() {
            return groups;
        }

        public Map<Date, List<CreditRepayment>> getChildrenByMonth() {
            return childrenByMonth;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A count of 1 goes with a stored single repayment, so such a month reports no
            // children and the group click opens it instead.
            int count = groups.get(groupPosition).count;
            //只有一条还款的月份不展开
            return count == 1 ? 0 : count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            MonthRefundGroup group = groups.get(groupPosition);
            return childrenByMonth.get(group.month).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // With a stride of 1000000, group 2 gets id 2000000 and its first child gets 2000001.
            return groupPosition * CHILD_ID_STRIDE;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * CHILD_ID_STRIDE + childPosition + 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, so they change whenever the data changes and are
            // declared unstable.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.view_refund_list_group, parent, false);
            }

            MonthRefundGroup group = groups.get(groupPosition);
            JZImageView state = convertView.findViewById(R.id.bill_state);
            TextView title = convertView.findViewById(R.id.bill_month);
            TextView countMemo = convertView.findViewById(R.id.bill_count_memo);
            TextView money = convertView.findViewById(R.id.bill_money);
            TextView date = convertView.findViewById(R.id.bill_date);
            LinearLayout moneyDate = convertView.findViewById(R.id.money_date_layout);
            JZImageView expandArrow = convertView.findViewById(R.id.expand_arrow);
            View bottomLine = convertView.findViewById(R.id.bottom_line);
            // The state text chooses the icon and tint; any state other than not issued or partly
            // repaid gets the fully repaid icon.
            String stateText = group.state;
            if (stateText.equals("未出账单")) {
                state.setImageState(new JZImageView.ImageStateBuilder()
                        .setImageName("ic_bill_not_expire")
                        .setTintColor(AppUtils.getSkinColor(activity, R.color.skin_color_text_primary)));
            } else if (stateText.equals("部分还款")) {
                state.setImageState(new JZImageView.ImageStateBuilder()
                        .setImageName("ic_bill_part_refund")
                        .setTintColor(AppUtils.getSkinColor(activity, R.color.skin_color_text_third)));
            } else {
                state.setImageState(new JZImageView.ImageStateBuilder()
                        .setImageName("ic_bill_all_refund")
                        .setTintColor(AppUtils.getSkinColor(activity, R.color.skin_color_text_second)));
            }
            String monthStr = DateUtils.formatDate(group.month, "yyyy年MM月");
            title.setText(stateText.equals("未出账单") ? monthStr + "未出账单" : monthStr + "已出账单");
            // A null repayment means several repayments, so the row shows the record count and the
            // arrow instead of a memo and a date.
            boolean hasChild = group.repayment == null;
            countMemo.setText(hasChild ? String.format("%s条记录", group.count) : group.repayment.getMemo());
            // A single-repayment row hides the memo line when the memo is empty.
            countMemo.setVisibility(hasChild || !TextUtils.isEmpty(group.repayment.getMemo()) ? View.VISIBLE : View.GONE);

            money.setText(AppUtils.formatMoney(group.money));
            // The money block's right margin is 36 dp when the arrow is shown and 14 dp when it is
            // not.
            if (hasChild) {
                date.setVisibility(View.GONE);
                expandArrow.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.GONE);
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) moneyDate.getLayoutParams();
                p.rightMargin = AppUtils.dip2px(activity, 36);
                moneyDate.setLayoutParams(p);
            } else {
                date.setVisibility(View.VISIBLE);
                expandArrow.setVisibility(View.GONE);
                bottomLine.setVisibility(View.VISIBLE);
                // The date label reads as paid-off date for fully repaid months and repayment date
                // otherwise, formatted from the repayment's apply date.
                date.setText(String.format(stateText.equals("全部还清") ? "还清日期： %s" : "还款日期： %s", DateUtils.formatDefault(group.repayment.getApplyDate())));
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) moneyDate.getLayoutParams();
                p.rightMargin = AppUtils.dip2px(activity, 14);
                moneyDate.setLayoutParams(p);
            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.view_refund_list_child, parent, false);
            }
            // Reads the month's list already reversed in loadMonthlyStats, so the children appear
            // in that reversed order.
            List<CreditRepayment> children = childrenByMonth.get(groups.get(groupPosition).month);
            CreditRepayment repayment = children.get(childPosition);

            TextView date = (TextView) convertView.findViewById(R.id.bill_date);
            TextView money = convertView.findViewById(R.id.bill_money);
            TextView memo = convertView.findViewById(R.id.bill_memo);
            ImageView lineTop = (ImageView) convertView.findViewById(R.id.line_top);
            ImageView lineBottom = (ImageView) convertView.findViewById(R.id.line_bottom);

            date.setText(DateUtils.formatDefault(repayment.getApplyDate()));
            money.setText(AppUtils.formatMoney(repayment.getRepaymentMoney()));
            memo.setText(repayment.getMemo());
            memo.setVisibility(TextUtils.isEmpty(repayment.getMemo()) ? View.GONE : View.VISIBLE);

            // Child rows exist only for months with at least two repayments, so the first and last
            // positions are always different rows and every child gets one of these three line
            // styles.
            if (childPosition == 0) {
                //第一个item的top透明
                lineTop.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
                lineBottom.setBackgroundColor(AppUtils.getSkinColor(activity, R.color.skin_color_text_second));
            } else if (childPosition == children.size() - 1) {
                //最后一个item的bottom透明
                lineTop.setBackgroundColor(AppUtils.getSkinColor(activity, R.color.skin_color_text_second));
                lineBottom.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
            } else {
                //中间的item
                lineTop.setBackgroundColor(AppUtils.getSkinColor(activity, R.color.skin_color_text_second));
                lineBottom.setBackgroundColor(AppUtils.getSkinColor(activity, R.color.skin_color_text_second));
            }


            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Holds one month's row: its state label, its repayment count and summed repayment money, the
     * month Date that keys its child list, and its repayment only when that count is one.
     */
    static class MonthRefundGroup {
        CreditRepayment repayment;
        String state;
        int count;
        double money;
        Date month;

        void setRepayment(CreditRepayment repayment) {
            this.repayment = repayment;
        }

        void setState(String state) {
            this.state = state;
        }

        void setCount(int count) {
            this.count = count;
        }

        void setMoney(double money) {
            this.money = money;
        }

        void setMonth(Date month) {
            this.month = month;
        }
    }


}
