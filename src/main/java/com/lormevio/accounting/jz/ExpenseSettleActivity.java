/*
 * Settles a reimbursable expense. The source is one parcelled ExpenseCharge, every charge of a
 * project loaded by id, or, in message mode, a read-only view of an already-saved UserCharge.
 * onCreate reads the intent extras into fields, initViews either wires editable rows or hides the
 * editing controls, and loadData picks the source by checking expenseCharge, then projectId, then
 * the message flag. The reimbursed total, the income/loss choice, the chosen account and the
 * settle date are kept in fields or written onto the charge(s). submitSettle sends them to the
 * expense-charge service with a signed extra amount. Loads run as RxJava Singles registered
 * through addDisposable and JZApp.workerSThreadChange.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.ChargeChangedEvent2;
import com.lormevio.accounting.dialog.AccountPickerDialog;
import com.lormevio.accounting.dialog.ChargeTypeDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.exception.ChargeLoadException;
import com.lormevio.accounting.utils.AmountInputFilter;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.utils.PrefUtil;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExpenseSettleActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DatePickerListener, AccountPickerDialog.AccountPickerListener {

    /**
     * Intent extra keys: the create factories write them and onCreate reads them back, so both
     * sides must use the same constant.
     */
    private static final String EXTRA_EXPENSE_CHARGE = "PARAM_EXPENSE_CHARGE";
    private static final String EXTRA_CID = "PARAM_CID";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_MSG = "PARAM_MSG";
    private static final String EXTRA_PROJECT = "PARAM_PROJECT";
    private static final String EXTRA_P_ID = "PARAM_P_ID";


    /**
     * Values held in type and exchanged with ChargeTypeDialog: income adds the extra amount to the
     * settled total and loss subtracts it.
     */
    private static final int TYPE_INCOME = 0;  // 补贴收入
    private static final int TYPE_EXPENSE = 1;  //坏账损失
    private ChargeTypeDialog typeDialog;
    private EditText extraMoneyEdit;
    private AccountPickerDialog fundDialog;
    private DatePickerDialog dateDialog;
    private boolean isMsgMode;
    /**
     * Current income/loss choice. In normal mode it is seeded from the "SP_EXTRA_TYPE" preference;
     * in message mode it stays at its default 0 and is not read for the labels.
     */
    private int type;
    private ExpenseCharge expenseCharge;
    /**
     * Set only on the project path, where loadData sums their money and uses the first charge's
     * pay fund and pay date.
     */
    private List<ExpenseCharge> expenseCharges;
    /**
     * Sum of the reimbursed money of the charge or charges; the base that the extra amount is
     * added to or subtracted from.
     */
    private double money = 0;

    private String chargeId;
    private String cid;
    private String projectId;
    private UserCharge userCharge;
    private boolean isProject;


    public static Intent createIntent(Context context, ExpenseCharge expenseCharge) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_EXPENSE_CHARGE, expenseCharge);
        return intent;
    }

    /**
     * Builds a message-mode intent for a saved record. chargeId selects the UserCharge; cid is a
     * project id when isProject is true, otherwise a charge item looked up in that record's book.
     */
    public static Intent createMsgIntent(Context context, String chargeId, String cid, boolean isProject) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_CID, cid);
        intent.putExtra(EXTRA_PROJECT, isProject);
        intent.putExtra(EXTRA_MSG, true);
        return intent;
    }

    public static Intent createProjectIntent(Context context, String projectId) {
        Intent intent = new Intent(context, ExpenseSettleActivity.class);
        intent.putExtra(EXTRA_P_ID, projectId);
        return intent;
    }

    /**
     * Delegates to createProjectIntent; the other createIntent overload takes an ExpenseCharge, so
     * the argument type decides which mode starts.
     */
    public static Intent createIntent(Context context, String projectId) {
        return createProjectIntent(context, projectId);
    }


    @Override
    public boolean isImmersiveEnabled() {
        // Immersive mode requires an API level above KitKat; initViews then pads the toolbar by
        // the status bar height.
        return super.isImmersiveEnabled() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_settle);
        // Message mode ignores the charge and project extras, and normal mode ignores chargeId,
        // cid and isProject.
        isMsgMode = getIntent().getBooleanExtra(EXTRA_MSG, false);
        if (!isMsgMode) {
            expenseCharge = getIntent().getParcelableExtra(EXTRA_EXPENSE_CHARGE);
            projectId = getIntent().getStringExtra(EXTRA_P_ID);
            type = PrefUtil.getInt(this, "SP_EXTRA_TYPE", TYPE_INCOME);
        } else {
            chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
            cid = getIntent().getStringExtra(EXTRA_CID);
            isProject = getIntent().getBooleanExtra(EXTRA_PROJECT, false);
        }
        // initViews runs first because loadData's paths call bindAmountViews and loadFundAccounts,
        // which use extraMoneyEdit and fundDialog created there.
        initViews();
        loadData();
    }

    private void loadData() {
        // Order matters: a parcelled charge wins over a project id, and message mode is checked
        // only when neither is set; any other case shows an error and closes the screen.
        if (expenseCharge != null) {
            money = expenseCharge.getMoney();
            bindAmountViews();
            loadFundAccounts(expenseCharge.getPayFund());
            updateSettleDate();
        } else if (!TextUtils.isEmpty(projectId)) {
            addDisposable(DataManager.getInstance().getExpenseChargeService().getProjectCharges(this, projectId)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<List<ExpenseCharge>>() {
                        @Override
                        public void accept(List<ExpenseCharge> expenseCharges) throws Exception {
                            // A null or empty list closes the screen as an error, so the list kept
                            // below always has a first element for get(0).
                            if (expenseCharges != null && expenseCharges.size() > 0) {
                                ExpenseSettleActivity.this.expenseCharges = expenseCharges;
                                for (ExpenseCharge expenseCharge : ExpenseSettleActivity.this.expenseCharges) {
                                    // money starts at 0 and accumulates; for example, charges of
                                    // 30.5 and 69.5 give 100.
                                    money += expenseCharge.getMoney();
                                }
                                bindAmountViews();
                                loadFundAccounts(ExpenseSettleActivity.this.expenseCharges.get(0).getPayFund());
                                updateSettleDate();
                            } else {
                                showToast("获取项目错误");
                                finish();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            log.d("load project charges failed ", throwable);
                            showToast("获取项目错误");
                            finish();
                        }
                    }));
        } else if (isMsgMode) {
            // Proceeds when at least one of the two ids is present.
            if (chargeId == null && cid == null) {
                showToast("数据异常,请重试");
                finish();
            } else {
                loadExtraMessage();
            }
        } else {
            showToast("数据异常,请重试");
            finish();
        }
    }

    /**
     * 获取消息详情
     */
    private void loadExtraMessage() {
        final DataManager dm = DataManager.getInstance();
        // Loads the UserCharge first, then either the project or the charge item. The charge-item
        // lookup needs the record's books id, which is why the calls are chained with flatMap. A
        // missing record throws ChargeLoadException, which reaches the error consumer.
        addDisposable(dm.getUserChargeService().getUserCharge(this, chargeId)
                .flatMap(new Function<Result<UserCharge>, SingleSource<?>>() {
                    @Override
                    public SingleSource<?> apply(Result<UserCharge> result) throws Exception {
                        if (result.isPresent()) {
                            userCharge = result.get();
                            if (isProject) {
                                return dm.getExpenseProjectService().getProject(getContext(), cid);
                            } else {
                                return dm.getExpenseChargeService().getChargeItem(getContext(), cid, userCharge.getBooksId());
                            }
                        } else {
                            throw new ChargeLoadException("get usercharge null");
                        }
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The flatMap result is untyped. A present Result holding an
                        // ExpenseProject or EChargeItemData yields its name, a present Result of
                        // any other type binds a null name, and anything else closes with an
                        // error.
                        if (o instanceof Result) {
                            Result r = (Result) o;
                            if (r.isPresent()) {
                                String typeName = null;
                                Object obj = r.get();
                                if (obj instanceof ExpenseProject) {
                                    typeName = ((ExpenseProject) obj).getpName();
                                } else if (obj instanceof EChargeItemData) {
                                    typeName = ((EChargeItemData) obj).name;
                                }
                                bindChargeViews(typeName);
                                return;
                            }

                        }
                        showToast("数据异常,请重试");
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("load extra msg failed ", throwable);
                        showToast("数据异常,请重试");
                        finish();
                    }
                }));
    }

    /**
     * 绑定消息数据
     */
    private void bindChargeViews(String typeName) {
        // Bill id "25" selects the subsidy-income labels and any other id the bad-debt labels;
        // message mode uses the record's own bill id instead of type.
        boolean damnage = "25".equals(userCharge.getBillId());
        SkinManager sm = SkinManager.getInstance();
        SkinResources skinResources = sm.getSkinResources();
        int textPrimary = skinResources.getColor("skin_color_text_primary");
        int textSecond = skinResources.getColor("skin_color_text_second");
        JZImageView firstIcon = (JZImageView) findViewById(R.id.first_icon);
        TextView firstName = (TextView) findViewById(R.id.first_name);
        TextView tvMoney = (TextView) findViewById(R.id.tv_money);
        firstIcon.setImageState(new JZImageView.ImageStateBuilder()
                .name("ic_baoxiao")
                .color(textSecond)
        );
        firstName.setText(isProject ? "报销项目" : "报销类型");
        // In message mode the tv_money row shows the project or item name instead of an amount.
        tvMoney.setText(typeName);

        TextView tvExtraType = (TextView) findViewById(R.id.tv_extra_type);
        tvExtraType.setTextColor(textPrimary);
        TextView tvExtraName = (TextView) findViewById(R.id.tv_extra_name);
        TextView tvExtraMoney = (TextView) findViewById(R.id.tv_extra_money);
        tvExtraType.setText(damnage ? "补贴收入" : "坏账损失");
        tvExtraName.setText(damnage ? "补贴金额" : "坏账金额");
        tvExtraMoney.setText(AppUtils.formatMoney(userCharge.getMoney()));

        JZImageView fundIcon = (JZImageView) findViewById(R.id.iv_fund);
        TextView tvFund = (TextView) findViewById(R.id.tv_fund);
        tvFund.setTextColor(textPrimary);
        FundAccount account = userCharge.getFundAccount();
        // Same icon logic as onAccountSelected: with a skin applied, the icon is tinted through an
        // ImageStateBuilder; otherwise it is set by name only.
        String icon = account.getIcon();
        if (SkinManager.getInstance().isSkinApplied()) {
            fundIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .name(icon)
                    .color(AppUtils.getColor(this, R.color.skin_color_text_second))
            );
        } else {
            fundIcon.setImageName(icon);
        }
        tvFund.setText(account.getAccountName());

        TextView tvSettleDate = (TextView) findViewById(R.id.tv_settle_date);
        tvSettleDate.setTextColor(textPrimary);
        tvSettleDate.setText(DateUtils.formatDate(userCharge.getDate()));

    }

    /**
     * Refreshes the total and the income/loss labels, then recomputes the summary; runs after each
     * load and after each type change.
     */
    private void bindAmountViews() {
        TextView itemType = (TextView) findViewById(R.id.tv_money);
        TextView tvExtraType = (TextView) findViewById(R.id.tv_extra_type);
        TextView tvExtraName = (TextView) findViewById(R.id.tv_extra_name);

        itemType.setText(AppUtils.formatMoney(money));
        tvExtraType.setText(type == TYPE_INCOME ? "补贴收入" : "坏账损失");
        tvExtraName.setText(type == TYPE_INCOME ? "补贴金额" : "坏账金额");
        updateSettleSummary();
    }

    private void updateSettleSummary() {
        TextView tvDesc = (TextView) findViewById(R.id.tv_extra_desc);
        String moneyStr = extraMoneyEdit.getText().toString();
        // The summary starts from money, so an empty field shows the reimbursed total unchanged.
        double totalMoney = money;
        if (!TextUtils.isEmpty(moneyStr)) {
            // A trailing dot typed mid-entry, such as "12.", is dropped before parsing so the
            // summary keeps updating; "12." becomes "12".
            if (moneyStr.endsWith(".")) {
                moneyStr = moneyStr.substring(0, moneyStr.length() - 1);
            }
            // For example, money 100 with an extra of "20" shows 120 for income and 80 for loss.
            if (type == TYPE_INCOME) {
                totalMoney += Double.valueOf(moneyStr);
            } else {
                totalMoney -= Double.valueOf(moneyStr);
            }
        }
        String desc = "实际到账为" + AppUtils.formatMoney(totalMoney) + "元";
        SpannableString ss = new SpannableString(desc);
        // The span runs from index 5 to just before the last character; the literal prefix is five
        // characters long, so only the formatted amount is colored and the trailing unit is not.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_third)), 5, desc.length() - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvDesc.setText(ss);
    }

    /**
     * Loads the user's accounts, preselects the charge's pay fund, then calls onAccountSelected
     * with the dialog's selection so the account is copied onto the charge(s) and shown.
     */
    private void loadFundAccounts(final FundAccount account) {
        String userId = JZApp.getCurrentUser().getUserId();
        addDisposable(DataManager.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), userId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) {
                        fundDialog.setAccounts(fundAccounts, account);
                        fundDialog.setSelectedAccount(account);
                        onAccountSelected(fundDialog.getSelectedAccount());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Failure only logs and shows a toast; the screen stays open with no
                        // account applied.
                        new Logger().d("loadFundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Only message mode retitles the toolbar; otherwise the layout's title stays.
        if (isMsgMode) {
            toolbar.setTitle("报销损益");
        }
        if (isImmersiveEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);

        // Only normal mode gets click listeners, the amount editor and the account dialog. Message
        // mode instead hides the picker icons, submit button, summary and editor, and shows the
        // stored amount as plain text.
        if (!isMsgMode) {
            findViewById(R.id.ll_extra_type).setOnClickListener(this);
            findViewById(R.id.ll_settle_fund).setOnClickListener(this);
            findViewById(R.id.ll_settle_date).setOnClickListener(this);
            findViewById(R.id.btn_next).setOnClickListener(this);

            extraMoneyEdit = (EditText) findViewById(R.id.et_extra_money);
            InputFilter[] filters = {new AmountInputFilter()};
            extraMoneyEdit.setFilters(filters);
            // Every edit recomputes the "actual received" summary through afterTextChanged; the
            // other two callbacks are unused.
            extraMoneyEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSettleSummary();
                }
            });

            fundDialog = new AccountPickerDialog(this, this);
        } else {
            findViewById(R.id.icon1).setVisibility(View.GONE);
            findViewById(R.id.icon2).setVisibility(View.GONE);
            findViewById(R.id.icon3).setVisibility(View.GONE);
            findViewById(R.id.btn_next).setVisibility(View.GONE);
            findViewById(R.id.tv_extra_desc).setVisibility(View.GONE);
            findViewById(R.id.et_extra_money).setVisibility(View.GONE);
            findViewById(R.id.tv_extra_money).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Defaults the settle date to today at midnight and stores it on the single charge or on every
     * project charge. The display pads the day to two digits but not the month; for example, month
     * index 2 and day 5 show as "-3-05".
     */
    private void updateSettleDate() {
        Calendar c = Calendar.getInstance();
        DateUtils.clearTime(c);
        TextView tvDate = (TextView) findViewById(R.id.tv_settle_date);
        int day = c.get(Calendar.DAY_OF_MONTH);
        tvDate.setText(c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + (day < 10 ? "-0" : "-") + day);
        if (expenseCharge != null) {
            expenseCharge.setSettleDate(c.getTime());
        } else {
            for (ExpenseCharge charge : expenseCharges) {
                charge.setSettleDate(c.getTime());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_extra_type:
                // The dialog is created once; the current type is passed in only at creation, and
                // later the dialog keeps its own selection.
                if (typeDialog == null) {
                    typeDialog = new ChargeTypeDialog(this, new ChargeTypeDialog.ChargeTypeListener() {
                        @Override
                        public void onTypeSelected(int which) {
                            // which is stored directly as type, so the dialog's positions must
                            // match TYPE_INCOME and TYPE_EXPENSE.
                            type = which;
                            typeDialog.dismiss();
                            bindAmountViews();
                        }
                    });
                    typeDialog.setSelectedType(type);
                }
                typeDialog.show();
                break;
            case R.id.ll_settle_fund:
                fundDialog.show();
                break;
            case R.id.ll_settle_date:
                showDatePicker();
                break;
            case R.id.btn_next:
                submitSettle();
                break;
        }
    }

    /**
     * Turns the typed extra amount into a signed value: positive for income, negative for loss,
     * and 0 when empty.
     */
    private void submitSettle() {
        DataManager dm = DataManager.getInstance();
        String moneyStr = extraMoneyEdit.getText().toString();
        double extraMoney = 0;
        if (TextUtils.isEmpty(moneyStr)) {
            extraMoney = 0;
        } else {
            if (type == TYPE_INCOME) {
                extraMoney = Double.valueOf(moneyStr);
            } else {
                extraMoney = -Double.valueOf(moneyStr);
            }
        }
        // A loss larger than the reimbursed total is rejected; for example, money 50 with a loss
        // of 60 gives -10. A total of exactly zero is allowed.
        if (money + extraMoney < 0) {
            showToast("损失金额不可大于报销金额哦");
            return;
        }
        Single<Integer> req = null;
        // The single charge takes priority; if neither source is set, req stays null and nothing
        // is submitted.
        if (expenseCharge != null) {
            req = dm.getExpenseChargeService().settleCharge(this, expenseCharge, extraMoney);
        } else if (expenseCharges != null) {
            req = dm.getExpenseChargeService().settleCharges(this, expenseCharges, extraMoney);
        }
        if (req == null) {
            return;
        }
        addDisposable(req
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer effect) throws Exception {
                        // Only a positive affected count counts as success: it shows a toast,
                        // posts ChargeChangedEvent2(4), schedules a delayed sync and closes. A
                        // zero count leaves the screen open without a message.
                        if (effect > 0) {
                            showToast("结清完成");
                            JZApp.getEBus().post(new ChargeChangedEvent2(4));
                            JZApp.doDelaySync();
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("settle expense failed", throwable);
                        showToast("保存出错了!");
                    }
                }));
    }

    /**
     * The dialog is reused; its title, close button and clear button are reset before each show.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
        }
        dateDialog.setTitle("支出日期");
        dateDialog.findViewById(R.id.close).setVisibility(View.VISIBLE);
        dateDialog.findViewById(R.id.clear).setVisibility(View.GONE);
        dateDialog.show();
    }

    @Override
    public void onAccountSelected(FundAccount account) {
        // A null selection falls back to the first account when the dialog has any, and returns
        // without touching the charges or views.
        if (account == null) {
            if (fundDialog.getAccountCount() > 0) {
                fundDialog.setSelectedPosition(0);
            }
            return;
        }
        // The account is stored on the single charge or on each project charge, the same way the
        // settle date is stored.
        if (expenseCharge != null) {
            expenseCharge.setSettleFund(account);
        } else if (expenseCharges != null) {
            for (ExpenseCharge charge : expenseCharges) {
                charge.setSettleFund(account);
            }
        }
        JZImageView fundIcon = (JZImageView) findViewById(R.id.iv_fund);
        TextView tvFund = (TextView) findViewById(R.id.tv_fund);
        String icon = account.getIcon();
        if (SkinManager.getInstance().isSkinApplied()) {
            fundIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .name(icon)
                    .color(AppUtils.getColor(this, R.color.skin_color_text_second))
            );
        } else {
            fundIcon.setImageName(icon);
        }
        tvFund.setText(account.getAccountName());
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // month is zero-based, as Calendar.set expects, which is why the display below adds 1.
        c.set(year, month, dayOfMonth);
        DateUtils.clearTime(c);

        Calendar today = Calendar.getInstance();
        DateUtils.clearTime(today);
        // Both sides are cleared to midnight, so today passes and any later day is rejected.
        if (c.getTime().after(today.getTime())) {
            showToast("不支持未来日期报销");
            return;
        }
        if (expenseCharges == null && expenseCharge == null) {
            return;
        }
        // On the project path the first charge's pay date is the lower bound; the same day as the
        // pay date passes.
        Date payDate = expenseCharges != null ? expenseCharges.get(0).getPayDate() : expenseCharge.getPayDate();
        Calendar pay = Calendar.getInstance();
        pay.setTime(payDate);
        DateUtils.clearTime(pay);
        if (c.getTime().before(pay.getTime())) {
            showToast("结算日不能小于报销日");
            return;
        }
        TextView tvDate = (TextView) findViewById(R.id.tv_settle_date);
        // Uses the same year-month-day format as updateSettleDate, padding only the day.
        tvDate.setText(year + "-" + (month + 1) + (dayOfMonth < 10 ? "-0" : "-") + dayOfMonth);
        if (expenseCharge != null) {
            expenseCharge.setSettleDate(c.getTime());
        } else if (expenseCharges != null) {
            for (ExpenseCharge charge : expenseCharges) {
                charge.setSettleDate(c.getTime());
            }
        }
    }
}
