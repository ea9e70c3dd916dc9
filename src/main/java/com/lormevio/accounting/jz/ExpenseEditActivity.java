/*
 * Screen that records a new expense charge or edits an unsettled one. onCreate either takes the
 * charge from the intent, turning away settled ones with iEnd 1, or builds a new one with a random
 * UUID, the current user, an optional project and today's date. That charge is the shared state:
 * pickers write into it and the bind methods read it back to the views. loadData fetches bill
 * types, fund accounts and unsettled projects asynchronously, and for a new charge it fills in the
 * first type and first account as defaults. save checks the amount, type, account and project
 * date, then adds or updates through the service, posts ChargeChangedEvent2, starts a delayed sync
 * and closes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.dialog.BottomRadioDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.event.ChargeChangedEvent2;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.utils.AmountInputFilter;
import com.lormevio.accounting.utils.DateUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 记一笔报销流水（垫付的金额、类别、付款账户、日期、所属项目、备注），或修改一笔未结清的。
 * 报销类别是账本 “用户id_expense” 下的支出类别。
 */
public class ExpenseEditActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.DatePickerListener, FundAccountDialog.FundAccountSelectListener {

    private static final String EXTRA_CHARGE = "PARAM_EXPENSE_CHARGE";
    private static final String EXTRA_PROJECT = "PARAM_PROJECT";

    /**
     * The charge being edited; every picker callback writes straight into it, and save persists it
     * as is.
     */
    private ExpenseCharge charge;
    /**
     * Decides the toolbar title, whether the fields are prefilled, and whether save calls
     * updateCharge or addCharge.
     */
    private boolean isEdit;
    private String userId;

    private EditText moneyEdit;
    private EditText memoEdit;
    private FundAccountDialog fundDialog;
    private DatePickerDialog dateDialog;
    private BottomRadioDialog billTypeDialog;
    private BottomRadioDialog projectDialog;

    /**
     * Null until the accounts load, and showFundPicker reads null as still loading; the two lists
     * below start empty and are filled by loadData.
     */
    private List<FundAccount> fundAccounts;
    private final List<UserBillType> billTypes = new ArrayList<>();
    private final List<ExpenseProject> projects = new ArrayList<>();
    /**
     * Used only to show the pay date in the date row.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * 在项目下新记一笔报销流水
     */
    public static Intent newChargeIntent(Context context, ExpenseProject project) {
        Intent intent = new Intent(context, ExpenseEditActivity.class);
        intent.putExtra(EXTRA_PROJECT, project);
        return intent;
    }

    /**
     * 修改一笔报销流水
     */
    public static Intent newChargeIntent(Context context, ExpenseCharge charge) {
        Intent intent = new Intent(context, ExpenseEditActivity.class);
        intent.putExtra(EXTRA_CHARGE, charge);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_edit);
        // The user id is used both for a new charge's owner and for all three loads.
        userId = JZApp.getCurrentUser().getUserId();
        charge = getIntent().getParcelableExtra(EXTRA_CHARGE);
        isEdit = charge != null;
        // Settled charges cannot be edited; the early return means initViews and loadData never
        // run for them.
        if (isEdit && charge.getiEnd() == 1) {
            showToast("已结清的流水不能修改");
            finish();
            return;
        }
        if (!isEdit) {
            // A new charge has no bill id or pay fund yet; loadData or the user's picks fill them
            // in.
            charge = new ExpenseCharge(UUID.randomUUID().toString());
            charge.setUserId(userId);
            charge.setProject((ExpenseProject) getIntent().getParcelableExtra(EXTRA_PROJECT));
            Calendar today = Calendar.getInstance();
            // The time of day is cleared so date comparisons in onDateSet and save work by whole
            // days.
            DateUtils.clearTime(today);
            charge.setPayDate(today.getTime());
        }
        initViews();
        loadData();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(isEdit ? "编辑报销" : "记一笔报销");
        setSupportActionBar(toolbar);

        moneyEdit = (EditText) findViewById(R.id.et_money);
        moneyEdit.setFilters(new InputFilter[]{new AmountInputFilter()});
        memoEdit = (EditText) findViewById(R.id.et_memo);
        if (isEdit) {
            // "0.##" drops trailing zeros, so 12.50 shows as "12.5" and 12.0 as "12"; the cursor
            // is then put at the end.
            moneyEdit.setText(new DecimalFormat("0.##").format(charge.getMoney()));
            moneyEdit.setSelection(moneyEdit.getText().length());
            memoEdit.setText(charge.getMemo());
        }

        findViewById(R.id.ll_bill_type).setOnClickListener(this);
        findViewById(R.id.ll_fund).setOnClickListener(this);
        findViewById(R.id.ll_date).setOnClickListener(this);
        findViewById(R.id.ll_project).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        // The fund dialog is built once and reused; its settings are re-applied in showFundPicker
        // before each show.
        fundDialog = new FundAccountDialog(this, this);
        billTypeDialog = new BottomRadioDialog(this, new BottomRadioDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // The position indexes billTypes directly because showBillTypePicker builds the
                // dialog rows in the same order.
                charge.setBillId(billTypes.get(position).getBillId());
                bindBillType();
            }
        });
        billTypeDialog.setTitleText("报销类别");
        projectDialog = new BottomRadioDialog(this, new BottomRadioDialog.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // 第一行为不归入项目
                charge.setProject(position == 0 ? null : projects.get(position - 1));
                bindProject();
            }
        });
        projectDialog.setTitleText("报销项目");

        // Fills every row from the charge's current state; the bill type shows its placeholder
        // until the types have loaded.
        bindFund();
        bindDate();
        bindProject();
        bindBillType();
    }

    private void loadData() {
        DataManager dm = DataManager.getInstance();
        // The three loads are independent and may finish in any order; each is registered with
        // addDisposable.
        addDisposable(dm.getExpenseChargeService().getBillTypes(this, userId)
                .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                .subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> types) throws Exception {
                        billTypes.clear();
                        billTypes.addAll(types);
                        // 新记一笔时默认第一个类别
                        if (TextUtils.isEmpty(charge.getBillId()) && !billTypes.isEmpty()) {
                            charge.setBillId(billTypes.get(0).getBillId());
                        }
                        bindBillType();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("load expense bill types failed ->", throwable);
                        showToast("读取类别失败！");
                    }
                }));
        addDisposable(dm.getFundAccountService().getFundAccounts(getApplicationContext(), userId)
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) throws Exception {
                        fundAccounts = accounts;
                        // Only a charge with no pay fund gets the first account; an edited charge
                        // keeps its own. The row is re-bound only when the fund changed.
                        if (charge.getPayFund() == null && !accounts.isEmpty()) {
                            charge.setPayFund(accounts.get(0));
                            bindFund();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("loadFundAccount failed ->", throwable);
                        showToast("读取账户失败！");
                    }
                }));
        // A failed project load is only logged, so the project picker then offers just the
        // no-project row.
        addDisposable(dm.getExpenseProjectService().getProjects(this, userId)
                .compose(JZApp.<List<ExpenseProject>>workerSThreadChange())
                .subscribe(new Consumer<List<ExpenseProject>>() {
                    @Override
                    public void accept(List<ExpenseProject> list) throws Exception {
                        projects.clear();
                        // 已结清的项目不能再加流水
                        for (ExpenseProject project : list) {
                            if (project.getIend() != 1) {
                                projects.add(project);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("load expense projects failed ->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bill_type:
                showBillTypePicker();
                break;
            case R.id.ll_fund:
                showFundPicker();
                break;
            case R.id.ll_date:
                showDatePicker();
                break;
            case R.id.ll_project:
                showProjectPicker();
                break;
            case R.id.btn_save:
                save();
                break;
        }
    }

    private void showBillTypePicker() {
        if (billTypes.isEmpty()) {
            showToast("没有可选的报销类别");
            return;
        }
        List<String> names = new ArrayList<>(billTypes.size());
        // Stays -1 when the charge's bill id matches none of the loaded types.
        int selected = -1;
        for (int i = 0; i < billTypes.size(); i++) {
            UserBillType type = billTypes.get(i);
            names.add(type.getName());
            if (type.getBillId().equals(charge.getBillId())) {
                selected = i;
            }
        }
        billTypeDialog.setItems(names);
        billTypeDialog.selectItem(selected);
        billTypeDialog.show();
    }

    private void showFundPicker() {
        if (fundAccounts == null) {
            showToast("账户读取中，请稍后");
            return;
        }
        // Auto-select and the add entry are turned off each time, and the current pay fund is
        // marked without raising onFundSelected.
        fundDialog.setAutoSelect(false);
        fundDialog.setAddItemVisible(false);
        fundDialog.setFunds(fundAccounts, null);
        fundDialog.selectFundQuietly(charge.getPayFund());
        // Guards against a second show call while the dialog is already open.
        if (!fundDialog.isShowing()) {
            fundDialog.show();
        }
    }

    private void showDatePicker() {
        // The date dialog is created lazily on first use and then reused.
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle("支出日期");
        }
        Calendar c = Calendar.getInstance();
        c.setTime(charge.getPayDate());
        // Calendar.MONTH is zero-based; onDateSet passes the month it gets back straight to
        // Calendar.set, so the same convention holds both ways.
        dateDialog.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false);
        dateDialog.show();
    }

    private void showProjectPicker() {
        // Row 0 is the no-project entry, so project i sits at row i+1; the selection stays 0 when
        // the charge has no project or its project is not in the list.
        List<String> names = new ArrayList<>(projects.size() + 1);
        names.add("不选择项目");
        int selected = 0;
        ExpenseProject current = charge.getProject();
        for (int i = 0; i < projects.size(); i++) {
            ExpenseProject project = projects.get(i);
            names.add(project.getpName());
            if (current != null && project.getpId().equals(current.getpId())) {
                selected = i + 1;
            }
        }
        projectDialog.setItems(names);
        projectDialog.selectItem(selected);
        projectDialog.show();
    }

    @Override
    public void onFundSelected(FundAccount account) {
        if (account != null) {
            charge.setPayFund(account);
            bindFund();
        }
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Hour and minute still come from now until clearTime resets them.
        c.set(year, month, day);
        DateUtils.clearTime(c);
        Calendar today = Calendar.getInstance();
        DateUtils.clearTime(today);
        if (c.getTime().after(today.getTime())) {
            showToast("不支持未来日期");
            return;
        }
        charge.setPayDate(c.getTime());
        bindDate();
    }

    /**
     * Matches the charge's bill id against the loaded types; with no match, such as before the
     * types load, it shows the placeholder and hides the icon while keeping its space in the
     * layout.
     */
    private void bindBillType() {
        TextView name = (TextView) findViewById(R.id.tv_bill_type);
        JZImageView icon = (JZImageView) findViewById(R.id.iv_bill_type);
        UserBillType selected = null;
        for (UserBillType type : billTypes) {
            if (type.getBillId().equals(charge.getBillId())) {
                selected = type;
                break;
            }
        }
        if (selected == null) {
            name.setText("请选择");
            icon.setVisibility(View.INVISIBLE);
        } else {
            name.setText(selected.getName());
            icon.setVisibility(View.VISIBLE);
            icon.setImageState(new JZImageView.ImageStateBuilder().icon(selected.getIcon()).color(selected.getColor()));
        }
    }

    /**
     * Shows the placeholder until the charge has a pay fund.
     */
    private void bindFund() {
        TextView fund = (TextView) findViewById(R.id.tv_fund);
        FundAccount account = charge.getPayFund();
        fund.setText(account == null ? "请选择" : account.getAccountName());
    }

    private void bindDate() {
        ((TextView) findViewById(R.id.tv_date)).setText(dateFormat.format(charge.getPayDate()));
    }

    private void bindProject() {
        ExpenseProject project = charge.getProject();
        ((TextView) findViewById(R.id.tv_project)).setText(project == null ? "不选择项目" : project.getpName());
    }

    private void save() {
        String moneyText = moneyEdit.getText().toString().trim();
        // A trailing dot is stripped, so "12." becomes "12"; a lone "." becomes empty, which
        // counts as 0 below.
        if (moneyText.endsWith(".")) {
            moneyText = moneyText.substring(0, moneyText.length() - 1);
        }
        double money = TextUtils.isEmpty(moneyText) ? 0 : Double.valueOf(moneyText);
        // Zero and negative amounts are both refused.
        if (money <= 0) {
            showToast("请输入报销金额");
            return;
        }
        if (TextUtils.isEmpty(charge.getBillId())) {
            showToast("请选择报销类别");
            return;
        }
        if (charge.getPayFund() == null) {
            showToast("请选择付款账户");
            return;
        }
        ExpenseProject project = charge.getProject();
        // The project date is cleared to midnight so only the day counts: with a project on the
        // 5th at 15:00, a charge on the 5th passes and one on the 4th is refused.
        if (project != null && project.getpDate() != null) {
            Calendar projectDay = Calendar.getInstance();
            projectDay.setTime(project.getpDate());
            DateUtils.clearTime(projectDay);
            if (charge.getPayDate().before(projectDay.getTime())) {
                showToast("流水日期不可早于项目日期哦");
                return;
            }
        }
        // Money and memo are written into the charge only after every check has passed.
        charge.setMoney(money);
        charge.setMemo(memoEdit.getText().toString().trim());

        DataManager dm = DataManager.getInstance();
        Single<Integer> request = isEdit
                ? dm.getExpenseChargeService().updateCharge(this, charge)
                : dm.getExpenseChargeService().addCharge(this, charge);
        // The loading indicator is hidden on both the success and the error path.
        showLoading();
        addDisposable(request
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        hideLoading();
                        // A positive result counts as saved; otherwise the screen stays open with
                        // the entered data so the user can try again.
                        if (result > 0) {
                            showToast("保存成功");
                            // The event carries the charge's project, which may be null when the
                            // charge belongs to no project.
                            JZApp.getEBus().post(new ChargeChangedEvent2(2, charge.getProject()));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存出错了!");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        log.d("save expense charge failed ->", throwable);
                        showToast("保存出错了!");
                    }
                }));
    }
}
