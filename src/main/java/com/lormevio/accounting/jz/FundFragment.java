/*
 * Shows the user's fund accounts in a list with a total balance for the accounts the user picked,
 * and lets the user change that pick in a popup. loadFundAccounts fills fundAccounts, the plain
 * accounts the popup lists. loadFunds fills allFunds, the balance items the list and the total
 * use. updateSelectedFunds maps the saved id string onto allFunds, so it must run after allFunds
 * is set. Events from the settings stream re-run both loads, and createCreditFund works out
 * billing-cycle dates and amounts for the accounts with type name "3" or "16".
 */
package com.lormevio.accounting.jz;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.adapter.FundAccountSelectAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.AccountItem;
import com.lormevio.accounting.data.CreditRepaymentEntry;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.model.AccountChangedEvent;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.FundRefreshEvent;
import com.lormevio.accounting.model.OptionalCode;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.model.TransferEvent;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.OrientationDividerDecoration;
import com.lormevio.accounting.ui.ShadowBubbleDrawable;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FundFragment extends BaseStateFragment implements View.OnClickListener {

    /**
     * Used only to log a failed save of the fund selection when the popup closes.
     */
    private Logger logger = new Logger("FundFragment");
    private RecyclerView accountList;
    private TextView leftMoney;
    private View rootView;

    private FundAccountAdapter accountAdapter;
    private OrientationDividerDecoration itemDecoration;

    /**
     * Starts false, so the total shows as masked until the eye button is pressed; only the
     * money_on_off click flips it.
     */
    private boolean moneyVisible;
    /**
     * Plain account records listed in the selector popup. They are refilled in place by
     * loadFundAccounts, so the field always points to the same list.
     */
    private List<FundAccount> fundAccounts = new LinkedList<>();
    /**
     * Balance items from the last loadFunds result, with repayments already added for type names
     * "3" and "16". Stays null until the first load completes, and findFundById and
     * updateSelectedFunds read it.
     */
    private List<AccountItem> allFunds;
    /**
     * The subset of allFunds whose amounts are summed into the total. It is rebuilt from the saved
     * id string and also edited directly by the popup.
     */
    private List<AccountItem> selectedFunds = new LinkedList<>();
    /**
     * Account id to scroll to once the next loadFunds result arrives. It is set by a
     * FundAccountSelection event at position 0 and cleared after the scroll.
     */
    private String pendingFundId;
    /**
     * Result of the last first-visit check in showGuideIfFirstIn. It stays null until that method
     * runs.
     */
    Boolean showGuide;

    @Override
    int getContentLayoutId() {
        return R.layout.fragment_fund;
    }

    @Override
    void onContentViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        this.rootView = rootView;

        leftMoney = (TextView) rootView.findViewById(R.id.left_money);

        rootView.findViewById(R.id.btn_transform).setOnClickListener(this);
        rootView.findViewById(R.id.money_on_off).setOnClickListener(this);
        rootView.findViewById(R.id.add_account).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.text_left).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.left_money).setOnClickListener(this);

        accountList = (RecyclerView) rootView.findViewById(R.id.account_list);
        // A divider from the active skin takes priority. The bundled drawable is used only when
        // the skin provides none.
        Drawable dividerDrawable = SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_item_divider");
        if (dividerDrawable == null) {
            dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.skin_bg_item_divider);
        }
        itemDecoration = new OrientationDividerDecoration(dividerDrawable);
        accountList.addItemDecoration(itemDecoration);
        accountList.setLayoutManager(new LinearLayoutManager(getContext(), OrientationHelper.VERTICAL, false));
        accountAdapter = new FundAccountAdapter(accountList);
        accountList.setAdapter(accountAdapter);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter content changes.
        accountList.setHasFixedSize(true);

        updateTitlePadding();

        loadFundAccounts();
        loadFunds();
        observeEvents();
    }

    /**
     * Replaces the contents of fundAccounts with the current user's accounts when the DAO emits.
     * Because the list is cleared and refilled in place rather than swapped, code already holding
     * the same reference sees the new contents.
     */
    private void loadFundAccounts() {
        addDisposable(DaoManager2.getInstance().getAccountDao().loadAccounts(getContext(), JZApp.loadCurrentUser())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        if (FundFragment.this.fundAccounts.size() > 0) {
                            FundFragment.this.fundAccounts.clear();
                        }
                        FundFragment.this.fundAccounts.addAll(fundAccounts);
                    }
                }));
    }

    /**
     * Rebuilds selectedFunds from UserExtra.getFundIds and refreshes the total. "all" copies every
     * item of allFunds. An empty string leaves nothing selected, so the total is 0.00. Otherwise
     * the string is split on commas and only ids present in allFunds are kept. For example, "a,x"
     * with only "a" loaded selects just a.
     */
    private void updateSelectedFunds() {
        if (selectedFunds.size() > 0) {
            selectedFunds.clear();
        }

        UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
        String fundIds = userExtra.getFundIds();
        if (!TextUtils.isEmpty(fundIds)) {
            if (TextUtils.equals(fundIds, "all")) {
                selectedFunds.addAll(allFunds);
            } else {
                String[] ids = fundIds.split(",");
                for (String id : ids) {
                    if (findFundById(id) != null) {
                        selectedFunds.add(findFundById(id));
                    }
                }
            }
        }
        updateTotalMoney(selectedFunds);
    }

    /**
     * With a tinted status bar, the title is pushed down by the status bar height so it is not
     * drawn under it; otherwise the padding is reset to zero. Both cases are posted so they run
     * after the view is laid out, and do nothing before rootView exists.
     */
    private void updateTitlePadding() {
        if (rootView != null) {
            final View titleView = ViewFinder.findViewCached(rootView, R.id.fund_title);
            if (((BaseActivity) getActivity()).isStatusBarTinted()) {
                titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setPadding(0, Utility2.getStatusBarHeight(getContext()), 0, 0);
                    }
                });
            } else {
                titleView.post(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setPadding(0, 0, 0, 0);
                    }
                });
            }
        }
    }

    /**
     * Listens to the app-wide settings stream and reloads data when accounts, charges or the user
     * change. Most event types are ignored until rootView exists.
     */
    private void observeEvents() {
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object insertedFund) {
                        if (insertedFund instanceof FundAccountSelection) {
                            if (rootView != null) {
                                // Only a selection at position 0 records the account to scroll to.
                                // The scroll itself happens in loadFunds' result callback.
                                if (((FundAccountSelection) insertedFund).position == 0) {
                                    pendingFundId = ((FundAccountSelection) insertedFund).account.getFundId();
                                }
                                loadFundAccounts();
                                loadFunds();
                            }
                        } else if (insertedFund instanceof ChargeSelection ||
                                insertedFund instanceof FundRefreshEvent) {
                            if (rootView != null) {
                                loadFundAccounts();
                                loadFunds();
                            }
                        } else if (insertedFund instanceof UserEntry) {
                            // A UserEntry reloads data only when its mine flag is set.
                            if (rootView != null && ((UserEntry) insertedFund).mine) {
                                loadFundAccounts();
                                loadFunds();
                            }
                        } else if (insertedFund instanceof ResultCode) {
                            if (rootView != null) {
                                loadFundAccounts();
                                loadFunds();
                            }
                        } else if (insertedFund instanceof OptionalCode) {
                            if (rootView != null) {
                                loadFundAccounts();
                                loadFunds();
                            }
                        } else if (insertedFund instanceof TransferEvent) {
                            // A transfer reloads only the plain account list, not the balances,
                            // and does so even before rootView exists.
                            loadFundAccounts();
                        } else if (insertedFund instanceof AccountChangedEvent) {
                            if (rootView != null) {
                                loadFundAccounts();
                                loadFunds();
                            }
                        } else if (insertedFund instanceof ResultText) {
                            // ResultText reloads both lists with no rootView check.
                            loadFundAccounts();
                            loadFunds();
                        }
                    }
                }));
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        if (rootView != null) {
            final Drawable divider = SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_item_divider");
            if (divider != null) {
                accountList.removeItemDecoration(itemDecoration);
                itemDecoration.setDivider(divider);
                accountList.addItemDecoration(itemDecoration);
                accountList.requestLayout();
            }
            updateTitlePadding();
        }
    }

    /**
     * Loads balances for the current user, adjusts some of them by repayments, and then updates
     * the total, the list, the credit info and the pending scroll, in that order.
     */
    private void loadFunds() {
        final User currentUser = JZApp.loadCurrentUser();

        Flowable<AccountItem> accountItemFlowable;
        // The single list of balances is flattened into one item per account so each one can be
        // adjusted separately below.
        accountItemFlowable = DaoManager2.getInstance().getStatisticsDao().loadFundAccountBalances(getContext().getApplicationContext(), currentUser)
                .toFlowable()
                .flatMap(new Function<List<AccountItem>, Flowable<AccountItem>>() {
                    @Override
                    public Flowable<AccountItem> apply(List<AccountItem> accountItems) {
                        return Flowable.fromIterable(accountItems);
                    }
                });

        addDisposable(accountItemFlowable
                .flatMap(new Function<AccountItem, Flowable<AccountItem>>() {
                    @Override
                    public Flowable<AccountItem> apply(AccountItem accountItem) {
                        // For the two type names, the summed repayments are added to the stored
                        // balance. For example, a balance of -500 with 200 repaid becomes -300.
                        // The blockingGet waits for the sum inside this mapping step.
                        if (accountItem.getTypeName().equals("3") || accountItem.getTypeName().equals("16")) {
                            Double residual = DaoManager2.getInstance().getCreditDao()
                                    .sumRepayments(FundFragment.this.getContext(), currentUser, accountItem.getAccountId())
                                    .blockingGet();
                            accountItem.setAmount(residual + accountItem.getAmount());
                        }
                        return Flowable.just(accountItem);
                    }
                })
                .toList()
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<AccountItem>>() {
                    @Override
                    public void accept(List<AccountItem> accountItems) throws Exception {
                        allFunds = accountItems;
                        // allFunds must be assigned first, because updateSelectedFunds looks ids
                        // up in it.
                        updateSelectedFunds();
                        accountAdapter.setItems(accountItems, false);
                        // Card info arrives later, one entry per matching account, and patches
                        // rows that setItems has already shown.
                        loadCreditInfo(accountItems);

                        // Finds the position of the account recorded by a FundAccountSelection
                        // event and scrolls to it. The id is cleared first, so later reloads do
                        // not scroll again.
                        if (!TextUtils.isEmpty(pendingFundId)) {
                            int index = 0;
                            int size = accountItems.size();
                            for (; index < size; index++) {
                                if (pendingFundId.equals(accountItems.get(index).getAccountId())) {
                                    break;
                                }
                            }
                            pendingFundId = null;
                            accountList.getLayoutManager().scrollToPosition(index);
                        }
                    }
                }));
    }

    /**
     * For each item whose type name is "3" or "16", looks up its CreditExtra and builds a
     * CreditRepaymentEntry with amounts loaded. Accounts with no stored extra give an empty
     * Flowable from createCreditFund and are skipped.
     */
    private void loadCreditInfo(List<AccountItem> accountItems) {
        if (accountItems == null) {
            return;
        }

        addDisposable(
                Flowable.fromIterable(accountItems)
                        .filter(new Predicate<AccountItem>() {
                            @Override
                            public boolean test(AccountItem accountItem) throws Exception {
                                String type = accountItem.getTypeName();
                                return "3".equals(type) || "16".equals(type);
                            }
                        })
                        .flatMap(new Function<AccountItem, Flowable<OptionalValue<CreditExtra>>>() {
                            @Override
                            public Flowable<OptionalValue<CreditExtra>> apply(AccountItem accountItem) {
                                return DaoManager2.getInstance().getCreditExtraDao().queryCreditExtraById(getContext(), accountItem.getAccountId())
                                        .toFlowable();
                            }
                        })
                        .flatMap(new Function<OptionalValue<CreditExtra>, Flowable<CreditRepaymentEntry>>() {
                            @Override
                            public Flowable<CreditRepaymentEntry> apply(OptionalValue<CreditExtra> creditExtraOptional) {
                                return createCreditFund(getContext(), creditExtraOptional.getOrNull(), true);
                            }
                        })
                        .compose(JZApp.getFlowableTransformer())
                        .subscribe(new Consumer<CreditRepaymentEntry>() {
                            @Override
                            public void accept(CreditRepaymentEntry entry) throws Exception {
                                accountAdapter.updateCardInfo(entry);
                            }
                        }));
    }

    /**
     * Builds one CreditRepaymentEntry from the bill day and payment due day in creditExtra,
     * relative to today. It emits that entry and completes, or emits nothing when creditExtra is
     * null. When loadAmount is set and today falls in the current bill, it also queries the
     * account's amount and fee between the billing date and the due date. The query blocks inside
     * subscribe.
     */
    public static Flowable<CreditRepaymentEntry> createCreditFund(Context context, final CreditExtra creditExtra, final boolean loadAmount) {
        if (creditExtra == null) {
            return Flowable.empty();
        } else {
            // The application context is captured so that the deferred subscribe does not hold the
            // caller's context.
            final Context appContext = context.getApplicationContext();
            return Flowable.create(new FlowableOnSubscribe<CreditRepaymentEntry>() {

                @Override
                public void subscribe(FlowableEmitter<CreditRepaymentEntry> emitter) throws Exception {

                    CreditRepaymentEntry entry = new CreditRepaymentEntry(creditExtra);

                    Calendar calendar = Calendar.getInstance();
                    Date now = calendar.getTime();
                    // Days above a month's length are clamped with getActualMaximum below. For
                    // example, a bill day of 31 in April becomes the 30th.
                    int dateOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    int billDate = creditExtra.getBillDate();
                    int paymentDueDate = creditExtra.getPaymentDueDate();

                    Date beginDate;
                    Date endDate;
                    boolean isCurrentBill = false;

                    // Holds a zero-based Calendar month index, so it is stored plus one further
                    // down.
                    int paidPeriods;

                    if (paymentDueDate < billDate) {    //截止日小于账单日，如账单日是25，截止日是5
                        // With bill day 25 and due day 5, on 3 March: the month is stepped back to
                        // read February (paidPeriods 1), then forward again. endDate becomes 5
                        // March and beginDate 25 March, and the entry is marked as the current
                        // bill.
                        if (dateOfMonth < paymentDueDate) {
                            calendar.add(Calendar.MONTH, -1);
                            paidPeriods = calendar.get(Calendar.MONTH);
                            calendar.add(Calendar.MONTH, 1);
                            int daysOfEndMonth = calendar.getActualMaximum(Calendar.DATE);
                            calendar.set(Calendar.DATE, Math.min(daysOfEndMonth, paymentDueDate));
                            endDate = calendar.getTime();
                            calendar.set(Calendar.DATE, Math.min(daysOfEndMonth, billDate));
                            beginDate = calendar.getTime();
                            isCurrentBill = true;
                        } else {
                            // Same days on 26 March: paidPeriods is March (2), both dates move to
                            // April (end 5 April, begin 25 April), and the entry is marked as the
                            // current bill.
                            if (dateOfMonth >= billDate) {
                                paidPeriods = calendar.get(Calendar.MONTH);
                                calendar.add(Calendar.MONTH, 1);
                                calendar.set(Calendar.DATE, Math.min(calendar.getActualMaximum(Calendar.DATE), paymentDueDate));
                                endDate = calendar.getTime();
                                calendar.set(Calendar.DATE, Math.min(calendar.getActualMaximum(Calendar.DATE), billDate));
                                beginDate = calendar.getTime();
                                isCurrentBill = true;
                            } else {
                                // Same days on 10 March: beginDate is 25 March, endDate is 5
                                // April, and the entry is not the current bill.
                                paidPeriods = calendar.get(Calendar.MONTH);
                                calendar.set(Calendar.DATE, Math.min(calendar.getActualMaximum(Calendar.DATE), billDate));
                                beginDate = calendar.getTime();
                                calendar.add(Calendar.MONTH, 1);
                                calendar.set(Calendar.DATE, Math.min(calendar.getActualMaximum(Calendar.DATE), paymentDueDate));
                                endDate = calendar.getTime();
                            }
                        }
                    } else {    //截止日不小于账单日
                        // With bill day 5 and due day 20 on 10 March: endDate is 20 March.
                        // beginDate is set to 5 March and then moved a month on to 5 April. The
                        // entry is the current bill.
                        if (dateOfMonth >= billDate && dateOfMonth <= paymentDueDate) {
                            paidPeriods = calendar.get(Calendar.MONTH);
                            int dateMax = calendar.getActualMaximum(Calendar.DATE);
                            calendar.set(Calendar.DATE, Math.min(dateMax, paymentDueDate));
                            endDate = calendar.getTime();
                            calendar.set(Calendar.DATE, Math.min(dateMax, billDate));
                            calendar.add(Calendar.MONTH, 1);
                            beginDate = calendar.getTime();
                            isCurrentBill = true;
                        } else {
                            // On 3 March with the same days, both dates stay in March (begin 5,
                            // end 20), and the entry is not the current bill.
                            if (dateOfMonth < billDate) {
                                paidPeriods = calendar.get(Calendar.MONTH);
                                int dateMax = calendar.getActualMaximum(Calendar.DATE);
                                calendar.set(Calendar.DATE, Math.min(dateMax, paymentDueDate));
                                endDate = calendar.getTime();
                                calendar.set(Calendar.DATE, Math.min(dateMax, billDate));
                                beginDate = calendar.getTime();
                            } else {
                                // On 25 March the month is advanced first, so paidPeriods reads
                                // April (3). endDate is 20 April and beginDate is 5 April.
                                calendar.add(Calendar.MONTH, 1);
                                int dateMax = calendar.getActualMaximum(Calendar.DATE);
                                calendar.set(Calendar.DATE, Math.min(dateMax, paymentDueDate));
                                paidPeriods = calendar.get(Calendar.MONTH);

                                endDate = calendar.getTime();
                                calendar.set(Calendar.DATE, Math.min(dateMax, billDate));
                                beginDate = calendar.getTime();
                            }
                        }
                    }
                    // Adding one turns the zero-based month index into a month number from 1 to
                    // 12.
                    entry.setPaidPeriods(paidPeriods + 1);
                    // Both counts come from Utility2.daysBetween with today, measured against the
                    // end date and against the begin date.
                    entry.setTotalPeriods(Utility2.daysBetween(endDate, now));
                    entry.setPeriod(Utility2.daysBetween(beginDate, now));
                    entry.setSelected(isCurrentBill);

                    if (loadAmount && isCurrentBill) {
                        Calendar tmpCal = Calendar.getInstance();
                        // tmpCal starts from the first day of this month and its month is replaced
                        // by paidPeriods, stepping back a year when that month is in the previous
                        // year. The day is clamped again for that month.
                        tmpCal.set(Calendar.DATE, 1);
                        // For example, in January (index 0) with paidPeriods 11, the month is
                        // December of the previous year.
                        if (paidPeriods > tmpCal.get(Calendar.MONTH)) {
                            tmpCal.add(Calendar.YEAR, -1);
                        }
                        tmpCal.set(Calendar.MONTH, paidPeriods);
                        int dateMax = tmpCal.getActualMaximum(Calendar.DATE);
                        tmpCal.set(Calendar.DATE, Math.min(dateMax, creditExtra.getBillDate()));
                        Date billingDate = tmpCal.getTime();
                        tmpCal.set(Calendar.DATE, Math.min(dateMax, paymentDueDate));

                        // When the due day comes before the bill day, the due date falls in the
                        // following month. For example, a bill on 25 December is due on 5 January.
                        if (paymentDueDate < billDate) {
                            tmpCal.add(Calendar.MONTH, 1);
                        }
                        Date dueDate = tmpCal.getTime();
                        FundAccount fundAccount = creditExtra.getFundAccount();
                        // The query is expected to return the amount at index 0 and the fee at
                        // index 1 for the period from billingDate to dueDate.
                        double[] sessionSum = DaoManager2.getInstance().getStatisticsDao()
                                .getAccountMoney(appContext, fundAccount.getFundId(), billingDate, dueDate)
                                .blockingGet();
                        entry.setAmount(sessionSum[0]);
                        entry.setFee(sessionSum[1]);
                    }
                    emitter.onNext(entry);
                    emitter.onComplete();
                }

            }, BackpressureStrategy.BUFFER);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_left:
            case R.id.left_money:
                showFundSelector();
                break;
            case R.id.add_account:
                Intent intent = new Intent(getContext(), FundAccountTypeActivity.class);
                startActivity(intent);
                Analytics.trackEvent(JZApp.getAppContext(), "add_fund_account", "添加资金账户");
                break;
            case R.id.money_on_off:
                moneyVisible = !moneyVisible;
                updateTotalMoney(selectedFunds);
                break;
            case R.id.btn_transform:
                Analytics.trackEvent(getContext(), "fund_transform", "资金-转账");
                startActivity(new Intent(getContext(), FundTransferActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Dims the host activity window while the selector popup is open. Passing 1.0f on dismiss
     * restores it. The dim flag is left set.
     */
    public void setWindowAlpha(float alpha) {
        Window mWindow = getActivity().getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.alpha = alpha;
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWindow.setAttributes(lp);
    }

    /**
     * Linear search of allFunds by account id. An empty id, or an id that does not match, gives
     * null.
     */
    private AccountItem findFundById(String fundId) {
        if (!TextUtils.isEmpty(fundId)) {
            for (AccountItem accountItem : allFunds) {
                if (fundId.equals(accountItem.getAccountId())) {
                    return accountItem;
                }
            }
        }
        return null;
    }

    /**
     * Shows the account selector as a popup under the title label, with the window dimmed and the
     * arrow turned. Edits in the popup update selectedFunds at once, but the total and the saved
     * id string are refreshed only when the popup is dismissed.
     */
    private void showFundSelector() {
        Analytics.trackEvent(getContext(), "fund_statistics", "资金-统计资金");
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = layoutInflater.inflate(R.layout.view_fund_sel_window, null);
        final ListView listView = (ListView) popView.findViewById(R.id.fund_list);
        LinearLayout selAll = (LinearLayout) popView.findViewById(R.id.sel_all);
        final ImageView selAllIcon = (ImageView) popView.findViewById(R.id.ic_sel_all);

        // The arrow offset and corner radius are given in dp and converted to pixels for the
        // bubble background.
        int arrowOffset = Utility2.dpToPx(getContext(), 37);
        int bgCorner = Utility2.dpToPx(getContext(), 10);
        popView.setBackgroundDrawable(new ShadowBubbleDrawable(getContext(), arrowOffset, bgCorner));

        final PopupWindow window = new PopupWindow(popView);
        window.setWidth(Utility2.dpToPx(getContext(), 260));
        window.setHeight(Utility2.dpToPx(getContext(), 295));
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        // A transparent background drawable is set together with outside-touchable, so that
        // touches outside the popup close it.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.showAsDropDown(ViewFinder.findViewCached(rootView, R.id.text_left));

        setWindowAlpha(0.4f);

        final JZImageView arrowView = (JZImageView) ViewFinder.findViewCached(rootView, R.id.ic_arrow);
        arrowView.animate().rotation(180).setDuration(50).start();

        final FundAccountSelectAdapter adapter = new FundAccountSelectAdapter(getContext());
        listView.setAdapter(adapter);

        final UserExtra userExtra = JZApp.loadCurrentUser().getUserExtra();
        String fundIds = userExtra.getFundIds();
        // Turns the saved id string into FundAccount objects from fundAccounts: every account for
        // "all", the accounts whose id is listed otherwise, and none for an empty string.
        List<FundAccount> selectedAccounts = new ArrayList<>();
        if (!TextUtils.isEmpty(fundIds)) {
            if (TextUtils.equals(fundIds, "all")) {
                for (FundAccount fundAccount : fundAccounts) {
                    selectedAccounts.add(fundAccount);
                }
            } else {
                String[] ids = fundIds.split(",");
                for (FundAccount account : fundAccounts) {
                    for (String id : ids) {
                        if (account.getFundId().equals(id)) {
                            selectedAccounts.add(account);
                        }
                    }
                }
            }
        }
        adapter.setItems(fundAccounts, false);
        adapter.setAccounts(selectedAccounts);

        // The select-all icon is set to match the initial selection before any click.
        if (adapter.isAllSelected()) {
            selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
        } else {
            selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
        }

        // Toggles between no accounts and every account. selectedFunds is kept in step, and
        // allFunds is copied in when everything is selected.
        selAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.isAllSelected()) {
                    adapter.clearSelection();
                    selectedFunds.clear();
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                } else {
                    adapter.setAccounts(fundAccounts);
                    selectedFunds.clear();
                    selectedFunds.addAll(allFunds);
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageView selIcon = (ImageView) view.findViewById(R.id.ic_sel_fund);
                FundAccount fundAccount = adapter.getItems().get(position);
                AccountItem accountItem = findFundById(fundAccount.getFundId());
                // Flips one row, updating the adapter's selection list, selectedFunds and the row
                // icon together. The select-all icon is then re-checked, so picking the last
                // missing account also marks it.
                if (adapter.isSelected(position)) {
                    selIcon.setImageResource(R.drawable.ic_book_edit_nol);
                    adapter.selectedAccounts.remove(fundAccount);
                    selectedFunds.remove(accountItem);
                } else {
                    selIcon.setImageResource(R.drawable.ic_book_edit_sel);
                    adapter.selectedAccounts.add(fundAccount);
                    selectedFunds.add(accountItem);
                }
                if (adapter.isAllSelected()) {
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_sel);
                } else {
                    selAllIcon.setImageResource(R.drawable.ic_book_edit_nol);
                }
            }
        });

        // Restores the window brightness and turns the arrow back after a 50 ms delay. It then
        // saves the selection.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1.0f);
                JZApp.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        arrowView.animate().rotation(0).setDuration(50).start();
                    }
                }, 50);

                // The selection is stored as "all" when every account is chosen, otherwise as
                // comma-joined ids in the adapter's order. For example, ids a and b give "a,b",
                // and an empty selection gives "".
                if (adapter.isAllSelected()) {
                    userExtra.setFundIds("all");
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < adapter.selectedAccounts.size(); i++) {
                        FundAccount account = adapter.selectedAccounts.get(i);
                        sb.append(account.getFundId());
                        if (i != adapter.selectedAccounts.size() - 1) {
                            sb.append(",");
                        }
                    }
                    userExtra.setFundIds(sb.toString());
                }

                DaoManager2.getInstance().getUserExtraService().saveUserExtra(getContext(), userExtra)
                        .compose(JZApp.getSingleTransformer())
                        .subscribe(new Consumer<Integer>() {
                            @Override
                            public void accept(Integer integer) throws Exception {
                                // The total is refreshed only when the save reports more than zero
                                // changed rows.
                                if (integer > 0) {
                                    updateTotalMoney(selectedFunds);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                logger.d("updateUserExtra failed->", throwable);
                            }
                        });
            }
        });
    }

    /**
     * Shows the sum of the given items formatted with two decimals, or a masked string when the
     * total is hidden. For example, 12.5 and 3 display as "15.50". Null entries, which
     * findFundById returns for ids it does not find, are skipped. The eye icon is kept in step
     * with the state.
     */
    private void updateTotalMoney(List<AccountItem> accountItems) {
        ImageView moneyOnOff = (ImageView) ViewFinder.findViewCached(rootView, R.id.money_on_off);
        if (moneyVisible) {
            double money = 0;
            for (AccountItem accountItem : accountItems) {
                if (accountItem != null) {
                    money += accountItem.getAmount();
                }
            }
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            leftMoney.setText(decimalFormat.format(money));
            moneyOnOff.setImageResource(R.drawable.ic_eye_open);
        } else {
            moneyOnOff.setImageResource(R.drawable.ic_eye_close);
            leftMoney.setText("******");
        }
    }

    /**
     * Shows the fund guide dialog only to a user who is not registered and whose stored flag is
     * still true; a missing flag also counts as true. The flag is saved as false right after the
     * dialog is shown, so later focus changes skip it. Tapping the guide view or touching outside
     * closes it.
     */
    public void showGuideIfFirstIn(){
        showGuide = !JZApp.loadCurrentUser().isUserRegistered() && Utility2.getBooleanOrTrue(getActivity(), "mIsFirstIn_1.3");
        if (showGuide){
            final Dialog dialog = new Dialog(getActivity(), R.style.dialog_fullscreen);
            dialog.setContentView(R.layout.guide_fund);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            Utility2.saveBoolean(getActivity(), "mIsFirstIn_1.3", false);
            dialog.findViewById(R.id.fund_guide).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    public void setHasFocus(boolean hasFocus) {
        super.setHasFocus(hasFocus);
        // The pager may focus the tab before the fragment is attached (MainActivity opened on
        // this tab); the guide then waits for the next focus.
        if (hasFocus && getActivity() != null)
            showGuideIfFirstIn();
    }
}
