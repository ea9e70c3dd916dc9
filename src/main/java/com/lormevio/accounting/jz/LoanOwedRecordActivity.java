/*
 * Shows the loan or debt records of one fund account in a three-tab ViewPager (not ended, ended,
 * all) and lets the user add a record or delete the account. Each page change runs refreshPage,
 * which reloads that page's list into the shared pagerAdapter, and updateTabStyle, which recolours
 * the tab labels and slides the indicator. setupPager rebuilds the whole pager: it counts settled
 * and unsettled records to pick a page type, then opens the requested tab. A ResultCode event
 * posted on the settings bus carries a record id; the activity looks that record up and rebuilds
 * the pager on the tab that fits it. Deleting runs as a chain: checkCanDelete, then
 * showDeleteConfirm, then deleteFundAccount, each step started from the async result of the one
 * before.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedAdapter;
import com.lormevio.accounting.adapter.LoanOwedPagerAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Every DAO query is subscribed through JZApp's single transformer, and the results update views
 * in their consumers.
 */
public class LoanOwedRecordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key of the fund account id extra; createIntent writes it, onCreate reads it, and onClick
     * passes it on to AddLoanOwedActivity.
     */
    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";
    /**
     * The query type used when the whole record list is needed (counting records in setupPager,
     * checking for records before deletion); it has the same value as TAB_ALL.
     */
    public static final int DEFAULT_QUERY_TYPE = 2;
    public static final String EXTRA_END_TYPE = "PARAM_END_TYPE";
    /**
     * Tab indexes, which are also the ViewPager item positions and the query type that refreshPage
     * sends to getLoanOwedList.
     */
    public static final int TAB_NOT_ENDED = 0;
    public static final int TAB_ENDED = 1;
    public static final int TAB_ALL = 2;
    /**
     * Page types picked in setupPager from the counts of unsettled and settled records and handed
     * to LoanOwedPagerAdapter.
     */
    public static final int PAGE_UNSETTLED = 16;
    public static final int PAGE_SETTLED = 17;
    public static final int PAGE_EMPTY = 18;
    public static final int PAGE_MIXED = 19;

    private View containerView;
    private ViewPager viewPager;

    private LoanOwedPagerAdapter pagerAdapter;
    /**
     * Set once in onCreate from the intent; the last character of this id decides the toolbar
     * title, recordType and which analytics event is sent.
     */
    private String fundAccountId;
    private FundAccount fundAccount;
    /**
     * 0 when the account id ends in '5', 1 when it ends in '6'; any other ending leaves the
     * default 0.
     */
    private int recordType;
    /**
     * Written by showDeleteConfirm from the size of the record list and read in the delete button
     * handler.
     */
    private boolean hasLoanOwed = true;

    /**
     * Builds the launch intent; the id must be non-empty, since initViews reads its last
     * character.
     */
    public static Intent createIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, LoanOwedRecordActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_record);
        fundAccountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        initViews();
        // Opens the not-ended tab first; setupPager is async, so the pager gets its adapter only
        // after the record query returns.
        setupPager(TAB_NOT_ENDED);
        // The subscription is added to the activity's subscriptions, so the bus listener shares
        // that lifetime.
        addSubscription(JZApp.getSettings()
                .toObservable(ResultCode.class)
                .subscribe(new Consumer<ResultCode>() {
                    @Override
                    public void accept(ResultCode event) throws Exception {
                        // The event's message is used as a record id, not as display text.
                        String id = event.message;
                        DaoManager2.getInstance().getLoanOwedDao().getLoanOwedById(asContext(), id)
                                .compose(JZApp.<OptionalValue<LoanOwed>>getSingleTransformer())
                                .subscribe(new Consumer<OptionalValue<LoanOwed>>() {
                                    @Override
                                    public void accept(OptionalValue<LoanOwed> loanOwedOptionalValue) throws Exception {
                                        // An empty lookup yields null, and the pager is then left
                                        // as it is.
                                        final LoanOwed loanOwed = loanOwedOptionalValue.isPresent() ? loanOwedOptionalValue.get() : null;
                                        if (null != loanOwed) {
                                            // isEnd 0 marks an open record, so the pager is
                                            // rebuilt on the not-ended tab; any other value
                                            // chooses the ended tab.
                                            if (loanOwed.getIsEnd() == 0) {// 未结清
                                                setupPager(TAB_NOT_ENDED);
                                            } else {
                                                setupPager(TAB_ENDED);
                                            }
                                        }
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        logger.d("getLoanOwedById failed ->", throwable);
                                    }
                                });
                    }
                })
        );
    }

    /**
     * Finds the views and fixes the page title and recordType from the account id suffix. For
     * example, an id ending in '6' gets the second title and recordType 1; an id ending in neither
     * digit keeps the layout's title and recordType 0.
     */
    @SuppressWarnings("all")
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (fundAccountId.charAt(fundAccountId.length() - 1) == '5') {
            toolbar.setTitle("借出款");
            recordType = 0;
        } else if (fundAccountId.charAt(fundAccountId.length() - 1) == '6') {
            toolbar.setTitle("欠款");
            recordType = 1;
        }

        viewPager = findViewById(R.id.pager);
        // All five clickable views share this activity as their listener, and onClick tells them
        // apart by view id.
        findViewById(R.id.add_loan_owed).setOnClickListener(this);
        findViewById(R.id.jieqing_no).setOnClickListener(this);
        findViewById(R.id.jieqing_yes).setOnClickListener(this);
        findViewById(R.id.total).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_loan_owed:
                Intent intent = new Intent(this, AddLoanOwedActivity.class);
                intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
                startActivity(intent);
                // Only the '5' suffix sends the loan event; every other suffix sends the owed
                // event.
                if (fundAccountId.charAt(fundAccountId.length() - 1) == '5') {
                    Analytics.trackEvent(JZApp.getAppContext(), "add_loan", "添加借出款");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "add_owed", "添加欠款");
                }
                break;
            // The tab labels only move the pager; the page data and tab styling then come from the
            // page-change listener set up in setupPager.
            case R.id.jieqing_no:
                viewPager.setCurrentItem(TAB_NOT_ENDED);
                break;
            case R.id.jieqing_yes:
                viewPager.setCurrentItem(TAB_ENDED);
                break;
            case R.id.total:
                viewPager.setCurrentItem(TAB_ALL);
                break;
            case R.id.btn_delete:
                checkCanDelete();
                break;
        }
    }

    /**
     * Deletion is allowed only when the current user has at least two fund accounts, so this
     * account is never the last one.
     */
    private void checkCanDelete() {
        User user = JZApp.loadCurrentUser();
        addSubscription(DaoManager2.getInstance().getAccountDao().getUserFundAccounts(this, user)
                .compose(JZApp.<List<FundAccount>>getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        // A null list counts as having no accounts; with one account or none, the
                        // user gets a toast and the flow stops here.
                        if (null == fundAccounts || fundAccounts.size() <= 1) {
                            showToastDebounced("至少保留一个资金");
                            return;
                        }
                        showDeleteConfirm();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToastDebounced("删除失败");
                    }
                }));
    }

    /**
     * Loads the full record list before asking for confirmation. A failed query is only logged,
     * and then no dialog appears.
     */
    private void showDeleteConfirm() {
        User user = JZApp.loadCurrentUser();
        addSubscription(DaoManager2.getInstance().getLoanOwedDao().getLoanOwedList(this, user, fundAccountId, DEFAULT_QUERY_TYPE)
                .compose(JZApp.<List<LoanOwed>>getSingleTransformer())
                .subscribe(new Consumer<List<LoanOwed>>() {
                    @Override
                    public void accept(List<LoanOwed> loanOweds) {
                        // hasLoanOwed is true exactly when the list has at least one record.
                        hasLoanOwed = !(loanOweds.size() == 0);
                        new CommonAlertDialog(asContext())
                                .setMessage("确认删除该资金账户吗？")
                                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both branches call deleteFundAccount with true, so the
                                        // value of hasLoanOwed does not change the call.
                                        if (hasLoanOwed) {
                                            deleteFundAccount(true);
                                        } else {
                                            deleteFundAccount(true);
                                        }
                                    }
                                })
                                .setNegativeButton("取消", null)
                                .show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getLoanOwedList failed ->", throwable);
                    }
                }));
    }

    /**
     * Looks up this account, deletes it through the account DAO, and on success tells listeners,
     * schedules a sync and closes the activity once the tip dialog is dismissed.
     */
    private void deleteFundAccount(final boolean needSync) {
        addSubscription(DaoManager2.getInstance().getAccountDao().getFundAccountById(getApplicationContext(), JZApp.loadCurrentUser(), fundAccountId)
                .map(new Function<OptionalValue<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(OptionalValue<FundAccount> fundAccountOptionalValue) throws Exception {
                        // An absent account is turned into a DataNotFoundException, which skips
                        // flatMap and reaches the error consumer, where it shows the failure
                        // toast.
                        if (fundAccountOptionalValue.isPresent()) {
                            return fundAccountOptionalValue.get();
                        } else {
                            throw new DataNotFoundException();
                        }
                    }
                })
                .flatMap(new Function<FundAccount, Single<Integer>>() {
                    @Override
                    public Single<Integer> apply(FundAccount fundAccount) throws Exception {
                        // Saved to a field so the success consumer can post this same account in
                        // the FundAccountSelection event.
                        LoanOwedRecordActivity.this.fundAccount = fundAccount;
                        final User user = JZApp.loadCurrentUser();
                        return DaoManager2.getInstance().getAccountDao().deleteFundAccount(asContext(), user, fundAccount, needSync);
                    }
                })
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // The DAO returns a count; any value above 0 counts as success, and 0
                        // gives no toast and leaves the activity open.
                        if (integer > 0) {
                            Toast.makeText(asContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            // Posts the deleted account with code 2 on the settings bus, plus a
                            // UserEntry event when needSync is set, before the sync is scheduled.
                            JZApp.getSettings().post(new FundAccountSelection(fundAccount, 2));
                            if (needSync) {
                                JZApp.getSettings().post(new UserEntry(JZApp.loadCurrentUser()));
                            }
                            JZApp.scheduleSync();
                            final RecycleBinTipDialog dialog = new RecycleBinTipDialog(asContext(), 0);
                            // The activity finishes only after this dialog closes, so the user
                            // sees the tip before the screen goes away.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            });
                            dialog.show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(asContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    /**
     * Each call queries the full list, makes a new LoanOwedAdapter and pager adapter, and replaces
     * the old ones.
     */
    private void setupPager(final int page) {
        User user = JZApp.loadCurrentUser();
        DaoManager2.getInstance().getLoanOwedDao().getLoanOwedList(this, user, fundAccountId, DEFAULT_QUERY_TYPE)
                .compose(JZApp.<List<LoanOwed>>getSingleTransformer())
                .subscribe(new Consumer<List<LoanOwed>>() {
                    @Override
                    public void accept(List<LoanOwed> list) throws Exception {
                        // Records with isEnd 0 count as unsettled; any other value counts as
                        // settled.
                        int unSettled = 0;
                        int settled = 0;
                        for (LoanOwed owed : list) {
                            if (owed.getIsEnd() == 0) {
                                unSettled++;
                            } else {
                                settled++;
                            }
                        }
                        // The two counts choose the page type. For example, 3 unsettled and 0
                        // settled gives PAGE_UNSETTLED, 2 and 4 gives PAGE_MIXED, and an empty
                        // list gives PAGE_EMPTY.
                        int type = unSettled == 0 && settled == 0 ? PAGE_EMPTY : unSettled > 0 && settled == 0 ?
                                PAGE_UNSETTLED : unSettled == 0 && settled > 0 ? PAGE_SETTLED : unSettled > 0 && settled > 0 ?
                                PAGE_MIXED : PAGE_EMPTY;
                        // recordType goes to both adapters, so they know whether the account's
                        // records are loans or debts.
                        LoanOwedAdapter adapter = new LoanOwedAdapter(asContext(), recordType);
                        pagerAdapter = new LoanOwedPagerAdapter(asContext(), adapter, type, recordType);
                        viewPager.setAdapter(pagerAdapter);
                        // Earlier listeners are cleared and one new listener is added each time
                        // this method runs. Selecting a page reloads that page's data and restyles
                        // the tabs.
                        viewPager.clearOnPageChangeListeners();
                        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(final int position) {
                                refreshPage(position);
                                updateTabStyle(position);
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                            }
                        });
                        // The requested page is loaded and styled directly, since setting an
                        // adapter does not fire onPageSelected for it.
                        refreshPage(page);
                        updateTabStyle(page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getLoanOwedData failed->", throwable);
                    }
                });
    }

    /**
     * The tab index is sent as the query type, so each tab loads its own filtered list into the
     * shared pagerAdapter.
     */
    private void refreshPage(final int page) {
        User user = JZApp.loadCurrentUser();
        addSubscription(DaoManager2.getInstance().getLoanOwedDao().getLoanOwedList(this, user, fundAccountId, page)
                .compose(JZApp.<List<LoanOwed>>getSingleTransformer())
                .subscribe(new Consumer<List<LoanOwed>>() {
                    @Override
                    public void accept(List<LoanOwed> data) {
                        // pagerAdapter must already exist here; setupPager sets it before it first
                        // calls this method.
                        pagerAdapter.updateTotal(data, page);
                        // Moving to the page after its data arrives keeps the visible tab in step
                        // with the list just loaded.
                        viewPager.setCurrentItem(page);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("refreshPage failed ->", throwable);
                    }
                }));
    }

    /**
     * Gives the selected tab the third skin text color and the others the second, moves the
     * indicator and records an analytics event for the tab.
     */
    private void updateTabStyle(int currentTab) {
        final int switchCheckedColor = Utility2.getSkinColor(this, R.color.skin_color_text_third);
        final int switchUncheckedColor = Utility2.getSkinColor(this, R.color.skin_color_text_second);
        final TextView notEnded = ViewFinder.findViewCached(containerView, R.id.jieqing_no);
        final TextView ended = ViewFinder.findViewCached(containerView, R.id.jieqing_yes);
        final TextView total = ViewFinder.findViewCached(containerView, R.id.total);
        final View title_indicator = ViewFinder.findViewCached(containerView, R.id.title_indicator);
        notEnded.setTextColor(currentTab == TAB_NOT_ENDED ? switchCheckedColor : switchUncheckedColor);
        ended.setTextColor(currentTab == TAB_ENDED ? switchCheckedColor : switchUncheckedColor);
        total.setTextColor(currentTab == TAB_ALL ? switchCheckedColor : switchUncheckedColor);

        // The indicator is moved in steps of the first tab's width. With a width of 120 px, the
        // ended tab moves it to 120 and the all tab to 240.
        int offset = notEnded.getWidth();
        title_indicator.animate().translationX(currentTab == TAB_ENDED ? offset : currentTab == TAB_NOT_ENDED ? 0 : offset * 2).start();

        // The event key depends on both the tab and recordType: loan_ keys for recordType 0 and
        // owed_ keys otherwise.
        if (currentTab == TAB_NOT_ENDED) {//Analytics
            if (recordType == 0) {
                Analytics.trackEvent(JZApp.getAppContext(), "loan_tab_no_end", "借出款-未结清");
            } else {
                Analytics.trackEvent(JZApp.getAppContext(), "owed_tab_no_end", "借出款-未结清");
            }
        } else if (currentTab == TAB_ENDED) {
            if (recordType == 0) {
                Analytics.trackEvent(JZApp.getAppContext(), "loan_tab_end", "借出款-已结清");
            } else {
                Analytics.trackEvent(JZApp.getAppContext(), "owed_tab_end", "借出款-已结清");
            }
        } else {
            if (recordType == 0) {
                Analytics.trackEvent(JZApp.getAppContext(), "loan_tab_all", "借出款-全部");
            } else {
                Analytics.trackEvent(JZApp.getAppContext(), "owed_tab_all", "借出款-全部");
            }
        }
    }

    /**
     * Limits annotated int values to the three tab indexes; it is checked only at compile time.
     */
    @IntDef({TAB_NOT_ENDED, TAB_ENDED, TAB_ALL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface EndTypeMarker {
    }

}
