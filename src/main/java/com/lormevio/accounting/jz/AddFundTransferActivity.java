/*
 * Lets the user create or edit a transfer between two fund accounts, stored as a TransferCycle
 * with amount, fee, memo, repeat type and start and end dates. onCreate picks the mode: add mode
 * builds a fresh cycle with today as its start date and a one-time repeat, while edit mode loads
 * an existing cycle by id from the transfer-cycle service. Either way the user's account list is
 * then loaded, which fills the account rows and looks up the outgoing account's balance. The
 * activity listens to its own account, date and cycle-type dialogs, and every accepted pick is
 * written straight into the shared cycle field, so that field must exist before any callback runs.
 * Saving checks the inputs in order, confirms in edit mode that both accounts still exist, then
 * inserts or updates the cycle, posts a CycleChangedEvent and moves to another screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.service.impl.FundAccountRepository;
import com.lormevio.accounting.event.AccountBookChangedEvent;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.CycleChangedEvent;
import com.lormevio.accounting.dialog.AccountPickerDialog;
import com.lormevio.accounting.dialog.ConfirmDialog;
import com.lormevio.accounting.dialog.CycleTypeDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.sync.SyncManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AddFundTransferActivity extends BaseActivity implements View.OnClickListener,
        CycleTypeDialog.CycleTypeListener, DatePickerDialog.DatePickerListener,
        AccountPickerDialog.AccountPickerListener {

    /**
     * Carries the id of the cycle to edit. A missing or empty value puts the screen in add mode
     * (see onCreate).
     */
    private static final String EXTRA_CYCLE_ID = "PARAM_CYCLE_ID";
    /**
     * A widget launch must put this same string as the value of this extra. Only then is
     * fromWidget true, which blocks the record shortcuts and makes back, and a successful add,
     * finish all activities.
     */
    public static final String EXTRA_WIDGET = "PARAM_WIDGET";
    /**
     * Values for dateTarget. They tell onDateSet whether the shared date picker is choosing the
     * start date or the end date.
     */
    private static final int TARGET_START = 0;
    private static final int TARGET_END = 1;

    /**
     * Container that every widget lookup goes through via ViewFinder. It is set in initViews, so
     * initViews must run before any method that touches the form.
     */
    private View rootView;
    /**
     * True when a cycle id was passed in. It decides titles, button text, which rows are visible,
     * how default accounts are chosen and whether saving inserts or updates.
     */
    private boolean editMode;

    /**
     * Each dialog is created once and reused, so a title, selection or date set on it carries over
     * to the next showing unless it is set again.
     */
    private CycleTypeDialog cycleTypeDialog;
    private AccountPickerDialog accountPickerDialog;
    private DatePickerDialog datePickerDialog;

    /**
     * The transfer being built or edited; inputs, dialog callbacks and the save all read and write
     * this one object. In edit mode it stays null until loadCycle delivers.
     */
    private TransferCycle cycle;
    private boolean fromWidget;
    /**
     * Set by onClick just before the shared account picker opens. onAccountSelected reads it to
     * tell an outgoing pick from an incoming one.
     */
    private boolean pickingOutAccount;
    private int dateTarget = TARGET_START;
    /**
     * Balance of the outgoing account as last fetched by updateBalance. It starts at 0 and is read
     * by updateFeeHint to choose which warning to show.
     */
    private double fundBalance;

    /**
     * Format for every date shown on the form, year-month-day with zero padding, e.g. the 5th of
     * March becomes year-03-05.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Parallel to cycleTypeNames: picking the name at index i stores the value at index i. Index 0
     * pairs -1 with 仅一次 (once), which the rest of the class treats as a one-time transfer; index 5
     * pairs 4 with 每月 (monthly), the type saveCycle warns about.
     */
    final int[] cycleTypeValues = {-1, 0, 1, 2, 3, 4, 5, 6};

    /**
     * Labels shown in CycleTypeDialog and in the type row. getCycleTypeName maps a stored value
     * back to one of these by matching position.
     */
    final String[] cycleTypeNames = {"仅一次", "每天", "每个工作日", "每个周末", "每周", "每月", "每月最后一天", "每年"};

    /**
     * @param cycleId （编辑转账行为时，传入cycleId）
     */
    public static Intent createIntent(Context context, @Nullable String cycleId) {
        // A null or empty cycleId leaves editMode false in onCreate, so the screen adds a new
        // transfer. The widget extra is never set by this factory.
        Intent intent = new Intent(context, AddFundTransferActivity.class);
        intent.putExtra(EXTRA_CYCLE_ID, cycleId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);

        String cycleId = getIntent().getStringExtra(EXTRA_CYCLE_ID);
        String widget = getIntent().getStringExtra(EXTRA_WIDGET);
        fromWidget = EXTRA_WIDGET.equals(widget);
        if (fromWidget) {
            EventTracker.onEvent(this, "widget_transfer", "小插件_转账");
        }
        // editMode must be known before initViews, which chooses titles, button text and visible
        // rows from it.
        editMode = !TextUtils.isEmpty(cycleId);
        initViews();
        // The cycle must be created before loadFundAccounts and setDefaultStartDate write into it.
        // setDefaultStartDate also relies on dateTarget still being TARGET_START and the type
        // still being -1, so that today passes onDateSet's checks.
        if (!editMode) {
            initNewCycle();
            loadFundAccounts();
            setDefaultStartDate();
            updateCycleTypeView();
        } else {
            // Edit mode defers everything to the async load; accounts and inputs are filled only
            // after the cycle arrives.
            loadCycle(cycleId);
        }

        // Reloads the account list whenever accounts or the account book change elsewhere, so the
        // picker and the default accounts stay current. The subscription is bound to the activity
        // through addDisposable.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object object) {
                if (object instanceof AccountChangeEvent
                        || object instanceof AccountBookChangedEvent) {
                    loadFundAccounts();
                }
            }
        }));
    }

    /**
     * New cycle with a random UUID id, the current user's id, operation type 0, state 1 and repeat
     * type -1 (one time), matching the first entry that updateCycleTypeView shows.
     */
    private void initNewCycle() {
        cycle = new TransferCycle(UUID.randomUUID().toString());
        cycle.setUserId(JZApp.getCurrentUser().getUserId());
        cycle.setOperationType(0);
        cycle.setState(1);
        cycle.setCycleType(-1);
    }

    /**
     * Fetches the cycle by id through the transfer-cycle service using JZApp's thread switch. On
     * success it replaces cycle, then loads accounts and fills the inputs. On failure a toast is
     * shown, the error is logged and the form stays unfilled.
     */
    private void loadCycle(String cycleId) {
        addDisposable(DataManager.getInstance().getTransferCycleService().getTransferCycleById(this, cycleId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Result<TransferCycle>>() {
                    @Override
                    public void accept(Result<TransferCycle> cycleResult) throws Exception {
                        handleCycle(cycleResult);
                    }

                    public void handleCycle(Result<TransferCycle> cycleResult) {
                        cycle = cycleResult.get();
                        // Accounts are loaded only at this point because, in edit mode,
                        // onFundAccountsLoaded reads the accounts held by the cycle.
                        loadFundAccounts();
                        showCycle();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleCycleError(throwable);
                    }

                    public void handleCycleError(Throwable throwable) {
                        showToast("读取失败");
                        log.d("getTransferCycleById failed->", throwable);
                    }
                }));
    }

    /**
     * Copies the loaded cycle into the inputs, formats amounts with AppUtils.formatMoney and moves
     * each cursor to the end of its text. Setting the money and fee text fires their watchers, so
     * updateFeeHint runs here as well.
     */
    private void showCycle() {
        EditText moneyInput = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
        EditText feeInput = (EditText) ViewFinder.find(rootView, R.id.transfer_fee_money);
        EditText memoInput = (EditText) ViewFinder.find(rootView, R.id.transfer_memo);

        moneyInput.setText(AppUtils.formatMoney(cycle.getMoney(), false, false));
        moneyInput.setSelection(moneyInput.length());
        feeInput.setText(AppUtils.formatMoney(cycle.getPoundage(), false, false));
        feeInput.setSelection(feeInput.length());
        memoInput.setText(cycle.getMemo());
        memoInput.setSelection(memoInput.length());
        // In edit mode updateCycleTypeView re-applies the stored type, which also sets the
        // end-date row and the date label. updateDateViews needs a start date on the cycle,
        // because it formats that date unconditionally.
        updateCycleTypeView();
        updateDateViews();
    }

    /**
     * Sets up the toolbar, the mode-dependent title and button text, the account picker, click
     * handlers for every tappable row, and watchers on the money and fee inputs. It must run
     * before anything that uses rootView or accountPickerDialog.
     */
    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isTranslucentStatus()) {
            // With a translucent status bar, the toolbar gets top padding equal to the bar's
            // height so its content is not drawn under the bar.
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        TextView okButton = (TextView) ViewFinder.find(rootView, R.id.transfer_ok);

        // Add mode shows the record shortcuts and hides delete; edit mode does the opposite.
        if (!editMode) {
            toolbar.setTitle("添加转账");
            okButton.setText("确认");
            ViewFinder.find(rootView, R.id.ll_record).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.delete_transfer_cycle).setVisibility(View.GONE);
        } else {
            toolbar.setTitle("编辑转账");
            okButton.setText("保存");
            ViewFinder.find(rootView, R.id.ll_record).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.delete_transfer_cycle).setVisibility(View.VISIBLE);
        }
        accountPickerDialog = new AccountPickerDialog(this, this);
        accountPickerDialog.setShowAdd(false);
        final EditText moneyInput = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
        EditText memoInput = (EditText) ViewFinder.find(rootView, R.id.transfer_memo);
        final EditText feeInput = (EditText) ViewFinder.find(rootView, R.id.transfer_fee_money);
        // the layout is shared with FundTransferActivity, which has no fee: its fee row starts hidden
        ((View) feeInput.getParent()).setVisibility(View.VISIBLE);
        moneyInput.requestFocus();

        AppUtils.initEditText(this, memoInput);

        ViewFinder.find(rootView, R.id.iv_record).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.iv_cycle).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.delete_transfer_cycle).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_out_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.account_in_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_type_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_startdate_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_enddate_container).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.transfer_ok).setOnClickListener(this);

        // While the user types, AppUtils.limitDecimals is applied with a limit of 2. The fee hint
        // is then recomputed, because it depends on amount, fee and balance together.
        moneyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimals(moneyInput, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFeeHint();
            }
        });

        // Same handling as the money input, so changing either value refreshes the hint.
        feeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.limitDecimals(feeInput, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFeeHint();
            }
        });
    }

    /**
     * Shows or hides the note under the fee. It is hidden when no fee is entered and the balance
     * is either negative or covers the amount. Otherwise it is visible: it reports that the total
     * exceeds the balance when the balance is positive but smaller than amount plus fee, and
     * otherwise that the fee is charged on top. Example with balance 100 and amount 80: no fee
     * leaves 20, so the note is hidden; fee 30 leaves -10, so the exceeds text shows; fee 5 leaves
     * 15, so the extra-fee text shows.
     */
    private void updateFeeHint() {
        EditText moneyInput = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
        EditText feeInput = (EditText) ViewFinder.find(rootView, R.id.transfer_fee_money);
        TextView desView = (TextView) ViewFinder.find(rootView, R.id.fund_transfer_dest_get);
        double transferMoney = 0;
        double transferFee = 0;
        try {
            if(moneyInput.length()>0){
                transferMoney = Double.valueOf(moneyInput.getText().toString());
            }
            if(feeInput.length()>0){
                transferFee = Double.valueOf(feeInput.getText().toString());
            }
        }catch (Exception e){
            // Text that is not a number, such as a lone ".", makes Double.valueOf throw. The note
            // then keeps its previous state instead of updating.
            return;
        }
        if( feeInput.length()<=0 && (fundBalance < 0 || fundBalance-transferMoney-transferFee>=0)) {
            desView.setVisibility(View.GONE);
        }else{
            desView.setVisibility(View.VISIBLE);
            if(fundBalance>0&&fundBalance-transferMoney-transferFee<0){
               desView.setVisibility(View.VISIBLE);
                desView.setText("转账与手续费合计金额已超余额");
            }else {
               desView.setText("手续费将额外扣取");
           }
        }
    }

    /**
     * Loads every fund account of the current user using JZApp's thread switch and hands the list
     * to the picker, then lets onFundAccountsLoaded choose and show the accounts. It runs at
     * startup in add mode, after an edited cycle arrives, and on account change events.
     */
    private void loadFundAccounts() {
        addDisposable(DataManager.getInstance().getFundAccountRepository()
                .getFundAccounts(getApplicationContext(), JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        handleFundAccounts(fundAccounts);
                    }

                    public void handleFundAccounts(List<FundAccount> fundAccounts) {
                        accountPickerDialog.setAccounts(fundAccounts, null);
                        accountPickerDialog.setSelectedPosition(-1);
                        onFundAccountsLoaded(fundAccounts);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleLoadError(throwable);
                    }

                    public void handleLoadError(Throwable throwable) {
                        showToast("读取数据失败！");
                        log.d("loadFundAccount failed->", throwable);
                    }
                }));
    }

    /**
     * Looks up the outgoing account's balance. If the balance is positive, it shows the balance
     * and an all-in button that fills the amount with the whole balance. A zero or negative
     * balance, or no outgoing account, hides both views, and in the no-account case fundBalance is
     * left unchanged.
     */
    private void updateBalance() {
        final TextView blanceView = (TextView) ViewFinder.find(rootView, R.id.fund_left_money);
        final TextView allInBalance = (TextView) ViewFinder.find(rootView, R.id.fund_left_money_all_in);
        if (cycle.getOutAccount() != null) {
            String fundId = cycle.getOutAccount().getFundId();
            String userId = cycle.getUserId();
            final EditText moneyEdt = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
            addDisposable(DataManager.getInstance().getBalanceService().getFundBalance(this, userId, fundId)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Double>() {
                        @Override
                        public void accept(Double aDouble) throws Exception {
                            handleBalance(aDouble);
                        }

                        public void handleBalance(final Double blance) throws Exception {
                            // Stored before the early return, so that updateFeeHint also sees zero
                            // and negative balances.
                            fundBalance = blance;
                            if (blance <= 0) {
                                blanceView.setVisibility(View.GONE);
                                allInBalance.setVisibility(View.GONE);
                                return;
                            }
                            String showBlance = AppUtils.formatBalance(blance, false, false);
                            // The text put into the amount input comes from formatAmount, while
                            // the label text comes from formatBalance.
                            final String allIn = AppUtils.formatAmount(blance);
                            blanceView.setText("余额" + showBlance + "元");
                            blanceView.setVisibility(View.VISIBLE);
                            allInBalance.setVisibility(View.VISIBLE);
                            // The listener captures this balance. A later lookup, for example
                            // after another outgoing account is picked, installs a new listener
                            // with the new value.
                            allInBalance.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    moneyEdt.setText(allIn);
                                }
                            });
                        }
                    }));
        } else {
            blanceView.setVisibility(View.GONE);
            allInBalance.setVisibility(View.GONE);
        }
    }

    /**
     * In add mode this chooses default accounts. With no accounts both rows prompt for a choice;
     * with one, it becomes the outgoing account; with two or more, the first and second are used
     * unless the cycle already holds accounts that are still in the list. In edit mode it only
     * shows the cycle's own accounts. Both modes end by refreshing the balance of whatever
     * outgoing account is now set.
     */
    private void onFundAccountsLoaded(List<FundAccount> fundAccounts) {
        FundAccount outAccount = null;
        FundAccount inAccount = null;
        String outIconName;
        String inIconName;
        JZImageView outAccountIconView = (JZImageView) ViewFinder.find(rootView, R.id.account_out_icon);
        JZImageView inAccountIconView = (JZImageView) ViewFinder.find(rootView, R.id.account_in_icon);
        TextView outAccountNameView = (TextView) ViewFinder.find(rootView, R.id.account_out_name);
        TextView inAccountNameView = (TextView) ViewFinder.find(rootView, R.id.account_in_name);

        if (!editMode) {
            if (fundAccounts.size() < 2) {
                if (fundAccounts.size() == 0) {
                    outAccountNameView.setText("选择转出账户");
                    inAccountNameView.setText("选择转入账户");
                } else if (fundAccounts.size() == 1) {
                    outAccount = cycle.getOutAccount();
                    // Keeps an earlier choice across reloads caused by account events, falling
                    // back to the first account when that choice is no longer in the list. List
                    // membership is decided by FundAccount.equals.
                    if (outAccount == null || !fundAccounts.contains(outAccount)) {
                        outAccount = fundAccounts.get(0);
                    }
                    outIconName = outAccount.getIcon();
                    // External skins get an image state tinted with the secondary text colour; the
                    // default skin sets the icon by name only. The same split is repeated for
                    // every account icon in this class.
                    if (SkinManager.getInstance().isExternalSkin()) {
                        outAccountIconView.setImageState(new JZImageView.ImageStateBuilder()
                                .setName(outIconName)
                                .setColor(AppUtils.getColor(this, R.color.skin_color_text_second)));
                    } else {
                        outAccountIconView.setImageName(outIconName);
                    }
                    outAccountNameView.setText(outAccount.getAccountName());
                    inAccountNameView.setText("选择转入账户");
                }
            } else {
                outAccount = cycle.getOutAccount();
                if (outAccount == null || !fundAccounts.contains(outAccount)) {
                    outAccount = fundAccounts.get(0);
                }
                inAccount = cycle.getInAccount();
                if (inAccount == null || !fundAccounts.contains(inAccount)) {
                    // The incoming fallback is the second account while the outgoing fallback is
                    // the first, so two fallbacks do not pick the same account. saveCycle still
                    // rejects any pair with the same fund id.
                    inAccount = fundAccounts.get(1);
                }
                outIconName = outAccount.getIcon();
                inIconName = inAccount.getIcon();
                if (SkinManager.getInstance().isExternalSkin()) {
                    outAccountIconView.setImageState(new JZImageView.ImageStateBuilder()
                            .setName(outIconName)
                            .setColor(AppUtils.getColor(this, R.color.skin_color_text_second)));
                    inAccountIconView.setImageState(new JZImageView.ImageStateBuilder()
                            .setName(inIconName)
                            .setColor(AppUtils.getColor(this, R.color.skin_color_text_second)));
                } else {
                    outAccountIconView.setImageName(outIconName);
                    inAccountIconView.setImageName(inIconName);
                }
                outAccountNameView.setText(outAccount.getAccountName());
                inAccountNameView.setText(inAccount.getAccountName());
            }
            // Only non-null picks are written back, so with zero accounts the cycle keeps whatever
            // accounts it already had.
            if (outAccount != null) {
                cycle.setOutAccount(outAccount);
            }
            if (inAccount != null) {
                cycle.setInAccount(inAccount);
            }
        } else {
            // Edit mode shows the loaded cycle's accounts directly rather than matching them
            // against the list.
            outAccount = cycle.getOutAccount();
            inAccount = cycle.getInAccount();
            outAccountNameView.setText(outAccount.getAccountName());
            inAccountNameView.setText(inAccount.getAccountName());
            outIconName = outAccount.getIcon();
            inIconName = inAccount.getIcon();
            if (SkinManager.getInstance().isExternalSkin()) {
                outAccountIconView.setImageState(new JZImageView.ImageStateBuilder()
                        .setName(outIconName)
                        .setColor(AppUtils.getColor(this, R.color.skin_color_text_second)));
                inAccountIconView.setImageState(new JZImageView.ImageStateBuilder()
                        .setName(inIconName)
                        .setColor(AppUtils.getColor(this, R.color.skin_color_text_second)));
            } else {
                outAccountIconView.setImageName(outIconName);
                inAccountIconView.setImageName(inIconName);
            }
        }
        updateBalance();
    }

    /**
     * Sends today, with the time cleared, through onDateSet, so the label and the cycle's start
     * date are set by the same code as a user pick. This works because dateTarget starts as
     * TARGET_START and today is never after today.
     */
    private void setDefaultStartDate() {
        if (!editMode) {
            Calendar calendar = Calendar.getInstance();
            DateUtils.clearTime(calendar);

            ((TextView) ViewFinder.find(rootView, R.id.date_type)).setText("转账日期");
            onDateSet(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * One-time cycles (type -1) show a single transfer date and hide the end date. Repeating
     * cycles show the start date and an end date, or the placeholder 选填 (optional) when no end
     * date is set.
     */
    private void updateDateViews() {
        if (cycle.getCycleType() == -1) {
            ViewFinder.find(rootView, R.id.transfer_end_date).setVisibility(View.GONE);
            ((TextView) ViewFinder.find(rootView, R.id.date_type)).setText("转账日期");
            ((TextView) ViewFinder.find(rootView, R.id.transfer_start_date)).setText(dateFormat.format(cycle.getStartDate()));
        } else {
            ((TextView) ViewFinder.find(rootView, R.id.date_type)).setText("起始日期");
            ((TextView) ViewFinder.find(rootView, R.id.transfer_start_date)).setText(dateFormat.format(cycle.getStartDate()));
            TextView endDateView = ((TextView) ViewFinder.find(rootView, R.id.transfer_end_date));
            endDateView.setVisibility(View.VISIBLE);
            endDateView.setText(cycle.getEndDate() == null ? "选填" : dateFormat.format(cycle.getEndDate()));
        }
    }

    /**
     * Sends the type through onCycleTypeSelected so the type text, date label, end-date row and
     * cycle field stay in step. It uses the stored type when editing and the first entry (-1) when
     * adding.
     */
    private void updateCycleTypeView() {
        if (editMode) {
            onCycleTypeSelected(cycle.getCycleType(), getCycleTypeName(cycle.getCycleType()));
        } else {
            onCycleTypeSelected(cycleTypeValues[0], cycleTypeNames[0]);
        }
    }

    /**
     * Searches the parallel arrays in order and returns the name at the first matching index. It
     * returns null for a value that is not in cycleTypeValues, e.g. 7.
     */
    private String getCycleTypeName(int cycleType) {
        for (int i = 0; i < cycleTypeValues.length; i++) {
            if (cycleType == cycleTypeValues[i]) {
                return cycleTypeNames[i];
            }
        }
        return null;
    }

    /**
     * Handles every row registered for clicks in initViews; ids not listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both record shortcuts open FundTransferRecordActivity, with false for the record
            // icon and true for the cycle icon, and then close this screen. When launched from a
            // widget they only show a toast.
            case R.id.iv_record:
                if(fromWidget){
                    showToast("快捷入口无法查看记录哦");
                    return;
                }
                EventTracker.onEvent(JZApp.getAppContext(), "fund_transform_history", "转账记录");
                startActivity(FundTransferRecordActivity.createIntent(AddFundTransferActivity.this, false));
                finish();
                break;
            case R.id.iv_cycle:
                if(fromWidget){
                    showToast("快捷入口无法查看记录哦");
                    return;
                }
                EventTracker.onEvent(JZApp.getAppContext(), "fund_transform_history", "转账记录");
                startActivity(FundTransferRecordActivity.createIntent(AddFundTransferActivity.this, true));
                finish();
                break;
            case R.id.account_out_container:
                // The flag must be set before the picker opens, because onAccountSelected has no
                // other way to tell the two sides apart.
                pickingOutAccount = true;
                showAccountPicker(true);
                break;
            case R.id.account_in_container:
                pickingOutAccount = false;
                showAccountPicker(false);
                break;
            case R.id.transfer_type_container:
                EventTracker.onEvent(this,"add_transfer_cycle","添加转账-循环周期");
                showCycleTypeDialog();
                break;
            case R.id.transfer_startdate_container:
                // dateTarget decides how onDateSet applies the shared date picker's result, so it
                // must be set before the picker is shown.
                dateTarget = TARGET_START;
                showStartDatePicker();
                break;
            case R.id.transfer_enddate_container:
                EventTracker.onEvent(this,"add_transfer_end_date","添加转账-结束日期");
                dateTarget = TARGET_END;
                showEndDatePicker();
                break;
            case R.id.transfer_ok:
                saveCycle();
                break;
            case R.id.delete_transfer_cycle:
                confirmDeleteCycle();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When launched from a widget, back finishes all activities before the normal back
        // handling runs.
        if (fromWidget) {
            finishAllActivities();
        }
        super.onBackPressed();
    }

    /**
     * The start picker's title depends on whether the cycle is one-time. The picker opens on the
     * current start date when one is set.
     */
    private void showStartDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
        }
        if(cycle.getCycleType()==-1) {
            datePickerDialog.setTitle("转账日期");
        }else{
            datePickerDialog.setTitle("起始日期");
        }
        setPickerDate(cycle.getStartDate());
        datePickerDialog.show();
    }

    /**
     * A null date leaves the reused picker showing whatever date it last held.
     */
    private void setPickerDate(@Nullable Date date) {
        if (date == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        datePickerDialog.setDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),false);
    }

    /**
     * The end picker hides the close control and shows a clear action. Clear removes the end date,
     * resets the row to the optional placeholder and dismisses the dialog without going through
     * onDateSet.
     */
    private void showEndDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
        }
        datePickerDialog.setTitle("结束日期");
        setPickerDate(cycle.getEndDate());
        datePickerDialog.findViewById(R.id.close).setVisibility(View.GONE);
        TextView clearView = (TextView) datePickerDialog.findViewById(R.id.clear);
        clearView.setVisibility(View.VISIBLE);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycle.setEndDate(null);
                ((TextView) ViewFinder.find(rootView, R.id.transfer_end_date)).setText("选填");
                datePickerDialog.dismiss();
            }
        });
        datePickerDialog.show();
    }

    /**
     * Built once from the parallel value and name arrays; the user's choice comes back through
     * onCycleTypeSelected.
     */
    private void showCycleTypeDialog() {
        if (cycleTypeDialog == null) {
            cycleTypeDialog = new CycleTypeDialog(this, this, cycleTypeValues, cycleTypeNames);
        }
        cycleTypeDialog.setTitle("转账周期");
        cycleTypeDialog.show();
    }

    /**
     * Deletion runs only from the positive button; the negative button just dismisses the dialog.
     */
    private void confirmDeleteCycle() {
        new ConfirmDialog(this)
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
     * Deletes the current cycle through the service using JZApp's thread switch. On success it
     * posts CycleChangedEvent(2), opens the cycle record list and closes. Adding posts 0 and
     * updating posts 1, so each outcome carries its own code.
     */
    private void deleteCycle() {
        DataManager.getInstance().getTransferCycleService().deleteTransferCycle(this, cycle)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleDelete(integer);
                    }

                    public void handleDelete(Integer integer) {
                        showToast("删除成功");
                        JZApp.getEBus().post(new CycleChangedEvent(2));
                        startActivity(FundTransferRecordActivity.createIntent(getActivityContext(), true));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleDeleteError(throwable);
                    }

                    public void handleDeleteError(Throwable throwable) {
                        showToast("删除失败");
                        log.d("deleteTransferCycle failed->",
                                throwable);
                    }
                });
    }

    /**
     * Checks in order and stops at the first failure: amount present and non-zero, fee (empty
     * counts as 0), amount greater than fee, both accounts chosen and different, and finally the
     * monthly start-day warning. Fee, amount and memo are written into the cycle before the later
     * checks, so a failed account check still leaves them on it.
     */
    private void saveCycle() {
        EditText moneyInput = (EditText) ViewFinder.find(rootView, R.id.transfer_money);
        EditText feeInput = (EditText) ViewFinder.find(rootView, R.id.transfer_fee_money);
        EditText memoInput = (EditText) ViewFinder.find(rootView, R.id.transfer_memo);
        String money = moneyInput.getText().toString();
        String memo = memoInput.getText().toString();
        // Text such as "0" or "0.00" parses to zero and counts as a missing amount.
        if (TextUtils.isEmpty(money) || Double.valueOf(money) == 0) {
            moneyInput.setError("请输入转账金额");
            return;
        }

        if(feeInput.length()>0){
            cycle.setPoundage(Double.valueOf(feeInput.getText().toString()));
        }else{
            cycle.setPoundage(0);
        }
        //业务限制转账的钱应该>手续费
        cycle.setMoney(Double.valueOf(money));
        // Equal values also fail: amount 10 with fee 10 is rejected, while amount 10.01 with fee
        // 10 passes.
        if(cycle.getMoney() <= cycle.getPoundage()){
            showToast("转账金额不可少于手续费金额！");
            return;
        }

        cycle.setMemo(TextUtils.isEmpty(memo) ? "" : memo);
        if (cycle.getOutAccount() == null) {
            showToast("请选择转出账户");
            return;
        }
        if (cycle.getInAccount() == null) {
            showToast("请选择转入账户");
            return;
        }
        // Accounts are compared by fund id rather than as objects, so two separately loaded copies
        // of one account are still caught.
        if (cycle.getOutAccount().getFundId().equals(cycle.getInAccount().getFundId())) {
            showToast("不可向同账户转账");
            return;
        }
        // Type 4 is the monthly entry in cycleTypeValues. A start on the 29th, 30th or 31st asks
        // for confirmation first, and saving continues only from the confirm button.
        if (cycle.getCycleType() == 4) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(cycle.getStartDate());
            final int date = calendar.get(Calendar.DATE);
            if (date == 29 || date == 30 || date == 31) {

                new ConfirmDialog(this)
                        .setMessage(String.format("每月不一定都有%s号哦，没有的月份将自动跳过不生成该转账记录哦！", date))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkAccountsThenSave();
                            }
                        }).show();
            } else {
                checkAccountsThenSave();
            }
        } else {
            checkAccountsThenSave();
        }
    }

    /**
     * Shows loading and inserts or updates depending on the mode. It is only reached through
     * checkAccountsThenSave.
     */
    private void persistCycle() {
        showLoading();
        if (!editMode) {
            insertCycle();
        } else {
            updateCycle();
        }
    }

    /**
     * Loading is made non-cancelable first, so it cannot be dismissed during the check. In edit
     * mode both accounts are re-read by fund id and zipped into a pair, so the save waits for both
     * results. A null result on either side shows a toast saying that account was deleted, and
     * nothing is saved. In add mode it goes straight to persistCycle.
     */
    private void checkAccountsThenSave() {
        setLoadingCancelable(false);
        showLoading();
        if (editMode) {
            String userId = JZApp.getCurrentUser().getUserId();
            final FundAccount outAccount = cycle.getOutAccount();
            final FundAccount inAccount = cycle.getInAccount();
            FundAccountRepository fundRepo = DataManager.getInstance().getFundAccountRepository();
            addDisposable(fundRepo.getFundAccountById(this, userId, outAccount.getFundId())
                    .zipWith(fundRepo.getFundAccountById(this, userId, inAccount.getFundId()),
                            new BiFunction<Result<FundAccount>, Result<FundAccount>,
                                    Pair<FundAccount, FundAccount>>() {
                                @Override
                                public Pair<FundAccount, FundAccount> apply(Result<FundAccount> outResult, Result<FundAccount> inResult) throws Exception {
                                    return Pair.create(outResult.get(), inResult.get());
                                }
                            })
                    .subscribe(new Consumer<Pair<FundAccount, FundAccount>>() {
                               @Override
                               public void accept(Pair<FundAccount, FundAccount> fundAccounts) throws Exception {
                                   handleAccounts(fundAccounts);
                               }

                               public void handleAccounts(Pair<FundAccount, FundAccount> fundAccounts) {
                                   hideLoading();
                                   // The outgoing account is checked first, so when both are
                                   // missing only the outgoing one is named.
                                   if (fundAccounts.first == null) {
                                       showToast(outAccount.getAccountName() + "账户已删除，请重新选择账户");
                                   } else if (fundAccounts.second == null) {
                                       showToast(inAccount.getAccountName() + "账户已删除，请重新选择账户");
                                   } else {
                                       persistCycle();
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   handleError(throwable);
                               }

                               public void handleError(Throwable throwable) {
                                   log.d("getFundAccountById failed->", throwable);
                                   showToast("账户不存在");
                                   hideLoading();
                               }
                           }

                    ));
        } else {
            persistCycle();
        }
    }

    /**
     * Adds the cycle through the service, and any positive count counts as success. One-time
     * transfers then open MainActivity on FundFragment, while repeating ones open the cycle record
     * list. From a widget all activities are finished, otherwise only this one.
     */
    private void insertCycle() {
        DataManager.getInstance().getTransferCycleService().addTransferCycle(this, cycle)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleInsert(integer);
                    }

                    public void handleInsert(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("添加转账成功");
                            JZApp.getEBus().post(new CycleChangedEvent(0));
                            Intent intent;
                            if (cycle.getCycleType() == -1) {
                                intent = new Intent(AddFundTransferActivity.this, MainActivity.class);
                                intent.putExtra("fragment", FundFragment.class.getName());
                                startActivity(intent);
                                if(fromWidget){
                                    finishAllActivities();
                                }else{
                                    finish();
                                }
                            } else {
                                intent = FundTransferRecordActivity.createIntent(getActivityContext(), true);
                                startActivity(intent);
                                if(fromWidget){
                                    finishAllActivities();
                                }else{
                                    finish();
                                }
                            }
                        }
                        // Sync runs after the insert even when the count is not positive. An
                        // unregistered user syncs at once through SyncManager; a registered one
                        // gets JZApp's delayed sync.
                        User user = JZApp.getCurrentUser();
                        if (!JZApp.getCurrentUser().isUserRegistered()) {
                            SyncManager.startSync(getActivityContext(), user);
                        } else {
                            JZApp.doDelaySync();
                        }
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleInsertError(throwable);
                    }

                    public void handleInsertError(Throwable throwable) throws Exception {
                        log.d("addTransferCycle failed->", throwable);
                        showToast("添加转账失败");
                        hideLoading();
                    }
                });
    }

    /**
     * Updates the stored cycle, passing false as the third argument. A positive count posts
     * CycleChangedEvent(1), opens the cycle record list, schedules a delayed sync and closes the
     * screen. A count of zero only hides the loading.
     */
    private void updateCycle() {
        addDisposable(DataManager.getInstance().getTransferCycleService().updateTransferCycle(this, cycle, false)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleUpdate(integer);
                    }

                    public void handleUpdate(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("修改成功");
                            JZApp.getEBus().post(new CycleChangedEvent(1));
                            Intent intent = FundTransferRecordActivity.createIntent(getActivityContext(), true);
                            startActivity(intent);
                            JZApp.doDelaySync();
                            finish();
                        }
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleUpdateError(throwable);
                    }

                    public void handleUpdateError(Throwable throwable) throws Exception {
                        log.d("updateTransferCycle failed->", throwable);
                        showToast("修改失败");
                        hideLoading();
                    }
                }));
    }

    /**
     * Preselects the side's current account, so the reused dialog shows the existing choice
     * instead of the other side's.
     */
    private void showAccountPicker(boolean showOutAccount) {
        if (showOutAccount) {
            accountPickerDialog.setSelectedAccount(cycle.getOutAccount());
        } else {
            accountPickerDialog.setSelectedAccount(cycle.getInAccount());
        }
        accountPickerDialog.show();
    }

    /**
     * A null pick is ignored. Only an outgoing pick refreshes the balance, because the fee note
     * and the all-in button depend on the outgoing account alone.
     */
    @Override
    public void onAccountSelected(FundAccount account) {
        if (account == null) {
            return;
        }
        TextView nameView;
        JZImageView iconView;

        if (pickingOutAccount) {
            nameView = (TextView) ViewFinder.find(rootView, R.id.account_out_name);
            iconView = (JZImageView) ViewFinder.find(rootView, R.id.account_out_icon);
            cycle.setOutAccount(account);
            updateBalance();
        } else {
            nameView = (TextView) ViewFinder.find(rootView, R.id.account_in_name);
            iconView = (JZImageView) ViewFinder.find(rootView, R.id.account_in_icon);
            cycle.setInAccount(account);
        }
        nameView.setText(account.getAccountName());

        String iconName = account.getIcon();
        if (SkinManager.getInstance().isExternalSkin()) {
            iconView.setImageState(new JZImageView.ImageStateBuilder()
                    .setName(iconName)
                    .setColor(AppUtils.getColor(this, R.color.skin_color_text_second)));
        } else {
            iconView.setImageName(iconName);
        }
    }

    /**
     * Sets the picked day to midnight and compares it with today at midnight; month is zero-based,
     * as Calendar expects. A one-time start may not be in the future, while a repeating start may
     * not be in the past or after an existing end date. Example: if today is the 10th, the 11th is
     * refused for a one-time transfer but accepted as the start of a repeating one. A refused date
     * shows a toast and leaves the cycle unchanged.
     */
    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        DateUtils.clearTime(calendar);
        Calendar nowCalendar = Calendar.getInstance();
        DateUtils.clearTime(nowCalendar);
        if (dateTarget == TARGET_START) {
            if (cycle.getCycleType() == -1) {
                if (calendar.getTime().after(nowCalendar.getTime())) {
                    showToast("转账日期不可大于当前日期");
                    return;
                }
            } else {
                if (calendar.getTime().before(nowCalendar.getTime())) {
                    showToast("不支持历史日期的周期转账");
                    return;
                }
                if (cycle.getEndDate() != null && calendar.getTime().after(cycle.getEndDate())) {
                    showToast("起始日期不可大于结束日期");
                    return;
                }
            }
            ((TextView) ViewFinder.find(rootView, R.id.transfer_start_date)).setText(dateFormat.format(calendar.getTime()));
            cycle.setStartDate(calendar.getTime());
        }
        // An end date is accepted only once a start date exists; otherwise the pick is dropped
        // without a message. It may not be before the start date or before today.
        if (dateTarget == TARGET_END && cycle.getStartDate() != null) {
            if (calendar.getTime().before(cycle.getStartDate())) {
                showToast("结束日期不可小于起始日期");
                return;
            }
            if (calendar.getTime().before(nowCalendar.getTime())) {
                showToast("结束日期不可小于当前时间");
                return;
            }
            ((TextView) ViewFinder.find(rootView, R.id.transfer_end_date)).setText(dateFormat.format(calendar.getTime()));
            cycle.setEndDate(calendar.getTime());
        }
    }

    /**
     * Only the type text, the date label, the end-date row and the cycle's type change here. Dates
     * already on the cycle are left as they are.
     */
    @Override
    public void onCycleTypeSelected(int value, String name) {
        ((TextView) ViewFinder.find(rootView, R.id.transfer_type)).setText(name);
        if (value == -1) {
            ViewFinder.find(rootView, R.id.transfer_enddate_container).setVisibility(View.GONE);
            ((TextView) ViewFinder.find(rootView, R.id.date_type)).setText("转账日期");
        } else {
            ViewFinder.find(rootView, R.id.transfer_enddate_container).setVisibility(View.VISIBLE);
            ((TextView) ViewFinder.find(rootView, R.id.date_type)).setText("起始日期");
        }
        cycle.setCycleType(value);
    }
}
