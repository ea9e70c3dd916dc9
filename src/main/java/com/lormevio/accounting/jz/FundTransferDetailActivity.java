/*
 * Shows one existing fund transfer, a pair of charges for money leaving one account and arriving
 * in another, and lets the user edit or delete it. The pair either arrives ready-made in the
 * intent or is rebuilt from a single charge id, after which setupScreen binds it to the views.
 * Edits to amount, memo, date and accounts are written into the charges held in mergeData, which
 * every handler shares and which stays null until a transfer is available. Saving first confirms
 * that both accounts still exist, then hands both charges to the transfer DAO and posts a
 * FundRefreshEvent when rows change.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.model.FundRefreshEvent;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FundTransferDetailActivity extends BaseActivity implements View.OnClickListener,
        com.lormevio.accounting.dialog.DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener{

    /**
     * Carries a charge id when the caller has only one side of the transfer; onCreate reads it
     * only if no merged transfer was passed.
     */
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Carries a parcelled FundTransferMergeData holding both charges; when present it takes
     * precedence over the charge id.
     */
    static final String EXTRA_FUND_TRANSFER = "PARAM_FUND_TRANSFER";

    /**
     * Starts the screen with both charges already paired, so no lookup is needed before the views
     * are filled.
     */
    public static Intent newIntent(Context context, FundTransferMergeData transferData) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(EXTRA_FUND_TRANSFER, transferData);
        return intent;
    }

    /**
     * Starts the screen from one charge id; the partner charge is found later in
     * loadTransferByChargeId.
     */
    public static Intent newIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, FundTransferDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    /**
     * Root view searched by every ViewFinder lookup; it is set in initViews, so lookups only work
     * after that has run.
     */
    private View container;

    /**
     * Source (outgoing) and target (incoming) charges of the transfer; null until one is passed in
     * or the charge-id lookup finishes.
     */
    private FundTransferMergeData mergeData;

    /**
     * Created on the first date tap and reused afterwards.
     */
    private DatePickerDialog datePicker;

    /**
     * Account selection dialog; the account the user picks comes back through onFundSelected.
     */
    private FundAccountDialog accountPicker;

    /**
     * Which side the next picked account goes to: true for the outgoing account, false for the
     * incoming one; set in onClick before the dialog opens.
     */
    private boolean outAccountSelected;

    /**
     * Set when either account row is tapped; onFundSelected ignores picks unless it is true.
     */
    private boolean accountPickerOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer_detail);
        // Null when the screen was started with a charge id instead of a merged transfer.
        mergeData = getIntent().getParcelableExtra(EXTRA_FUND_TRANSFER);
        // Runs before the null check so the views and the account list are ready either way;
        // bindTransferData skips binding while mergeData is null.
        setupScreen();
        if (mergeData == null) {
            String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
            // With neither extra usable, an empty or missing id closes the screen at once.
            if (TextUtils.isEmpty(chargeId)) {
                finish();
            } else {
                loadTransferByChargeId(chargeId);
            }
        }
    }

    private void setupScreen() {
        initViews();
        bindTransferData();
        loadFundAccounts();
    }

    /**
     * Rebuilds the transfer from one of its charges: fetches that charge, then loads every
     * transfer charge stored under its user id and type id, which should yield exactly the two
     * sides. The work runs under JZApp.schedulerTransformer and is registered with addDisposable.
     */
    private void loadTransferByChargeId(@NonNull String chargeId) {
        addDisposable(DaoManager2.getInstance().getLedgerDao().getChargeById(this, chargeId).flatMap(new Function<OptionalValue<UserCharge>, Single<List<UserCharge>>>() {
            @Override
            public Single<List<UserCharge>> apply(OptionalValue<UserCharge> value) throws Exception {
                // A missing charge maps to an empty list, so the subscriber shows the not-found
                // toast and closes the screen instead of taking the error path.
                if (!value.isPresent()) {
                    return Single.just(new ArrayList<UserCharge>(0));
                }
                UserCharge userCharge = value.get();
                return DaoManager2.getInstance().getTransferCycleDao().loadTransferChargesByKey(asContext(), userCharge.getUser().getUserId(),
                        userCharge.getTypeId());
            }
        }).compose(JZApp.schedulerTransformer()).subscribe(new Consumer<List<UserCharge>>() {
            @Override
            public void accept(List<UserCharge> list) throws Exception {
                // Any count other than two is treated as no transfer, e.g. zero when the charge
                // was not found, or three charges under the same key.
                if (list.size() != 2) {
                    showToastDebounced("未找到该转账记录！");
                    finish();
                } else {
                    UserCharge charge1 = list.get(0);
                    UserCharge charge2 = list.get(1);
                    FundTransferMergeData transferData = new FundTransferMergeData();
                    // the charge with bill id "3" is the incoming side of the transfer
                    if (charge1.getBillId().equals("3")) {
                        transferData.setSourceCharge(charge2);
                        transferData.setTargetCharge(charge1);
                    } else {
                        transferData.setSourceCharge(charge1);
                        transferData.setTargetCharge(charge2);
                    }
                    // mergeData is assigned first because bindTransferData, run by setupScreen,
                    // returns early while it is null.
                    mergeData = transferData;
                    setupScreen();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A failed lookup closes the screen; the cause is only logged.
                logger.d("loadTransformData failed!", throwable);
                finish();
            }
        }));
    }

    /**
     * Only looks up views, builds the account dialog and attaches listeners.
     */
    private void initViews() {
        container = findViewById(R.id.container);
        setSupportActionBar((Toolbar) ViewFinder.findViewCached(container, R.id.toolbar));
        accountPicker = new FundAccountDialog(asContext(), this);
        ClearEditText transferMoney = (ClearEditText) ViewFinder.findViewCached(container, R.id.transfer_money);
        ClearEditText transferMemo = (ClearEditText) ViewFinder.findViewCached(container, R.id.transfer_memo);
        // Passes 2 as the decimal limit to Utility2.limitDecimalInput on each change to the amount
        // text.
        transferMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Utility2.limitDecimalInput(transferMoney, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        transferMemo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caps the memo at 15 characters: pasting 20 keeps the first 15 and moves the
                // cursor to the end. setText fires this watcher again, but at length 15 the check
                // fails, so it does not loop.
                if (s.length() > 15) {
                    CharSequence memo = s.subSequence(0, 15);
                    transferMemo.setText(memo);
                    transferMemo.setSelection(memo.length());
                    showToastDebounced("不能超过15个字哦");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Every tappable control routes to onClick, which dispatches on the view id.
        ViewFinder.findViewCached(container, R.id.delete).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.transfer_out_container).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.transfer_in_container).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.transfer_date).setOnClickListener(this);
        ViewFinder.findViewCached(container, R.id.transfer_save).setOnClickListener(this);
    }

    /**
     * Fills the views from mergeData. Amount, memo and date are read from the source charge only,
     * which relies on both charges holding equal values, as saveTransfer and onDateSet write them;
     * each account row uses its own charge's account.
     */
    private void bindTransferData() {
        if (mergeData == null) {
            return;
        }
        UserCharge srcCharge = mergeData.getSourceCharge();
        UserCharge targetCharge = mergeData.getTargetCharge();
        ClearEditText transferMoney = (ClearEditText) ViewFinder.findViewCached(container,
                R.id.transfer_money);
        TextView transferMemo = (TextView) ViewFinder.findViewCached(container, R.id.transfer_memo);
        TextView transferDate = (TextView) ViewFinder.findViewCached(container, R.id.transfer_date);
        transferMoney.setText(Utility2.formatDecimal(srcCharge.getMoney()));
        // Puts the cursor after the formatted amount so that editing starts at its end.
        transferMoney.setSelection(transferMoney.length());
        transferMemo.setText(srcCharge.getMemo());
        transferDate.setText(Utility2.formatIsoDate(srcCharge.getDate()));
        JZImageView transferOutImg = (JZImageView) ViewFinder.findViewCached(container, R.id.transfer_out_img);
        TextView transferOutName = (TextView) ViewFinder.findViewCached(container, R.id.transfer_out_name);
        JZImageView transferInImg = (JZImageView) ViewFinder.findViewCached(container, R.id.transfer_in_img);
        TextView transferInName = (TextView) ViewFinder.findViewCached(container, R.id.transfer_in_name);
        transferOutImg.setImageState(new JZImageView.ImageStateBuilder().icon(srcCharge.getFundAccount().getIcon())
                .color(srcCharge.getFundAccount().getColor()));
        transferInImg.setImageState(new JZImageView.ImageStateBuilder().icon(targetCharge.getFundAccount().getIcon())
                .color(targetCharge.getFundAccount().getColor()));
        transferOutName.setText(srcCharge.getFundAccount().getAccountName());
        transferInName.setText(targetCharge.getFundAccount().getAccountName());
    }

    /**
     * Fills the account dialog with the current user's accounts and sets its selection index to
     * -1; showAccountPicker selects the chosen side's current account before each showing. A
     * failure only shows a toast and logs the error.
     */
    private void loadFundAccounts() {
        addDisposable(DaoManager2.getInstance().getAccountDao().loadAccounts(getApplicationContext(), JZApp.getCurrentUser()).compose(JZApp.schedulerTransformer()).subscribe(new Consumer<List<FundAccount>>() {
            @Override
            public void accept(List<FundAccount> fundAccounts) {
                accountPicker.setFunds(fundAccounts, null);
                accountPicker.selectPosition(-1);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                showToastDebounced("读取数据失败!");
                logger.d("loadFundAccount failed->", throwable);
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete:
                confirmDelete();
                break;
            case R.id.transfer_out_container:
                // The side flag must be set before the dialog opens, because onFundSelected reads
                // it to decide which charge gets the picked account.
                outAccountSelected = true;
                accountPickerOpen = true;
                showAccountPicker(true);
                break;
            case R.id.transfer_in_container:
                outAccountSelected = false;
                accountPickerOpen = true;
                showAccountPicker(false);
                break;
            case R.id.transfer_date:
                showDatePicker();
                break;
            case R.id.transfer_save:
                // The event is tracked on every save tap, before saveTransfer validates the input.
                Analytics.trackEvent(JZApp.getAppContext(), "fund_transform_edit", "编辑转账记录");
                saveTransfer();
                break;
        }
    }

    /**
     * Highlights the account that the chosen side already uses. Does nothing while mergeData is
     * null, as it is while the charge-id lookup is still running.
     */
    private void showAccountPicker(boolean isTransferOut) {
        if (mergeData == null) {
            return;
        }
        if (isTransferOut) {
            accountPicker.selectFund(mergeData.getSourceCharge().getFundAccount());
        } else {
            accountPicker.selectFund(mergeData.getTargetCharge().getFundAccount());
        }
        accountPicker.show();
    }

    private void showDatePicker() {
        // onDateSet writes into mergeData, so nothing opens while it is still loading.
        if (mergeData == null) {
            return;
        }
        // Created lazily once, then reused on later taps.
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("转账日期");
        }
        datePicker.show();
    }

    /**
     * Ignored until a transfer is loaded. An empty amount or one that parses to zero is rejected.
     * Text that is not a number is rejected the same way.
     */
    private void saveTransfer() {
        if (mergeData != null) {
            ClearEditText transferMoney = (ClearEditText) ViewFinder.findViewCached(container,
                    R.id.transfer_money);
            ClearEditText transferMemo = (ClearEditText) ViewFinder.findViewCached(container,
                    R.id.transfer_memo);
            String money = transferMoney.getText().toString().trim();
            double amount;
            try {
                amount = TextUtils.isEmpty(money) ? 0 : Double.valueOf(money);
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (0 == amount) {
                showToastDebounced("请输入有效金额");
                return;
            }
            // money already parsed to a non-zero value above, so parsing it again cannot throw.
            // The same amount and memo go to both charges so the two sides stay equal.
            mergeData.getSourceCharge().setMoney(Double.valueOf(money));
            mergeData.getTargetCharge().setMoney(Double.valueOf(money));
            mergeData.getSourceCharge().setMemo(transferMemo.getText().toString());
            mergeData.getTargetCharge().setMemo(transferMemo.getText().toString());
            // The save starts only after the existence check finds both accounts.
            checkFundAccountsExist();
        }
    }

    /**
     * Looks up both accounts by fund id; zipWith waits for both results and pairs them, with
     * orNull turning a missing account into null. The outgoing account is checked first, so when
     * both are gone only its name is shown. The modify goes ahead only when both accounts exist.
     */
    private void checkFundAccountsExist() {
        User loginUser = JZApp.getCurrentUser();
        final FundAccount outAccount = mergeData.getSourceCharge().getFundAccount();
        final FundAccount inAccount = mergeData.getTargetCharge().getFundAccount();
        FundAccountDao accountDao = DaoManager2.getInstance().getAccountDao();
        addDisposable(accountDao.getFundAccountById(this, loginUser, outAccount.getFundId())
                .zipWith(accountDao.getFundAccountById(this, loginUser, inAccount.getFundId()),
                new BiFunction<OptionalValue<FundAccount>, OptionalValue<FundAccount>, android.support.v4.util.Pair<FundAccount, FundAccount>>() {
                    @Override
                    public android.support.v4.util.Pair<FundAccount, FundAccount> apply(OptionalValue<FundAccount> value1, OptionalValue<FundAccount> value2) {
                        return android.support.v4.util.Pair.create(value1.orNull(), value2.orNull());
                    }
                }).subscribe(new Consumer<android.support.v4.util.Pair<FundAccount, FundAccount>>() {
            @Override
            public void accept(android.support.v4.util.Pair<FundAccount, FundAccount> pair) {
                if (pair.first == null) {
                    showToastDebounced(outAccount.getAccountName() + "账户已删除，请重新选择账户");
                } else if (pair.second == null) {
                    showToastDebounced(inAccount.getAccountName() + "账户已删除，请重新选择账户");
                } else {
                    modifyOrDeleteTransfer(true);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("getFundAccountById failed->", throwable);
                showToastDebounced("账户不存在");
            }
        }));
    }

    /**
     * Serves both save and delete: the modify flag goes to the DAO along with both charges and
     * picks the toast text. A positive count means rows changed, so the refresh event is posted
     * for list screens and the screen closes. A count of 0 leaves the screen open with no message.
     */
    private void modifyOrDeleteTransfer(final boolean modify) {
        addDisposable(DaoManager2.getInstance().getTransferCycleDao().modifyOrDeleteTransferCharge(this, mergeData.getSourceCharge(),
                mergeData.getTargetCharge(), modify).compose(JZApp.schedulerTransformer()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer integer) {
                if (integer > 0) {
                    showToastDebounced(modify ? "修改成功" : "删除成功");
                    JZApp.getEventBus().post(new FundRefreshEvent());
                    finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                showToastDebounced(modify ? "修改失败" : "删除失败");
                logger.d("modifyOrDeleteTransferCharge failed->", throwable);
            }
        }));
    }

    /**
     * Deletion runs only through the CodeVerifyDialog's delete button, and only once a transfer is
     * loaded.
     */
    private void confirmDelete() {
        if (mergeData != null) {
            new CodeVerifyDialog(this).setDeleteButton("确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifyOrDeleteTransfer(false);
                    finish();
                }
            }).show();
        }
    }

    /**
     * Receives the account picked in the dialog; a null account is ignored. outAccountSelected
     * picks the side: the outgoing row and the source charge, or the incoming row and the target
     * charge. The change stays in memory until saveTransfer writes it.
     */
    @Override
    public void onFundSelected(FundAccount fund) {
        if (fund != null && accountPickerOpen) {
            if (outAccountSelected) {
                TextView transferOut = (TextView) ViewFinder.findViewCached(container, R.id.transfer_out_name);
                JZImageView transferOutImg = (JZImageView) ViewFinder.findViewCached(container, R.id.transfer_out_img);
                transferOut.setText(fund.getAccountName());
                transferOutImg.setImageState(new JZImageView.ImageStateBuilder().icon(fund.getIcon()).color(fund.getColor()));
                mergeData.getSourceCharge().setFundAccount(fund);
            } else {
                TextView transferIn = (TextView) ViewFinder.findViewCached(container, R.id.transfer_in_name);
                JZImageView transferInImg = (JZImageView) ViewFinder.findViewCached(container, R.id.transfer_in_img);
                transferIn.setText(fund.getAccountName());
                transferInImg.setImageState(new JZImageView.ImageStateBuilder().icon(fund.getIcon()).color(fund.getColor()));
                mergeData.getTargetCharge().setFundAccount(fund);
            }
        }
    }

    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        // Both calendars have their time cleared so that only days are compared. With today the
        // 10th, picking the 11th is after today and is rejected, while picking the 10th is equal,
        // not after, and is accepted.
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        calendar.set(year, month, dayOfMonth);
        Calendar curCalendar = Calendar.getInstance();
        Utility2.clearTime(curCalendar);
        if (calendar.getTime().after(curCalendar.getTime())) {
            showToastDebounced("转账日期不可大于当前时间");
        } else {
            TextView transferDate = (TextView) ViewFinder.findViewCached(container, R.id.transfer_date);
            transferDate.setText(Utility2.formatIsoDate(calendar.getTime()));
            // Both charges get the same date, which bindTransferData depends on because it reads
            // only the source charge.
            mergeData.getSourceCharge().setDate(calendar.getTime());
            mergeData.getTargetCharge().setDate(calendar.getTime());
        }
    }
}
