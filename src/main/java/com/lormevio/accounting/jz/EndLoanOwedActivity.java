/*
 * Loads one loan-or-debt record by id, lets the user confirm the settlement amount, end date,
 * interest and target fund account, then saves the record as ended. onCreate queries the record
 * asynchronously, and only when it exists are the views wired, defaults filled and fund accounts
 * loaded. updateInterest fetches the record's user charges, keeps those with bill id "7" or "8" in
 * the shared charges field and recomputes interest. onDateSet and settleLoanOwed both read that
 * field. Type 0 is treated as money lent out and any other type as money owed.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 结清借贷款
 */
public class EndLoanOwedActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Intent extra keys read in onCreate and initContentView; newIntent fills both.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    public static final int REQUEST_CODE_DEFAULT = 2;

    private LoanOwed loanOwed;

    /**
     * Formats amounts with exactly two decimals, e.g. 1234.5 becomes "1234.50".
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private DatePickerDialog endDateDialog;
    private ClearEditText loanMoneyEdit;
    private ClearEditText interestMoneyEdit;
    private FundAccountDialog accountDialog;
    private View interestLayout;
    /**
     * Holds only charges with bill id "7" or "8"; stays null until the first updateInterest result
     * arrives.
     */
    private List<UserCharge> charges;

    /**
     * A type of 0 selects the loan layout and the lent-out wording; any other value selects the
     * owed layout.
     */
    public static Intent newIntent(Context context, String id, int type) {
        Intent intent = new Intent(context, EndLoanOwedActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, id);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the query, because initViews later looks up views inside
        // it.
        initContentView();
        String id = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        addDisposable(DaoManager2.getInstance().getLoanOwedDao().queryLoanOwed(this, id).compose(JZApp.<OptionalValue<LoanOwed>>schedulerTransformer()).subscribe(new Consumer<OptionalValue<LoanOwed>>() {
            @Override
            public void accept(OptionalValue<LoanOwed> value) throws Exception {
                // A missing record becomes null, so the callback below closes the screen instead
                // of showing empty fields.
                LoanOwed lo = value.isPresent() ? value.get() : null;
                onLoanOwedLoaded(lo);
            }

            protected void onLoanOwedLoaded(final LoanOwed lo) {
                loanOwed = lo;
                if (loanOwed == null) {
                    showToastDebounced("数据异常");
                    finish();
                } else {
                    // Order matters: initViews creates the edit fields and the fund dialog that
                    // fillDefaultValues and loadFundAccounts write into.
                    initViews();
                    fillDefaultValues();
                    loadFundAccounts(loanOwed.getTargetFund());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onLoadError(throwable);
            }

            // A failed query is only logged; the screen stays open with its layout but no
            // listeners or values.
            protected void onLoadError(Throwable e) {
                logger.d("getLoanOwed failed ->", e);
            }
        }));
    }

    private void initContentView() {
        // A missing extra defaults to 0, which selects the loan layout.
        int type = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        if (type == 0) {
            setContentView(R.layout.activity_end_loan);
        } else {
            setContentView(R.layout.activity_end_owed);
        }
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        accountDialog = new FundAccountDialog(this, this);
        loanMoneyEdit = (ClearEditText) findViewById(R.id.loan_owed_money);
        interestMoneyEdit = (ClearEditText) findViewById(R.id.interest_money);

        Utility2.addDecimalInputWatcher(loanMoneyEdit);
        Utility2.addDecimalInputWatcher(interestMoneyEdit);
        interestLayout = findViewById(R.id.ll_interests);
        // Both dates are cut to midnight so that a loan made earlier today compares equal to
        // today.
        Date beginDate = loanOwed.getLoanOwedDate();
        Calendar begin = Calendar.getInstance();
        begin.setTime(beginDate);
        Utility2.clearTime(begin);
        Date endDate = new Date();
        Calendar end = Calendar.getInstance();
        end.setTime(endDate);
        Utility2.clearTime(end);
        if (begin.getTime().equals(end.getTime())) {
            interestLayout.setVisibility(View.GONE);
        } else {
            interestLayout.setVisibility(View.VISIBLE);
        }
        // This check runs last, so it decides the row's visibility: hidden when getIsInterest() is
        // 0, shown otherwise.
        if (loanOwed.getIsInterest() == 0) {
            interestLayout.setVisibility(View.GONE);
        } else {
            interestLayout.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.target_account).setOnClickListener(this);
        findViewById(R.id.end_date).setOnClickListener(this);
        findViewById(R.id.close_account).setOnClickListener(this);
    }

    private void fillDefaultValues() {
        // The residue is prefilled unchanged because settleLoanOwed rejects any other amount.
        double residueMoney = loanOwed.getLoanOwedMoney();
        final Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        Date current = calendar.getTime();
        loanMoneyEdit.setText(moneyFormat.format(residueMoney));
        // Runs even for interest-free records, since its callback is also what fills the charges
        // field.
        updateInterest(current);
        TextView endDateTv = (TextView) findViewById(R.id.date);
        // Calendar months are zero-based, hence the +1; parts are not zero-padded here, unlike the
        // yyyy-MM-dd text written by onDateSet.
        endDateTv.setText(calendar.get(Calendar.YEAR) + "-"
                + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH));
        // Today at midnight is the end date saved with the record if the user never picks another.
        loanOwed.setEndDate(current);
    }

    private void updateInterest(final Date endDate) {

        DaoManager2.getInstance().getLoanOwedDao().queryUserCharges(this, JZApp.getCurrentUser(), loanOwed)
                .compose(JZApp.<List<UserCharge>>schedulerTransformer()).subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> userCharges) throws Exception {
                        onChargesLoaded(userCharges);
                    }

                    protected void onChargesLoaded(List<UserCharge> userCharges) {
                        // Only charges with bill id "7" or "8" take part; for a lent-out record
                        // "7" raises the amount and "8" lowers it, and the reverse holds for an
                        // owed one.
                        List<UserCharge> userCharges2 = new ArrayList<>();
                        for (UserCharge item : userCharges) {
                            String id = item.getBillId();
                            if (id.equals("7") || id.equals("8")) {
                                userCharges2.add(item);
                            }
                        }
                        charges = userCharges2;
                        double loadMoney = loanOwed.getLoanOwedMoney();
                        double rate = loanOwed.getRate();
                        Date loanDate = loanOwed.getLoanOwedDate();
                        double interest;
                        if (userCharges2.size() == 0) {
                            // Simple interest over a 365-day year: 1000 at rate 0.0365 over 10
                            // days gives 1000 × 0.0365 × 10 / 365 = 1.00.
                            interest = (loadMoney * rate * daysBetween(loanDate, endDate)) / 365;
                        } else {
                            double charge_money = 0.00;
                            double paid_money = 0.00;
                            for (UserCharge uc : userCharges2) {
                                String cid = uc.getBillId();
                                if (isLoanOut()) {
                                    if (cid.equals("7")) {
                                        charge_money += uc.getMoney();
                                    } else {
                                        paid_money += uc.getMoney();
                                    }
                                } else {
                                    if (cid.equals("8")) {
                                        charge_money += uc.getMoney();
                                    } else {
                                        paid_money += uc.getMoney();
                                    }
                                }
                            }
                            // Undoes every charge from the current amount: lent out 1000 with a
                            // "7" of 200 and an "8" of 300 gives 1000 − 200 + 300 = 1100, and
                            // replaying both charges below brings it back to 1000.
                            double principal = loanOwed.getLoanOwedMoney() - charge_money + paid_money;
                            double beginInterest = 0.00;
                            // Walks the charges in list order. Each segment's interest uses the
                            // principal before that charge is applied, and the first segment
                            // starts at the loan date.
                            for (int i = 0; i < userCharges2.size(); i++) {
                                UserCharge uc = userCharges2.get(i);
                                double beginDays;
                                if (i == 0) {
                                    beginDays = daysBetween(loanDate, uc.getDate());
                                } else {
                                    beginDays = daysBetween(userCharges2.get(i - 1).getDate(), userCharges2.get(i).getDate());
                                }
                                beginInterest += (principal * rate * beginDays) / 365;
                                String cid = uc.getBillId();
                                // getType() of 0 is the same test as isLoanOut(), so the replay
                                // mirrors the sums above.
                                if (loanOwed.getType() == 0) {
                                    if (cid.equals("7")) {
                                        principal += uc.getMoney();
                                    } else {
                                        principal -= uc.getMoney();
                                    }
                                } else {
                                    if (cid.equals("8")) {
                                        principal += uc.getMoney();
                                    } else {
                                        principal -= uc.getMoney();
                                    }
                                }
                            }
                            UserCharge uch = userCharges2.get(userCharges2.size() - 1);
                            double endDays = daysBetween(uch.getDate(), endDate);
                            // The last segment, from the final charge to the chosen end date, is
                            // charged on the full current amount getLoanOwedMoney().
                            double endInterest = (loadMoney * rate * endDays) / 365;
                            interest = beginInterest + endInterest;
                        }
                        // An end date before the loan date gives negative days, which is clamped
                        // to zero interest.
                        if (interest < 0) {
                            interest = 0;
                        }
                        interestMoneyEdit.setText(moneyFormat.format(interest));
                    }
                });
    }

    /**
     * Counts whole days from begin to end: the millisecond gap is divided by 86,400,000 and
     * truncated toward zero, so a 36-hour gap counts as 1 and an end before begin gives a negative
     * count.
     */
    private int daysBetween(Date begin, Date end) {
        Calendar cal_begin = Calendar.getInstance();
        Calendar cal_end = Calendar.getInstance();
        Utility2.clearTime(cal_begin);
        Utility2.clearTime(cal_end);
        cal_begin.setTime(begin);
        cal_end.setTime(end);
        return (int) ((cal_end.getTime().getTime() - cal_begin.getTime().getTime()) / (1000 * 60 * 60 * 24));
    }

    @Override
    public void onClick(View v) {
        // Listeners are attached only in initViews, so clicks arrive only after the record has
        // loaded.
        switch (v.getId()) {
            case R.id.target_account:
                accountDialog.show();
                break;
            case R.id.end_date:
                showEndDatePicker();
                break;
            case R.id.close_account:
                settleLoanOwed();
                break;
            default:
                break;
        }
    }

    private void showEndDatePicker() {
        // The picker is created on first use and reused afterwards.
        if (endDateDialog == null) {
            endDateDialog = new DatePickerDialog(this, this);
            endDateDialog.setTitle("结清日期");
        }
        endDateDialog.show();
    }

    @Override
    public void onFundSelected(FundAccount fund) {
        // A null selection is ignored. Otherwise the label, the icon and the record's target fund
        // are updated, and that fund travels with the record into endLoanOwed.
        if (fund != null) {
            TextView tvFundName = (TextView) findViewById(R.id.account_type_name);
            tvFundName.setText(fund.getAccountName());
            JZImageView ivFundIcon = (JZImageView) findViewById(R.id.account_type_icon);
            JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder();
            builder.setIcon(fund.getIcon());
            builder.setColor(fund.getColor());
            ivFundIcon.setImageState(builder);
            loanOwed.seteTargetFund(fund);
        }
    }

    /**
     * selected is the record's current target fund, passed in so the dialog can mark it once the
     * list arrives.
     */
    private void loadFundAccounts(final FundAccount selected) {
        addDisposable(DaoManager2.getInstance().getAccountDao().queryFundAccounts(getApplicationContext(), JZApp.getCurrentUser())
                .compose(JZApp.<List<FundAccount>>schedulerTransformer()).subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        onFundAccountsLoaded(fundAccounts);
                    }

                    protected void onFundAccountsLoaded(List<FundAccount> avaliableFunds) {
                        accountDialog.setFunds(avaliableFunds, selected);
                        accountDialog.selectFund(loanOwed.getTargetFund());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onFundLoadError(throwable);
                    }

                    protected void onFundLoadError(Throwable err) {
                        logger.d("load FundAccount failed ->", err);
                        showToastDebounced("读取数据失败！");
                    }
                }));
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // cal keeps the current time of day until clearTime zeroes it, so the comparisons below
        // are between dates at midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, dayOfMonth);
        Utility2.clearTime(cal);
        Date beginDate = loanOwed.getLoanOwedDate();
        // Rejects a date before the loan date, with wording that depends on isLoanOut(); the
        // record and interest stay unchanged.
        if (cal.getTime().before(beginDate)) {
            if (isLoanOut()) {
                showToastDebounced("结清日期不能小于借出日期");
            } else {
                showToastDebounced("结清日期不能小于借入日期");
            }
            return;
        } else {
            // Also rejects a date before the last entry in charges, and the toast names that
            // charge's kind by its bill id. This reads charges, so it relies on updateInterest
            // having delivered at least once.
            if (charges.size() > 0) {
                UserCharge uc = charges.get(charges.size() - 1);
                Date date = uc.getDate();
                Calendar tem = Calendar.getInstance();
                tem.setTime(date);
                Utility2.clearTime(tem);
                if (cal.getTime().before(tem.getTime())) {
                    if (isLoanOut()) {
                        if (uc.getBillId().equals("7")) {
                            showToastDebounced("结清日期不能小于"
                                    + "追加借出时间");
                        } else {
                            showToastDebounced("结清日期不能小于"
                                    + "收款时间");
                        }
                    } else {
                        if (uc.getBillId().equals("8")) {
                            showToastDebounced("结清日期不能小于"
                                    + "追加欠款时间");
                        } else {
                            showToastDebounced("结清日期不能小于"
                                    + "还款时间");
                        }
                    }
                    return;
                }
            }
            // Hides interest when the chosen day equals the loan date; otherwise shows it only for
            // interest-bearing records.
            if (cal.getTime().equals(beginDate)) {
                interestLayout.setVisibility(View.GONE);
            } else if (!cal.getTime().equals(beginDate)) {
                if (loanOwed.getIsInterest() == 1) {
                    interestLayout.setVisibility(View.VISIBLE);
                }
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            TextView endDate = (TextView) findViewById(R.id.date);
            endDate.setText(sdf.format(cal.getTime()));
            loanOwed.setEndDate(cal.getTime());
            // Interest is recomputed only for interest-bearing records; that query also refreshes
            // charges.
            if (loanOwed.getIsInterest() == 1) {
                updateInterest(cal.getTime());
            }
            return;
        }
    }

    private void settleLoanOwed() {

        // The amount is required and must equal the residue exactly. Interest is required only
        // when the record bears interest; interest-free records send "0".
        String amount_str = loanMoneyEdit.getText().toString();
        if (TextUtils.isEmpty(amount_str)) {
            showToastDebounced("请输入有效的金额");
            return;
        }

        double end_amount = Double.valueOf(amount_str);

        // The comparison runs before the stored amount is changed below, so it checks against the
        // residue that was prefilled.
        if (end_amount != loanOwed.getLoanOwedMoney()) {
            showToastDebounced("结清金额须等于剩余金额哦。");
            return;
        }

        String interest = "0";
        if (loanOwed.getIsInterest() == 1) {
            interest = interestMoneyEdit.getText().toString();

            if (TextUtils.isEmpty(interest)) {
                showToastDebounced("请输入有效的金额");
                return;
            }
        }
        User user = JZApp.getCurrentUser();
        // These changes are made on the in-memory record before saving and are what endLoanOwed
        // receives.
        loanOwed.setIsEnd(1);
        // Adds back the charges of the opposite kind ("8" for lent out, "7" for owed): a residue
        // of 1000 with "8" charges of 300 is saved as 1300.
        double sum = 0.00;
        for (UserCharge item : charges) {
            String id = item.getBillId();
            if (isLoanOut()) {
                if (id.equals("8")) {
                    sum += item.getMoney();
                }
            } else {
                if (id.equals("7")) {
                    sum += item.getMoney();
                }
            }
        }
        loanOwed.setLoanOwedMoney(sum + loanOwed.getLoanOwedMoney());

        // end_amount is still the residue as typed, not the adjusted total.
        addDisposable(
                DaoManager2.getInstance().getLoanOwedDao().endLoanOwed(this, user, loanOwed, end_amount, Double.valueOf(interest))
                        .compose(JZApp.<Integer>schedulerTransformer()).subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onSettleResult(integer);
                    }

                    protected void onSettleResult(Integer changeCount) {
                        // Only a positive change count counts as success: it posts a ResultCode,
                        // opens the end detail screen, closes this one and schedules a sync. A
                        // count of zero does nothing visible.
                        if (changeCount > 0) {
                            showToastDebounced("结清成功");
                            JZApp.getSettings().post(new ResultCode(1, loanOwed.getLoanId()));
                            Intent intent = LoanOwedEndDetailActivity.createIntent(EndLoanOwedActivity.this, loanOwed.getLoanId(), loanOwed.getType());
                            startActivity(intent);
                            finish();
                            JZApp.scheduleSync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onSettleError(throwable);
                    }

                    protected void onSettleError(Throwable e) {
                        showToastDebounced("结清失败");
                        logger.d("endLoanOwed failed ->", e);
                    }
                }));
    }

    /**
     * Type 0 means money lent out; every other type is treated as money owed.
     */
    private boolean isLoanOut() {
        return loanOwed.getType() == 0;
    }
}
