/*
 * Edits one credit-type fund account together with its CreditExtra. onCreate decides between
 * adding and editing. Adding builds a fresh account and extra at once. Editing loads the extra and
 * the current balance asynchronously and binds them when they arrive. The day pickers, the
 * repayment picker, the remind switch and the color screen all write straight into the shared
 * fundAccount and creditExtra. saveAccount validates the form and hands both objects to the DAO
 * with the expected balance; deleteAccount removes them. Either success posts a
 * FundAccountSelection, restarts the remind check and schedules a sync.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DayPickerDialog;
import com.lormevio.accounting.dialog.RepayDayDialog;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Adds or edits a credit card (parent fund "3") or Huabei (parent fund "16") account together
 * with its CreditExtra: quota, bill day, repayment day and an optional repayment remind. The
 * amount field is the current debt; it is stored as the negative account balance.
 */
public class AddCreditAccountActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final String EXTRA_PARENT_FUND_ACCOUNT = "PARAM_PARENT_FUND_ACCOUNT";
    /**
     * Request codes that onActivityResult uses to tell the color screen's result apart from the
     * remind screen's.
     */
    private static final int REQUEST_COLOR = 291;
    private static final int REQUEST_REMIND = 292;
    /**
     * Longest account name that saveAccount accepts, counted in chars after trimming.
     */
    private static final int MAX_NAME_LENGTH = 13;

    private FundAccount fundAccount;
    /**
     * Created in onCreate when adding. When editing, it stays null until the query in
     * loadCreditExtra completes.
     */
    private CreditExtra creditExtra;
    private boolean isEditing;
    /**
     * True when the type account's fund id is "16". It hides the bill-day row, sets the Huabei
     * default days and switches the repayment picker to two fixed days.
     */
    private boolean isHuabei;
    /**
     * Balance loaded when editing; null until loadBalance returns. While it is null, saveAccount
     * refuses to save an empty debt field.
     */
    private Double currentBalance;

    private EditText nameEdit;
    private EditText memoEdit;
    private EditText quotaEdit;
    private EditText debtEdit;
    private TextView billDateText;
    private TextView repayDateText;
    private TextView remindDateText;
    private android.widget.Switch remindSwitch;
    private View billDateLayout;

    /**
     * Default start and end colors of the card gradient. They are used for new accounts and
     * whenever a stored color is empty.
     */
    private final String[] colors = {"#fc6eac", "#fb92bd"};

    /**
     * @param account the account to edit, or null to add one
     * @param parent  the credit type ("3" credit card, "16" Huabei) when adding
     */
    public static Intent newIntent(Context context, @Nullable FundAccount account, @Nullable FundAccount parent) {
        Intent intent = new Intent(context, AddCreditAccountActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, account);
        intent.putExtra(EXTRA_PARENT_FUND_ACCOUNT, parent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_account);
        fundAccount = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        FundAccount parent = getIntent().getParcelableExtra(EXTRA_PARENT_FUND_ACCOUNT);
        // The screen needs either an account to edit or a parent type. With neither, it logs and
        // closes.
        if (fundAccount == null && parent == null) {
            logger.d("add credit account without parent!");
            finish();
            return;
        }
        // A new account gets a random UUID id, the parent's icon, the default gradient and the
        // current user, plus a CreditExtra linked to it.
        isEditing = fundAccount != null;
        if (!isEditing) {
            fundAccount = new FundAccount(UUID.randomUUID().toString());
            fundAccount.setParent(parent);
            fundAccount.setIcon(parent.getIcon());
            fundAccount.setColor(colors[0]);
            fundAccount.setStartColor(colors[0]);
            fundAccount.setEndColor(colors[1]);
            fundAccount.setUser(JZApp.getCurrentUser());
            creditExtra = new CreditExtra(fundAccount);
            creditExtra.setUser(JZApp.getCurrentUser());
        }
        // When editing, no parent is usually passed, so the type is taken from the account's own
        // parent.
        FundAccount type = parent != null ? parent : fundAccount.getParent();
        isHuabei = type != null && "16".equals(type.getFundId());
        initViews(type);
        // For a new account, the type and the Huabei default days are set after initViews, and
        // bindCreditExtra then fills the fields. When editing, the fields wait for both queries
        // instead.
        if (!isEditing) {
            creditExtra.setType(isHuabei ? CreditExtra.TYPE_HUABEI : CreditExtra.TYPE_CREDIT);
            if (isHuabei) {
                // Huabei bills close at month end and are repaid on the 9th or 10th.
                creditExtra.setBillDate(1);
                creditExtra.setPaymentDueDate(10);
            }
            bindCreditExtra();
        } else {
            loadCreditExtra();
            loadBalance();
        }
    }

    /**
     * The title uses the type account's name when it has one, otherwise a default for the credit
     * kind, prefixed with add or edit. Decimal watchers are attached to the quota and debt fields.
     * The delete button shows only when editing.
     */
    private void initViews(FundAccount type) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        String typeName = isHuabei ? "蚂蚁花呗" : "信用卡";
        if (type != null && !TextUtils.isEmpty(type.getAccountName())) {
            typeName = type.getAccountName();
        }
        setTitle(isEditing ? "编辑" + typeName : "添加" + typeName);
        nameEdit = (EditText) findViewById(R.id.account_name);
        memoEdit = (EditText) findViewById(R.id.account_desc);
        quotaEdit = (EditText) findViewById(R.id.account_quota);
        debtEdit = (EditText) findViewById(R.id.account_money);
        billDateText = (TextView) findViewById(R.id.bill_date);
        repayDateText = (TextView) findViewById(R.id.repay_date);
        remindDateText = (TextView) findViewById(R.id.remind_date);
        remindSwitch = (android.widget.Switch) findViewById(R.id.remind_switch);
        billDateLayout = findViewById(R.id.ll_bill_date);
        billDateLayout.setVisibility(isHuabei ? View.GONE : View.VISIBLE);
        Utility2.addDecimalInputWatcher(quotaEdit);
        Utility2.addDecimalInputWatcher(debtEdit);
        nameEdit.setText(fundAccount.getAccountName());
        memoEdit.setText(fundAccount.getAccountMemo());
        billDateLayout.setOnClickListener(this);
        findViewById(R.id.ll_repay_date).setOnClickListener(this);
        findViewById(R.id.ll_remind).setOnClickListener(this);
        findViewById(R.id.account_color).setOnClickListener(this);
        findViewById(R.id.account_add).setOnClickListener(this);
        View delete = findViewById(R.id.account_delete);
        delete.setOnClickListener(this);
        delete.setVisibility(isEditing ? View.VISIBLE : View.GONE);
        setCardGradient(fundAccount.getStartColor(), fundAccount.getEndColor());
    }

    /**
     * Looks up the extra by the account's fund id. If none exists, a new extra of the matching
     * type takes its place. In both cases the account is attached, and the current user is
     * attached if missing, before binding. A query error shows a toast and closes the screen,
     * because the form cannot be saved without the extra.
     */
    private void loadCreditExtra() {
        addDisposable(DaoManager2.getInstance().getCreditExtraDao()
                .queryCreditExtraById(this, fundAccount.getFundId())
                .compose(JZApp.<OptionalValue<CreditExtra>>getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<CreditExtra>>() {
                    @Override
                    public void accept(OptionalValue<CreditExtra> result) {
                        if (result.isPresent()) {
                            creditExtra = result.get();
                        } else {
                            creditExtra = new CreditExtra(fundAccount);
                            creditExtra.setType(isHuabei ? CreditExtra.TYPE_HUABEI : CreditExtra.TYPE_CREDIT);
                        }
                        creditExtra.setFundAccount(fundAccount);
                        if (creditExtra.getUser() == null) {
                            creditExtra.setUser(JZApp.getCurrentUser());
                        }
                        // A remind already deleted counts as none.
                        if (creditExtra.getRemind() != null && creditExtra.getRemind().getOperationType() == 2) {
                            creditExtra.setRemind(null);
                        }
                        bindCreditExtra();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("queryCreditExtraById failed ->", throwable);
                        showToastDebounced("读取数据失败");
                        finish();
                    }
                }));
    }

    /**
     * Fetches the account's current balance from the ledger DAO. A failure closes the screen.
     */
    private void loadBalance() {
        addDisposable(DaoManager2.getInstance().getLedgerDao()
                .getFundAccountLeftMoney(this, fundAccount)
                .compose(JZApp.<Double>getSingleTransformer())
                .subscribe(new Consumer<Double>() {
                    @Override
                    public void accept(Double balance) {
                        // Example: a balance of -1500.0 is stored here and shown as the hint
                        // 1500.00, while the field itself stays empty.
                        currentBalance = balance;
                        // The debt is the negated balance; an unchanged field keeps it.
                        debtEdit.setHint(String.format(Locale.CHINA, "%.2f", -balance));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("getFundAccountLeftMoney failed ->", throwable);
                        finish();
                    }
                }));
    }

    /**
     * A quota of 0 or less leaves the field empty, so an unset quota shows the hint instead of
     * 0.00. Both days are shown with the 日 suffix.
     */
    private void bindCreditExtra() {
        if (creditExtra.getQuota() > 0) {
            quotaEdit.setText(String.format(Locale.CHINA, "%.2f", creditExtra.getQuota()));
        }
        billDateText.setText(creditExtra.getBillDate() + "日");
        repayDateText.setText(creditExtra.getPaymentDueDate() + "日");
        bindRemind();
    }

    private void bindRemind() {
        Remind remind = creditExtra.getRemind();
        // The listener is removed before setChecked so that setting the state from data never
        // fires openRemind. It is attached again afterwards.
        remindSwitch.setOnCheckedChangeListener(null);
        // The switch is checked only for an existing remind with state 1. Without a remind, the
        // date text is empty.
        remindSwitch.setChecked(remind != null && remind.getState() == 1);
        remindDateText.setText(remind == null ? "" : Utility2.formatIsoDate(remind.getStartDate()));
        remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With an existing remind, toggling only flips its state between 1 and 0;
                // saveAccount stores that later. Without one, turning the switch on opens the
                // remind editor. The editor's return rebinds the switch, so canceling leaves it
                // off.
                Remind current = creditExtra.getRemind();
                if (current != null) {
                    current.setState(isChecked ? 1 : 0);
                } else if (isChecked) {
                    openRemind();
                }
            }
        });
    }

    private void setCardGradient(String start, String end) {
        ImageView imageView = (ImageView) findViewById(R.id.card_img);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Empty stored colors fall back to the defaults, because Color.parseColor throws on a
        // string it cannot parse.
        int startColor = Color.parseColor(TextUtils.isEmpty(start) ? colors[0] : start);
        int endColor = Color.parseColor(TextUtils.isEmpty(end) ? colors[1] : end);
        GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(this, startColor, endColor, false);
        drawable.setCornerRadius(5);
        imageView.setImageDrawable(drawable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bill_date:
                pickDay("账单日", creditExtra.getBillDate(), true);
                break;
            case R.id.ll_repay_date:
                if (isHuabei) {
                    pickHuabeiRepayDay();
                } else {
                    pickDay("还款日", creditExtra.getPaymentDueDate(), false);
                }
                break;
            case R.id.ll_remind:
                openRemind();
                break;
            case R.id.account_color:
                String money = debtEdit.getText().toString();
                // The color screen receives the amount. An empty debt field falls back to the
                // hint, which is the loaded debt when editing.
                if (TextUtils.isEmpty(money) && debtEdit.getHint() != null) {
                    money = debtEdit.getHint().toString();
                }
                startActivityForResult(FundAccountColorActivity.newIntent(this, money, fundAccount), REQUEST_COLOR);
                break;
            case R.id.account_add:
                saveAccount();
                break;
            case R.id.account_delete:
                confirmDelete();
                break;
        }
    }

    /**
     * Offers days 1 to 28 and first clamps the current value into that range; for example, 0
     * becomes 1 and 31 becomes 28. The chosen day is written to the bill date or the due date,
     * depending on billDay, and shown at once.
     */
    private void pickDay(String title, int day, final boolean billDay) {
        DayPickerDialog dialog = new DayPickerDialog(this);
        dialog.setTitle(title);
        dialog.setDayCount(28);
        dialog.setSelectedDay(Math.min(Math.max(day, 1), 28), false);
        dialog.setOnDaySelectListener(new DayPickerDialog.OnDaySelectListener() {
            @Override
            public void onDaySelected(int selected) {
                if (billDay) {
                    creditExtra.setBillDate(selected);
                    billDateText.setText(selected + "日");
                } else {
                    creditExtra.setPaymentDueDate(selected);
                    repayDateText.setText(selected + "日");
                }
            }
        });
        dialog.show();
    }

    /**
     * Huabei offers only two repayment days. The ll_day_one item maps to 9, and any other id maps
     * to 10.
     */
    private void pickHuabeiRepayDay() {
        RepayDayDialog dialog = new RepayDayDialog(this);
        dialog.setSelectedDay(creditExtra.getPaymentDueDate());
        dialog.setDayListener(new RepayDayDialog.DaySelectListener() {
            @Override
            public void onDaySelected(int id) {
                int day = id == R.id.ll_day_one ? 9 : 10;
                creditExtra.setPaymentDueDate(day);
                repayDateText.setText(day + "日");
            }
        });
        dialog.show();
    }

    /**
     * Reuses the existing remind for editing, or builds a new monthly credit remind named after
     * the account. For example, an empty name on a Huabei account gives "花呗还款提醒".
     */
    private void openRemind() {
        Remind remind = creditExtra.getRemind();
        if (remind == null) {
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(Remind.TYPE_CREDIT);
            remind.setCycle(Remind.CYCLE_MONTH);
            String name = nameEdit.getText().toString().trim();
            remind.setName((TextUtils.isEmpty(name) ? (isHuabei ? "花呗" : "信用卡") : name) + "还款提醒");
            // The first remind is the next repayment day, at 20:00.
            Calendar calendar = Calendar.getInstance();
            Calendar now = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, creditExtra.getPaymentDueDate());
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Example: on the 15th with due day 10, the 10th at 20:00 has already passed, so the
            // start moves to the 10th of next month. On the 5th, it stays in this month.
            if (calendar.before(now)) {
                calendar.add(Calendar.MONTH, 1);
            }
            remind.setStartDate(calendar.getTime());
        }
        // The title depends on whether the extra already had a remind, not on the local remind
        // that may have just been built.
        String title = creditExtra.getRemind() == null ? "添加提醒" : "编辑提醒";
        startActivityForResult(AddRemindActivity.createIntent(this, remind, false, title, -1L,
                AddCreditAccountActivity.class.getName()), REQUEST_REMIND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The color result is read under this class's own account extra key, and only the three
        // colors are copied. Unsaved edits made here to the name and other fields are therefore
        // kept.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_COLOR && data != null) {
            FundAccount colored = data.getParcelableExtra(EXTRA_FUND_ACCOUNT);
            if (colored != null) {
                fundAccount.setColor(colored.getColor());
                fundAccount.setStartColor(colored.getStartColor());
                fundAccount.setEndColor(colored.getEndColor());
                setCardGradient(fundAccount.getStartColor(), fundAccount.getEndColor());
            }
        } else if (requestCode == REQUEST_REMIND) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Remind remind = data.getParcelableExtra(AddRemindActivity.EXTRA_REMIND);
                creditExtra.setRemind(remind);
            }
            bindRemind();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the name, quota and debt before changing the models. A rejected form leaves
     * fundAccount and creditExtra holding only the changes the pickers already made.
     */
    private void saveAccount() {
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("账户名不可为空");
            return;
        }
        // Example: a 14-char name after trimming is rejected with a toast.
        if (name.length() > MAX_NAME_LENGTH) {
            showToast("名称字数不可超过" + MAX_NAME_LENGTH + "个字哦");
            return;
        }
        // An empty quota is saved as 0. Text that Double.valueOf cannot parse shows an error and
        // stops the save.
        double quota = 0;
        String quotaText = quotaEdit.getText().toString();
        if (!TextUtils.isEmpty(quotaText)) {
            try {
                quota = Double.valueOf(quotaText);
            } catch (NumberFormatException e) {
                showToast("额度错误");
                return;
            }
        }
        double debt;
        String debtText = debtEdit.getText().toString();
        // An empty debt field keeps the current debt when editing; for example, a balance of -1500
        // gives a debt of 1500. For a new account it means no debt. When editing, saving must wait
        // until loadBalance has set currentBalance.
        if (TextUtils.isEmpty(debtText)) {
            if (isEditing) {
                if (currentBalance == null) {
                    showToast("数据加载中，请稍后");
                    return;
                }
                debt = -currentBalance;
            } else {
                debt = 0;
            }
        } else {
            try {
                // Typed debt is rounded to two decimals by formatting and parsing it again; for
                // example, 12.3456 becomes 12.35. Locale.CHINA keeps the dot as the decimal
                // separator, so the second parse works.
                debt = Double.valueOf(String.format(Locale.CHINA, "%.2f", Double.valueOf(debtText)));
            } catch (NumberFormatException e) {
                showToast("金额错误");
                return;
            }
        }
        fundAccount.setAccountName(name);
        fundAccount.setAccountMemo(memoEdit.getText().toString().trim());
        // The current user is set on the account, the extra and any remind right before saving, so
        // all three belong to the same user.
        fundAccount.setUser(JZApp.getCurrentUser());
        creditExtra.setUser(JZApp.getCurrentUser());
        creditExtra.setFundAccount(fundAccount);
        creditExtra.setQuota(quota);
        Remind remind = creditExtra.getRemind();
        if (remind != null) {
            remind.setUser(JZApp.getCurrentUser());
        }
        // The expected balance of a credit account is the negated debt.
        addDisposable(DaoManager2.getInstance().getCreditExtraDao()
                .saveCreditExtraWithRate(this, creditExtra, -debt)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        // Result codes: -1 means a duplicate name and shows a tip while the form
                        // stays open. A positive value means success. Anything else, such as 0, is
                        // a failure.
                        if (result == -1) {
                            showTip("账户名重复");
                        } else if (result > 0) {
                            showToast("保存成功");
                            // Type 1 marks an edit and 0 a new account. The remind check is then
                            // restarted and a sync scheduled before the screen closes.
                            JZApp.getEventBus().post(new FundAccountSelection(fundAccount, isEditing ? 1 : 0));
                            AccountRemindService.startCheck(getApplicationContext());
                            JZApp.scheduleSync();
                            finish();
                        } else {
                            showToast("保存失败！");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("saveCreditExtraWithRate failed ->", throwable);
                        showToast("保存失败！");
                    }
                }));
    }

    /**
     * Deletion runs only after confirmation. The message warns that the account's bookkeeping
     * records are deleted too.
     */
    private void confirmDelete() {
        new CommonAlertDialog(this)
                .setMessage("删除该账户，\n其对应的记账数据将一并删除")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteAccount();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * A positive count means success. The method then posts a type 2 selection and a UserEntry for
     * the current user, notifies that data changed, restarts the remind check, schedules a sync
     * and returns RESULT_OK to the caller.
     */
    private void deleteAccount() {
        addDisposable(DaoManager2.getInstance().getCreditExtraDao()
                .deleteCreditExtra(this, creditExtra)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) {
                        if (result > 0) {
                            showToast("删除成功");
                            JZApp.getEventBus().post(new FundAccountSelection(fundAccount, 2));
                            JZApp.getEventBus().post(new UserEntry(JZApp.getCurrentUser()));
                            JZApp.notifyDataChanged();
                            AccountRemindService.startCheck(getApplicationContext());
                            JZApp.scheduleSync();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showToast("删除失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.error("deleteCreditExtra failed ->", throwable);
                        showToast("删除失败");
                    }
                }));
    }
}
