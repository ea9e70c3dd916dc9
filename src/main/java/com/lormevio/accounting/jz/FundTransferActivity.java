/*
 * Screen for adding or editing a recurring fund transfer between two accounts; all of its state
 * lives in one TransferCycle that every handler reads and changes. onCreate picks add or edit mode
 * by whether a cycle id extra is present. Add mode builds a fresh cycle and fills in default
 * accounts and today's date. Edit mode loads the stored cycle first and only then shows its
 * accounts and fields. Clicks open the account, cycle-type and date dialogs, and their callbacks
 * write back into the cycle and the views. Saving checks the amount and accounts, rechecks account
 * existence in edit mode, may warn about month-end days, and then inserts or updates through the
 * DAO and moves to another screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.dialog.AutoAccountCycleDialog;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.OptionalCode;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.sync.TransferRecordGenerator;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AdjustResizeHelper;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The activity is the listener for clicks and for all three dialogs, so every dialog result
 * arrives in one of the callback methods below and ends up on transferCycle.
 */
public class FundTransferActivity extends BaseActivity implements View.OnClickListener, AutoAccountCycleDialog.CycleListener, DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener {
    private static final int MODE_ADD = 0;
    private static final int MODE_EDIT = 1;
    /**
     * Intent extra key for the id of the cycle to edit; when the value is absent or empty, the
     * screen opens in add mode.
     */
    private static final String EXTRA_CYCLE_ID = "PARAM_CYCLE_ID";

    /**
     * Set once in onCreate. It decides the title, the button text, which of history or delete is
     * visible, how showAccounts fills the account rows, and whether a save inserts or updates.
     */
    private boolean editMode;//此次打开界面时，是否编辑循环周期
    /**
     * Set in onClick before the shared account picker opens, so onFundSelected knows which side
     * the chosen account belongs to.
     */
    private boolean selectingOutAccount;//true选择转出账户，false选择转入账户

    private View rootView;

    /**
     * A single DatePickerDialog serves both date fields, so onDateSet reads this value to decide
     * which bound it is validating.
     */
    private int dateTarget = 0;//需要选择的日期0：起始日期，1：结束日期
    /**
     * Always shows two decimals; for example, an edited cycle with amount 12.5 appears as 12.50 in
     * the amount field.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    /**
     * Formats start and end dates as a four-digit year, a month and a day joined by hyphens, with
     * a fixed locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private FundAccountDialog accountPickerDialog;
    /**
     * The date and cycle dialogs are created on first use and then reused. The account dialog is
     * built in initViews because the account load feeds it data.
     */
    private DatePickerDialog datePickerDialog;
    private AutoAccountCycleDialog cycleTypeDialog;

    /**
     * The cycle being added or edited. It is null until createNewCycle runs, or until loadCycle's
     * query returns in edit mode. Every handler that dereferences it relies on that having
     * happened first.
     */
    private TransferCycle transferCycle;

    /**
     * Pass null to open the screen in add mode; a non-empty id opens the edit flow for that stored
     * cycle.
     */
    public static Intent createIntent(Context context, @Nullable String transferRecordId) {
        Intent intent = new Intent(context, FundTransferActivity.class);
        intent.putExtra(EXTRA_CYCLE_ID, transferRecordId);
        return intent;
    }

    /**
     * Parallel arrays: the value at index i pairs with the label at index i. For example, -1 at
     * index 0 is the one-off entry, and 4 at index 5 is the monthly entry that confirmSubmitCycle
     * checks. Both arrays go to AutoAccountCycleDialog and getCycleTypeLabel, so their order and
     * length must stay in step.
     */
    final int[] cycleTypeValues = new int[]{-1, 0, 1, 2, 3, 4, 5, 6};
    final String[] cycleTypeLabels = new String[]{"仅一次", "每天", "每个工作日", "每个周末", "每周", "每月", "每月最后一天", "每年"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        AdjustResizeHelper.install(this);
        String cycleId = getIntent().getStringExtra(EXTRA_CYCLE_ID);
        // Edit mode depends on the extra alone; a null or empty string both give add mode.
        editMode = !TextUtils.isEmpty(cycleId);
        // Views and the account dialog must exist before the branches below, because every later
        // step writes into cached views or feeds the dialog.
        initViews();
        if (!editMode) {
            // The cycle is created before the account load and the default date, because the
            // account callback stores default accounts on it and setDefaultDate writes the start
            // date into it.
            createNewCycle();
            loadFundAccounts();
            // Runs while dateTarget is still 0 and the cycle type is -1, so today passes the
            // one-off not-after-today check and becomes the start date.
            setDefaultDate();
            updateCycleTypeView();
        } else {
            // In edit mode, showing accounts and filling fields wait for loadCycle's callback,
            // because both read the stored cycle.
            loadCycle(cycleId);
        }
        // Reloads the account list whenever a FundAccountSelection or UserEntry value is posted on
        // the settings stream. Other posted values, such as the OptionalCode objects this screen
        // sends, are ignored.
        addDisposable(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        if (o instanceof FundAccountSelection || o instanceof UserEntry) {
                            loadFundAccounts();
                        }
                    }
                }));
    }

    @Override
    public boolean isStatusBarTinted() {
        // Tinting needs both the base setting and an API level above KitKat. initViews uses the
        // same result to pad the toolbar by the status bar height.
        return super.isStatusBarTinted() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    /**
     * The fresh cycle for add mode gets a random UUID id, the current user, operation type 0 and
     * state 1. Its cycle type is -1, the one-off entry, which matches the first label that
     * updateCycleTypeView shows.
     */
    private void createNewCycle() {
        transferCycle = new TransferCycle(UUID.randomUUID().toString());
        transferCycle.setUser(JZApp.loadCurrentUser());
        transferCycle.setOperationType(0);
        transferCycle.setState(1);
        transferCycle.setCycleType(-1);
    }

    /**
     * Queries the cycle by id through the shared single transformer. A query error shows a
     * read-failure toast and logs the throwable.
     */
    private void loadCycle(String cycleId) {
        addDisposable(DaoManager2.getInstance()
                .getTransferCycleDao()
                .getTransferCycleById(this, cycleId)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<OptionalValue<TransferCycle>>() {
                    @Override
                    public void accept(OptionalValue<TransferCycle> transferCycleOptionalValue) throws Exception {
                        // getOrNull can leave transferCycle null when no cycle matches cycleId.
                        // loadFundAccounts and fillEditFields both read it, so the screen closes then.
                        FundTransferActivity.this.transferCycle = transferCycleOptionalValue.getOrNull();
                        if (transferCycle == null) {
                            showToastDebounced("读取失败");
                            finish();
                            return;
                        }
                        // Accounts are loaded only now, because in edit mode showAccounts takes
                        // both accounts from the loaded cycle.
                        loadFundAccounts();
                        fillEditFields();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取失败");
                        logger.d("getTransferCycleById failed->", throwable);
                    }
                }));
    }

    /**
     * Copies the loaded cycle's amount and memo into the inputs, puts each cursor at the end of
     * its text, and then redraws the cycle type and dates to match the stored cycle.
     */
    private void fillEditFields() {
        EditText moneyEdit = (EditText) ViewFinder.findViewCached(rootView, R.id.transfer_money);
        EditText memoEdit = (EditText) ViewFinder.findViewCached(rootView, R.id.transfer_memo);
        moneyEdit.setText(moneyFormat.format(transferCycle.getMoney()));
        moneyEdit.setSelection(moneyEdit.length());
        memoEdit.setText(transferCycle.getMemo());
        memoEdit.setSelection(memoEdit.length());
        updateCycleTypeView();
        updateDateViews();
    }

    /**
     * Sets up the toolbar, the texts and visibility that depend on the mode, the shared account
     * dialog and the input watchers. It also registers this activity as the click listener for
     * every tappable area.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isStatusBarTinted()) {
            toolbar.setPadding(0, Utility2.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        TextView okView = (TextView) ViewFinder.findViewCached(rootView, R.id.transfer_ok);
        // Add mode shows the link to the transfer history; edit mode hides it and shows the delete
        // button instead.
        if (!editMode) {
            toolbar.setTitle("添加转账");
            okView.setText("确认");
            ViewFinder.findViewCached(rootView, R.id.transfer_record).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(rootView, R.id.delete_transfer_cycle).setVisibility(View.GONE);
        } else {
            toolbar.setTitle("编辑转账");
            okView.setText("保存");
            ViewFinder.findViewCached(rootView, R.id.transfer_record).setVisibility(View.GONE);
            ViewFinder.findViewCached(rootView, R.id.delete_transfer_cycle).setVisibility(View.VISIBLE);
        }
        accountPickerDialog = new FundAccountDialog(this, this);
        accountPickerDialog.setAutoSelect(false);

        EditText moneyEdit = (EditText) ViewFinder.findViewCached(rootView, R.id.transfer_money);
        EditText memoEdit = (EditText) ViewFinder.findViewCached(rootView, R.id.transfer_memo);
        Utility2.addDecimalInputWatcher(moneyEdit);
        // Focus starts on the amount, which is the first field saveCycle checks.
        moneyEdit.requestFocus();
        Utility2.addMaxLengthWatcher(this, memoEdit);

        ViewFinder.findViewCached(rootView, R.id.transfer_record).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.delete_transfer_cycle).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.transfer_type_container).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.transfer_startdate_container).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.transfer_enddate_container).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.transfer_ok).setOnClickListener(this);
    }

    /**
     * Loads the current user's accounts and gives them to the picker. It then either shows
     * defaults or shows the cycle's stored pair. It runs once at start and again after each
     * matching settings event.
     */
    private void loadFundAccounts() {
        addDisposable(DaoManager2.getInstance().getAccountDao()
                .loadAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> funds) throws Exception {
                        accountPickerDialog.setFunds(funds, null);
                        accountPickerDialog.selectPosition(-1);
                        showAccounts(funds);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable t) throws Exception {
                        showToastDebounced("读取数据失败！");
                        logger.d("loadFundAccount failed->", t);
                    }
                }));
    }

    /**
     * In add mode the first two accounts in list order become the default out and in accounts. In
     * edit mode the list is ignored and the cycle's stored pair is shown.
     */
    private void showAccounts(List<FundAccount> funds) {
        JZImageView accountOutIcon = (JZImageView) ViewFinder.findViewCached(rootView, R.id.account_out_icon);
        TextView accountOutName = (TextView) ViewFinder.findViewCached(rootView, R.id.account_out_name);

        JZImageView accountInIcon = (JZImageView) ViewFinder.findViewCached(rootView, R.id.account_in_icon);
        TextView accountInName = (TextView) ViewFinder.findViewCached(rootView, R.id.account_in_name);

        if (!editMode) {
            FundAccount account0 = null;
            FundAccount account1 = null;
            // Example: with one account, that account becomes the out side and the in side keeps
            // its prompt. With none, both sides show prompts and the cycle keeps whatever accounts
            // it already had.
            if (funds.size() < 2) {
                if (funds.size() == 0) {
                    accountOutName.setText("选择转出帐户");
                    accountInName.setText("选择转入帐户");
                } else if (funds.size() == 1) {
                    account0 = funds.get(0);
                    accountOutIcon.setImageState(new JZImageView.ImageStateBuilder()
                            .icon(account0.getIcon())
                            .color(account0.getColor()));
                    accountOutName.setText(account0.getAccountName());
                    accountInName.setText("选择转入帐户");
                }
            } else {
                account0 = funds.get(0);
                account1 = funds.get(1);
                accountOutIcon.setImageState(new JZImageView.ImageStateBuilder()
                        .icon(account0.getIcon())
                        .color(account0.getColor()));
                accountOutName.setText(account0.getAccountName());

                accountInIcon.setImageState(new JZImageView.ImageStateBuilder()
                        .icon(account1.getIcon())
                        .color(account1.getColor()));
                accountInName.setText(account1.getAccountName());
            }
            // Only non-null defaults are written, so a shorter list leaves earlier accounts in
            // place. With two or more accounts, a reload after a settings event sets both sides
            // back to the first two in the list.
            if (transferCycle != null) {
                if (account0 != null) {
                    transferCycle.setOutAccount(account0);
                }
                if (account1 != null) {
                    transferCycle.setInAccount(account1);
                }
            }
        } else {
            // Edit mode needs the loaded cycle to have both accounts set, since their names and
            // icons are read directly.
            FundAccount outAccount = transferCycle.getOutAccount();
            FundAccount inAccount = transferCycle.getInAccount();
            accountOutName.setText(outAccount.getAccountName());
            accountOutIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .icon(outAccount.getIcon())
                    .color(outAccount.getColor()));
            accountInName.setText(inAccount.getAccountName());
            accountInIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .icon(inAccount.getIcon())
                    .color(inAccount.getColor()));
        }
    }

    /**
     * Only add mode sets a default date; edit mode shows the stored dates through fillEditFields
     * instead.
     */
    private void setDefaultDate() {
        if (!editMode) {
            Calendar today = Calendar.getInstance();
            Utility2.clearTime(today);
            TextView nameView = (TextView) ViewFinder.findViewCached(rootView, R.id.date_type);
            nameView.setText("转账日期");
            // Calendar.MONTH is zero-based, and onDateSet passes it straight back into
            // Calendar.set, so no adjustment is needed.
            onDateSet(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * For a one-off cycle only the single transfer date is shown. Otherwise the start and end
     * dates both show, and a missing end date shows the optional prompt text. A start date must
     * already be on the cycle.
     */
    private void updateDateViews() {
        //更新日期部分
        if (transferCycle.getCycleType() == -1) {//仅一次单独设置日期
            ViewFinder.findViewCached(rootView, R.id.transfer_end_date).setVisibility(View.GONE);
            TextView nameView = (TextView) ViewFinder.findViewCached(rootView, R.id.date_type);
            nameView.setText("转账日期");
            TextView startDate = (TextView) ViewFinder.findViewCached(rootView, R.id.transfer_start_date);
            startDate.setText(dateFormat.format(transferCycle.getStartDate()));
        } else {
            ViewFinder.findViewCached(rootView, R.id.transfer_end_date).setVisibility(View.VISIBLE);
            TextView nameView = (TextView) ViewFinder.findViewCached(rootView, R.id.date_type);
            nameView.setText("起始日期");
            TextView startDate = (TextView) ViewFinder.findViewCached(rootView, R.id.transfer_start_date);
            startDate.setText(dateFormat.format(transferCycle.getStartDate()));
            TextView endDate = (TextView) ViewFinder.findViewCached(rootView, R.id.transfer_end_date);
            endDate.setText(transferCycle.getEndDate() == null ? "选填" : dateFormat.format(transferCycle.getEndDate()));
        }
    }

    /**
     * In add mode this always resets to index 0, the one-off type -1. In edit mode it replays the
     * stored type through onCycleSelected, so the label, the date caption and the end-date row all
     * match that type.
     */
    private void updateCycleTypeView() {
        if (editMode) {
            onCycleSelected(transferCycle.getCycleType(), getCycleTypeLabel(transferCycle.getCycleType()));
        } else {
            onCycleSelected(cycleTypeValues[0], cycleTypeLabels[0]);
        }
    }

    /**
     * Looks up the label paired with a cycle type by scanning the value array; for example, type 5
     * sits at index 6 and returns the month-end label. Returns null when the type is not in the
     * table.
     */
    private String getCycleTypeLabel(int cycleType) {
        for (int i = 0; i < cycleTypeValues.length; i++) {
            if (cycleType == cycleTypeValues[i]) {
                return cycleTypeLabels[i];
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The account and date branches set selectingOutAccount or
        // dateTarget before opening the shared dialog, because the dialog callbacks read those
        // fields.
        switch (v.getId()) {
            case R.id.transfer_record:
                Analytics.trackEvent(JZApp.getAppContext(),
                        "fund_transform_history", "转账记录");
                // Opens the history screen and closes this one without saving anything.
                startActivity(FundTransferRecordActivity.newIntent(this, false));
                finish();
                break;
            case R.id.delete_transfer_cycle:
                confirmDeleteCycle();
                break;
            case R.id.account_out_container:
                selectingOutAccount = true;
                showAccountPicker(true);
                break;
            case R.id.account_in_container:
                selectingOutAccount = false;
                showAccountPicker(false);
                break;
            case R.id.transfer_type_container:
                Analytics.trackEvent(this,
                        "add_transfer_cycle", "添加转账-循环周期");
                showCycleTypeDialog();
                break;
            case R.id.transfer_startdate_container:
                dateTarget = 0;
                showStartDatePicker();
                break;
            case R.id.transfer_enddate_container:
                Analytics.trackEvent(this,
                        "add_transfer_end_date", "添加转账-结束日期");
                dateTarget = 1;
                showEndDatePicker();
                break;
            case R.id.transfer_ok:
                saveCycle();
                break;
        }
    }

    /**
     * The title follows the current cycle type: a single transfer date for one-off cycles, a start
     * date for the others.
     */
    private void showStartDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
        }
        if (transferCycle.getCycleType() == -1) {
            datePickerDialog.setTitle("转账日期");
        } else {
            datePickerDialog.setTitle("起始日期");
        }
        datePickerDialog.show();
    }

    /**
     * Configures the shared dialog for the end date: it hides the close view, shows the clear
     * action and sets its title before showing it.
     */
    private void showEndDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
        }
        datePickerDialog.setTitle("结束日期");
        datePickerDialog.findViewById(R.id.close).setVisibility(View.GONE);
        TextView clearView = (TextView) datePickerDialog.findViewById(R.id.clear);
        clearView.setVisibility(View.VISIBLE);
        // Clearing sets endDate to null. updateDateViews shows the prompt text for null, and
        // onDateSet then skips the end-date limit on start dates.
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transferCycle.setEndDate(null);
                TextView textView = (TextView) ViewFinder.findViewCached(rootView, R.id.transfer_end_date);
                textView.setText("选填");
                datePickerDialog.dismiss();
            }
        });
        datePickerDialog.show();
    }

    /**
     * Built once with the parallel value and label arrays; the user's choice comes back through
     * onCycleSelected.
     */
    private void showCycleTypeDialog() {
        if (cycleTypeDialog == null) {
            cycleTypeDialog = new AutoAccountCycleDialog(this,
                    this, cycleTypeValues, cycleTypeLabels);
        }
        cycleTypeDialog.setTitle("转账周期");
        cycleTypeDialog.show();
    }

    /**
     * Deletion only runs from the positive button; the negative button just closes the dialog.
     */
    private void confirmDeleteCycle() {
        new CommonAlertDialog(this)
                .setMessage("您确定要删除改条周期转账吗?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCycle();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Deletes the stored cycle. On success it shows a toast, notifies the settings stream and
     * opens the history screen in place of this one. A failure shows a toast and leaves the screen
     * open.
     */
    private void deleteCycle() {
        DaoManager2.getInstance().getTransferCycleDao()
                .deleteTransferCycle(this, transferCycle)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        showToastDebounced("删除成功");
                        // The three save paths post different codes: 0 after an add, 1 after an
                        // update and 2 after a delete.
                        JZApp.getSettings().post(new OptionalCode(2));
                        startActivity(FundTransferRecordActivity.newIntent(asContext(), true));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        showToastDebounced("删除失败");
                        logger.d("deleteTransferCycle failed->", e);
                    }
                });
    }

    /**
     * Checks run in order: amount, out account, in account, then distinct fund ids. Each failure
     * reports and returns before anything is saved. The amount and memo are written onto the cycle
     * before the account checks, so a save rejected for account reasons still leaves them set.
     */
    private void saveCycle() {
        EditText moneyEdit = (EditText) ViewFinder.findViewCached(rootView, R.id.transfer_money);
        EditText memoEdit = (EditText) ViewFinder.findViewCached(rootView, R.id.transfer_memo);
        String money = moneyEdit.getText().toString();
        String memo = memoEdit.getText().toString();

        // An empty or zero amount is refused; for example, 0.00 parses to 0 and is refused, while
        // 0.01 passes. Double.valueOf throws NumberFormatException on text it cannot parse.
        if (TextUtils.isEmpty(money) || Double.valueOf(money) == 0) {
            moneyEdit.setError("请输入转账金额");
            return;
        }
        //设置模板数据
        transferCycle.setMoney(Double.valueOf(money));
        transferCycle.setMemo(TextUtils.isEmpty(memo) ? "" : memo);

        //检查账户
        if (transferCycle.getOutAccount() == null) {
            showToastDebounced("请选择转出资金账户");
            return;
        }
        if (transferCycle.getInAccount() == null) {
            showToastDebounced("请选择转入资金账户");
            return;
        }

        // Compares fund ids rather than object references, so one account loaded as two separate
        // objects still counts as the same account.
        if (transferCycle.getOutAccount().getFundId()
                .equals(transferCycle.getInAccount().getFundId())) {
            showToastDebounced("不可向同账户转账");
            return;
        }
        // Edit mode takes the existence check first, which goes on to confirmSubmitCycle only when
        // both accounts are found.
        if (editMode) {
            checkAccountsExist();
            return;
        }
        confirmSubmitCycle();
    }

    /**
     * For cycle type 4, the monthly entry, a start day of 29, 30 or 31 brings up a notice that
     * months without that day are skipped. For example, a start on the 31st shows the dialog and
     * submits only after its button is tapped. Any other type or day submits at once.
     */
    private void confirmSubmitCycle() {
        if (transferCycle.getCycleType() == 4) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(transferCycle.getStartDate());
            int day = cal.get(Calendar.DAY_OF_MONTH);
            if (day == 29 || day == 30 || day == 31) {
                new CommonAlertDialog(this)
                        .setMessage(String.format("每月不一定都有%s号哦，没有的月份将自动跳过不生成该转账记录哦！", day))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                submitCycle();
                            }
                        })
                        .show();
            } else {
                submitCycle();
            }
        } else {
            submitCycle();
        }
    }

    /**
     * Inserts in add mode and updates in edit mode; both paths have passed every check in
     * saveCycle by this point.
     */
    private void submitCycle() {
        if (!editMode) {
            addCycle();
        } else {
            updateCycle();
        }
    }

    /**
     * Only runs in edit mode, where the stored accounts may have been deleted since the cycle was
     * made. It looks both up again and names whichever one is gone. The out account is reported
     * first when both are missing. When both still exist the cycle goes on to be submitted.
     */
    private void checkAccountsExist() {
        if (editMode) {
            User user = JZApp.loadCurrentUser();
            final FundAccount outAccount = transferCycle.getOutAccount();
            final FundAccount inAccount = transferCycle.getInAccount();
            FundAccountDao accountDao = DaoManager2.getInstance().getAccountDao();
            // Zips both lookups so one callback sees the pair. A missing account arrives as null
            // through getOrNull rather than as an error.
            addDisposable(accountDao.getFundAccountById(this, user, outAccount.getFundId())
                    .zipWith(accountDao.getFundAccountById(this, user, inAccount.getFundId()),
                            new BiFunction<OptionalValue<FundAccount>, OptionalValue<FundAccount>, Pair<FundAccount, FundAccount>>() {
                                @Override
                                public Pair<FundAccount, FundAccount> apply(OptionalValue<FundAccount> outValue,
                                                                            OptionalValue<FundAccount> inValue) throws Exception {
                                    return Pair.create(outValue.getOrNull(), inValue.getOrNull());
                                }
                            })
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<Pair<FundAccount, FundAccount>>() {
                        @Override
                        public void accept(Pair<FundAccount, FundAccount> accountPair) throws Exception {
                            if (accountPair.first == null) {
                                showToastDebounced(outAccount.getAccountName() + "账户已删除，请重新选择账户");
                            } else if (accountPair.second == null) {
                                showToastDebounced(inAccount.getAccountName() + "账户已删除，请重新选择账户");
                            } else {
                                confirmSubmitCycle();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // A query error ends with a generic not-found toast, and nothing is
                            // saved.
                            logger.d("getFundAccountById failed->", throwable);
                            showToastDebounced("账户不存在");
                        }
                    }));
        }
    }

    /**
     * Inserts the cycle. A positive count shows success, posts code 0 and leaves the screen:
     * one-off cycles go to the main screen with the fund fragment named in the extra, and
     * recurring cycles go to the history screen.
     */
    private void addCycle() {
        DaoManager2.getInstance().getTransferCycleDao().addTransferCycle(this, transferCycle).compose(JZApp.getSingleTransformer()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) throws Exception {
                if (integer > 0) {
                    showToastDebounced("添加转账成功");
                    JZApp.getSettings().post(new OptionalCode(0));
                    if (transferCycle.getCycleType() == -1) {
                        Intent intent = new Intent(FundTransferActivity.this, MainActivity.class);
                        intent.putExtra("fragment", FundFragment.class.getName());
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = FundTransferRecordActivity.newIntent(asContext(),true);
                        startActivity(intent);
                        finish();
                    }
                }
                // This step runs after the count check whatever the count was. Unregistered users
                // call TransferRecordGenerator directly, and registered users schedule a sync
                // instead.
                User user = JZApp.loadCurrentUser();
                if (!JZApp.loadCurrentUser().isUserRegistered()) {
                    TransferRecordGenerator.addTransferRecords(asContext(), user);
                } else {
                    JZApp.scheduleSync();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("addTransferCycle failed->", throwable);
                showToastDebounced("添加转账失败");
            }
        });
    }

    /**
     * Updates the stored cycle, passing false as the third argument. A positive count posts code
     * 1, opens the history screen, finishes this screen and schedules a sync. A zero count does
     * nothing visible.
     */
    private void updateCycle() {
        addDisposable(DaoManager2.getInstance()
                .getTransferCycleDao()
                .updateTransferCycle(this, transferCycle, false)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToastDebounced("修改成功");
                            JZApp.getSettings().post(new OptionalCode(1));
                            Intent intent = FundTransferRecordActivity.newIntent(asContext(), true);
                            startActivity(intent);
                            finish();
                            JZApp.scheduleSync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("updateTransferCycle failed->", throwable);
                        showToastDebounced("修改失败");
                    }
                }));
    }

    /**
     * Preselects the current account for the chosen side in the shared dialog before showing it;
     * the pick comes back through onFundSelected.
     */
    private void showAccountPicker(boolean selectOutAccount) {
        if (selectOutAccount) {
            accountPickerDialog.selectFund(transferCycle.getOutAccount());
        } else {
            accountPickerDialog.selectFund(transferCycle.getInAccount());
        }
        accountPickerDialog.show();
    }

    /**
     * Writes the chosen account to the side that onClick recorded and shows its name and icon; a
     * null choice changes nothing. Choosing the same account for both sides is allowed here and is
     * caught at save time by the fund id check.
     */
    @Override
    public void onFundSelected(FundAccount account) {
        if (account != null) {
            if (selectingOutAccount) {
                TextView nameView = (TextView) ViewFinder.findViewCached(rootView, R.id.account_out_name);
                JZImageView iconView = (JZImageView) ViewFinder.findViewCached(rootView, R.id.account_out_icon);
                nameView.setText(account.getAccountName());
                iconView.setImageState(new JZImageView.ImageStateBuilder()
                        .icon(account.getIcon())
                        .color(account.getColor()));
                transferCycle.setOutAccount(account);
            } else {
                TextView nameView = (TextView) ViewFinder.findViewCached(rootView, R.id.account_in_name);
                JZImageView iconView = (JZImageView) ViewFinder.findViewCached(rootView, R.id.account_in_icon);
                nameView.setText(account.getAccountName());
                iconView.setImageState(new JZImageView.ImageStateBuilder()
                        .icon(account.getIcon())
                        .color(account.getColor()));
                transferCycle.setInAccount(account);
            }
        }
    }

    /**
     * Both calendars go through clearTime before comparison, and the date is stored only if it
     * passes. A one-off start may not be after today. A recurring start may not be before today or
     * after an existing end date. Example: a recurring cycle with today chosen and no end date is
     * neither before today nor past an end, so it is accepted.
     */
    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar selected = Calendar.getInstance();
        // month is zero-based here, as Calendar.set expects; setDefaultDate and the date dialog
        // pass Calendar field values straight through.
        selected.set(year, month, dayOfMonth);
        Utility2.clearTime(selected);

        Calendar today = Calendar.getInstance();
        Utility2.clearTime(today);

        if (dateTarget == 0) {
            if (transferCycle.getCycleType() == -1) {
                if (selected.getTime().after(today.getTime())) {
                    showToastDebounced("转账日期不可大于当前日期");
                    return;
                }
            } else {
                if (selected.getTime().before(today.getTime())) {
                    showToastDebounced("不支持历史日期的周期转账");
                    return;
                } else {
                    if (transferCycle.getEndDate() != null
                            && selected.getTime().after(transferCycle.getEndDate())) {
                        showToastDebounced("起始日期不可大于结束日期");
                        return;
                    }
                }
            }
            TextView startDate = (TextView) ViewFinder.findViewCached(rootView, R.id.transfer_start_date);
            startDate.setText(dateFormat.format(selected.getTime()));
            transferCycle.setStartDate(selected.getTime());
        }

        // End dates are checked only when a start date exists. They must be on or after the start
        // and not before today; a rejected date leaves the previous end date and its text in
        // place.
        if (dateTarget == 1 && transferCycle.getStartDate() != null) {
            if (selected.getTime().before(transferCycle.getStartDate())) {
                showToastDebounced("结束日期不可小于起始日期");
            } else if (selected.getTime().before(today.getTime())) {
                showToastDebounced("结束日期不可小于当前时间");
            } else {
                TextView endDate = (TextView) ViewFinder.findViewCached(rootView, R.id.transfer_end_date);
                endDate.setText(dateFormat.format(selected.getTime()));
                transferCycle.setEndDate(selected.getTime());
            }
        }
    }

    /**
     * Shows the label and, by whether the type is the one-off -1, hides or shows the end-date row
     * and switches the date caption. It then stores the type, which the date pickers and
     * confirmSubmitCycle read later.
     */
    @Override
    public void onCycleSelected(int cycleType, String cycleTypeLabel) {
        TextView cycleTypeView = (TextView) ViewFinder.findViewCached(rootView, R.id.transfer_type);
        cycleTypeView.setText(cycleTypeLabel);
        if (cycleType == -1) {
            ViewFinder.findViewCached(rootView, R.id.transfer_enddate_container).setVisibility(View.GONE);
            TextView nameView = (TextView) ViewFinder.findViewCached(rootView, R.id.date_type);
            nameView.setText("转账日期");
        } else {
            ViewFinder.findViewCached(rootView, R.id.transfer_enddate_container).setVisibility(View.VISIBLE);
            TextView nameView = (TextView) ViewFinder.findViewCached(rootView, R.id.date_type);
            nameView.setText("起始日期");
        }
        transferCycle.setCycleType(cycleType);
    }

    /**
     * In edit mode it also opens the history screen, after the default back handling has run.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (editMode) {
            startActivity(FundTransferRecordActivity.newIntent(this, true));
        }
    }
}
