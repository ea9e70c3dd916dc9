/*
 * Screen for creating or editing a loan-out or owed record. It picks one of two layouts from the
 * intent, then binds a LoanOwed model to the form. A new record is built in memory with a random
 * id and default flags; an existing one is fetched asynchronously by id and copied into the
 * fields. Both paths then fill the fund-account picker. Text watchers, switches, the date picker
 * and the account picker all write into the shared loanOwed object, and the expected-interest line
 * is recomputed when money, rate or a date changes. Saving validates the form, inserts or modifies
 * through the loan DAO, posts a ResultCode on the settings bus, schedules a sync and finishes.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.ui.JZImageView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 添加借、欠款
 */
public class AddLoanOwedActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener,
        FundAccountDialog.FundAccountSelectListener {

    /**
     * Intent extra holding the id of the record to edit; a non-empty value switches onCreate into
     * editing mode.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    /**
     * Intent extra with the id of the fund the edited record belongs to; only its last character
     * is checked when choosing the layout.
     */
    public static final String EXTRA_THIS_FUND_ID = "PARAM_THIS_FUND_ID";
    /**
     * Request code passed to startActivityForResult in editRemind and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_REMIND = 16;
    private boolean isEditing;//是否正在编辑借欠款
    /**
     * Set only by the two layout initializers, before initViews runs; it drives titles, toast
     * texts, analytics event names and the type of a new record.
     */
    private int loanType;//0:借出款 1：欠款

    private EditText personEdit;
    private EditText moneyEdit;
    private EditText memoEdit;
    private EditText rateEdit;
    /**
     * Model that every listener writes into; in editing mode it stays null until the lookup
     * started in onCreate delivers its result.
     */
    private LoanOwed loanOwed;
    private View containerView;
    private FundAccountDialog fundPicker;//选择账户
    private DatePickerDialog datePicker;//选择日期
    /**
     * 0 for the start date and 1 for the end date; set in onClick before the shared picker opens,
     * and read again in showDatePicker and onDateSet to know which date is being picked.
     */
    private int dateType;//借欠款开始/结束日期
    /**
     * Written by the latest-charge lookup in onDateSet and checked there before a new start date
     * is applied.
     */
    private boolean dateConflict;//借欠款日期冲突
    /**
     * Built on first use by showRemindDialog and reused afterwards.
     */
    private Dialog remindDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any non-empty id means editing; a null or empty extra means a new record.
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        isEditing = !TextUtils.isEmpty(loanOwedId);
        if (!isEditing) {
            // Must run first, since it calls setContentView and initViews, which every later view
            // lookup depends on.
            initLayoutBySelectedAccount();
            // Fresh record: random UUID, current user, isEnd 0 and interest type 0.
            loanOwed = new LoanOwed(UUID.randomUUID().toString());
            loanOwed.setUser(JZApp.loadCurrentUser());
            loanOwed.setIsEnd(0);
            loanOwed.setInterestType(0);
            // loanType is set by initLayoutBySelectedAccount just above. Moving this line earlier
            // would leave loanType at its default 0 and store every new record as a loan.
            loanOwed.setType(loanType == 0 ? 0 : 1);//0:借出款 1：欠款
            // Resolves the owning fund from the intent asynchronously, then stamps today's date as
            // the start date and fills the account picker.
            loadSelectedFund();
            initLoanDate();
            loadFundAccounts(loanOwed.getTargetFund());
        } else {
            String thisFundId = getIntent().getStringExtra(EXTRA_THIS_FUND_ID);
            // The layout is chosen from the owning fund id before the record arrives, so the views
            // already exist when loadLoanOwedDetails fills them.
            initLayoutByFundId(thisFundId);
            DaoManager2.getInstance().getLoanOwedDao().getLoanOwedById(this, loanOwedId)
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<OptionalValue<LoanOwed>>() {
                        @Override
                        public void accept(OptionalValue<LoanOwed> optionalValue) {
                            // An empty optional becomes null, which shows a toast and closes the
                            // screen.
                            loanOwed = optionalValue.isPresent() ? optionalValue.get() : null;
                            if (loanOwed == null) {
                                showToastDebounced("数据异常");
                                finish();
                            } else {
                                // Operation type 1 is set on the loaded record. loadFundAccounts
                                // and loadLoanOwedDetails run only here, once the record exists,
                                // because both read it.
                                loanOwed.setOperationType(1);
                                loadFundAccounts(loanOwed.getTargetFund());
                                loadLoanOwedDetails();
                            }
                        }
                    });
        }
        // Listens on the app-wide settings bus for FundAccountSelection events and reloads the
        // picker with that account; other event types are ignored. The subscription is handed to
        // addDisposable.
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object event) {
                        if (event instanceof FundAccountSelection) {
                            FundAccountSelection fundSelection = (FundAccountSelection) event;
                            loadFundAccounts(fundSelection.account);
                        }
                    }
                })
        );
    }

    //根据传入的账户选择布局
    private void initLayoutBySelectedAccount() {
        // Two intent sources decide the layout: a parcelable selected account whose fund id is
        // compared with "10", or else a fund id string whose last character is compared with '5'.
        // A match gives loanType 0 and the loan layout. Anything else, including a missing id,
        // gives type 1 and the owed layout.
        FundAccount selectAccount = getIntent().getParcelableExtra("PARAM_SELECTED_ACCOUNT");
        if (selectAccount != null) {
            if (selectAccount.getFundId().equals("10")) {
                loanType = 0;
                setContentView(R.layout.activity_add_loan);
            } else {
                loanType = 1;//借入款
                setContentView(R.layout.activity_add_owed);
            }
        } else {
            String fundId = getIntent().getStringExtra("PARAM_FUND_ACCOUNT_ID");
            if (fundId != null && fundId.charAt(fundId.length() - 1) == '5') {
                loanType = 0;
                setContentView(R.layout.activity_add_loan);
            } else {
                loanType = 1;//借入款
                setContentView(R.layout.activity_add_owed);
            }
        }
        // initViews reads loanType and isEditing for the title, so both must be set before this
        // call.
        initViews();
    }

    //根据这笔借欠款所在的账户选择布局
    private void initLayoutByFundId(String thisFundId) {
        // Same suffix rule as the fallback branch of initLayoutBySelectedAccount; a null id
        // selects the owed layout.
        if (thisFundId != null && thisFundId.charAt(thisFundId.length() - 1) == '5') {
            loanType = 0;
            setContentView(R.layout.activity_add_loan);
        } else {
            loanType = 1;//借入款
            setContentView(R.layout.activity_add_owed);
        }
        initViews();
    }

    /**
     * Binds the views under container_view and wires their listeners; called once, right after
     * setContentView.
     */
    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewFinder.find(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);//顶部工具条
        if (isEditing) {
            setTitle(loanType == 0 ? "编辑借出款" : "编辑欠款");
        } else {
            setTitle(loanType == 0 ? "添加借出款" : "添加欠款");
        }
        personEdit = ViewFinder.find(containerView, R.id.loan_owed_person);//借、欠款人
        moneyEdit = ViewFinder.find(containerView, R.id.loan_owed_money);//借、欠款金额
        memoEdit = ViewFinder.find(containerView, R.id.memo);//备注
        rateEdit = ViewFinder.find(containerView, R.id.rate_num);//收益率
        // The activity serves as the picker's selection listener, so choices arrive in
        // onFundSelected.
        fundPicker = new FundAccountDialog(this, this);
        moneyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // limitDecimalInput is called with 2 as its last argument before the text is
                // parsed.
                Utility2.limitDecimalInput(moneyEdit, s, 2);
                double amount = 0.0, rate = 0.0;
                // The preview needs both fields. With money typed but the rate empty, the method
                // returns without touching the preview; with money cleared, amount and rate stay 0
                // and the preview shows zero.
                if (s.toString().length() > 0) {
                    String rateText = rateEdit.getText().toString();
                    if (TextUtils.isEmpty(rateText)) {
                        return;
                    }
                    // Example: money 1000 and rate text 3.65 give amount 1000 and rate 0.0365.
                    amount = Double.valueOf(s.toString());
                    rate = Double.valueOf(rateText) / 100;
                }
                showInterestAmount(amount, rate);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty money field replaces the preview with a fixed zero-interest text,
                // regardless of what onTextChanged wrote.
                if (TextUtils.isEmpty(s.toString())) {
                    TextView rateText = ViewFinder.find(containerView, R.id.rate_money);
                    rateText.setText("T+1计息,预期利息为0.00元");
                }
            }
        });
        rateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Utility2.limitDecimalInput(rateEdit, s, 2);
                // A rate of 100 or more is cut back to the text before the edit point, so typing a
                // third digit into "10" restores "10". The setText re-enters this watcher with the
                // shorter value, and the cursor is moved to the end.
                if (s.length() > 0 && Double.valueOf(s.toString()) >= 100) {
                    showToastDebounced("收益率不能超过100%哦");
                    rateEdit.setText(s.subSequence(0, start));
                    rateEdit.setSelection(rateEdit.length());
                } else {
                    // Mirrors the money watcher: the preview updates only when both fields hold
                    // text, or falls back to zeros when the rate is cleared.
                    double amount = 0.0, rate = 0.0;
                    if (s.toString().length() > 0) {
                        String moneyText = moneyEdit.getText().toString();
                        if (TextUtils.isEmpty(moneyText)) {
                            return;
                        }
                        amount = Double.valueOf(moneyText);
                        rate = Double.valueOf(s.toString()) / 100;
                    }
                    showInterestAmount(amount, rate);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s.toString())) {
                    TextView rateText = ViewFinder.find(containerView, R.id.rate_money);
                    rateText.setText("T+1计息,预期利息为0.00元");
                }
            }
        });
        Utility2.addMaxLengthWatcher(this, memoEdit);
        Switch interestSwitch = ViewFinder.find(containerView, R.id.switch_interest);
        Switch remindSwitch = ViewFinder.find(containerView, R.id.switch_remind);
        // Both switches are turned off before their listeners are attached, so this initial state
        // does not reach onCheckedChanged.
        interestSwitch.setChecked(false, false);
        remindSwitch.setChecked(false, false);
        interestSwitch.setOnCheckedChangeListener(this);//是否计息
        remindSwitch.setOnCheckedChangeListener(this);//设置任务提醒
        View deleteButton = ViewFinder.find(containerView, R.id.delete_loan_owed);//删除借欠款
        // Delete is offered only for an existing record.
        deleteButton.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        ViewFinder.find(containerView, R.id.target_account).setOnClickListener(this);//选择转入账户
        ViewFinder.find(containerView, R.id.lend_borrow_date).setOnClickListener(this);//借欠款开始日期
        ViewFinder.find(containerView, R.id.recover_repay_date).setOnClickListener(this);//借欠款结束日期
        ViewFinder.find(containerView, R.id.save_loan_owed).setOnClickListener(this);//保存借款
        ViewFinder.find(containerView, R.id.rl_add_remind).setOnClickListener(this);//添加任务提醒
        ViewFinder.find(containerView, R.id.delete_loan_owed).setOnClickListener(this);//删除这笔借欠款
    }

    //显示预期利息
    private void showInterestAmount(double loanOwedMoney, double rate) {
        // Without an end date the preview shows interest per day; with one it shows the total over
        // the whole term. Both use a 365-day year and expect the rate already as a fraction.
        Date rePayDate = loanOwed.getRecoverOrRePayDate();
        SpannableString interestMoney;
        if (rePayDate != null) {
            Date loanDate = loanOwed.getLoanOwedDate();
            // Whole days between the two dates, by integer division of the millisecond gap.
            // Example: 30 days, amount 1000 and rate 0.0365 give 30 × 36.5 / 365 = 3.00; the
            // per-day branch would show 1000 × 0.0365 / 365 = 0.10.
            int days = (int) ((rePayDate.getTime() - loanDate.getTime()) / (24 * 60 * 60 * 1000));
            interestMoney = Utility2.highlightFormatted(this, "T+1计息,预期利息为%s元",
                    Utility2.formatDecimal(days * (loanOwedMoney * rate) / 365)
            );
        } else {
            interestMoney = Utility2.highlightFormatted(this, "每天利息为%s元",
                    Utility2.formatDecimal(loanOwedMoney * rate / 365)
            );
        }
        TextView rateText = ViewFinder.find(containerView, R.id.rate_money);
        rateText.setText(interestMoney);
    }

    //初始化借欠款开始的时间
    private void initLoanDate() {
        // Today with the time of day cleared becomes the start date, so the day count in
        // showInterestAmount works on whole days. The end date starts empty and shows the optional
        // placeholder.
        Calendar loanCalendar = Calendar.getInstance();
        Utility2.clearTime(loanCalendar);//清空时、分、秒的值
        loanOwed.setLoanOwedDate(loanCalendar.getTime());
        TextView dateStart = ViewFinder.find(containerView, R.id.date_start);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        dateStart.setText(dateFormat.format(loanCalendar.getTime()));
        TextView dateEnd = ViewFinder.find(containerView, R.id.date_end);
        dateEnd.setText("选填");
    }

    //添加借、欠款中的点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_loan_owed://删除借欠款
                confirmDelete();
                break;
            case R.id.target_account://选择账户
                fundPicker.show();
                break;
            case R.id.lend_borrow_date://选择开始的日期
                // dateType must be set before showDatePicker, which uses it to choose between the
                // close and clear buttons.
                dateType = 0;
                showDatePicker();
                if (loanType == 0) {
                    Analytics.trackEvent(JZApp.getAppContext(), "loan_change_borrow_date", "更改借出款借出日");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "owed_change_borrow_date", "更改欠款借出日");
                }
                break;
            case R.id.recover_repay_date://选择结束的日期
                dateType = 1;
                showDatePicker();
                if (loanType == 0) {
                    Analytics.trackEvent(JZApp.getAppContext(), "loan_change_pay_date", "更改借出款期限日");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "owed_change_pay_date", "更改欠款期限日");
                }
                break;
            case R.id.rl_add_remind://添加提醒
                // Tapping the reminder row only edits an existing reminder; creating one goes
                // through the remind switch.
                if (loanOwed.getRemind() != null) {
                    editRemind();
                }
                break;
            case R.id.save_loan_owed://保存借欠款款
                saveLoanOwed();
                break;
        }
    }

    //显示借欠款日期
    private void showDatePicker() {

        // The dialog is created once and reused, so its buttons are reconfigured on every call.
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("选择日期");
        }
        if (dateType == 0) {
            datePicker.findViewById(R.id.close).setVisibility(View.VISIBLE);
            datePicker.findViewById(R.id.clear).setVisibility(View.GONE);
        }
        if (dateType == 1) {
            datePicker.findViewById(R.id.close).setVisibility(View.GONE);
            TextView cleanDate = (TextView) datePicker.findViewById(R.id.clear);
            cleanDate.setVisibility(View.VISIBLE);
            // Clearing removes the end date from the model and resets the label to the optional
            // placeholder before closing the picker.
            cleanDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loanOwed.setRecoverOrRePayDate(null);
                    TextView dateEnd = ViewFinder.find(containerView, R.id.date_end);
                    dateEnd.setText("选填");
                    datePicker.dismiss();
                }
            });
        }
        datePicker.show();

    }

    //删除该笔借欠款
    private void deleteLoanOwed() {
        // Deletes through the loan DAO, where a positive count means success. On success a sync is
        // scheduled, ResultCode 2 is posted on the settings bus, and the record list for the
        // owning fund is opened. A zero count shows nothing.
        if (loanOwed != null) {
            addDisposable(DaoManager2.getInstance().getLoanOwedDao()
                    .deleteLoanOwed(this, loanOwed)
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) {
                            if (integer > 0) {
                                showToastDebounced("删除成功");
                                JZApp.scheduleSync();
                                JZApp.getSettings().post(new ResultCode(2));
                                Intent intent = new Intent(AddLoanOwedActivity.this, LoanOwedRecordActivity.class);
                                intent.putExtra("PARAM_FUND_ACCOUNT_ID", loanOwed.getThisFund().getFundId());
                                startActivity(intent);
                            }


                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("deleteLoanOwedMoney failed ->", throwable);
                            showToastDebounced("删除失败");
                        }
                    }));

        }

    }

    //删除确认对话框
    private void confirmDelete() {
        CodeVerifyDialog confirmDialog = new CodeVerifyDialog(this);
        confirmDialog.setMessage("删除该项目后相关的账户流水数据(含转账、利息）将被彻底删除哦。")
                .setDeleteButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The analytics event matches loanType and is recorded before the delete
                        // starts.
                        switch (loanType) {
                            case 0:
                                Analytics.trackEvent(JZApp.getAppContext(), "loan_delete", "借出款详情-删除");
                                break;
                            case 1:
                                Analytics.trackEvent(JZApp.getAppContext(), "owed_delete", "欠款详情-删除");
                                break;
                        }
                        deleteLoanOwed();
                    }
                }).show();
    }

    //获取选择的账户
    private void loadSelectedFund() {
        // Resolves which fund owns the new record. With a selected-account parcel, the lookup is
        // by parent id, and the found account is marked displayed and saved before becoming
        // thisFund. Otherwise a fund id string is looked up directly.
        FundAccountDao fundDao = DaoManager2.getInstance().getAccountDao();
        User user = JZApp.loadCurrentUser();
        FundAccount selected = getIntent().getParcelableExtra("PARAM_SELECTED_ACCOUNT");
        if (selected != null) {
            fundDao.getFundAccountByParentId(this, user, selected.getFundId())
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<OptionalValue<FundAccount>>() {
                        @Override
                        public void accept(OptionalValue<FundAccount> optionalFund) {
                            if (optionalFund.isPresent()) {
                                FundAccount account = optionalFund.get();
                                account.setIsDisplay(1);
                                updateFundDisplay(account);
                                loanOwed.setThisFund(account);
                            } else {
                                showToastDebounced("读取失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("get fundAccount failed->", throwable);
                        }
                    });
        } else {
            String fundId = getIntent().getStringExtra("PARAM_FUND_ACCOUNT_ID");
            if (!TextUtils.isEmpty(fundId)) {
                fundDao.getFundAccountById(this, user, fundId)
                        .map(new Function<OptionalValue<FundAccount>, FundAccount>() {
                            @Override
                            public FundAccount apply(OptionalValue<FundAccount> optionalFund) throws Exception {
                                if (optionalFund.isPresent()) {
                                    return optionalFund.get();
                                }
                                throw new DataNotFoundException();
                            }
                        })
                        .compose(JZApp.getSingleTransformer())
                        .subscribe(new Consumer<FundAccount>() {
                            @Override
                            public void accept(FundAccount fundAccount) {
                                loanOwed.setThisFund(fundAccount);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                logger.d("get fundAccount failed->", throwable);
                            }
                        });
            }
        }
    }

    //更新账户的显示
    private void updateFundDisplay(FundAccount account) {
        // Persists the display flag set by loadSelectedFund; the returned result is not handled
        // here.
        DaoManager2.getInstance().getAccountDao().saveFundAccount(this, account, true)
                .compose(JZApp.getSingleTransformer())
                .subscribe();
    }

    //设置日期后的回调
    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // The picked day is built on a calendar whose time is cleared, so it compares on whole
        // days with the stored dates.
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.set(year, month, dayOfMonth);
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Start-date branch: the day is rejected if it falls after an existing end date; the same
        // day is allowed.
        if (dateType == 0) {
            Date rePayDate = loanOwed.getRecoverOrRePayDate();
            if (rePayDate != null && calendar.getTime().after(rePayDate)) {
                showToastDebounced(isLoan() ? "还款日须晚于借款日哦" : "还款日须晚于欠款日哦");
                return;
            }
            // When editing, the new start date is also compared with the day of the latest charge.
            // The callback stores the outcome in dateConflict and shows a toast naming the limit
            // that was hit. The check below returns without applying the date while the flag is
            // set.
            if (isEditing) {
                DaoManager2.getInstance().getLoanOwedDao()
                        .getLatestLoanOwedCharge(this, JZApp.loadCurrentUser(), loanOwed)
                        .subscribe(new Consumer<OptionalValue<UserCharge>>() {
                            @Override
                            public void accept(OptionalValue<UserCharge> optionalCharge) {
                                if (optionalCharge.isPresent()) {
                                    UserCharge latestCharge = optionalCharge.get();
                                    Date latestDate = latestCharge.getDate();
                                    Calendar latestDateCal = Calendar.getInstance();
                                    latestDateCal.setTime(latestDate);
                                    Utility2.clearTime(latestDateCal);
                                    if (calendar.getTime().after(latestDateCal.getTime())) {
                                        String billId = latestCharge.getBillId();
                                        // The message depends on the record kind and on whether
                                        // the latest charge has bill id "7".
                                        String toastMsg = isLoan() ? billId.equals("7") ? "借出款日期不能晚于最后追加借出的日期" : "借出款日期不能晚于最后收款日期" : billId.equals("7") ? "欠款日期不能晚于最后还款流水日期" : "欠款日期不能晚于最后追加欠款日期";
                                        showToastDebounced(toastMsg);
                                        dateConflict = true;
                                    } else {
                                        dateConflict = false;
                                    }
                                } else {
                                    dateConflict = false;
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                logger.d("getLatestLOCharge failed->", throwable);
                            }
                        });
                if (dateConflict) {
                    return;
                }
            }
            // Accepted: the label and the model both get the new start date.
            TextView dateStart = ViewFinder.find(containerView, R.id.date_start);
            dateStart.setText(simpleFormat.format(calendar.getTime()));
            loanOwed.setLoanOwedDate(calendar.getTime());
        }
        // End-date branch: a day earlier than the start is rejected, and the same day passes.
        // Example: with the start on the 10th, picking the 9th is refused.
        if (dateType == 1) {
            Date loanDate = loanOwed.getLoanOwedDate();
            if (calendar.getTime().getTime() < loanDate.getTime()) {
                showToastDebounced(isLoan() ? "还款日须晚于借款日哦" : "还款日须晚于欠款日哦");
                return;
            }
            TextView dateEnd = ViewFinder.find(containerView, R.id.date_end);
            dateEnd.setText(simpleFormat.format(calendar.getTime()));
            // The previous end date is kept so that a real change can be detected.
            Date oldDate = loanOwed.getRecoverOrRePayDate();
            loanOwed.setRecoverOrRePayDate(calendar.getTime());
            if (isEditing) {
                // When editing, a changed end date on a record that has a reminder opens the
                // dialog offering to update the reminder. Picking the same day again does nothing.
                if (!calendar.getTime().equals(oldDate) && loanOwed.getRemind() != null) {
                    showRemindDialog();
                }
            }
        }
        // Either date change refreshes the preview. Empty fields count as 0, so an empty rate
        // gives zero interest.
        String money = moneyEdit.getText().toString();
        String rate = rateEdit.getText().toString();
        if ("".equals(money)) {
            money = "0";
        }
        if ("".equals(rate)) {
            rate = "0";
        }
        showInterestAmount(Double.valueOf(money), Double.valueOf(rate) / 100);
    }

    private void showRemindDialog() {
        // Built on first use with its width set to 80% of the display width; back or a touch
        // outside dismisses it.
        if (remindDialog == null) {
            remindDialog = new Dialog(getSelf(), R.style.dialog2);
            remindDialog.setContentView(R.layout.view_change_remind_dialog);
            Display defaultDisplay = getSelf().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams attributes = remindDialog.getWindow().getAttributes();
            attributes.width = (int) (defaultDisplay.getWidth() * 0.8);
            remindDialog.getWindow().setAttributes(attributes);
            remindDialog.setCanceledOnTouchOutside(true);
            remindDialog.setCancelable(true);
        }
        // Listeners are reattached on each call; confirming opens the reminder editor for the
        // existing reminder.
        remindDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindDialog.dismiss();
            }
        });
        remindDialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRemind();
                remindDialog.dismiss();
            }
        });
        // Avoids a second show while the dialog is already up.
        if (!remindDialog.isShowing()) {
            remindDialog.show();
        }
    }

    //显示借欠款详情
    private void loadLoanOwedDetails() {
        // Checks again for a missing record and closes the screen if there is none.
        if (loanOwed == null) {
            logger.d("the loanOwed is null");
            finish();
        } else {
            //借款人
            personEdit.setText(loanOwed.getLenderOrBorrower());
            // Focus goes to the person field. The money setText that follows fires the money
            // watcher, which previews interest once the rate field also holds text.
            personEdit.requestFocus();
            //借款金额
            moneyEdit.setText(Utility2.formatDecimal(loanOwed.getLoanOwedMoney()));
            //收款账户
            addDisposable(DaoManager2.getInstance().getAccountDao()
                    .getFundAccountById(getApplicationContext(), JZApp.loadCurrentUser(), loanOwed.getTargetFund().getFundId())
                    .map(new Function<OptionalValue<FundAccount>, FundAccount>() {
                        @Override
                        public FundAccount apply(OptionalValue<FundAccount> optionalFund) throws Exception {
                            if (optionalFund.isPresent()) {
                                return optionalFund.get();
                            }
                            throw new DataNotFoundException();
                        }
                    })
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<FundAccount>() {
                        @Override
                        public void accept(FundAccount fundAccount) {
                            TextView accountName = ViewFinder.find(containerView, R.id.account_type_name);
                            accountName.setText(fundAccount.getAccountName());
                            JZImageView accountIcon = ViewFinder.find(containerView, R.id.account_type_icon);
                            accountIcon.setImageName(fundAccount.getIcon());
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            logger.d("get fundAccount failed->", throwable);
                        }
                    }));
            //借款日期 结束日期
            TextView dateStart = ViewFinder.find(containerView, R.id.date_start);
            TextView dateEnd = ViewFinder.find(containerView, R.id.date_end);
            dateStart.setText(Utility2.formatIsoDate(loanOwed.getLoanOwedDate()));
            if (loanOwed.getRecoverOrRePayDate() != null) {
                dateEnd.setText(Utility2.formatIsoDate(loanOwed.getRecoverOrRePayDate()));
            } else {
                dateEnd.setText("选填");
            }
            // 备注
            memoEdit.setText(loanOwed.getMemo());
            //是否计息
            Switch interestSwitch = ViewFinder.find(containerView, R.id.switch_interest);
            // Interest flag 1 turns the switch on and shows the stored fractional rate as a
            // percent with one decimal; 0.05 shows as 5.0.
            if (loanOwed.getIsInterest() == 1) {
                interestSwitch.setChecked(true);
                rateEdit.setText(new DecimalFormat("0.0").format(loanOwed.getRate() * 100));
                ViewFinder.find(containerView, R.id.ll_rate).setVisibility(View.VISIBLE);
                ViewFinder.find(containerView, R.id.rate_money).setVisibility(View.VISIBLE);
            } else {
                interestSwitch.setChecked(false);
                ViewFinder.find(containerView, R.id.ll_rate).setVisibility(View.GONE);
                ViewFinder.find(containerView, R.id.rate_money).setVisibility(View.GONE);
            }
            //是否设置提醒
            Switch remindSwitch = ViewFinder.find(containerView, R.id.switch_remind);
            TextView remindDate = ViewFinder.find(containerView, R.id.remind_date);
            // A reminder with operation type 2 is dropped from the model, so the screen shows no
            // reminder and it is not carried into the save.
            if (loanOwed.getRemind() != null && loanOwed.getRemind().getOperationType() == 2) {
                loanOwed.setRemind(null);
            }
            Remind remind = loanOwed.getRemind();
            if (remind == null) {
                remindSwitch.setChecked(false);
                remindDate.setText("");
            } else {
                // The switch follows the reminder's state and is on only when that state is 1.
                remindSwitch.setChecked(remind.getState() == 1);
                remindDate.setText(Utility2.formatIsoDate(loanOwed.getRemind().getStartDate()));
            }
            // Runs after the fields are filled, so its asynchronous preview replaces whatever the
            // text watchers showed.
            calculateInterest();
        }
    }

    //计算已计利息
    private void calculateInterest() {
        // Adds up the money of the record's charges with bill id "8" for a loan-out (type 0), or
        // "7" otherwise. It then previews interest on principal plus that sum, using the stored
        // fractional rate. Example: principal 1000 and matching charges of 20 and 30 give a base
        // of 1050.
        DaoManager2.getInstance()
                .getLoanOwedDao()
                .getLoanOwedCharges(this, JZApp.loadCurrentUser(), loanOwed)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) {
                        double interest = 0;
                        if (charges.size() > 0) {
                            for (UserCharge charge : charges) {
                                String billId = charge.getBillId();
                                if (loanOwed.getType() == 0) {
                                    if (billId.equals("8")) {
                                        interest += charge.getMoney();
                                    }
                                } else {
                                    if (billId.equals("7")) {
                                        interest += charge.getMoney();
                                    }
                                }
                            }
                        }
                        showInterestAmount(interest + loanOwed.getLoanOwedMoney(), loanOwed.getRate());
                    }
                });
    }

    //保存借欠款
    private void saveLoanOwed() {
        // Validates the form and copies its values into loanOwed in order. Each failed check shows
        // a toast and returns, but fields copied before it stay on the model.
        String lenderOrBorrower = personEdit.getText().toString();
        if (TextUtils.isEmpty(lenderOrBorrower)) {
            showToastDebounced(loanType == 0 ? "借款人不能为空哦" : "欠款人不能为空哦");
            return;
        } else {
            loanOwed.setLenderOrBorrower(lenderOrBorrower);
        }
        double modifyMoney = 0;
        String moneyStr = moneyEdit.getText().toString();
        if ("".equals(moneyStr)) {
            showToastDebounced("请输入有效金额");
            return;
        } else if (moneyStr.length() > 0) {
            // Zero is rejected. When editing, the difference from the stored amount is passed on:
            // 1000 changed to 1200 gives 200, and a decrease gives a negative value.
            double loanOwedMoney = Double.valueOf(moneyStr);
            if (loanOwedMoney == 0) {
                showToastDebounced("金额不能为0哦");
                return;
            }
            if (!isEditing) {
                loanOwed.setLoanOwedMoney(loanOwedMoney);
            } else {
                modifyMoney = loanOwedMoney - loanOwed.getLoanOwedMoney();
                loanOwed.setLoanOwedMoney(loanOwedMoney);
            }
        }
        // The rate is read only while the interest switch is on. The text is a percent stored as a
        // fraction, so 5 becomes 0.05.
        if (loanOwed.getIsInterest() == 1) {
            String rateStr = rateEdit.getText().toString();
            if ("".equals(rateStr)) {
                showToastDebounced("请输入有效金额");
                return;
            } else if (rateStr.length() > 0) {
                loanOwed.setRate(Double.valueOf(rateStr) / 100);
            }
        }
        String memo = memoEdit.getText().toString().trim();
        loanOwed.setMemo(memo);
        // isEditing chooses between insert and modify; both reach onSaveSuccess only on a positive
        // count.
        if (!isEditing) {
            addLoanOwed();
        } else {
            updateLoanOwed(modifyMoney);
        }
    }

    //修改借欠款
    private void updateLoanOwed(double modifyMoney) {
        // Modifies with the current user and the amount difference; a positive count means
        // success, and a zero count shows nothing.
        addDisposable(DaoManager2.getInstance().getLoanOwedDao()
                .modifyLoanOwed(this, JZApp.loadCurrentUser(), loanOwed, modifyMoney)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            onSaveSuccess();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced("修改失败");
                        logger.d("modifyLoanOwed failed ->", throwable);
                    }
                }));
    }

    //添加借欠款
    private void addLoanOwed() {
        // Inserts the new record; a positive count means success, and an error shows a toast and
        // is logged.
        DaoManager2.getInstance()
                .getLoanOwedDao()
                .addLoanOwed(this, loanOwed)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            onSaveSuccess();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced("添加失败！");
                        logger.d("addOrModify failed ->", throwable);
                    }
                });
    }

    private void onSaveSuccess() {
        // An edit posts ResultCode 1 with the record id and simply closes. An add posts ResultCode
        // 0 and opens the record list for the owning fund with end type 0. Both cases schedule a
        // sync and finish.
        if (isEditing) {
            showToastDebounced("修改成功");
            JZApp.getSettings().post(new ResultCode(1, loanOwed.getLoanId()));
        } else {
            showToastDebounced("添加成功");
            JZApp.getSettings().post(new ResultCode(0));
            Intent intent = new Intent(this, LoanOwedRecordActivity.class);
            // thisFund comes from the asynchronous lookup started in loadSelectedFund.
            intent.putExtra("PARAM_FUND_ACCOUNT_ID", loanOwed.getThisFund().getFundId());
            intent.putExtra("PARAM_END_TYPE", 0);
            startActivity(intent);
        }
        JZApp.scheduleSync();
        finish();
    }

    //开启计息或提醒
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The interest switch sets isInterest to 0 or 1 and hides or shows the rate row and
        // preview; saveLoanOwed reads the rate only when the flag is 1.
        switch (buttonView.getId()) {
            case R.id.switch_interest://是否计息
                if (!isChecked) {
                    loanOwed.setIsInterest(0);
                    ViewFinder.find(containerView, R.id.ll_rate).setVisibility(View.GONE);
                    ViewFinder.find(containerView, R.id.rate_money).setVisibility(View.GONE);
                } else {
                    loanOwed.setIsInterest(1);
                    ViewFinder.find(containerView, R.id.ll_rate).setVisibility(View.VISIBLE);
                    ViewFinder.find(containerView, R.id.rate_money).setVisibility(View.VISIBLE);
                }
                if (loanType == 0) {
                    Analytics.trackEvent(JZApp.getAppContext(), "loan_interest", "借出款计息");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "owed_interest", "欠款计息");
                }
                break;
            case R.id.switch_remind://是否开启提醒
                // The remind switch only flips the state of an existing reminder (1 on, 0 off);
                // turning it on without one opens the editor to create it.
                Remind remind = loanOwed.getRemind();
                if (!isChecked) {
                    if (remind != null) {
                        remind.setState(0);
                    }
                } else {
                    if (remind != null) {
                        remind.setState(1);
                    } else {
                        editRemind();
                    }
                }
                if (loanType == 0) {
                    Analytics.trackEvent(JZApp.getAppContext(), "loan_remind", "借出款提醒");
                } else {
                    Analytics.trackEvent(JZApp.getAppContext(), "owed_remind", "欠款计息");
                }
                break;
        }
    }

    //编辑任务提醒
    private void editRemind() {
        // For a new reminder a default is built: type 3 for a loan-out and 4 otherwise, cycle 7,
        // and a name made from the person and amount fields. If either field is empty, a generic
        // title is used instead.
        Remind remind = loanOwed.getRemind();
        String title = remind == null ? "添加提醒" : "编辑提醒";
        if (remind == null) {
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(loanType == 0 ? 3 : 4);
            String who = personEdit.getText().toString();
            String money = moneyEdit.getText().toString();
            String remindContent;
            if (TextUtils.isEmpty(who) || TextUtils.isEmpty(money)) {
                remindContent = loanType == 0 ? "借出款提醒" : "欠款提醒";
            } else {
                remindContent = loanType == 0 ? "被" + who + "借" + money + "元" : "欠" + who + "钱款" + money + "元";
            }
            remind.setName(remindContent);
            remind.setCycle(7);//提醒周期
            // The start date is the end date, or one month after the start date when there is
            // none, always at 20:00:00. Calendar.add clamps the day, so a start on the 31st lands
            // on the last day of a shorter next month.
            Date recoverOrRePayDate = loanOwed.getRecoverOrRePayDate();
            Calendar calendar = Calendar.getInstance();
            if (recoverOrRePayDate == null) {
                calendar.setTime(loanOwed.getLoanOwedDate());
                calendar.add(Calendar.MONTH, 1);
            } else {
                calendar.setTime(recoverOrRePayDate);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            remind.setStartDate(calendar.getTime());
        }
        // The start date's millis and this class name go to the reminder editor, and its result
        // comes back under REQUEST_CODE_REMIND.
        Intent intent = AddRemindActivity.createIntent(this, remind, false, title,
                loanOwed.getLoanOwedDate().getTime(), AddLoanOwedActivity.class.getName());
        startActivityForResult(intent, REQUEST_CODE_REMIND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the reminder request is handled. A returned reminder turns the
        // switch on and shows its start date; a missing one turns it off and clears the label. In
        // both cases the model's reminder is replaced by the result.
        if (requestCode == REQUEST_CODE_REMIND && resultCode == Activity.RESULT_OK) {
            Switch remindSwitch = ViewFinder.find(containerView, R.id.switch_remind);
            TextView remindTime = ViewFinder.find(containerView, R.id.remind_date);
            Remind remind = data.getParcelableExtra("PARAM_REMIND");
            if (remind != null) {
                remindSwitch.setChecked(true, false);
                remindTime.setText(Utility2.formatIsoDate(remind.getStartDate()));
            } else {
                remindSwitch.setChecked(false, false);
                remindTime.setText("");
            }
            loanOwed.setRemind(remind);
        }
    }

    /**
     * Loads all of the user's accounts into the picker, passing the given account to setFunds,
     * then selects the record's target fund. Called on create, after the edit load, and on each
     * FundAccountSelection event.
     */
    private void loadFundAccounts(final FundAccount account) {
        addDisposable(DaoManager2.getInstance()
                .getAccountDao()
                .loadAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        fundPicker.setFunds(fundAccounts, account);
                        fundPicker.selectFund(loanOwed.getTargetFund());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToastDebounced("读取数据失败！");
                    }
                }));
    }

    @Override
    public void onFundSelected(FundAccount account) {
        // A null selection falls back to the first account when the picker has any, and does not
        // change the model itself.
        if (account == null) {
            if (fundPicker.getFundCount() > 0) {
                fundPicker.selectPosition(0);
            }
        } else {
            // A real choice updates the name and coloured icon and is stored through both
            // target-fund setters.
            TextView accountName = ViewFinder.find(containerView, R.id.account_type_name);//转入账户名字
            accountName.setText(account.getAccountName());
            JZImageView accountIcon = ViewFinder.find(containerView, R.id.account_type_icon);
            accountIcon.setImageState(new JZImageView.ImageStateBuilder().imageName(account.getIcon()).imageColor(account.getColor()));
            loanOwed.setTargetFund(account);
            loanOwed.seteTargetFund(account);
        }
    }

    /**
     * True only for a loaded record of type 0; a null record counts as owed.
     */
    private boolean isLoan() {
        return loanOwed != null && loanOwed.getType() == 0;
    }
}
