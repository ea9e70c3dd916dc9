/*
 * Shows one fund account's detail screen: a header with totals, a list of bill summaries grouped
 * by date, and the charges in each group. showAccount starts each refresh. It redraws the header,
 * then for credit accounts loads the CreditExtra and bill-date filter before loadDetails, which
 * loads totals and the group list. Expanding a group calls loadGroupCharges, whose results pass
 * through bindChargeGroups and then the four label loaders (transfer, loan, fixed product, credit)
 * into the shared FundAccountDetailAdapter. The fields fundAccount, extra, the two totals and
 * expandedGroupIds are shared by these steps. Events from the JZApp.getSettings() stream either
 * redraw the screen or close it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.Flowable;
import io.reactivex.FlowableSubscriber;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.CreditRepaymentDao;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.StatisticsDao;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.model.FundRefreshEvent;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.model.AccountChangedEvent;
import com.lormevio.accounting.dialog.BaseBottomSheetDialog;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.CreditRepaymentEntry;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.data.ChargeLoan;
import com.lormevio.accounting.data.ChargeRepayment;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Analytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FundAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the fund id. onCreate reads it only on a fresh start; a restored
     * instance uses the parcel saved under "mAccount".
     */
    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    /**
     * Root of the content layout. Every ViewFinder.findViewCached lookup here searches under it,
     * so initViews must set it before any header or list update.
     */
    private View rootView;

    /**
     * Single adapter for the expandable list. The loaders each fill one part of it: groups, day
     * items, product and loan entries, and the label maps.
     */
    private FundAccountDetailAdapter accountAdapter;
    /**
     * Account being shown. Set by showAccount and swapped by FundAccountSelection events. Most
     * loaders do nothing while it is null, and isCreditAccount dereferences it without a check.
     */
    private FundAccount fundAccount;
    /**
     * Credit settings for a credit account, or null when none are stored or the account is not
     * credit. loadCreditExtra sets it, and it decides the bill-date branch in loadBillList and
     * loadGroupCharges.
     */
    private CreditExtra extra;

    //总收入
    private double totalIncome;
    //总支出
    private double totalExpense;
    //信用卡模式下的头部合计
    private View totalHeaderView;

    /**
     * View-type codes that bindChargeGroups writes into each ChargeItemData through setViewType.
     * The adapter receives the items already tagged.
     */
    public static final int CHARGE_TYPE_PLAIN = 0;
    public static final int CHARGE_TYPE_PLAIN_SETTLED = 1;
    public static final int CHARGE_TYPE_LOAN = 2;
    public static final int CHARGE_TYPE_CREDIT = 3;
    public static final int CHARGE_TYPE_LOAN_SETTLED = 4;
    public static final int CHARGE_TYPE_LOAN_ADD_ON = 5;
    public static final int CHARGE_TYPE_LOAN_CHANGE = 6;
    public static final int CHARGE_TYPE_FIXED = 7;
    public static final int CHARGE_TYPE_CREDIT_FEE = 8;
    public static final int CHARGE_TYPE_CREDIT_CHANGE = 9;

    /**
     * View-type codes written for source-type-7 items whose bill id is "17" and "20".
     */
    public static final int CHARGE_TYPE_FIXED_ADD_ON = 10;
    public static final int CHARGE_TYPE_FIXED_REDEEM = 11;

    /**
     * Written for source-type-7 items with bill id "15".
     */
    public static final int CHARGE_TYPE_CREDIT_INSTALLMENT = 12;

    /**
     * Written for source-type-7 items with bill id "16".
     */
    public static final int CHARGE_TYPE_CREDIT_REFUND = 13;

    /**
     * Hex colour strings. They go into the colour map each loader hands to the adapter, keyed by
     * charge id. COLOR_BLUE_ALT holds the same value as COLOR_BLUE.
     */
    public static final String COLOR_BLUE = "#5a98de";

    public static final String COLOR_GREEN = "#32c68c";

    public static final String COLOR_PINK = "#f1658c";

    public static final String COLOR_BLUE_LIGHT = "#4ab0e5";

    public static final String COLOR_BLUE_ALT = "#5a98de";

    /**
     * Drawable resource names that the loan loader puts in its icon map. They are used only as
     * values of that map.
     */
    public static final String ICON_LOAN_RECEIVE = "ic_lo_shoukuan";
    public static final String ICON_LOAN_BORROW_OUT = "ic_lo_jiechukuan";
    public static final String ICON_LOAN_DEBT = "ic_lo_qiankuan";
    public static final String ICON_LOAN_REPAY = "ic_lo_huankuan";
    public static final String ICON_LOAN_INTEREST = "ic_lo_lixi";
    public static final String ICON_LOAN_ADD_ON = "ic_lo_zhuijia";
    public static final String ICON_LOAN_CHANGE = "ic_lo_biangeng";

    /**
     * Drawable resource names that the fixed-product loader puts in its icon map, chosen by bill
     * id.
     */
    public static final String ICON_FFP_PRINCIPAL = "ic_ffp_benjin";
    public static final String ICON_FFP_REDEEM = "ic_ffp_shuhui";
    public static final String ICON_FFP_INTEREST = "ic_ffp_lixi";
    public static final String ICON_FFP_FEE = "ic_ffp_shouxufei";
    public static final String ICON_FFP_ADD_ON = "ic_ffp_zhuijia";
    public static final String ICON_FFP_SETTLE = "ic_ffp_jiesuan";

    /**
     * Parses the yyyy-MM-dd summary dates in loadBillList, both when pairing repayments with
     * months and when querying bill-period money.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    //已展开的分组ID列表
    private Set<String> expandedGroupIds = new HashSet<>();

    /**
     * Builds the only launch intent this screen reads. accountId becomes the fund id that onCreate
     * looks up for the current user.
     */
    public static Intent createIntent(Context context, String accountId) {
        Intent intent = new Intent(context, FundAccountDetailActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, accountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because initViews looks up rootView and the
        // list through findViewById.
        setContentView(R.layout.activity_fund_account_detail);
        initViews();

        // Read before the branch but used only on a fresh start. A restored instance ignores the
        // extra.
        String accountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);

        // On a fresh start the account comes from the DAO. On restore, onSaveInstanceState has
        // already parcelled the last shown account under "mAccount".
        if (savedInstanceState == null) {
            // The Single yields an OptionalValue. The map turns an empty result into
            // DataNotFoundException, so a missing account goes to the error consumer rather than
            // reaching showAccount as null.
            addDisposable(DaoManager2.getInstance().getAccountDao().getFundAccount(asContext(),
                    JZApp.loadCurrentUser(), accountId)
                    .map(new Function<OptionalValue<FundAccount>, FundAccount>() {
                        @Override
                        public FundAccount apply(OptionalValue<FundAccount> result)
                                throws Exception {

                            if (!result.isPresent()) {
                                throw new DataNotFoundException();
                            }
                            return result.get();
                        }
                    })
                    .compose(JZApp.<FundAccount>getSingleTransformer())
                    .subscribe(new Consumer<FundAccount>() {
                        @Override
                        public void accept(FundAccount result) {
                            showAccount(result);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // A failed lookup, including the DataNotFoundException above, toasts
                            // "读取数据失败" and closes the screen, since there is nothing to show.
                            logger.d("getFundAccountById failed->", throwable);
                            showToastDebounced("读取数据失败");
                            finish();
                        }
                    })
            );

        } else {
            // If the parcel is missing this passes null, and showAccount then logs and finishes.
            showAccount((FundAccount) savedInstanceState.getParcelable("mAccount"));
        }

        // Listens to the app-wide event stream for the life of the activity, held through
        // addDisposable. Each event type either redraws from fundAccount or closes the screen.
        addDisposable(JZApp.getSettings()
                .toFlowable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        // Events that arrive before the first account has loaded are dropped. The
                        // initial load draws everything anyway.
                        if (fundAccount != null) {

                            // A selection with an account applies only when its fund id matches
                            // the one shown. changeType 2 closes the screen; any other value
                            // replaces fundAccount with the event's copy and redraws. A selection
                            // with a null account just redraws the current account.
                            if (o instanceof FundAccountSelection) {
                                FundAccountSelection selection = (FundAccountSelection) o;
                                if (selection.account != null) {
                                    if (fundAccount.getFundId().equals(selection.account.getFundId())) {
                                        if (selection.changeType == 2) {
                                            finish();
                                        } else {
                                            fundAccount = selection.account;
                                            showAccount(fundAccount);
                                        }
                                    }
                                } else {
                                    showAccount(fundAccount);
                                }
                            } else if (o instanceof ChargeSelection) {
                                // Charge changes and FundRefreshEvent both redraw the whole
                                // account: header, totals, groups and the bill-date filter.
                                showAccount(fundAccount);
                            } else if (o instanceof ResultCode) {
                                // For a ResultCode the loan named by loanId is read first. The
                                // screen closes only when that loan exists with isEnd equal to 1;
                                // a missing loan or any other isEnd value leads to a redraw.
                                ResultCode resultCode = (ResultCode) o;
                                // 该借款结清则不进行显示，直接finish()掉当前页面
                                DaoManager2.getInstance()
                                        .getLoanOwedDao()
                                        .getLoanOwedById(asContext(), resultCode.loanId)
                                        .compose(JZApp.<OptionalValue<LoanOwed>>getSingleTransformer())
                                        .subscribe(new Consumer<OptionalValue<LoanOwed>>() {
                                            @Override
                                            public void accept(OptionalValue<LoanOwed> optional)
                                                    throws Exception {
                                                LoanOwed owed = null;

                                                if (optional.isPresent()) {
                                                    owed = optional.get();
                                                }

                                                if (owed == null || owed.getIsEnd() != 1) {
                                                    showAccount(fundAccount);
                                                } else {
                                                    finish();
                                                }
                                            }
                                        });
                            } else if (o instanceof FundRefreshEvent) {
                                showAccount(fundAccount);
                            } else if (o instanceof UserEntry) {
                                UserEntry entry = (UserEntry) o;
                                // A UserEntry redraws only when its refresh flag is set. Otherwise
                                // it is ignored.
                                if (entry.refresh) {
                                    showAccount(fundAccount);
                                }
                            } else if (o instanceof AccountChangedEvent) {
                                // AccountChangedEvent always closes this screen, whatever account
                                // it concerns.
                                finish();
                            } else if (o instanceof ResultText) {
                                // The ResultText case mirrors the loan case for fixed-finance
                                // products: close when the product exists with isEnd equal to 1,
                                // otherwise redraw.
                                ResultText resultText = (ResultText) o;
                                DaoManager2.getInstance().getFixedFinanceProductDao()
                                        .getFixedFinanceProduct(asContext(), resultText.productId)
                                        .compose(JZApp.<OptionalValue<FixedFinanceProduct>>getSingleTransformer())
                                        .subscribe(new Consumer<OptionalValue<FixedFinanceProduct>>() {
                                            @Override
                                            public void accept(OptionalValue<FixedFinanceProduct> optionalValue) throws Exception {
                                                FixedFinanceProduct ffp = null;
                                                if (optionalValue.isPresent()) {
                                                    ffp = optionalValue.get();
                                                }

                                                if (ffp != null && ffp.getIsEnd() == 1) {
                                                    finish();
                                                } else {
                                                    showAccount(fundAccount);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }));
    }

    /**
     * Entry point for every refresh. It stores the account, drops out for null or operationType 2,
     * then updates the adapter and header and starts loading. Credit accounts go through
     * loadCreditExtra, whose chain ends in loadDetails; other accounts go straight to loadDetails.
     */
    private void showAccount(FundAccount account) {
        fundAccount = account;
        // A null account is possible from a restore with no saved parcel. Nothing can be drawn, so
        // the screen closes.
        if (fundAccount == null) {
            new Logger().d("未找到该资金账户的信息");
            finish();
        } else {
            // Accounts with operationType 2 are never shown. The screen closes before touching the
            // adapter or header.
            if (fundAccount.getOperationType() == 2) {
                finish();
                return;
            }
            // The adapter gets the account before any group or item data arrives, so rows built
            // later see the current account.
            accountAdapter.setFundAccount(fundAccount);
            refreshHeader();

            // The credit check must come after refreshHeader because both read fundAccount. Only
            // the credit path needs extra before the groups load, since the bill-date branches in
            // loadBillList and loadGroupCharges read it.
            if (isCreditAccount()) {
                loadCreditExtra();
            } else {
                loadDetails();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the account under the same key onCreate reads on restore. The parcel lets the
        // screen redraw without another DAO query.
        outState.putParcelable("mAccount", fundAccount);
        super.onSaveInstanceState(outState);
    }

    /**
     * Starts the two independent loads: header totals and the list of group summaries. Each
     * subscribes separately, and neither waits for the other.
     */
    private void loadDetails() {
        if (fundAccount != null) {
            loadTotals();
            loadBillList();
        }
    }

    /**
     * Reads the CreditExtra for this fund, stores it in extra, and fills the bill-day and due-day
     * texts. It always ends by calling loadBillSummary, so the filter and lists load whether or
     * not settings exist.
     */
    private void loadCreditExtra() {
        if (fundAccount != null) {
            addDisposable(DaoManager2.getInstance()
                    .getCreditExtraDao()
                    .getCreditExtra(this, fundAccount.getFundId())
                    .compose(JZApp.<OptionalValue<CreditExtra>>getSingleTransformer())
                    .subscribe(new Consumer<OptionalValue<CreditExtra>>() {
                        @Override
                        public void accept(OptionalValue<CreditExtra> result) throws Exception {
                            // These three header values are only meaningful in credit mode.
                            // refreshHeader has already relabelled them as remaining quota, bill
                            // day and payment due day.
                            TextView tv1 = (TextView) ViewFinder
                                    .findViewCached(rootView, R.id.fund_item_1_val);
                            TextView tv2 = (TextView) ViewFinder
                                    .findViewCached(rootView, R.id.fund_item_2_val);
                            TextView tv3 = (TextView) ViewFinder
                                    .findViewCached(rootView, R.id.fund_item_3_val);

                            // With settings present, the days are shown as "每月%d日". For example, a
                            // bill date of 5 gives "每月5日". fund_item_1_val is left for
                            // refreshTotalView, which computes remaining quota from extra.
                            if (result.isPresent()) {
                                extra = result.get();
                                tv2.setText(String.format(Locale.getDefault(), "每月%d日",
                                        extra.getBillDate()));
                                tv3.setText(String.format(Locale.getDefault(), "每月%d日",
                                        extra.getPaymentDueDate()));
                            } else {
                                // With no settings, extra is cleared so later steps take the
                                // non-bill-date paths. The header shows zero quota and "未设置".
                                extra = null;
                                tv1.setText("0.00");
                                tv2.setText("未设置");
                                tv3.setText("未设置");
                            }
                            // Runs after extra is assigned. loadBillSummary and the loaders it
                            // reaches read the value just stored.
                            loadBillSummary();
                        }
                    }));
        }
    }

    /**
     * Sets or clears the adapter's bill filter, then calls loadDetails. The filter is used only
     * for a credit account with settings; otherwise it is cleared and details load straight away.
     */
    private void loadBillSummary() {
        // Each CreditRepaymentEntry emitted by FundFragment.createCreditFund sets the filter when
        // its extra uses bill dates and clears it otherwise. Each emission also triggers
        // loadDetails, so several emissions reload the lists several times.
        if (isCreditAccount() && extra != null) {
            addDisposable(FundFragment
                    .createCreditFund(asContext(), extra, false)
                    .compose(JZApp.<CreditRepaymentEntry>getFlowableTransformer())
                    .subscribe(new Consumer<CreditRepaymentEntry>() {
                        @Override
                        public void accept(CreditRepaymentEntry entry) throws Exception {
                            if (entry != null && entry.getExtra().getUseBillDate() == 1) {
                                accountAdapter.setFilter(entry);
                            } else {
                                accountAdapter.clearFilter();
                            }
                            loadDetails();
                        }
                    })
            );
        } else {
            // A non-credit account, or a credit account with no settings, must not keep a filter
            // from a previous account, so the filter is cleared before loading.
            accountAdapter.clearFilter();
            loadDetails();
        }
    }

    /**
     * Loads one group's contents for the date key `day`: the bill summaries and the charge items,
     * queried in parallel. The credit bill-date queries are used when extra exists with
     * useBillDate 1; otherwise the plain fund-account queries are used. The zipped ChargeBundle
     * goes to bindChargeGroups with the same day key.
     */
    private void loadGroupCharges(final String day) {
        if (fundAccount != null) {

            StatisticsDao dao = DaoManager2.getInstance().getStatisticsDao();

            Single<List<BillSummary>> observable1;
            Single<List<ChargeItemData>> observable;

            // This condition must match the one in loadBillList. The group keys come from one
            // query family and the items from the same family, so a mismatch would look up a day
            // in the wrong set.
            if (isCreditAccount() && extra != null && extra.getUseBillDate() == 1) {
                observable1 = dao.loadCreditSummaries(asContext(), extra, day, null);
                observable = dao.loadCreditChargeItems(asContext(), extra, day, null);
            } else {
                observable1 = dao.getBillSummaries(this, fundAccount, day, null);
                observable = dao.getChargeItems(this, fundAccount, day, null);
            }

            // Summaries are indexed by their date string. If two summaries share a date, the later
            // one in the list replaces the earlier.
            addDisposable(observable1.map(new Function<List<BillSummary>, Map<String, BillSummary>>() {
                @Override
                public Map<String, BillSummary> apply(List<BillSummary> billSummaries) {
                    if (billSummaries == null) {
                        return null;
                    }
                    Map<String, BillSummary> summaryMap = new HashMap<>(billSummaries.size());
                    for (BillSummary summary : billSummaries) {
                        summaryMap.put(summary.getDate(), summary);
                    }
                    return summaryMap;
                }
            }).zipWith(observable, new io.reactivex.functions.BiFunction<Map<String, BillSummary>, List<ChargeItemData>, ChargeBundle>() {
                @Override
                public ChargeBundle apply(Map<String, BillSummary> billSummaryMap,
                                      List<ChargeItemData> chargeItemData) {

                    return new ChargeBundle(billSummaryMap, chargeItemData);
                }
            }).compose(JZApp.<ChargeBundle>getSingleTransformer())
                    .subscribe(new Consumer<ChargeBundle>() {
                        @Override
                        public void accept(ChargeBundle bundle) throws Exception {
                            bindChargeGroups(bundle, day);
                        }
                    }));
        }
    }

    /**
     * Tags each of a day's charges with a view type, then starts the label loaders. First it looks
     * up the LoanOwed or FixedFinanceProduct behind every source-type-2 or source-type-7 item.
     * When those lookups finish, onComplete walks all the day's items, assigns viewType, and
     * re-keys the looked-up records by charge id.
     */
    private void bindChargeGroups(final ChargeBundle bundle, final String day) {
        // Despite its name, this holds every charge of the day, in query order. It is passed to
        // each label loader and finally to setDayItems.
        final List<ChargeItemData> loanList = new ArrayList<>();
        // Loan records keyed by charge id, built in onComplete from loanOwedMap so the adapter can
        // find a row's loan by its charge.
        final Map<String, LoanOwed> loanNames = new HashMap<>();
        // Fixed products keyed by charge id, handed to the adapter and to loadFixedProductDetails.
        final Map<String, FixedFinanceProduct> fixedFinanceProductMap = new HashMap<>();

        // Lookup results keyed by loan id and by product id. They are filled in onNext and read in
        // onComplete, which runs after every lookup has emitted.
        final Map<String, LoanOwed> loanOwedMap = new HashMap<>();
        final Map<String, FixedFinanceProduct> fixedFinanceProductMap2 = new HashMap<>();

        // With no items, or none of source type 2 or 7, the flatMap emits nothing and onComplete
        // still runs. The day then gets its view types and an empty or label-free list.
        Flowable.fromIterable(bundle.chargeItems)
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData chargeItemData) throws Exception {
                        final int type = chargeItemData.getSourceType();
                        return type == 2 || type == 7;
                    }
                })
                .flatMap(new Function<ChargeItemData, Flowable<?>>() {
                    @Override
                    public Flowable<?> apply(ChargeItemData data) {
                        Flowable<?> flowable;
                        // Source type 2 looks up a loan by the source id directly. Source type 7
                        // looks up a product whose id is the source id up to its last underscore.
                        if (data.getSourceType() == 2) {
                            flowable = DaoManager2.getInstance()
                                    .getLoanOwedDao()
                                    .getLoanOwedById(asContext(), data.getSourceId())
                                    .toFlowable();
                        } else {
                            String flowOutId = data.getSourceId();
                            // The product id is the source id minus its last "_" segment; for
                            // example, "p1_2" gives "p1". The source id must contain an
                            // underscore, otherwise substring gets -1 and throws, ending this
                            // stream through onError.
                            String productId = flowOutId.substring(0, flowOutId.lastIndexOf("_"));
                            flowable = DaoManager2.getInstance()
                                    .getFixedFinanceProductDao()
                                    .getFixedFinanceProduct(asContext(), productId)
                                    .toFlowable();
                        }
                        return flowable;
                    }
                })
                .compose(JZApp.<Object>getFlowableTransformer())
                .subscribe(new org.reactivestreams.Subscriber<Object>() {
                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        // A raw Reactive Streams Subscriber receives nothing until it requests.
                        // Asking for Long.MAX_VALUE lets every lookup result through in one go.
                        s.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(Object o) {
                        // Every emission is an OptionalValue from one of the two DAO lookups. An
                        // empty result becomes null, matches neither instanceof branch, and is
                        // skipped, so that source id has no entry in either map.
                        OptionalValue<?> optional = (OptionalValue<?>) o;
                        if (optional.isPresent()) {
                            o = optional.get();
                        } else {
                            o = null;
                        }

                        if (o instanceof LoanOwed) {
                            LoanOwed loanOwed = (LoanOwed) o;
                            loanOwedMap.put(loanOwed.getLoanId(), loanOwed);
                        } else if (o instanceof FixedFinanceProduct) {
                            FixedFinanceProduct fixedFinanceProduct = (FixedFinanceProduct) o;
                            fixedFinanceProductMap2.put(fixedFinanceProduct.getProductId(), fixedFinanceProduct);
                        }
                    }

                    // If any lookup fails, onComplete never runs. That day's items get no view
                    // types and setDayItems is not called, so the expanded group stays empty apart
                    // from the toast.
                    @Override
                    public void onError(Throwable t) {
                        showToastDebounced("设置失败");
                        logger.d("checkChargeTypeAndUpdate failed->", t);
                    }

                    @Override
                    public void onComplete() {
                        for (ChargeItemData item : bundle.chargeItems) {
                            String bId = item.getBillId();

                            // The order of checks matters. Source type 3 wins over any bill id.
                            // Bill ids "13" and "14" then take the fee type for every remaining
                            // source. Only after those do the per-source rules apply.
                            if (item.getSourceType() == 3) {
                                item.setViewType(CHARGE_TYPE_FIXED);
                            } else if ("13".equals(bId) || "14".equals(bId)) {
                                item.setViewType(CHARGE_TYPE_CREDIT_FEE);
                            } else {
                                // For loans, bill ids "7" and "8" swap meaning with the loan type.
                                // For example, a type-0 loan with bill "7" becomes
                                // CHARGE_TYPE_LOAN_SETTLED, while a type-1 loan with the same bill
                                // becomes CHARGE_TYPE_LOAN_ADD_ON. The loan is read from
                                // loanOwedMap using the source id.
                                if(item.getSourceType() == 2) {
                                    LoanOwed loanOwed = loanOwedMap.get(item.getSourceId());
                                    loanNames.put(item.getChargeId(), loanOwed);
                                    if ("3".equals(bId) || "4".equals(bId)) {
                                        item.setViewType(CHARGE_TYPE_LOAN);
                                    } else if ("7".equals(bId)) {
                                        if (loanOwed.getType() == 0) {// 0为借出,1为借入
                                            item.setViewType(CHARGE_TYPE_LOAN_SETTLED);
                                        } else {
                                            item.setViewType(CHARGE_TYPE_LOAN_ADD_ON);
                                        }
                                    } else if ("8".equals(bId)) {
                                        if (loanOwed.getType() == 0) {
                                            item.setViewType(CHARGE_TYPE_LOAN_ADD_ON);
                                        } else {
                                            item.setViewType(CHARGE_TYPE_LOAN_SETTLED);
                                        }
                                    } else if ("9".equals(bId) || "10".equals(bId)) {
                                        item.setViewType(CHARGE_TYPE_LOAN_CHANGE);
                                    } else {
                                        item.setViewType(CHARGE_TYPE_CREDIT);
                                    }
                                } else if (item.getSourceType() == 7) {
                                    String fundOutId = item.getSourceId();
                                    String productId = fundOutId.substring(0, fundOutId.lastIndexOf("_"));
                                    FixedFinanceProduct product = fixedFinanceProductMap2.get(productId);
                                    fixedFinanceProductMap.put(item.getChargeId(), product);
                                    if ("3".equals(bId) || "4".equals(bId)) {
                                        item.setViewType(CHARGE_TYPE_CREDIT_CHANGE);
                                    } else if ("15".equals(bId)) {
                                        item.setViewType(CHARGE_TYPE_CREDIT_INSTALLMENT);
                                    } else if ("16".equals(bId)) {
                                        item.setViewType(CHARGE_TYPE_CREDIT_REFUND);
                                    } else if ("17".equals(bId)) {
                                        item.setViewType(CHARGE_TYPE_FIXED_ADD_ON);
                                    } else if ("20".equals(bId)) {
                                        item.setViewType(CHARGE_TYPE_FIXED_REDEEM);
                                    }
                                } else {
                                    if("3".equals(bId) || "4".equals(bId)) {
                                        item.setViewType(CHARGE_TYPE_PLAIN_SETTLED);
                                    } else {
                                        item.setViewType(CHARGE_TYPE_PLAIN);
                                    }
                                }
                            }
                            // Each item is added, whatever branch tagged it, so the day's list
                            // keeps all of its charges.
                            loanList.add(item);
                        }

                        // The loan and product maps go to the adapter before the label loaders
                        // start, so rows can read their records before the labels arrive.
                        accountAdapter.addLoanOweds(loanNames);
                        accountAdapter.addFixedProducts(fixedFinanceProductMap);
                        // All four loaders start here and each delivers its own map to the adapter
                        // when its stream completes. setDayItems runs right after they are
                        // started, not after they finish.
                        loadTransferDetails(loanList);
                        loadLoanDetails(loanList);
                        loadFixedProductDetails(loanList, fixedFinanceProductMap);
                        loadCreditDetails(loanList);
                        // The day's tagged items and its summary map are stored under the day key.
                        // onGroupExpand checks this store to avoid reloading a group that already
                        // has items.
                        accountAdapter.setDayItems(day, loanList, bundle.itemsById);
                    }
                });
    }

    /**
     * Builds title, subtitle, icon and colour labels for loan charges (source type 2) and hands
     * them to the adapter as four maps keyed by charge id. An empty list returns early, so
     * addCreditInfo is not called at all in that case.
     */
    private void loadLoanDetails(List<ChargeItemData> loanTypeChargeList) {
        if (loanTypeChargeList == null || loanTypeChargeList.size() == 0) {
            return;
        }

        // Each loan charge is reloaded by its charge id as a ChargeLoan, pairing the UserCharge
        // with its LoanOwed. The labels come from that pair rather than from the day's item.
        Flowable.fromIterable(loanTypeChargeList)
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData chargeItemData) throws Exception {
                        return chargeItemData.getSourceType() == 2;
                    }
                })
                .map(new Function<ChargeItemData, String>() {
                    @Override
                    public String apply(ChargeItemData data) {
                        return data.getChargeId();
                    }
                }).flatMap(new Function<String, Flowable<ChargeLoan>>() {
            @Override
            public Flowable<ChargeLoan> apply(String flowId) {
                return DaoManager2.getInstance().getLedgerDao()
                        .getChargeSummary(getApplicationContext(), flowId)
                        .toFlowable();
            }
        })
                .map(new Function<ChargeLoan, ChargeLabels>() {
                    @Override
                    public ChargeLabels apply(ChargeLoan data) {
                        UserCharge flow = data.charge;
                        LoanOwed loanOwed = data.loan;
                        String flowId = flow.getChargeId();
                        String title = "";
                        String icon = "";
                        String color = "";
                        String bId = flow.getBillId();

                        // Labels depend on the bill id and, for most ids, on the loan type. Bills
                        // "5" and "6" are the same for both types. Bills "9" and "10" give the
                        // same labels as each other. Any other id leaves title, icon and colour as
                        // empty strings.
                        switch (bId) {
                            case "3":
                                if (loanOwed.getType() == 0) {
                                    title = "借出款结清";
                                    icon = ICON_LOAN_BORROW_OUT;
                                    color = COLOR_BLUE_LIGHT;
                                } else {
                                    title = "欠款";
                                    icon = ICON_LOAN_DEBT;
                                    color = COLOR_BLUE;
                                }
                                break;
                            case "4":
                                if (loanOwed.getType() == 0) {
                                    title = "借出款";
                                    icon = ICON_LOAN_BORROW_OUT;
                                    color = COLOR_BLUE_LIGHT;
                                } else {
                                    title = "欠款结清";
                                    icon = ICON_LOAN_DEBT;
                                    color = COLOR_BLUE;
                                }
                                break;
                            case "5":
                                title = "利息收入";
                                icon = ICON_LOAN_INTEREST;
                                color = COLOR_GREEN;
                                break;
                            case "6":
                                title = "利息支出";
                                icon = ICON_LOAN_INTEREST;
                                color = COLOR_GREEN;
                                break;
                            case "7":
                                if (loanOwed.getType() == 0) {
                                    title = "收款";
                                    icon = ICON_LOAN_RECEIVE;
                                    color = COLOR_PINK;
                                } else {
                                    title = "追加欠款";
                                    icon = ICON_LOAN_ADD_ON;
                                    color = COLOR_BLUE;
                                }
                                break;
                            case "8":
                                if (loanOwed.getType() == 0) {
                                    title = "追加借出";
                                    icon = ICON_LOAN_ADD_ON;
                                    color = COLOR_BLUE_LIGHT;
                                } else {
                                    title = "还款";
                                    icon = ICON_LOAN_REPAY;
                                    color = COLOR_BLUE;
                                }
                                break;
                            case "9":
                                if (loanOwed.getType() == 0) {
                                    title = "借出款余额变更";
                                    icon = ICON_LOAN_CHANGE;
                                    color = COLOR_BLUE_LIGHT;
                                } else {
                                    title = "欠款余额变更";
                                    icon = ICON_LOAN_CHANGE;
                                    color = COLOR_BLUE;
                                }
                                break;
                            case "10":
                                if (loanOwed.getType() == 0) {
                                    title = "借出款余额变更";
                                    icon = ICON_LOAN_CHANGE;
                                    color = COLOR_BLUE_LIGHT;
                                } else {
                                    title = "欠款余额变更";
                                    icon = ICON_LOAN_CHANGE;
                                    color = COLOR_BLUE;
                                }
                                break;
                            default:
                                break;
                        }

                        // The subtitle names the counterparty for every loan charge, whatever the
                        // bill id. For a type-0 loan it reads "被" + name + "借"; for any other type
                        // it reads "欠" + name + "钱款".
                        String subTitle;
                        if (loanOwed.getType() == 0) {
                            subTitle = "被" + loanOwed.getLenderOrBorrower() + "借";
                        } else {
                            subTitle = "欠" + loanOwed.getLenderOrBorrower() + "钱款";
                        }

                        // All four entries share the charge id as key, so the subscriber can split
                        // them into four maps that line up by charge.
                        return new ChargeLabels(
                                Pair.create(flowId, title),
                                Pair.create(flowId, subTitle),
                                Pair.create(flowId, icon),
                                Pair.create(flowId, color)
                        );
                    }
                })
                .compose(JZApp.<ChargeLabels>getFlowableTransformer())
                .subscribe(new FlowableSubscriber<ChargeLabels>() {
                    // Per-subscription accumulators. The list ends up in a fixed order: titles,
                    // subtitles, icons, colours.
                    List<Map<String, String>> items = new ArrayList<>(4);
                    Map<String, String> titleMap = new HashMap<>();
                    Map<String, String> subtitleMap = new HashMap<>();
                    Map<String, String> iconMap = new HashMap<>();
                    Map<String, String> colorMap = new HashMap<>();

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        // Unbounded request, as with the lookup subscriber above. Without it no
                        // ChargeLabels would be delivered.
                        s.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(ChargeLabels labels) {
                        titleMap.put(labels.titleEntry.first, labels.titleEntry.second);
                        subtitleMap.put(labels.subtitleEntry.first, labels.subtitleEntry.second);
                        iconMap.put(labels.iconEntry.first, labels.iconEntry.second);
                        colorMap.put(labels.colorEntry.first, labels.colorEntry.second);
                    }

                    @Override
                    public void onError(Throwable t) {
                        logger.d("readLoanOwedChargeDataFromList failed->", t);
                    }

                    // The maps go to the adapter only on completion. A failed summary read is
                    // logged, and none of this batch's loan labels reach the adapter.
                    @Override
                    public void onComplete() {
                        items.add(titleMap);
                        items.add(subtitleMap);
                        items.add(iconMap);
                        items.add(colorMap);
                        accountAdapter.addCreditInfo(items);
                    }
                });
    }

    /**
     * 加载固收产品账单项的信息
     */
    private void loadFixedProductDetails(List<ChargeItemData> loanTypeChargeList, final Map<String, FixedFinanceProduct> fixedFinanceProductMap) {
        // Builds labels for fixed-product charges (source type 7), using the products
        // bindChargeGroups keyed by charge id. There is no empty-list guard, so an empty or
        // product-free day still completes and sends four empty maps to addOtherInfo.
        Observable.fromIterable(loanTypeChargeList)
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(@io.reactivex.annotations.NonNull ChargeItemData chargeItemData) throws Exception {
                        return chargeItemData.getSourceType() == 7;
                    }
                })
                .flatMap(new Function<ChargeItemData, ObservableSource<Pair<ChargeItemData, FixedFinanceProduct>>>() {
                    @Override
                    public ObservableSource<Pair<ChargeItemData, FixedFinanceProduct>> apply(@io.reactivex.annotations.NonNull final ChargeItemData data) throws Exception {
                        // The product comes from the charge-id map built in onComplete, not from a
                        // new query. A charge whose product lookup came back empty gets null here.
                        return Observable.just(Pair.create(data, fixedFinanceProductMap.get(data.getChargeId())));
                    }
                })
                .map(new Function<Pair<ChargeItemData, FixedFinanceProduct>, ChargeLabels>() {
                    @Override
                    public ChargeLabels apply(@io.reactivex.annotations.NonNull Pair<ChargeItemData, FixedFinanceProduct> pair) throws Exception {
                        ChargeItemData chargeItem = pair.first;
                        FixedFinanceProduct product = pair.second;

                        final String itemType = chargeItem.getBillId();
                        String flowId = chargeItem.getChargeId();//账单id

                        // Every title starts with "固收理财", and the bill id appends a suffix. For
                        // example, bill "17" gives "固收理财利息收入" with the interest icon and green. An
                        // unlisted bill id keeps the bare prefix with empty icon and colour.
                        String title = "固收理财";
                        String icon = "";
                        String color = "";
                        // The subtitle is the product's name, so each row shows which product it
                        // belongs to.
                        String productName = product.getName();

                        switch (itemType) {
                            case "3":
                                title += "结算金额";
                                icon = ICON_FFP_SETTLE;
                                color = COLOR_PINK;
                                break;
                            case "4":
                                title += "投资本金";
                                icon = ICON_FFP_PRINCIPAL;
                                color = COLOR_BLUE_LIGHT;
                                break;
                            case "15":
                                title += "部分赎回";
                                icon = ICON_FFP_REDEEM;
                                color = COLOR_PINK;
                                break;
                            case "16":
                                title += "追加购买";
                                icon = ICON_FFP_ADD_ON;
                                color = COLOR_BLUE;
                                break;
                            case "17":
                                title += "利息收入";
                                icon = ICON_FFP_INTEREST;
                                color = COLOR_GREEN;
                                break;
                            case "20":
                                title += "结算手续费";
                                icon = ICON_FFP_FEE;
                                color = COLOR_BLUE;
                                break;
                            default:
                                break;
                        }

                        return new ChargeLabels(
                                Pair.create(flowId, title),
                                Pair.create(flowId, productName),
                                Pair.create(flowId, icon),
                                Pair.create(flowId, color)
                        );
                    }
                }).compose(JZApp.<ChargeLabels>getObservableTransformer())
                .subscribe(new Observer<ChargeLabels>() {
                    // Same four-map layout as the loan loader: titles, subtitles, icons, colours,
                    // keyed by charge id, delivered to the adapter once on completion.
                    final List<Map<String, String>> items = new ArrayList<>(4);
                    final Map<String, String> titleMap = new HashMap<>();
                    final Map<String, String> subtitleMap = new HashMap<>();
                    final Map<String, String> iconMap = new HashMap<>();
                    final Map<String, String> colorMap = new HashMap<>();

                    // Observable has no backpressure, so no request is needed and values flow once
                    // subscribed.
                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull ChargeLabels labels) {
                        titleMap.put(labels.titleEntry.first, labels.titleEntry.second);
                        subtitleMap.put(labels.subtitleEntry.first, labels.subtitleEntry.second);
                        iconMap.put(labels.iconEntry.first, labels.iconEntry.second);
                        colorMap.put(labels.colorEntry.first, labels.colorEntry.second);
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable t) {

                    }

                    @Override
                    public void onComplete() {
                        items.add(titleMap);
                        items.add(subtitleMap);
                        items.add(iconMap);
                        items.add(colorMap);
                        accountAdapter.addOtherInfo(items);
                    }
                });
    }

    /**
     * Builds repayment titles for source-type-3 charges. Each charge is reloaded as a
     * ChargeRepayment and mapped to a (charge id, title) pair, collected into one map for
     * addRefundNames. An empty list returns early without calling the adapter.
     */
    private void loadCreditDetails(List<ChargeItemData> loanTypeChargeList) {
        if (loanTypeChargeList == null || loanTypeChargeList.size() == 0) {
            return;
        }

        Flowable.fromIterable(loanTypeChargeList)
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData chargeItemData) throws Exception {
                        return chargeItemData.getSourceType() == 3;
                    }
                })
                .map(new Function<ChargeItemData, String>() {
                    @Override
                    public String apply(ChargeItemData data) {
                        return data.getChargeId();
                    }
                }).flatMap(new Function<String, Flowable<ChargeRepayment>>() {
            @Override
            public Flowable<ChargeRepayment> apply(String flowId) {
                return DaoManager2.getInstance().getLedgerDao()
                        .getAccountSummary(getApplicationContext(), flowId)
                        .toFlowable();
            }
        })
                .map(new Function<ChargeRepayment, Pair<String, String>>() {
                    @Override
                    public Pair<String, String> apply(ChargeRepayment chargeRepayment) {
                        UserCharge charge = chargeRepayment.charge;
                        CreditRepayment creditRepayment = chargeRepayment.repayment;

                        String title = "";

                        // Date.getMonth is zero-based, so adding 1 gives the calendar month shown
                        // in the title. For example, a repayment month in March gives m = 3.
                        int m = creditRepayment.getRepaymentMonth().getMonth() + 1;

                        int termsAmount = creditRepayment.getInstalmentCount(); // 总分期期数

                        String bId = charge.getBillId();

                        // For bills "11" and "12", the current term counts months from the apply
                        // date to the charge date, plus 1. For example, apply in March, charge in
                        // June, 12 terms: 3 + 1 gives "3月账单分期本金    4/12期" when m is 3.
                        if (bId.equals("11")) { // 账单分期本金
                            int currentTerms = monthsBetween(creditRepayment.getApplyDate(), charge.getDate()) + 1; //当前期数
                            title = m + "月账单分期本金    " + currentTerms + "/" + termsAmount + "期";
                        } else if (bId.equals("12")) { // 账单分期手续费
                            int currentTerms = monthsBetween(creditRepayment.getApplyDate(), charge.getDate()) + 1; //当前期数
                            title = m + "月账单分期手续费    " + currentTerms + "/" + termsAmount + "期";
                        } else if (bId.equals("3") || bId.equals("4")) {
                            // When this account is not a credit account, the title is prefixed
                            // with the summary's note and a dash. For example, note "N" and m = 5
                            // give "N-5月账单还款". Other bill ids leave the title empty.
                            if (!isCreditAccount()) {
                                String creditName = chargeRepayment.note;
                                title = creditName + "-" + m + "月账单还款";
                            } else {
                                title = m + "月账单还款";
                            }
                        }
                        return Pair.create(charge.getChargeId(), title);
                    }
                })
                .subscribe(new FlowableSubscriber<Pair<String, String>>() {
                    // One map for the whole batch, keyed by charge id. A later pair with the same
                    // id replaces an earlier one.
                    Map<String, String> map = new HashMap<>();

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        // Unbounded request so every pair reaches onNext before onComplete
                        // delivers the map.
                        s.request(Long.MAX_VALUE);
                    }

                    @Override
                    public void onNext(Pair<String, String> pair) {
                        map.put(pair.first, pair.second);
                    }

                    @Override
                    public void onError(Throwable t) {
                        logger.d("readCreditChargeDataFromList failed->", t);
                        showToastDebounced("读取失败!");
                    }

                    @Override
                    public void onComplete() {
                        accountAdapter.addRefundNames(map);
                    }
                });

    }

    /**
     * Counts calendar-month steps from date1 to date2, ignoring the day of month. In the same year
     * it is the month difference. Across years it adds the months left after date1's month,
     * date2's month index plus one, and twelve per full year between. For example, November (10)
     * to February of the next year (1): (12 - 10 - 1) + 1 + 1 + 0 = 3. A date2 earlier than date1
     * in the same year gives a negative result.
     */
    private int monthsBetween(Date date1, Date date2) {
        int result;
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(date1);
        c2.setTime(date2);

        int year = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);

        if (year == 0) {
            result = c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
        } else {
            result = (12 - c1.get(Calendar.MONTH) - 1) + c2.get(Calendar.MONTH) + 1 + ((year - 1) * 12);
        }
        return result;
    }


    /**
     * 负责为所有的转账账单添加标签
     */
    private void loadTransferDetails(List<ChargeItemData> itemList) {
        // Labels transfer charges (transfer flag 1) with "A转入B" text keyed by the charge id that
        // belongs to this account. An empty list returns early without touching the adapter.
        if (itemList == null || itemList.size() == 0) {
            return;
        }

        final Context context = getApplicationContext();
        final ChargeService ledgerDao = DaoManager2.getInstance().getLedgerDao();
        JZApp.loadCurrentUser();

        Observable.fromIterable(itemList)
                .filter(new Predicate<ChargeItemData>() {
                    @Override
                    public boolean test(ChargeItemData chargeItemData) throws Exception {
                        return chargeItemData.getTransferFlag() == 1;
                    }
                }).flatMap(new Function<ChargeItemData, Observable<OptionalValue<Pair<String, String>>>>() {
            @Override
            public Observable<OptionalValue<Pair<String, String>>> apply(final ChargeItemData data) {
                // Each transfer's two halves are read with blockingGet inside Observable.create,
                // so both reads finish before the single emission. A missing half emits an empty
                // OptionalValue, which the subscriber skips.
                return Observable.create(new ObservableOnSubscribe<OptionalValue<Pair<String, String>>>() {
                    public void subscribe(ObservableEmitter<OptionalValue<Pair<String, String>>> emitter) {
                        UserCharge inUserCharge = ledgerDao.getTransferInCharge(context, data.getChargeId()).blockingGet().orNull();
                        UserCharge outUserCharge = ledgerDao.getTransferOutCharge(context, data.getChargeId()).blockingGet().orNull();
                        if (inUserCharge != null && outUserCharge != null) {
                            String mFlowId;
                            String label;
                            // 当前账单为转入账
                            if (inUserCharge.getFundAccount().getFundId().equals(fundAccount.getFundId())) {
                                mFlowId = inUserCharge.getChargeId();
                            } else {
                                mFlowId = outUserCharge.getChargeId();
                            }
                            // The naming order depends on the in-charge's bill id. With bill "3",
                            // an out account A and in account B give "A转入B". With any other bill
                            // id the names swap, giving "B转入A".
                            if ("3".equals(inUserCharge.getBillId())) {
                                label = outUserCharge.getFundAccount().getAccountName() + "转入" + inUserCharge.getFundAccount().getAccountName();
                            } else {
                                label = inUserCharge.getFundAccount().getAccountName() + "转入" + outUserCharge.getFundAccount().getAccountName();
                            }
                            Pair<String, String> pair = new Pair<>(mFlowId, label);
                            emitter.onNext(OptionalValue.of(pair));
                        } else {
                            emitter.onNext(OptionalValue.<Pair<String, String>>empty());
                        }
                        // Each inner Observable emits exactly one value and then completes, so
                        // flatMap finishes once every transfer has been read.
                        emitter.onComplete();
                    }
                });
            }
        }).compose(JZApp.<OptionalValue<Pair<String, String>>>getObservableTransformer()).subscribe(new Observer<OptionalValue<Pair<String, String>>>() {
            // Collects present pairs by charge id. Empty optionals from incomplete transfers add
            // nothing.
            Map<String, String> map = new HashMap<>();

            // This subscription is registered with the activity's disposables, unlike the other
            // label loaders' subscriptions.
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                addDisposable(d);
            }

            public void onNext(OptionalValue<Pair<String, String>> pairOptionalValue) {
                if (pairOptionalValue.isPresent()) {
                    map.put(pairOptionalValue.get().first, pairOptionalValue.get().second);
                }
            }

            public void onError(Throwable e) {
                FundAccountDetailActivity.this.logger.d("readFundTransformDataFromList failed->", e);
                FundAccountDetailActivity.this.showToastDebounced("读取失败!");
            }

            public void onComplete() {
                FundAccountDetailActivity.this.accountAdapter.addTransferNames(map);
            }
        });
    }

    /**
     * Loads income and expense totals for the fund, subtracts the credit deduction from expense,
     * stores both fields, and redraws the totals. A failed query toasts and logs, and the previous
     * totals stay on screen.
     */
    private void loadTotals() {
        if (fundAccount != null) {
            StatisticsDao sessionDao = DaoManager2.getInstance().getStatisticsDao();
            CreditRepaymentDao tDao = DaoManager2.getInstance().getCreditDao();
            addDisposable(
                    sessionDao
                            .getIncomeExpense(this, fundAccount.getFundId(), null)
                            .zipWith(
                                    tDao.getExpenseDeduction(this, JZApp.loadCurrentUser(), fundAccount.getFundId()),
                                    new io.reactivex.functions.BiFunction<double[], Double, double[]>() {
                                        @Override
                                        public double[] apply(double[] in,
                                                          Double deduction) {
                                            // Slot 0 is income and slot 1 is expense; the
                                            // deduction only lowers expense. For example, income
                                            // 500, expense 300 and deduction 50 give expense 250,
                                            // so refreshTotalView later shows a balance of 250.
                                            in[1] -= deduction;
                                            return in;
                                        }
                                    }
                            )
                            .compose(JZApp.<double[]>getSingleTransformer())
                            .subscribe(new Consumer<double[]>() {
                                @Override
                                public void accept(double[] result) throws Exception {
                                    totalIncome = result[0];
                                    totalExpense = result[1];
                                    refreshTotalView();
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    showToastDebounced("读取数据失败！");
                                    logger.d("updateTotalMsg failed!", throwable);
                                }
                            }));

        }
    }

    /**
     * Loads the group list, one RepaymentSummary per group, and restores which groups are
     * expanded. The credit bill-date path also attaches each repayment to the summary of the same
     * month and fills the paid amount per summary.
     */
    private void loadBillList() {
        if (fundAccount != null) {
            final StatisticsDao statisticsDao = DaoManager2.getInstance().getStatisticsDao();
            final CreditRepaymentDao rDao = DaoManager2.getInstance().getCreditDao();
            final User user = JZApp.loadCurrentUser();

            Single<List<RepaymentSummary>> observable;
            // Same condition as in loadGroupCharges. Both must choose the same query family so
            // group keys and day items line up.
            if (isCreditAccount() && extra != null && extra.getUseBillDate() == 1) {
                observable = statisticsDao.getCreditRepaymentSummaries(this, extra, null)
                        .zipWith(rDao.getRepayments(this, user, fundAccount.getFundId()),
                                new io.reactivex.functions.BiFunction<List<RepaymentSummary>, List<CreditRepayment>, List<RepaymentSummary>>() {
                                    @Override
                                    public List<RepaymentSummary> apply(
                                            List<RepaymentSummary> summaries,
                                            List<CreditRepayment> repayments) {
                                        // Each repayment goes to the first summary whose date
                                        // falls in the same month as its repayment month. The
                                        // inner break stops after one match. A summary date that
                                        // fails to parse is skipped, with its stack trace printed.
                                        if (repayments.size() > 0) {
                                            for (CreditRepayment repayment : repayments) {
                                                //一个CreditRepayment对应一个RepaymentSummary
                                                Date date = repayment.getRepaymentMonth();
                                                for (RepaymentSummary summary : summaries) {
                                                    try {
                                                        Date summaryTime = dateFormat.parse(summary.getDate());
                                                        //两个相同月份的账单绑定
                                                        if (isSameMonth(date, summaryTime)) {
                                                            summary.setRepayment(repayment);
                                                            break;
                                                        }
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }
                                        return summaries;
                                    }
                                })
                        .toFlowable()
                        .flatMap(new Function<List<RepaymentSummary>, Flowable<RepaymentSummary>>() {
                            @Override
                            public Flowable<RepaymentSummary> apply(List<RepaymentSummary> billSummaries) {
                                return Flowable.fromIterable(billSummaries);
                            }
                        })
                        .map(new Function<RepaymentSummary, RepaymentSummary>() {
                            @Override
                            public RepaymentSummary apply(RepaymentSummary data) throws Exception {
                                // A ParseException thrown here fails the whole Single, so the
                                // subscriber below gets no list for this load.
                                Date date = dateFormat.parse(data.getDate());
                                // For bill-date credit cards, each summary row's paid value is
                                // the money repaid against that bill (the second figure).
                                // These are read synchronously per row inside the flowable map.
                                double[] totals = statisticsDao
                                        .getBillPeriodMoney(asContext(), user, date, extra.getCreditId(), extra.getBillDate())
                                        .blockingGet();
                                data.setPaid(totals[1]);
                                return data;
                            }
                        })
                        .toList();
            } else {
                // Non-credit accounts, and credit accounts without bill-date settings, use the
                // plain summaries with no repayment pairing or paid amounts.
                observable = statisticsDao.getRepaymentSummaries(this, fundAccount, null);
            }
            addDisposable(
                    observable.compose(JZApp.<List<RepaymentSummary>>getSingleTransformer())
                            .subscribe(new Consumer<List<RepaymentSummary>>() {
                                @Override
                                public void accept(List<RepaymentSummary> summaryList)
                                        throws Exception {

                                    // The adapter's existing data is cleared before the new groups
                                    // are set, so a reload does not mix groups from the previous
                                    // query.
                                    accountAdapter.clearData();
                                    accountAdapter.setGroups(summaryList);

                                    int groupCount = accountAdapter.getGroupCount();
                                    if (groupCount > 0) {
                                        ExpandableListView listView = (ExpandableListView) ViewFinder
                                                .findViewCached(rootView, R.id.account_list);

                                        // Groups that were expanded before, matched by summary
                                        // date, are re-expanded, and all others are collapsed.
                                        // Each expandGroup call also fires onGroupExpand, which
                                        // loads that day's charges when the adapter holds none for
                                        // it.
                                        if (expandedGroupIds.size() > 0) {
                                            for (int i = 0; i < summaryList.size(); i++) {
                                                RepaymentSummary summary = summaryList.get(i);
                                                if (expandedGroupIds.contains(summary.getDate())) {
                                                    listView.expandGroup(i);
                                                } else {
                                                    listView.collapseGroup(i);
                                                }
                                            }
                                        } else {
                                            // On the first load with nothing recorded, the first
                                            // group opens. The second also opens when credit
                                            // settings exist and there are at least two groups.
                                            listView.expandGroup(0);
                                            if (extra != null && groupCount > 1) {
                                                listView.expandGroup(1);
                                            }
                                        }
                                    }
                                }
                            }));
        }
    }

    /**
     * True when both dates fall in the same calendar month of the same year. Both calendars go
     * through Utility2.clearTime and are moved to day 1, and the resulting instants are compared.
     */
    private boolean isSameMonth(Date firstDate, Date secondDate) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(firstDate);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(secondDate);
        Utility2.clearTime(calendar1);
        Utility2.clearTime(calendar2);

        calendar1.set(Calendar.DATE, 1);
        calendar2.set(Calendar.DATE, 1);

        return calendar1.getTime().equals(calendar2.getTime());
    }

    /**
     * Redraws the totals from totalIncome and totalExpense. It shows the empty view when both are
     * zero, and fills the credit or plain header texts depending on the account kind.
     */
    private void refreshTotalView() {
        // Exactly zero income and expense counts as no data. The list is hidden and the empty view
        // shown, with the skin's white background behind it.
        boolean hasData = totalIncome != 0 || totalExpense != 0;
        if (!hasData) {
            ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.account_list).setVisibility(View.GONE);
            int c = com.skin.core.SkinManager.getInstance().getSkinConfig().getColor("skin_color_bg_white");
            ViewFinder.findViewCached(rootView, R.id.account_list_bg)
                    .setBackgroundColor(c);
        } else {
            ViewFinder.findViewCached(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.account_list).setVisibility(View.VISIBLE);
            int c = android.support.v4.content.ContextCompat.getColor(this, R.color.transparent);
            ViewFinder.findViewCached(rootView, R.id.account_list_bg)
                    .setBackgroundColor(c);

        }

        TextView descTv = (TextView) ViewFinder.findViewCached(rootView, R.id.credit_total_desc);
        TextView valueTv = (TextView) ViewFinder.findViewCached(rootView, R.id.credit_total_money);
        // In credit mode the balance is income minus expense. A negative value is labelled "当前欠款"
        // and a non-negative one "当前余额".
        if (isCreditAccount()) {
            double value = totalIncome - totalExpense;
            if (value >= 0) {
                descTv.setText("当前余额");
            } else {
                descTv.setText("当前欠款");
            }
            TextView descTv2 = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_item_1_val);
            // Remaining quota is the quota plus the balance, clamped at zero. For example, quota
            // 5000 with balance -1000 shows 4000; quota 500 with the same balance shows 0. The
            // !(value >= 0) form also turns NaN into 0. With no settings the quota shows 0.
            if (extra != null) {
                value = extra.getQuota() + value;
            } else {
                value = 0;
            }
            if (!(value >= 0)) {
                value = 0;
            }
            descTv2.setText(Utility2.formatMoney(value, false, false));
            valueTv.setText(Utility2.formatMoney(totalIncome - totalExpense, false, false));

            // totalHeaderView exists only in credit mode because refreshHeader inflates it there,
            // and this branch only runs in credit mode.
            TextView totalInTv = (TextView) ViewFinder.findViewCached(totalHeaderView, R.id.credit_total_in);
            TextView totalOutTv = (TextView) ViewFinder.findViewCached(totalHeaderView, R.id.credit_total_out);
            totalInTv.setText("累计收入:" + Utility2.formatMoney(totalIncome, false, false));
            totalOutTv.setText("累计支出:" + Utility2.formatMoney(totalExpense, false, false));
        } else {
            // Plain accounts show income and expense in the first two header slots, which
            // refreshHeader relabelled as cumulative income and expense, with two decimals.
            TextView totalInTv = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_item_1_val);
            TextView totalOutTv = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_item_2_val);
            totalInTv.setText(String.format(Locale.getDefault(), "%.2f", totalIncome));
            totalOutTv.setText(String.format(Locale.getDefault(), "%.2f", totalExpense));
            descTv.setText("当前余额");
            valueTv.setText(String.format(Locale.getDefault(), "%.2f",
                    (totalIncome - totalExpense)));
        }
    }

    /**
     * Redraws the account header: the title, the background (from the account's two colours, or
     * from the skin when an external skin is active), the labels for credit or plain mode, and the
     * list header view that only credit mode uses.
     */
    private void refreshHeader() {
        if (fundAccount != null) {
            setTitle(fundAccount.getAccountName());

            if (!com.skin.core.SkinManager.getInstance().isExternalSkin()) {
                // Both account colour strings must parse with Color.parseColor, or it throws
                // IllegalArgumentException.
                int startColor = Color.parseColor(fundAccount.getStartColor());
                int endColor = Color.parseColor(fundAccount.getEndColor());
                GradientBackgroundDrawable background = new GradientBackgroundDrawable(this, startColor, endColor, false);
                View v = ViewFinder.findViewCached(rootView, R.id.account_bg);
                // The view is switched to a software layer before the gradient drawable is set as
                // its background.
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                v.setBackgroundDrawable(background);
            } else {
                int color = com.skin.core.SkinManager.getInstance()
                        .getSkinConfig().getColor("skin_color_bg_fund_account_detail");
                // A skin colour returned as -1 is replaced by the app's card colour.
                if (color == -1) {
                    color = android.support.v4.content.ContextCompat.getColor(this, R.color.card_1);
                }
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(color);
                drawable.setCornerRadius(30f);
                ViewFinder.findViewCached(rootView, R.id.account_bg).setBackgroundDrawable(drawable);
            }

            TextView desc1 = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_item_1_desc);
            TextView val1 = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_item_1_val);
            TextView desc2 = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_item_2_desc);
            TextView val2 = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_item_2_val);
            View item3 = ViewFinder.findViewCached(rootView, R.id.fund_item_3);
            TextView val3 = (TextView) ViewFinder.findViewCached(rootView, R.id.fund_item_3_val);
            ExpandableListView listView = (ExpandableListView) ViewFinder
                    .findViewCached(rootView, R.id.account_list);

            TextView repayTv = (TextView) ViewFinder.findViewCached(rootView, R.id.btn_repay);
            // The repay button and its divider appear only for credit accounts. The click
            // listeners are set again on every refresh.
            repayTv.setVisibility(isCreditAccount() ? View.VISIBLE : View.GONE);

            findViewById(R.id.btn_div).setVisibility(isCreditAccount() ? View.VISIBLE : View.GONE);
            findViewById(R.id.btn_account).setOnClickListener(this);
            repayTv.setOnClickListener(this);

            if (isCreditAccount()) {
                desc1.setText("剩余额度");
                desc2.setText("账单日");
                item3.setVisibility(View.VISIBLE);
                // In credit mode the first two values take the third value's pixel size so the
                // three slots match. Plain mode resets them to 20dip.
                val1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        val3.getTextSize());
                val2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        val3.getTextSize());

                // The totals header is inflated only once per credit session. Later refreshes
                // reuse it, and refreshTotalView fills its two texts.
                if (totalHeaderView == null) {
                    totalHeaderView = LayoutInflater.from(this).inflate(
                            R.layout.view_fund_credit_total_msg, listView, false);
                    // 添加头部前先移除adapter，添加后再设置回去
                    listView.setAdapter((ExpandableListAdapter) null);
                    // Older ListView versions reject addHeaderView after an adapter is set.
                    // Resetting the adapter afterwards lets the list include the header.
                    listView.addHeaderView(totalHeaderView);
                    listView.setAdapter(accountAdapter);
                }
            } else {
                desc1.setText("累计收入");
                desc2.setText("累计支出");
                item3.setVisibility(View.GONE);
                val1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                val2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                // Switching to a plain account removes the header and nulls the field, so a later
                // switch back to credit inflates a fresh one.
                if (totalHeaderView != null) {
                    listView.removeHeaderView(totalHeaderView);
                    totalHeaderView = null;
                }
            }
        }
    }

    /**
     * Wires the toolbar, edit button and expandable list. Expand and collapse listeners keep
     * expandedGroupIds in step with the list and lazily load each group's charges.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);

        Toolbar toolbar = (Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewFinder.findViewCached(rootView, R.id.account_edit)
                .setOnClickListener(this);

        final ExpandableListView listView = (ExpandableListView) ViewFinder.findViewCached(rootView, R.id.account_list);
        // The adapter asks this checker whether a group is expanded, and the answer comes directly
        // from the list view's state.
        accountAdapter = new FundAccountDetailAdapter(this, new FundAccountDetailAdapter.CreditExtraChecker() {
            @Override
            public boolean isCreditExtraShown(int position) {
                return listView.isGroupExpanded(position);
            }
        });
        listView.setAdapter(accountAdapter);
        // The skin's selector drawable is applied only when the skin provides one. Otherwise the
        // list keeps its default selector.
        Drawable backgroundSelector = com.skin.core.SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_transparent_view_selector");
        if (backgroundSelector != null) {
            listView.setSelector(backgroundSelector);
        }
        listView.setDivider(null);

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The expanded key is recorded before loading, so a reload from loadBillList
                // re-expands this group.
                expandedGroupIds.add(accountAdapter.getGroupKey(groupPosition));

                RepaymentSummary summary = accountAdapter.getGroupItem(groupPosition);
                List<ChargeItemData> items = accountAdapter.getDayChargeItems(summary.getDate());

                // Charges are queried only when the adapter has none for this date. Re-expanding a
                // loaded group reuses what is already there.
                if (items == null || items.size() == 0) {
                    loadGroupCharges(summary.getDate());
                }
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Collapsing removes the key, so the next loadBillList keeps this group collapsed.
                expandedGroupIds.remove(accountAdapter.getGroupKey(groupPosition));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Edit opens the credit or the normal account editor, depending on the account kind,
            // and logs a matching analytics event. Nothing happens before the account has loaded.
            case R.id.account_edit:
                if (fundAccount != null) {
                    Intent intent;
                    if (isCreditAccount()) {
                        Analytics.trackEvent(this, "credit_edit", "信用卡编辑");
                        intent = AddCreditAccountActivity.newIntent(asContext(), fundAccount, null);
                    } else {
                        Analytics.trackEvent(this, "fund_edit", "资金详情-编辑");
                        intent = AddNormalAccountActivity.createIntent(asContext(), fundAccount, null);

                    }
                    startActivity(intent);
                }
                break;
            // Opens the record screen preset to this fund account.
            case R.id.btn_account:
                startActivity(AddRecordActivity.newIntentForFund(this, fundAccount));
                break;
            case R.id.btn_repay:
                showRepayDialog();
                break;
        }
    }

    /**
     * An account counts as credit when its parent's fund id is "3" or "16". Both fundAccount and
     * its parent must be non-null when this is called.
     */
    private boolean isCreditAccount() {
        String catId = fundAccount.getParent().getFundId();
        return catId.equals("3") || catId.equals("16");
    }

    /**
     * Bottom sheet with one-time repay, installment repay and cancel. Each choice dismisses the
     * sheet after it acts.
     */
    private void showRepayDialog() {
        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(this);
        dialog.setContentView(R.layout.view_credit_refund_dialog);

        // One-time repay needs credit settings; without them the user is told to set the bill and
        // repayment dates first.
        dialog.findViewById(R.id.one_time_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extra != null) {
                    Analytics.trackEvent(FundAccountDetailActivity.this,
                            "credit_quick_repayment",
                            "信用卡-立即还款");
                    startActivity(CreditRefundActivity.newIntent(
                            getApplication(), fundAccount.getFundId(), null));
                } else {
                    showToastDebounced("请先设置账单还款日!");
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.many_time_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extra != null) {
                    // Installment repay also needs bill-date mode. Settings without it open the
                    // dialog that offers to edit the credit account.
                    if (extra.getUseBillDate() == 1) {
                        Analytics.trackEvent(FundAccountDetailActivity.this,
                                "credit_stages_repayment",
                                "信用卡-分期还款");
                        startActivity(InstallmentActivity.createIntent(
                                getApplication(), fundAccount.getFundId(), null));
                    } else {
                        showBillDateDialog();
                    }
                } else {
                    showToastDebounced("请先设置账单还款日!");
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Confirm dialog whose OK opens the credit account editor for this fund. Cancel just closes
     * it.
     */
    private void showBillDateDialog() {
        final Dialog dialog = new Dialog(getSelf(), R.style.dialog2);
        dialog.setContentView(R.layout.view_set_use_bill_date);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = AddCreditAccountActivity.newIntent(asContext(), fundAccount, null);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Result of loadGroupCharges' zip: one day's summaries indexed by date, and that day's charge
     * items. bindChargeGroups turns these into setDayItems arguments.
     */
    static class ChargeBundle {
        /**
         * Summaries keyed by their date string, passed unchanged to setDayItems.
         */
        Map<String, BillSummary> itemsById;
        /**
         * The day's charges. bindChargeGroups sets a view type on each before they reach the
         * adapter.
         */
        List<ChargeItemData> chargeItems;

        public ChargeBundle(Map<String, BillSummary> itemsById, List<ChargeItemData> chargeItems) {
            this.itemsById = itemsById;
            this.chargeItems = chargeItems;
        }
    }

    /**
     * One charge's labels, each a (charge id, value) pair with the same id. Subscribers split them
     * into title, subtitle, icon and colour maps.
     */
    public static class ChargeLabels {
        public Pair<String, String> titleEntry;//标题
        public Pair<String, String> subtitleEntry;//副标题
        public Pair<String, String> iconEntry;//图标
        public Pair<String, String> colorEntry;//颜色

        public ChargeLabels(Pair<String, String> titleEntry,
                            Pair<String, String> subtitleEntry,
                            Pair<String, String> iconEntry,
                            Pair<String, String> colorEntry) {

            this.titleEntry = titleEntry;
            this.subtitleEntry = subtitleEntry;
            this.iconEntry = iconEntry;
            this.colorEntry = colorEntry;
        }
    }
}
