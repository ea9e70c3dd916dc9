/*
 * Lets the user add a new extra lend or borrow charge to one loan or debt record, or edit or
 * delete an existing one. onCreate picks the layout by type and loads the LoanOwed record. Once it
 * arrives, the views are set up, and then the charge (edit mode) or the defaults (add mode) are
 * filled in and the repayment totals are computed. The shared fields loanOwed, charge,
 * selectedAccount, selectedDate, hasCharge, totalOwed and chargeSum are filled by these async
 * loads and by dialog callbacks. onSave and confirmDelete read them to check that the remaining
 * balance does not cross zero before calling the DAO. After a successful write the activity posts
 * a ResultCode on the settings bus and finishes.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdditionalLoanOwedActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener {

    public static final int REQUEST_CODE = 2;

    /**
     * Intent key for the id of the charge to edit; a null or empty value puts the activity in add
     * mode (see loadChargeRecord).
     */
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Set only through onFundSelected, either from the account dialog or from
     * resolveChargeAccount, and passed to the DAO on save.
     */
    private FundAccount selectedAccount;
    private ClearEditText moneyEdit;
    private FundAccountDialog accountDialog;

    private ClearEditText memoEdit;

    private View container;

    /**
     * Assigned only in onDateSet, always with the time of day cleared, so isToday can compare it
     * with midnight of the current day.
     */
    private Date selectedDate;// 用户选中的日期

    private DatePickerDialog dateDialog;

    private boolean hasCharge; // 是否有原始的流水，如果有走update，没有走插入

    /**
     * Loaded asynchronously only in edit mode; it stays null in add mode.
     */
    private UserCharge charge;
    private LoanOwed loanOwed;

    /**
     * Always formats with exactly two decimals, for example 12.5 becomes "12.50" and 3 becomes
     * "3.00".
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    /**
     * Filled by loadChargeTotals; both fields stay 0 until that query returns.
     */
    private double totalOwed; // 原始借出、借入金额加上收款、还款金额
    private double chargeSum; // 除原始借出、借入以外的收款、还款

    /**
     * 初始化Intent
     *
     * @param fromContext
     * @param loanOwedId
     * @param type{
     *                    借出：0， 借入：1
     *                    }
     * @param chargeId
     * @return
     */
    public static Intent newIntent(Context fromContext, String loanOwedId, int type, String chargeId) {
        // The type extra picks the layout in initLayoutByType and must match the record's type for
        // the titles and messages to agree with the layout.
        Intent i = new Intent(fromContext, AdditionalLoanOwedActivity.class);
        i.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        i.putExtra(EXTRA_LOAN_OWED_TYPE, type);
        i.putExtra(EXTRA_CHARGE_ID, chargeId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayoutByType();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // Views and listeners are set up only after the loan record has loaded, and this activity
        // depends on that order. loadChargeRecord and loadChargeTotals both read loanOwed, so they
        // run only after initViews has found the views.
        addDisposable(DaoManager2.getInstance().getLoanOwedDao().getLoanOwedById(this, loanOwedId).compose(JZApp.<OptionalValue<LoanOwed>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<LoanOwed>>() {
                    @Override
                    public void accept(OptionalValue<LoanOwed> loanOwedOptionalValue) {

                        // An empty Optional is mapped to null so that one check handles both "not
                        // found" and an absent value.
                        loanOwed = loanOwedOptionalValue.isPresent() ? loanOwedOptionalValue.get() : null;
                        if (loanOwed == null) {
                            showToastDebounced("数据异常");
                            finish();
                        } else {
                            initViews();
                            // 加载流水记录
                            loadChargeRecord();
                            loadChargeTotals();
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure only a log entry is written; initViews never runs, so the
                        // views keep no listeners and the form stays inert.
                        logger.warn("getLoanOwedById failed->", throwable);
                    }
                }));

        // 收到账户变更事件后刷新账户列表
        addDisposable(JZApp.getSettings()
                .toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof FundAccountSelection) {
                            // Reloads the account list, preselecting the loan's target fund,
                            // whenever a FundAccountSelection event is posted anywhere in the app.
                            loadAccountList(loanOwed.getTargetFund());
                        }
                    }
                }));


    }

    private void initLayoutByType() {
        // A missing extra defaults to 0, so the lend layout is used.
        int mode = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        if (mode == 0) {
            setContentView(R.layout.activity_additional_loan);

        } else {
            setContentView(R.layout.activity_additional_owed);
        }
    }

    /**
     * Must run after loanOwed is set, because it reads the settled flag and the counterpart's
     * name.
     */
    private void initViews() {
        container = findViewById(R.id.container_view);

        Toolbar mToolbar = ViewFinder.findViewCached(container, R.id.toolbar);
        setSupportActionBar(mToolbar);

        moneyEdit = ViewFinder.findViewCached(container, R.id.money);
        memoEdit = ViewFinder.findViewCached(container, R.id.memo);


        // A settled flag of 0 means the debt is still open, and the person row is hidden; any
        // other value shows the row with the lender or borrower name.
        if (loanOwed.getIsEnd() == 0) {
            ViewFinder.findViewCached(container, R.id.rl_person).setVisibility(View.GONE);
        } else { // 已结清
            ViewFinder.findViewCached(container, R.id.rl_person).setVisibility(View.VISIBLE);
            TextView personName = ViewFinder.findViewCached(container, R.id.person);
            personName.setText(loanOwed.getLenderOrBorrower());
        }

        // Created here, before loadChargeRecord and loadAccountList call setFunds on it.
        accountDialog = new FundAccountDialog(this, this);
        // 添加金额输入格式监听
        Utility2.addDecimalInputWatcher(moneyEdit);
        // Wires the money field for decimal input and the memo field for a length limit before any
        // text is filled in.
        Utility2.addMaxLengthWatcher(this, memoEdit);

        ViewFinder.findViewCached(container, R.id.target_account).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.ll_date).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.ok).setOnClickListener(this);
    }

    /**
     * Decides between add and edit mode from the charge id extra and stores the result in
     * hasCharge, which saveRecord and onSave read later.
     */
    private void loadChargeRecord() {

        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        if (!TextUtils.isEmpty(chargeId)) { // 修改
            hasCharge = true;

            JZImageView delete = ViewFinder.findViewCached(container, R.id.delete);
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(this);

            // In a settled debt the form is made read-only right away, before the charge itself
            // has loaded.
            if (loanOwed.getIsEnd() == 1) {
                disableEditing();
            }

            addDisposable(DaoManager2.getInstance().getLedgerDao().getChargeRecordsById(this, chargeId)
                    .compose(JZApp.<OptionalValue<UserCharge>>getSingleTransformer())
                    .subscribe(new Consumer<OptionalValue<UserCharge>>() {
                        @Override
                        public void accept(OptionalValue<UserCharge> userChargeOptionalValue) {
                            if (userChargeOptionalValue.isPresent()) {
                                charge = userChargeOptionalValue.get();
                                fillForm();
                                // Preselects the charge's own account in the dialog;
                                // resolveChargeAccount may show a different account on screen when
                                // the charge sits on the loan's own fund.
                                loadAccountList(charge.getFundAccount());
                            } else {
                                showToastDebounced("读取失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.error("getChargeRecordById failed->", throwable);
                        }
                    }));
        } else { // 新增
            hasCharge = false;
            // Add mode: the account list has no preselection, the delete button is hidden, and the
            // date defaults through setDefaultDate.
            loadAccountList(null);
            ViewFinder.findViewCached(container, R.id.delete).setVisibility(View.GONE);
            setDefaultDate();
        }

    }

    /**
     * Fills the form from the loaded charge: title, money, account, memo and date, with the button
     * relabelled for saving.
     */
    private void fillForm() {

        if (loanOwed == null) {
            logger.error("the loanOwed is null");
            finish();
        } else {

            Toolbar toolbar = ViewFinder.findViewCached(container, R.id.toolbar);

            // 判断流水是否是从对应的借出借入产生的，如果是，就不显示人名
            if (isChargeOnLoanFund()) {
                toolbar.setTitle(isLoanType() ? "追加借出" : "追加欠款");
            } else {
                String lenderOrBorrower = loanOwed.getLenderOrBorrower();
                toolbar.setTitle(isLoanType() ? "追加借出-" + lenderOrBorrower : "追加欠款-" + lenderOrBorrower);
            }

            String money = moneyFormat.format(charge.getMoney());
            // Drops a trailing decimal point if the formatted text ends with one.
            if (money.charAt(money.length() - 1) == '.') {
                money = money.substring(0, money.length() - 1);
            }
            moneyEdit.setText(money);

            // Fund获取
            resolveChargeAccount(charge);

            memoEdit.setText(charge.getMemo());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(charge.getDate());
            // Routes the charge date through onDateSet, so the date label and selectedDate are
            // updated only if the date is not before the loan date.
            onDateSet(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            TextView okBtn = ViewFinder.findViewCached(container, R.id.ok);
            okBtn.setText("保存");

            // In a settled debt, the memo row is hidden when the memo is empty and shown
            // otherwise.
            if (loanOwed.getIsEnd() == 1) {// 该笔债务是已结清状态，只能看，不能操作
                // 判断是否有备注
                ViewFinder.findViewCached(container, R.id.ll_memo).setVisibility(TextUtils.isEmpty(charge.getMemo()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Makes the form view-only: it hides the save, delete and arrow views, disables the inputs and
     * the account and date rows, and greys the text with the skin's secondary text color.
     */
    private void disableEditing() {
        ViewFinder.findViewCached(container, R.id.ok).setVisibility(View.GONE);
        ViewFinder.findViewCached(container, R.id.delete).setVisibility(View.GONE);
        ViewFinder.findViewCached(container, R.id.account_type_icon).setVisibility(View.GONE);
        ViewFinder.findViewCached(container, R.id.account_arrow).setVisibility(View.GONE);
        ViewFinder.findViewCached(container, R.id.date_arrow).setVisibility(View.GONE);

        moneyEdit.setEnabled(false);
        memoEdit.setEnabled(false);

        SkinManager manager = SkinManager.getInstance();
        int tColor = manager.getSkinConfig().getColor("skin_color_text_second");
        moneyEdit.setTextColor(tColor);
        moneyEdit.setTextColor(tColor);
        memoEdit.setTextColor(tColor);

        ViewFinder.findViewCached(container, R.id.target_account).setEnabled(false);
        ViewFinder.findViewCached(container, R.id.ll_date).setEnabled(false);

        TextView textView = ViewFinder.findViewCached(container, R.id.date);
        textView.setTextColor(tColor);
        textView = ViewFinder.findViewCached(container, R.id.account_type_name);
        textView.setTextColor(tColor);

    }

    /**
     * Works out which account to display for an existing charge. When the charge is booked on the
     * loan's own fund (thisFund), the account the user picked is on the paired transfer charge, so
     * that charge is fetched and its account is shown. Otherwise the charge's own account is used
     * directly.
     */
    private void resolveChargeAccount(UserCharge charge) {
        // Fund是否是原始借出，借入的账户
        if (charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
            addDisposable(DaoManager2.getInstance().getLedgerDao().getTransferCharge(this, charge.getChargeId())
                    .compose(JZApp.<OptionalValue<UserCharge>>getSingleTransformer())
                    .subscribe(new Consumer<OptionalValue<UserCharge>>() {
                        @Override
                        public void accept(OptionalValue<UserCharge> userChargeOptionalValue) {
                            if (userChargeOptionalValue.isPresent()) {
                                onFundSelected(userChargeOptionalValue.get().getFundAccount());
                            } else {
                                showToastDebounced("查询流水失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.error("getTransferCharge failed->", throwable);
                        }
                    }));
        } else {
            onFundSelected(charge.getFundAccount());
        }
    }

    /**
     * The default date is today at midnight, unless the loan date is later than that; then it is
     * the loan's day. For example, a loan dated three days ahead defaults to that day.
     */
    private void setDefaultDate() {

        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        // 借贷时间是否在当天之后
        if (loanOwedDate.after(calendar.getTime())) {
            calendar.setTime(loanOwedDate);
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the account dialog with the current selection highlighted.
            case R.id.target_account: // 资金账户
                accountDialog.selectFund(selectedAccount);
                accountDialog.show();
                break;
            case R.id.ll_date: // 日期

                showDateDialog();

                break;
            case R.id.ok:
                onSave();
                break;
            case R.id.delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    private void showDateDialog() {
        // The date dialog is created lazily on first use and reused after that, so its title is
        // fixed by the type at creation.
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle(isLoanType() ? "追加借出日期" : "追加欠款日期");
        }
        dateDialog.show();
    }

    /**
     * Sums the record's charges into repay according to bill id, then sets totalOwed to the loan
     * money plus repay and chargeSum to repay. For example, a lend record of 1000 with two "8"
     * charges of 200 and 300 gives repay 500, totalOwed 1500 and chargeSum 500.
     */
    private void loadChargeTotals() {

        DaoManager2
                .getInstance()
                .getLoanOwedDao()
                .getLoanOwedCharges(this, JZApp.loadCurrentUser(), loanOwed)
                .compose(JZApp.<List<UserCharge>>getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) {
                        double repay = 0d;
                        double budget = 0d;
                        // An empty list leaves both sums at zero, so totalOwed equals the loan
                        // money and chargeSum is 0.
                        if (charges.size() > 0) {
                            for (UserCharge charge : charges) {
                                String billId = charge.getBillId();
                                // For a type 0 record, bill "7" adds to budget and "8" adds to
                                // repay; for any other type the two ids swap roles.
                                if (loanOwed.getType() == 0) { // 借出
                                    if (billId.equals("7")) {
                                        budget += charge.getMoney();
                                    } else if (billId.equals("8")) {
                                        repay += charge.getMoney();
                                    }
                                } else {
                                    if (billId.equals("7")) {
                                        repay += charge.getMoney();
                                    } else if (billId.equals("8")) {
                                        budget += charge.getMoney();
                                    }
                                }


                            }
                        }

                        totalOwed = loanOwed.getLoanOwedMoney() + repay;
                        AdditionalLoanOwedActivity.this.chargeSum = repay;
                    }
                });
    }

    /**
     * Relies on charge being loaded, since the delete button is only active in edit mode.
     */
    private void confirmDelete() {

        // The repay terms cancel, leaving loan money minus this charge. For example, loan 1000 and
        // charge 1200 give -200, so deletion is refused with a message showing 200.00.
        double sub = totalOwed - charge.getMoney() - chargeSum;
        if (sub < 0) {
            String message = isLoanType() ? "该流水不能删除哦，删除后剩余借出款会变为-" : "该流水不能删除哦，删除后剩余欠款会变为+";
            message += moneyFormat.format(Math.abs(sub)) + "哦!";
            new CommonAlertDialog(this)
                    .setMessage(message)
                    .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            new CommonAlertDialog(this)
                    .setMessage("您确定删除该条数据吗?")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteCharge();
                                    dialog.dismiss();
                                }
                            }).
                    setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }

    }

    /**
     * Loads every fund account of the current user and hands the list to the dialog, marking
     * account as the preselected one; null means no preselection.
     */
    private void loadAccountList(final FundAccount account) {

        addDisposable(DaoManager2.getInstance()
                .getAccountDao()
                .getUserFundAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.<List<FundAccount>>getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        accountDialog.setFunds(fundAccounts, account);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("load FundAccount failed ->", throwable);
                        showToastDebounced("读取数据失败！");
                    }
                }));
    }

    /**
     * Checks run in order: empty money, zero money, a date before the loan date, then in edit mode
     * the balance check. Only after all of them pass is the interest question asked or the record
     * saved.
     */
    private void onSave() {
        String sMoney = moneyEdit.getText().toString();
        if ("".equals(sMoney)) {
            showToastDebounced("请输入有效的金额");
        } else if (sMoney.length() > 0 && Double.valueOf(sMoney) == 0) {
            showToastDebounced("请输入有效的金额");
        } else if (selectedDate.before(loanOwed.getLoanOwedDate())) {

            showToastDebounced(isLoanType() ? "收款日期不能小于借出日期" : "还款日期不能小于借入日期");

        } else {


            if (hasCharge) {
                // Works out to loan money minus the old charge plus the new amount. For example,
                // loan 1000, old 1200 and new 100 give -100, so the save is blocked and the
                // message asks for at least 200.00, the absolute value of 1000 - 1200.
                double v = totalOwed - charge.getMoney() + Double.valueOf(sMoney) - chargeSum;
                if (v < 0) {
                    String msg = isLoanType() ? "修改后的金额需要≥" : "修改后的金额需要≥";
                    msg += moneyFormat.format(Math.abs(totalOwed - charge.getMoney() - chargeSum));
                    msg += isLoanType() ? "，否则剩余借出款会为负哦!" : "，否则剩余欠款会为正哦!";
                    new CommonAlertDialog(this)
                            .setMessage(msg)
                            .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }
            }
            String memo = memoEdit.getText().toString();
            // The interest dialog is shown only when the interest type is still 0, interest is
            // enabled (isInterest == 1) and the rate is non-zero; in every other case the record
            // is saved at once.
            if (loanOwed.getInterestType() == 0
                    && loanOwed.getIsInterest() == 1
                    && loanOwed.getRate() != 0) {
                showInterestTypeDialog(Double.valueOf(sMoney), memo);
            } else {
                saveRecord(Double.valueOf(sMoney), memo);
            }

        }
    }

    /**
     * hasCharge, set in loadChargeRecord, chooses between inserting a new charge and updating the
     * loaded one.
     */
    private void saveRecord(double money, String memo) {
        if (!hasCharge) { // 新增
            addLoanOwed(money, memo);
        } else { // 修改
            updateLoanOwed(money, memo);
        }
    }

    /**
     * Asks whether interest keeps using the original amount (type 1) or uses the new total from
     * the selected date (type 2). The answer is written into loanOwed before saving. The dialog
     * cannot be cancelled, so OK is the only way out, and it always saves.
     */
    private void showInterestTypeDialog(final double money, final String memo) {
        final Dialog dialog = new Dialog(getSelf(), R.style.dialog2);
        dialog.setContentView(R.layout.view_interest_type_dialog);
        TextView title = dialog.findViewById(R.id.title);
        final TextView no_change = dialog.findViewById(R.id.no_change);
        final TextView change = dialog.findViewById(R.id.change);
        TextView ok = dialog.findViewById(R.id.ok);


        title.setText(isLoanType() ? "剩余借出款变更后计息是否变化？" : "剩余欠款变更后计息是否变化？");

        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd", Locale.CHINA);
        String str1 = "仍按" + moneyFormat.format(loanOwed.getLoanOwedMoney()) + "元计息";
        // For example, loan 1000 plus money 200 reads as 1200.00 from the chosen MM.dd date, or
        // from today when isToday holds.
        String str2 = "自" + (isToday() ? "今" : sdf.format(selectedDate)) + "日起按" + moneyFormat.format(loanOwed.getLoanOwedMoney() + money) + "元计息";
        no_change.setText(str1);
        change.setText(str2);

        final SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
        final Drawable selectedBg = skinConfig.getDrawable("skin_bg_corner_stroke_third");
        final Drawable normalBg = skinConfig.getDrawable("skin_bg_corner_stroke_second");

        no_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting an option only swaps the two backgrounds and sets the type; nothing is
                // saved until OK is pressed.
                no_change.setBackgroundDrawable(selectedBg);
                change.setBackgroundDrawable(normalBg);
                loanOwed.setInterestType(1);
            }
        });
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                no_change.setBackgroundDrawable(normalBg);
                change.setBackgroundDrawable(selectedBg);
                loanOwed.setInterestType(2);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 未选择时按原金额计息
                if (loanOwed.getInterestType() == 0)
                    loanOwed.setInterestType(1);
                saveRecord(money, memo);
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Both calendars are cleared to midnight; c_select then takes selectedDate, whose time is
     * already cleared by onDateSet, so equal dates mean the same day.
     */
    private boolean isToday() {
        Calendar c_current = Calendar.getInstance();
        Utility2.clearTime(c_current);
        Calendar c_select = Calendar.getInstance();
        Utility2.clearTime(c_select);
        c_select.setTime(selectedDate);
        return c_current.getTime().equals(c_select.getTime());
    }

    /**
     * Inserts the additional charge through the DAO. A positive count posts ResultCode 1 with the
     * loan id and closes the screen; a count of 0 leaves it open with no message.
     */
    private void addLoanOwed(double money, String memo) {
        addDisposable(DaoManager2.getInstance().getLoanOwedDao().generateAdditionalLoanOwed(this,
                loanOwed,
                selectedAccount,
                selectedDate,
                money,
                memo)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {

                        if (integer > 0) {
                            showToastDebounced(isLoanType() ? "追加借出成功" : "追加欠款成功");
                            JZApp.getSettings().post(new ResultCode(1, loanOwed.getLoanId()));
                            finish();
                        }


                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("generateAdditionalLoanOwed failed->", throwable);
                        showToastDebounced("追加失败");
                    }
                }));

    }

    /**
     * Updates the loaded charge with the new account, date, money and memo, passing 0.0 for the
     * extra amount argument; on success it posts ResultCode 1 like the insert path.
     */
    private void updateLoanOwed(double money, String memo) {

        addDisposable(DaoManager2.getInstance().getLoanOwedDao().updateChangeLoanOwed(this,
                charge,
                selectedAccount,
                selectedDate,
                money,
                0.0d,
                memo)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {

                        if (integer > 0) {
                            JZApp.getSettings().post(new ResultCode(1, loanOwed.getLoanId()));
                            showToastDebounced("修改成功");
                            finish();
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("updateChangeLoanOwed failed ->", throwable);
                        showToastDebounced("修改失败");
                    }
                }));
    }

    /**
     * Deletes the loaded charge; on success it posts ResultCode 2 instead of 1.
     */
    private void deleteCharge() {

        addDisposable(DaoManager2.getInstance().getLoanOwedDao().deleteChangeLoanOwed(this, charge)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            showToastDebounced("删除成功");
                            JZApp.getSettings().post(new ResultCode(2, loanOwed.getLoanId()));
                            finish();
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

    @Override
    public void onFundSelected(FundAccount account) {
        // A null account is ignored, so the previous selection and label stay as they were.
        if (account != null) {
            Log.e("---", "onFundAccountChoose->" + account);
            TextView accountTypeName = findViewById(R.id.account_type_name);
            accountTypeName.setText(account.getAccountName());

            JZImageView accountTypeIcon = findViewById(R.id.account_type_icon);
            accountTypeIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .icon(account.getIcon())
                    .color(account.getColor()));
            selectedAccount = account;

        }
    }

    /**
     * Normalizes the picked day to midnight and rejects days before the loan date with a toast. A
     * rejected day leaves both the label and selectedDate as they were; an accepted one shows
     * yyyy-MM-dd and stores the date.
     */
    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        Utility2.clearTime(calendar);
        Date loanOwedDate = loanOwed.getLoanOwedDate();
        // 输入的时间是否小于借贷创建时间
        if (calendar.getTime().before(loanOwedDate)) {
            showToastDebounced(isLoanType() ? "追加借出日期不能小于借出日期" : "追加还款日期不能小于借入日期");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            TextView textView = findViewById(R.id.date);
            textView.setText(sdf.format(calendar.getTime()));
            selectedDate = calendar.getTime();
        }

    }

    /**
     * Type 0 is a lend and every other value is treated as a borrow, which picks the titles and
     * messages.
     */
    private boolean isLoanType() {
        return loanOwed.getType() == 0;
    }

    /**
     * True only when a charge is loaded and its fund id equals the loan's own fund id; the same
     * test drives the account lookup in resolveChargeAccount.
     */
    private boolean isChargeOnLoanFund() {
        if (charge != null) {
            // 判断流水是否是从对应的借出借入产生的
            if (charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId()))
                return true;
        }
        return false;
    }
}
