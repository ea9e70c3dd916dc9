/*
 * Adds, edits or deletes one part payment against a loan or debt record. onCreate loads the
 * LoanOwed by id in the background, then loadCharge sets up add mode or loads the existing charge
 * for edit mode. Both paths end in onDateSet and loadAccounts, which fill selectedDate and
 * selectedAccount. onSave checks the amount, account, date and remaining balance, then inserts or
 * updates through the LoanOwed DAO. A save or delete that succeeds posts a ResultCode with the
 * loan id, schedules a sync and closes the screen. The field charge being null is what tells add
 * mode from edit mode everywhere.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Records a part payment of a loan: money received back on a loan (type 0) or paid back on a
 * debt (type 1), with optional interest. With a charge id it edits or deletes that payment.
 */
public class ReceiveRefundMoneyActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Intent extra keys that createIntent writes and onCreate and loadCharge read back.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Null until the background load returns; onSave returns early and onDateSet skips its date
     * check while it is null.
     */
    private LoanOwed loanOwed;
    /**
     * Null in add mode; set only once an edit-mode charge has loaded, and then used for the
     * balance cap, the update and the delete.
     */
    private UserCharge charge;
    private FundAccount selectedAccount;
    private Date selectedDate;
    /**
     * Taken from the intent first so initViews can set titles, then replaced by the stored loan's
     * own type once it loads.
     */
    private int type;

    private EditText moneyEdit;
    private EditText interestEdit;
    private EditText memoEdit;
    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;

    /**
     * Two fixed decimals, for example 12.5 shows as "12.50" and 100 as "100.00".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("0.00");

    /**
     * @param type     0 loan (receive), 1 debt (refund)
     * @param chargeId the payment to edit, or null to add one
     */
    public static Intent createIntent(Context context, String loanOwedId, int type, String chargeId) {
        Intent intent = new Intent(context, ReceiveRefundMoneyActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_refund_money);
        // Defaults to 0, the loan case, when the extra is absent.
        type = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        initViews();
        String loanId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // Asynchronous, so the view is usable before loanOwed is set; the disposable is registered
        // with the activity.
        addDisposable(DaoManager2.getInstance().getLoanOwedDao().getLoanOwedById(this, loanId)
                .compose(JZApp.<OptionalValue<LoanOwed>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<LoanOwed>>() {
                    @Override
                    public void accept(OptionalValue<LoanOwed> result) {
                        // An empty result shows a toast and closes the screen instead of leaving a
                        // form with no loan behind it.
                        loanOwed = result.isPresent() ? result.get() : null;
                        if (loanOwed == null) {
                            showToastDebounced("数据异常");
                            finish();
                        } else {
                            // The stored type overrides the intent value before loadCharge runs.
                            // Labels that initViews has already set keep the intent's wording.
                            type = loanOwed.getType();
                            loadCharge();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("getLoanOwedById failed ->", throwable);
                        finish();
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(isLoan() ? "收款" : "还款");
        moneyEdit = (EditText) findViewById(R.id.money);
        interestEdit = (EditText) findViewById(R.id.interest_money);
        memoEdit = (EditText) findViewById(R.id.memo);
        ((TextView) findViewById(R.id.label_money)).setText(isLoan() ? "收款金额" : "还款金额");
        Utility2.addDecimalInputWatcher(moneyEdit);
        Utility2.addDecimalInputWatcher(interestEdit);
        Utility2.addMaxLengthWatcher(this, memoEdit);
        accountDialog = new FundAccountDialog(this, this);
        findViewById(R.id.target_account).setOnClickListener(this);
        findViewById(R.id.ll_date).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
    }

    private void loadCharge() {
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        // An ended record (isEnd equal to 1) hides the save button and, in edit mode, the delete
        // button, which leaves the form view-only.
        boolean ended = loanOwed.getIsEnd() == 1;
        findViewById(R.id.ok).setVisibility(ended ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(chargeId)) {
            findViewById(R.id.delete).setVisibility(View.GONE);
            // Add mode defaults to today at midnight, or to the loan's own date when that is in
            // the future, so the default always passes the date check in onDateSet.
            Calendar calendar = Calendar.getInstance();
            Utility2.clearTime(calendar);
            if (loanOwed.getLoanOwedDate().after(calendar.getTime())) {
                calendar.setTime(loanOwed.getLoanOwedDate());
            }
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // New payments default to the loan's target fund as the money account.
            loadAccounts(loanOwed.getTargetFund());
            return;
        }
        findViewById(R.id.delete).setVisibility(ended ? View.GONE : View.VISIBLE);
        // Interest is a separate charge; editing a payment changes its principal only.
        findViewById(R.id.ll_interest).setVisibility(View.GONE);
        addDisposable(DaoManager2.getInstance().getLedgerDao().getChargeRecordsById(this, chargeId)
                .compose(JZApp.<OptionalValue<UserCharge>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<UserCharge>>() {
                    @Override
                    public void accept(OptionalValue<UserCharge> result) {
                        if (!result.isPresent()) {
                            showToastDebounced("读取失败！");
                            finish();
                            return;
                        }
                        charge = result.get();
                        // Only the principal is loaded back; the interest field is hidden in edit
                        // mode.
                        moneyEdit.setText(moneyFormat.format(charge.getMoney()));
                        memoEdit.setText(charge.getMemo());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(charge.getDate());
                        // onDateSet rechecks the charge's date against the loan date. A stored
                        // date earlier than the loan date leaves selectedDate null, and save is
                        // refused until another date is picked.
                        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        FundAccount account = charge.getFundAccount();
                        // The half booked on the loan's own fund is not the money account.
                        if (account != null && loanOwed.getThisFund() != null
                                && account.getFundId().equals(loanOwed.getThisFund().getFundId())) {
                            account = loanOwed.getTargetFund();
                        }
                        // account may be null here, in which case no account is preselected and
                        // save asks for one.
                        loadAccounts(account);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("getChargeRecordsById failed ->", throwable);
                        finish();
                    }
                }));
    }

    private void loadAccounts(final FundAccount account) {
        addDisposable(DaoManager2.getInstance().getAccountDao()
                .getUserFundAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.<List<FundAccount>>getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        // The dialog gets the full account list with the preselected one marked.
                        // onFundSelected then shows it and ignores a null account.
                        accountDialog.setFunds(fundAccounts, account);
                        onFundSelected(account);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("load FundAccount failed ->", throwable);
                        showToastDebounced("读取数据失败！");
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.target_account:
                // Marks the current choice in the dialog before it opens.
                accountDialog.selectFund(selectedAccount);
                accountDialog.show();
                break;
            case R.id.ll_date:
                // The date dialog is built once, with a title chosen from the type at that moment,
                // and reused afterwards.
                if (dateDialog == null) {
                    dateDialog = new DatePickerDialog(this, this);
                    dateDialog.setTitle(isLoan() ? "收款日期" : "还款日期");
                }
                dateDialog.show();
                break;
            case R.id.ok:
                onSave();
                break;
            case R.id.delete:
                confirmDelete();
                break;
        }
    }

    /**
     * Empty text gives 0 and unparsable text gives -1, so both fail the money > 0 check in onSave.
     * An empty interest field counts as zero interest, while bad interest text gives -1 and is
     * refused.
     */
    private double parse(EditText edit) {
        String s = edit.getText().toString();
        if (TextUtils.isEmpty(s)) {
            return 0;
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void onSave() {
        if (loanOwed == null) {
            return;
        }
        final double money = parse(moneyEdit);
        // Interest is read only when adding; an update always passes 0.0 for it.
        final double interest = charge == null ? parse(interestEdit) : 0;
        if (money <= 0 || interest < 0) {
            showToastDebounced("请输入有效的金额");
            return;
        }
        if (selectedAccount == null) {
            showToastDebounced("请选择账户");
            return;
        }
        // selectedDate is null when onDateSet refused a date. The loan date has its time cleared,
        // so a payment on the same day as the loan is allowed.
        if (selectedDate == null || selectedDate.before(Utility2.clearTime(dateOf(loanOwed.getLoanOwedDate())).getTime())) {
            showToastDebounced(isLoan() ? "收款日期不能小于借出日期" : "还款日期不能小于借入日期");
            return;
        }
        // The remaining amount, plus the payment being edited, caps the new payment.
        double remaining = loanOwed.getLoanOwedMoney() + (charge == null ? 0 : charge.getMoney());
        if (money - remaining > 0.001) {
            showToastDebounced((isLoan() ? "收款金额不能大于剩余借出款" : "还款金额不能大于剩余欠款")
                    + moneyFormat.format(remaining) + "，全部收回请使用结清");
            return;
        }
        String memo = memoEdit.getText().toString();
        // Add mode inserts the payment together with its interest; edit mode updates the existing
        // charge.
        if (charge == null) {
            addDisposable(DaoManager2.getInstance().getLoanOwedDao()
                    .insertWithRepayment(this, loanOwed, selectedAccount, selectedDate, money, interest, memo)
                    .compose(JZApp.<Integer>getSingleTransformer())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer count) {
                            onSaved(count, isLoan() ? "收款成功" : "还款成功");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.error("insertWithRepayment failed ->", throwable);
                            showToastDebounced("保存失败");
                        }
                    }));
        } else {
            addDisposable(DaoManager2.getInstance().getLoanOwedDao()
                    .updateChangeLoanOwed(this, charge, selectedAccount, selectedDate, money, 0.0d, memo)
                    .compose(JZApp.<Integer>getSingleTransformer())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer count) {
                            onSaved(count, "修改成功");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.error("updateChangeLoanOwed failed ->", throwable);
                            showToastDebounced("修改失败");
                        }
                    }));
        }
    }

    /**
     * A count of zero or less counts as failure. Success posts ResultCode 1 with the loan id,
     * while a delete posts 2.
     */
    private void onSaved(int count, String message) {
        if (count > 0) {
            showToastDebounced(message);
            JZApp.getSettings().post(new ResultCode(1, loanOwed.getLoanId()));
            JZApp.scheduleSync();
            finish();
        } else {
            showToastDebounced("保存失败");
        }
    }

    /**
     * Nothing is deleted unless the positive button is pressed; both buttons dismiss the dialog
     * first.
     */
    private void confirmDelete() {
        new CommonAlertDialog(this)
                .setMessage("您确定删除该条数据吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteCharge();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void deleteCharge() {
        // Deletes the charge that loadCharge stored for edit mode.
        addDisposable(DaoManager2.getInstance().getLoanOwedDao().deleteChangeLoanOwed(this, charge)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        if (count > 0) {
                            showToastDebounced("删除成功");
                            JZApp.getSettings().post(new ResultCode(2, loanOwed.getLoanId()));
                            JZApp.scheduleSync();
                            finish();
                        } else {
                            showToastDebounced("删除失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("deleteChangeLoanOwed failed ->", throwable);
                        showToastDebounced("删除失败");
                    }
                }));
    }

    /**
     * Keeps the time of day; callers clear it with Utility2.clearTime before comparing.
     */
    private static Calendar dateOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Override
    public void onFundSelected(FundAccount account) {
        // A null account is ignored, so any earlier selection and its label stay as they were.
        if (account != null) {
            ((TextView) findViewById(R.id.account_type_name)).setText(account.getAccountName());
            JZImageView icon = (JZImageView) findViewById(R.id.account_type_icon);
            icon.setImageState(new JZImageView.ImageStateBuilder().icon(account.getIcon()).color(account.getColor()));
            selectedAccount = account;
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // month is zero-based as in Calendar, and clearing the time makes selectedDate midnight of
        // the chosen day.
        calendar.set(year, month, dayOfMonth);
        Utility2.clearTime(calendar);
        // Example: for a loan dated the 10th at 15:00, picking the 10th passes because both sides
        // are cleared to midnight, while picking the 9th shows a toast. After a refusal,
        // selectedDate and the label keep their previous values.
        if (loanOwed != null && calendar.getTime().before(Utility2.clearTime(dateOf(loanOwed.getLoanOwedDate())).getTime())) {
            showToastDebounced(isLoan() ? "收款日期不能小于借出日期" : "还款日期不能小于借入日期");
            return;
        }
        selectedDate = calendar.getTime();
        ((TextView) findViewById(R.id.date)).setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(selectedDate));
    }

    /**
     * Type 0 is a loan being received back; any other value takes the debt wording.
     */
    private boolean isLoan() {
        return type == 0;
    }
}
