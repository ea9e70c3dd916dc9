/*
 * Shows one loan or owed record and its change history. The record id and type come from the
 * launching intent: the type picks the layout at once, and the record itself loads asynchronously.
 * Its callback builds the views, binds the header fields and loads the change charges. That one
 * charge list feeds both the list adapter and bindAmounts, which sums the charges by bill id into
 * principal, interest and repayment figures and derives expected or daily interest. loanOwed is
 * assigned only in loadLoanOwed's callback, and every view-building method and click handler reads
 * it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedChangeAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.BaseBottomSheetDialog;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Listens for the three action buttons itself through onClick, and initViews registers it on each
 * of them.
 */
public class LoanOwedDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key for the record id string. onCreate skips loading entirely when this extra is absent or
     * empty.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";

    /**
     * Key for the record type. setContentLayout accepts it either as a String or as an int under
     * this same key.
     */
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Null until loadLoanOwed's callback runs. A reload that finds no record sets it back to null
     * just before finish.
     */
    private LoanOwed loanOwed;

    private LoanOwedChangeAdapter changeAdapter;

    private View containerView;

    /**
     * Starts true to match a visible change list, and keeps its value across reloads because it is
     * an instance field.
     */
    private boolean changeListExpanded = true;

    /**
     * Always two fraction digits and no grouping, so 1234.5 is shown as 1234.50 where the decimal
     * mark is a dot.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Stores the type as an int. setContentLayout falls back to that int only when no String extra
     * exists under the same key.
     */
    public static Intent createIntent(Context context, String loanOwedId, int loanOwedType) {
        Intent intent = new Intent(context, LoanOwedDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loanOwedType);
        return intent;
    }

    /**
     * Same intent as createIntent. It exists so callers can use either name.
     */
    public static Intent newIntent(Context context, String loanOwedId, int loanOwedType) {
        return createIntent(context, loanOwedId, loanOwedType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
        String loanId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        if (!TextUtils.isEmpty(loanId)) {
            loadLoanOwed(loanId);
        }
        // Only ResultCode events react here, and other objects are ignored. A non-empty message is
        // taken as a record id and reloaded, which re-runs initViews and creates a fresh adapter.
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object obj) {
                        if (obj instanceof ResultCode) {
                            String loanId = ((ResultCode) obj).message;
                            if (!TextUtils.isEmpty(loanId)) {
                                loadLoanOwed(loanId);
                            }
                        }

                    }
                }));
    }

    /**
     * Has three outcomes. A missing record shows a toast and closes, an ended record (isEnd 1)
     * closes silently, and any other record builds the page. The order initViews,
     * bindLoanOwedInfo, loadChangeRecords matters because the later two read containerView and
     * changeAdapter. On a query error the failure is only logged and the activity stays open.
     */
    private void loadLoanOwed(String loanId) {
        addDisposable(DaoManager2.getInstance().getLoanOwedDao().getLoanOwedById(this, loanId)
                .compose(JZApp.<OptionalValue<LoanOwed>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<LoanOwed>>() {
                    @Override
                    public void accept(OptionalValue<LoanOwed> result) {
                        loanOwed = result.isPresent() ? result.get() : null;
                        if (loanOwed == null) {
                            showToastDebounced("数据异常");
                            finish();
                        } else if (loanOwed.getIsEnd() == 1) {
                            finish();
                        } else {
                            initViews();
                            bindLoanOwedInfo();
                            loadChangeRecords();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("getLoanOwedById failed ->", throwable);
                    }
                }));
    }

    private void setContentLayout() {
        // Type 0, or a missing extra, selects the loan layout. Any other value selects the owed
        // layout. A jz:// link carries the type as text, other callers as an int. The content view
        // is set here, before any view lookups.
        String typeText = getIntent().getStringExtra(EXTRA_LOAN_OWED_TYPE);
        int type = typeText != null ? Integer.parseInt(typeText) : getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        if (type == 0) {
            setContentView(R.layout.activity_loan_detail);
        } else {
            setContentView(R.layout.activity_owed_detail);
        }
    }

    /**
     * Every view lookup below goes through ViewFinder relative to containerView, so containerView
     * must be assigned first.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar takes the initial focus, so no other view on the page starts focused.
        toolbar.setFocusable(true);
        toolbar.setFocusableInTouchMode(true);
        toolbar.requestFocus();
        ListView changeList = ViewFinder.findViewCached(containerView, R.id.change_list);
        changeAdapter = new LoanOwedChangeAdapter(this);
        changeList.setAdapter(changeAdapter);
        changeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current items, which bindAmounts sets from the
                // same list it sums.
                UserCharge uc = changeAdapter.getItems().get(position);
                String chargeId = uc.getChargeId();
                String billId = uc.getBillId();
                // This mirrors bindAmounts. The bill id counted there as principal ("7" for a
                // loan, "8" for owed) opens the additional screen here. The ids summed there as
                // interest or charge open receive/refund, and any other id opens the generic
                // change screen.
                if (isLoan()) {
                    if (billId.equals("7")) {
                        openAdditionalLoanOwed(chargeId);
                    } else if (billId.equals("8") || billId.equals("5")) {
                        openReceiveRefund(chargeId);
                    } else {
                        openChangeCharge(chargeId);
                    }
                } else {
                    if (billId.equals("8")) {
                        openAdditionalLoanOwed(chargeId);
                    } else if (billId.equals("7") || billId.equals("6")) {
                        openReceiveRefund(chargeId);
                    } else {
                        openChangeCharge(chargeId);
                    }
                }
            }
        });
        ViewFinder.findViewCached(containerView, R.id.edit_loan_owed).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.change_account).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.close_account).setOnClickListener(this);
        View ll_title = ViewFinder.findViewCached(containerView, R.id.ll_title);
        if (!SkinManager.getInstance().isSkinApplied()) {
            // without a skin the header uses the fund account's own gradient
            ll_title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // Color.parseColor throws IllegalArgumentException unless both account colours are
            // colour text such as "#RRGGBB". The record must also have a fund account.
            FundAccount account = loanOwed.getThisFund();
            int startColor = Color.parseColor(account.getStartColor());
            int endColor = Color.parseColor(account.getEndColor());
            ll_title.setBackgroundDrawable(new GradientBackgroundDrawable(this, startColor, endColor, false));
        } else {
            // With a skin applied, the header is one flat skin colour chosen by type, with corners
            // rounded by 30 pixels.
            int statuColor;
            if (isLoan()) {
                statuColor = Utility2.getSkinColor(this, R.color.skin_color_bg_loan_detail);
            } else {
                statuColor = Utility2.getSkinColor(this, R.color.skin_color_bg_owed_detail);
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(statuColor);
            drawable.setCornerRadius(30);
            ll_title.setBackgroundDrawable(drawable);
        }
    }

    /**
     * The charge id is the clicked charge. showChangeDialog opens the same screen but passes a
     * null id.
     */
    private void openAdditionalLoanOwed(String chargeId) {
        startActivity(AdditionalLoanOwedActivity.newIntent(this, loanOwed.getLoanId(), loanOwed.getType(), chargeId));
    }

    private void openReceiveRefund(String chargeId) {
        startActivity(ReceiveRefundMoneyActivity.createIntent(this, loanOwed.getLoanId(), loanOwed.getType(), chargeId));
    }

    /**
     * Unlike the other two targets, this screen receives no record type.
     */
    private void openChangeCharge(String chargeId) {
        startActivity(LOChangeChargeActivity.createIntent(this, loanOwed.getLoanId(), chargeId));
    }

    /**
     * The null branch only matters if this is called out of order, because loadLoanOwed calls it
     * only after a non-null result.
     */
    private void bindLoanOwedInfo() {
        if (loanOwed == null) {
            logger.d("the loanOwed is null");
            finish();
        } else {
            TextView loan_owed_person = ViewFinder.findViewCached(containerView, R.id.loan_owed_person);
            TextView date_start = ViewFinder.findViewCached(containerView, R.id.date_start);
            TextView date_end = ViewFinder.findViewCached(containerView, R.id.date_end);
            TextView memo = ViewFinder.findViewCached(containerView, R.id.memo);
            loan_owed_person.setText(loanOwed.getLenderOrBorrower());
            date_start.setText(dateFormat.format(loanOwed.getLoanOwedDate()));
            if (TextUtils.isEmpty(loanOwed.getMemo())) {
                ViewFinder.findViewCached(containerView, R.id.ll_memo).setVisibility(View.GONE);
            } else {
                ViewFinder.findViewCached(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
                memo.setText(loanOwed.getMemo());
            }
            // A linked remind hides the end-date row and shows the remind's start date, fetched
            // separately. Without a remind, the end-date row shows only when a recover/repay date
            // exists.
            if (loanOwed.getRemind() != null) {
                ViewFinder.findViewCached(containerView, R.id.ll_remind_date).setVisibility(View.VISIBLE);
                ViewFinder.findViewCached(containerView, R.id.rl_date_end).setVisibility(View.GONE);
                String remindId = loanOwed.getRemind().getRemindId();
                addDisposable(DaoManager2.getInstance().getRemindDao().getRemindById(this, remindId)
                        .compose(JZApp.<OptionalValue<Remind>>getSingleTransformer())
                        .subscribe(new Consumer<OptionalValue<Remind>>() {
                            @Override
                            public void accept(OptionalValue<Remind> result) {
                                TextView remind_date = ViewFinder.findViewCached(containerView, R.id.remind_date);
                                // When the remind cannot be found, only the date text is hidden
                                // and its row stays visible.
                                Remind remind = result.getOrNull();
                                if (remind != null) {
                                    remind_date.setVisibility(View.VISIBLE);
                                    remind_date.setText(dateFormat.format(remind.getStartDate()));
                                } else {
                                    remind_date.setVisibility(View.GONE);
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                logger.d("getRemindById failed->", throwable);
                            }
                        }));
            } else {
                ViewFinder.findViewCached(containerView, R.id.ll_remind_date).setVisibility(View.GONE);
                if (loanOwed.getRecoverOrRePayDate() == null) {
                    ViewFinder.findViewCached(containerView, R.id.rl_date_end).setVisibility(View.GONE);
                } else {
                    ViewFinder.findViewCached(containerView, R.id.rl_date_end).setVisibility(View.VISIBLE);
                    date_end.setText(dateFormat.format(loanOwed.getRecoverOrRePayDate()));
                }
            }
        }
    }

    /**
     * The count header and the amounts are both built from one fetched list. On failure a toast is
     * shown and the amount views are left unset.
     */
    private void loadChangeRecords() {
        if (loanOwed != null) {
            addDisposable(DaoManager2.getInstance().getLoanOwedDao()
                    .getChangeUcList(this, JZApp.loadCurrentUser(), loanOwed)
                    .compose(JZApp.<List<UserCharge>>getSingleTransformer())
                    .subscribe(new Consumer<List<UserCharge>>() {
                        @Override
                        public void accept(List<UserCharge> list) {
                            showChangeCount(list.size());
                            bindAmounts(list);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("getChangeUcList failed ->", throwable);
                            showToastDebounced("查询变更流水失败");
                        }
                    }));
        }
    }

    /**
     * Each call replaces the arrow's click listener, so reloading does not stack toggles.
     */
    private void showChangeCount(int count) {
        TextView change_count = ViewFinder.findViewCached(containerView, R.id.change_count);
        final JZImageView showChangeView = ViewFinder.findViewCached(containerView, R.id.show_change);
        change_count.setText("变更记录:" + count + "条");
        showChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changeListExpanded) {
                    changeListExpanded = false;
                    showChangeView.setImageResource(R.drawable.ic_arrow_down);
                    ViewFinder.findViewCached(containerView, R.id.change_list).setVisibility(View.GONE);
                } else {
                    changeListExpanded = true;
                    showChangeView.setImageResource(R.drawable.ic_arrow_up);
                    ViewFinder.findViewCached(containerView, R.id.change_list).setVisibility(View.VISIBLE);
                }
            }

        });
    }

    private void bindAmounts(List<UserCharge> ucList) {
        TextView loan_owed_money = ViewFinder.findViewCached(containerView, R.id.loan_owed_money);
        TextView loan_owed_left_money = ViewFinder.findViewCached(containerView, R.id.loan_owed_left_money);
        TextView interest_money_type = ViewFinder.findViewCached(containerView, R.id.interest_money_type);
        TextView interest_money = ViewFinder.findViewCached(containerView, R.id.interest_money);
        TextView total_interest = ViewFinder.findViewCached(containerView, R.id.total_interest);

        // These are three running sums keyed by bill id. For a loan, "7" adds to loanOwedMoney,
        // "8" to interestMoney and "5" to chargeMoney. For owed the ids are "8", "7" and "6"
        // respectively. Other ids are listed but not summed.
        double interestMoney = 0;
        double loanOwedMoney = 0;
        double chargeMoney = 0;
        // An empty list leaves the adapter untouched and all three sums at zero.
        if (ucList.size() > 0) {
            changeAdapter.setType(loanOwed.getType());
            changeAdapter.setItems(ucList, false);
            for (UserCharge uc : ucList) {
                String billId = uc.getBillId();
                if (loanOwed.getType() == 0) {
                    if (billId.equals("7")) {
                        loanOwedMoney += uc.getMoney();
                    } else if (billId.equals("8")) {
                        interestMoney += uc.getMoney();
                    } else if (billId.equals("5")) {
                        chargeMoney += uc.getMoney();
                    }
                } else {
                    if (billId.equals("7")) {
                        interestMoney += uc.getMoney();
                    } else if (billId.equals("8")) {
                        loanOwedMoney += uc.getMoney();
                    } else if (billId.equals("6")) {
                        chargeMoney += uc.getMoney();
                    }
                }
            }
        }
        // Example: a stored amount of 1000, additions of 200 and an interestMoney sum of 300 give
        // repayingMoney = 1000 - 200 + 300 = 1100. The total shown is 1100 + 200 = 1300, which is
        // the stored amount plus the interestMoney sum.
        double repayingMoney = loanOwed.getLoanOwedMoney() - loanOwedMoney + interestMoney;
        loan_owed_money.setText(moneyFormat.format(repayingMoney + loanOwedMoney));

        // The stored amount is shown as is. For owed it gets a "-" prefix, but only when nonzero,
        // so 0 never appears as -0.00.
        double leftMoney = loanOwed.getLoanOwedMoney();
        if (!isLoan() && leftMoney != 0) {
            loan_owed_left_money.setText("-" + moneyFormat.format(leftMoney));
        } else {
            loan_owed_left_money.setText(moneyFormat.format(leftMoney));
        }
        // The interest figures apply only when isInterest is 1 and the rate is nonzero. Otherwise
        // the branch at the end hides the interest row.
        if (loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0) {
            // With no "5"/"6" charges, the label names the amount received or repaid and shows
            // interestMoney. Otherwise it names interest and shows the "5"/"6" total.
            if (chargeMoney == 0) {
                if (isLoan()) {
                    interest_money_type.setText("已收金额");
                } else {
                    interest_money_type.setText("已还金额");
                }
                interest_money.setText(moneyFormat.format(interestMoney));
            } else {
                double interest = sumInterestCharges(ucList);
                if (isLoan()) {
                    interest_money_type.setText("已收利息");
                } else {
                    interest_money_type.setText("已还利息");
                }
                interest_money.setText(moneyFormat.format(interest));
            }
            // With a recover/repay date the row shows expected interest. Without one it shows
            // daily interest.
            if (loanOwed.getRecoverOrRePayDate() != null) {
                ViewFinder.findViewCached(containerView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
                TextView tv_interest = ViewFinder.findViewCached(containerView, R.id.text_interest);
                tv_interest.setText("预期利息");
                Date date_start = loanOwed.getLoanOwedDate();
                Date date_end = loanOwed.getRecoverOrRePayDate();
                double rate = loanOwed.getRate();
                // Whole days from the start to the recover/repay date, as computed by daysBetween.
                // The value is negative when the end date precedes the start.
                int totalDays = daysBetween(date_start, date_end);
                List<UserCharge> interestCharges = new ArrayList<>();
                for (UserCharge uc : ucList) {
                    String billId = uc.getBillId();
                    // Only bills "7" and "8" take part. Their count decides between the
                    // period-by-period calculation and the whole-term one, and the newest of
                    // them (the first, as ucList is newest first) bounds the tail period.
                    if (billId.equals("7") || billId.equals("8")) {
                        interestCharges.add(uc);
                    }
                }
                if (interestCharges.size() > 0) {
                    // Whole-term interest on the current principal. Example: 1000 × 0.1 × 73 / 365
                    // = 20.00.
                    if (loanOwed.getInterestType() == 1) {

                        double expectedInterest = repayingMoney * rate * totalDays / 365.0;
                        total_interest.setText(moneyFormat.format(expectedInterest));
                    } else {
                        // accumulate interest per period between consecutive charges, adjusting the principal after each
                        double expectedInterest = 0;
                        // ucList is newest first and ends with the loan's opening charge, which
                        // accrues no period of its own, so it is walked from the end. The first
                        // period runs from the loan start date to the oldest change. Each later
                        // period runs between consecutive items, and the principal is then
                        // adjusted by that item's money.
                        int first = ucList.size() - 2;
                        for (int i = first; i >= 0; i--) {
                            UserCharge uc = ucList.get(i);
                            double in = 0;
                            if (i == first) {
                                in = repayingMoney * rate * daysBetween(date_start, uc.getDate()) / 365.0;
                            } else {
                                in = repayingMoney * rate * daysBetween(ucList.get(i + 1).getDate(), ucList.get(i).getDate()) / 365.0;
                            }
                            expectedInterest += in;
                            String billId = uc.getBillId();
                            // Example for a loan: 1000 at rate 0.1 over 73 days to a "7" of 500
                            // accrues 20. The principal then becomes 1500, and every other bill id
                            // is subtracted instead.
                            if (isLoan()) {
                                if (billId.equals("7")) {
                                    repayingMoney += uc.getMoney();
                                } else {
                                    repayingMoney -= uc.getMoney();
                                }
                            } else {
                                if (billId.equals("8")) {
                                    repayingMoney += uc.getMoney();
                                } else {
                                    repayingMoney -= uc.getMoney();
                                }
                            }
                        }
                        // Adds interest on the tail period, from the newest bill "7"/"8" charge to
                        // the recover/repay date. It uses the stored loan amount and rate. For
                        // example, 30 days × (1000 × 0.1) / 365 ≈ 8.22.
                        double update = daysBetween(interestCharges.get(0).getDate(), loanOwed.getRecoverOrRePayDate()) * (loanOwed.getLoanOwedMoney() * rate) / 365.0;
                        expectedInterest += update;
                        total_interest.setText(moneyFormat.format(expectedInterest));
                    }
                } else {
                    // Without any "7" or "8" charge, the whole term accrues on the current
                    // principal, the same as interest type 1.
                    double expectedInterest = repayingMoney * rate * totalDays / 365.0;
                    total_interest.setText(moneyFormat.format(expectedInterest));
                }
            } else {
                ViewFinder.findViewCached(containerView, R.id.ll_total_interest).setVisibility(View.VISIBLE);
                TextView tv_interest = ViewFinder.findViewCached(containerView, R.id.text_interest);
                tv_interest.setText("每日利息");
                // Type 2 uses the stored amount. Any other type uses repayingMoney +
                // loanOwedMoney, for example 1000 × 0.073 / 365 = 0.20.
                if (loanOwed.getInterestType() == 2) {
                    total_interest.setText(moneyFormat.format(loanOwed.getLoanOwedMoney() * loanOwed.getRate() / 365.0));
                } else {
                    total_interest.setText(moneyFormat.format((repayingMoney + loanOwedMoney) * loanOwed.getRate() / 365.0));
                }
            }
        } else {
            // Without interest, the interest row is hidden and the label shows interestMoney under
            // a received or repaid heading, chosen by type.
            ViewFinder.findViewCached(containerView, R.id.ll_total_interest).setVisibility(View.GONE);
            if (isLoan()) {
                interest_money_type.setText("已收金额");
            } else {
                interest_money_type.setText("已还欠款");
            }
            interest_money.setText(moneyFormat.format(interestMoney));
        }
    }

    /**
     * Adds every "5" and every "6" charge together without looking at the record type. Returns 0
     * for an empty list.
     */
    private double sumInterestCharges(List<UserCharge> ucList) {
        double moneyIn = 0;
        for (UserCharge uc : ucList) {
            String billId = uc.getBillId();
            if (billId.equals("5") || billId.equals("6")) {
                moneyIn += uc.getMoney();
            }
        }
        return moneyIn;
    }

    @Override
    public void onClick(View v) {
        // Every case reads loanOwed. That is safe to do only because initViews attaches these
        // listeners after a record has loaded.
        switch (v.getId()) {
            case R.id.close_account:
                // The end screen is started first, and then an analytics event is logged according
                // to the type.
                startActivity(EndLoanOwedActivity.newIntent(this, loanOwed.getLoanId(), loanOwed.getType()));
                if (isLoan()) {
                    Analytics.trackEvent(JZApp.getAppContext(), "end_loan", "借出款结清");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "end_owed", "编辑欠款");
                }
                break;
            case R.id.change_account:
                showChangeDialog();
                break;
            case R.id.edit_loan_owed:
                if (loanOwed.getType() == 0) {
                    Analytics.trackEvent(JZApp.getAppContext(), "loan_modify", "借出款详情-变更");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "owed_modify", "欠款详情-变更");
                }
                Intent intent = new Intent(this, AddLoanOwedActivity.class);
                // This literal key equals the value of EXTRA_LOAN_OWED_ID. The fund id requires
                // the record to have a fund account.
                intent.putExtra("PARAM_LOAN_OWED_ID", loanOwed.getLoanId());
                intent.putExtra("PARAM_THIS_FUND_ID", loanOwed.getThisFund().getFundId());
                startActivity(intent);
                if (isLoan()) {
                    Analytics.trackEvent(JZApp.getAppContext(), "edit_loan", "编辑借出款");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "edit_owed", "编辑欠款");
                }
                break;
        }
    }

    /**
     * Both dialog layouts must contain the receive_refund, additional and cancel ids, because
     * findViewById is used on each without a null check. Each action starts its screen and then
     * dismisses the dialog.
     */
    private void showChangeDialog() {
        final BaseBottomSheetDialog dialog = new BaseBottomSheetDialog(this);
        if (isLoan()) {
            dialog.setContentView(R.layout.view_loan_change_dialog);
        } else {
            dialog.setContentView(R.layout.view_owed_change_dialog);
        }
        dialog.findViewById(R.id.receive_refund).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loanOwed.getType() == 0) {
                    Analytics.trackEvent(JZApp.getAppContext(), "loan_refund", "借出款详情-收款");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "owed_refund", "欠款详情-还款");
                }
                startActivity(ReceiveRefundMoneyActivity.createIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.additional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loanOwed.getType() == 0) {
                    Analytics.trackEvent(JZApp.getAppContext(), "loan_additional", "借出款详情-追加借款");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "owed_additional", "欠款详情-追加欠款");
                }
                startActivity(AdditionalLoanOwedActivity.newIntent(LoanOwedDetailActivity.this, loanOwed.getLoanId(), loanOwed.getType(), null));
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
     * Type 0 means loan and any other value means owed. loanOwed must already be loaded.
     */
    private boolean isLoan() {
        return loanOwed.getType() == 0;
    }

    /**
     * Returns date2 minus date as whole 24-hour spans, truncated toward zero. Example: 10:00 on
     * one day to 09:00 three days later is 71 hours, which gives 2. A reversed pair gives a
     * negative count.
     */
    private int daysBetween(Date date, Date date2) {
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        Utility2.clearTime(cal);
        Utility2.clearTime(cal2);
        cal.setTime(date);
        cal2.setTime(date2);
        // The millisecond difference is a long, and it is divided before the cast to int, so the
        // count fits for any realistic date range.
        int days = (int) ((cal2.getTime().getTime() - cal.getTime().getTime()) / (1000 * 60 * 60 * 24));
        return days;
    }
}
