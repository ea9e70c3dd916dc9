/*
 * Lets the user settle a fixed-income finance product, or shows a settlement already recorded.
 * onCreate reads the product and an optional charge from the intent. With no charge the screen is
 * editable: it loads fund accounts into a picker, pre-fills amounts from stored totals and sets
 * the date to today. With a charge it shows read-only amounts taken from related charges. The
 * product object is shared state: the account and date pickers write its target fund and end date,
 * and Save passes it to endFixedFINProduct before opening the detail screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Switch;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The same screen serves editing and viewing; isCreating, set once in readIntent, picks which
 * controls are shown and which loading path onCreate takes.
 */
public class FixedFINProductEndActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Both keys are written by newIntent and read back in readIntent, so changing one means
     * changing both sides.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";
    public static final String EXTRA_USER_CHARGE = "PARAM_USER_CHARGE";

    private View rootView;
    /**
     * Edited in place by onFundSelected, onDateSet and saveSettlement, then handed to the DAO and
     * the detail screen.
     */
    private FixedFinanceProduct product;
    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;
    /**
     * Non-null means an existing settlement is being viewed; showFinishedDetail spreads its amount
     * over the fields.
     */
    private UserCharge userCharge;
    /**
     * True only when a product arrived without a charge; it must be set before initViews, which
     * uses it for every visibility switch.
     */
    private boolean isCreating;

    /**
     * Pass a null userCharge to open the editable settlement form, or a charge to open the
     * read-only view of that settlement.
     */
    public static Intent newIntent(Context context, FixedFinanceProduct product, UserCharge userCharge) {
        Intent intent = new Intent(context, FixedFINProductEndActivity.class);
        intent.putExtra(EXTRA_FIN_PRODUCT, product);
        intent.putExtra(EXTRA_USER_CHARGE, userCharge);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_end);
        // readIntent has to run before initViews because initViews reads isCreating to decide
        // which controls stay visible.
        readIntent(getIntent());
        initViews();
        if (isCreating) {
            // The product's current target fund is passed as the preferred selection for the
            // account picker.
            loadAccounts(product.getETargetFund());
            // Filling the money and interest fields fires the text watchers, so the
            // received-amount label is also updated once the totals arrive.
            loadStoredAmounts();
            initDefaultDate();
        } else {
            showFinishedDetail();
        }
        // Listens on the app-wide settings stream; a FundAccountSelection posted elsewhere reloads
        // the accounts with that account as the preferred selection.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof FundAccountSelection) {
                    loadAccounts(((FundAccountSelection) o).account);
                }
            }
        }));
    }

    private void readIntent(Intent intent) {
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        if (product == null) {
            showToast("数据异常");
            finish();
            return;
        }
        userCharge = intent.getParcelableExtra(EXTRA_USER_CHARGE);
        isCreating = product != null && userCharge == null;
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = (Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        EditText interest = (EditText) ViewFinder.findViewCached(rootView, R.id.interest);
        EditText poundage = (EditText) ViewFinder.findViewCached(rootView, R.id.poundage);
        // All three amount fields share one watcher setup, so each is limited to two decimals and
        // refreshes the received amount.
        watchAmountInput(money);
        watchAmountInput(interest);
        watchAmountInput(poundage);
        Switch poundageSwitch = (Switch) ViewFinder.findViewCached(rootView, R.id.poundage_switch);
        // Showing or hiding container_poundage decides more than layout: submitSettlement reads
        // and checks the poundage field only while that container is visible, and uses 0
        // otherwise.
        poundageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    ViewFinder.findViewCached(rootView, R.id.container_poundage).setVisibility(View.VISIBLE);
                } else {
                    ViewFinder.findViewCached(rootView, R.id.container_poundage).setVisibility(View.GONE);
                }
            }
        });
        // Edit-only controls (switch, save button, picker arrows) are visible only in edit mode,
        // while the fixed poundage label is visible only in view mode.
        ViewFinder.findViewCached(rootView, R.id.poundage_switch).setVisibility(isCreating ? View.VISIBLE : View.GONE);
        ViewFinder.findViewCached(rootView, R.id.save).setVisibility(isCreating ? View.VISIBLE : View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ic_account_arrow).setVisibility(isCreating ? View.VISIBLE : View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ic_date_arrow).setVisibility(isCreating ? View.VISIBLE : View.GONE);
        ViewFinder.findViewCached(rootView, R.id.poundage_money).setVisibility(!isCreating ? View.VISIBLE : View.GONE);
        // One click listener serves three views; onClick tells them apart by id.
        ViewFinder.findViewCached(rootView, R.id.save).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.container_target_account).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.container_date).setOnClickListener(this);
    }

    /**
     * Attaches a watcher that keeps the field to two decimal places and recomputes the received
     * amount after each change.
     */
    private void watchAmountInput(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                Utility2.limitDecimalInput(editText, text, 2);
                // Runs on every change to money, interest or poundage so the received amount stays
                // current; it only recomputes that label.
                updateReceivedAmount();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Computes money plus interest minus poundage and shows it highlighted. An empty field counts
     * as 0, so with money 1000, interest 50 and poundage 5 the label shows 1045; with only money
     * 1000 filled in it shows 1000.
     */
    private void updateReceivedAmount() {
        EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        EditText interest = (EditText) ViewFinder.findViewCached(rootView, R.id.interest);
        EditText poundage = (EditText) ViewFinder.findViewCached(rootView, R.id.poundage);
        TextView leftMoney = (TextView) ViewFinder.findViewCached(rootView, R.id.left_money);
        double dMon = !TextUtils.isEmpty(money.getText().toString()) ? Double.valueOf(money.getText().toString()) : 0;
        double dInt = !TextUtils.isEmpty(interest.getText().toString()) ? Double.valueOf(interest.getText().toString()) : 0;
        double dPun = !TextUtils.isEmpty(poundage.getText().toString()) ? Double.valueOf(poundage.getText().toString()) : 0;
        leftMoney.setText(Utility2.highlightFormatted(this, "到账金额%s元", Utility2.formatDecimal((dMon + dInt) - dPun)));
    }

    /**
     * Creates the picker dialog lazily and shares it with showAccountPicker, so the accounts
     * loaded here are the ones the user later picks from.
     */
    private void loadAccounts(final FundAccount selectedAccount) {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        // The account list loads asynchronously for the current user; on failure the error is
        // logged and a toast is shown instead of filling the dialog.
        addDisposable(DaoManager2.getInstance().getFundAccountService().getFundAccounts(getApplicationContext(), JZApp.loadCurrentUser()).compose(JZApp.<List<FundAccount>>getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> fundAccounts) throws Exception {
                        accountDialog.setFunds(fundAccounts, selectedAccount);
                        // Falls back only when the dialog ended up with no selection. With no
                        // preferred account the first loaded account is chosen, for example the
                        // first of three. With an empty list, or when a preferred account was
                        // given but not selected, null is passed.
                        if (accountDialog.getSelectedFund() == null) {
                            accountDialog.selectFund(selectedAccount == null && fundAccounts.size() > 0 ? fundAccounts.get(0) : null);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load FundAccount failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    /**
     * Runs the total and interest queries together and joins them into one pair, so the fields are
     * filled only after both results are in.
     */
    private void loadStoredAmounts() {
        FixedFinanceProductDao dao = DaoManager2.getInstance().getFixedFinanceProductDao();
        addDisposable(dao.getTotalMoney(this, product).zipWith(dao.getInterestMoney(this, product), new BiFunction<Double, Double, Pair<Double, Double>>() {
            @Override
            public Pair<Double, Double> apply(@NonNull Double aDouble, @NonNull Double aDouble2) throws Exception {
                return Pair.create(aDouble, aDouble2);
            }
        }).compose(JZApp.<Pair<Double, Double>>getSingleTransformer())
                .subscribe(new Consumer<Pair<Double, Double>>() {
                    @Override
                    public void accept(Pair<Double, Double> amounts) throws Exception {
                        EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
                        EditText interest = (EditText) ViewFinder.findViewCached(rootView, R.id.interest);
                        // The money field shows the total minus the interest, so a total of 1050
                        // with 50 interest fills money with 1000 and interest with 50.
                        double dMoney = amounts.first - amounts.second;
                        money.setText(Utility2.formatDecimal(dMoney));
                        interest.setText(Utility2.formatDecimal(amounts.second));
                        // Moves the cursor to the end of the filled interest text.
                        interest.setSelection(interest.length());
                    }
                }));
    }

    /**
     * Sends today through onDateSet so the default goes through the same start-date and future
     * checks as a date the user picks; if the start date is after today, a toast is shown and no
     * end date is set.
     */
    private void initDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    /**
     * Checks run in a fixed order and the first failure shows a toast and stops, so saveSettlement
     * is reached only with a non-empty, non-zero money value and a non-empty interest value.
     */
    private void submitSettlement() {
        String originText = ((EditText) ViewFinder.findViewCached(rootView, R.id.money)).getText().toString();
        double originMoney;
        if (TextUtils.isEmpty(originText)) {
            showToast("结算金额不能为空哦");
            return;
        }
        originMoney = Double.valueOf(originText);
        if (originMoney == 0) {
            showToast("结算金额不能为零哦");
            return;
        }
        String interestText = ((EditText) ViewFinder.findViewCached(rootView, R.id.interest)).getText().toString();
        double interestMoney;
        if (TextUtils.isEmpty(interestText)) {
            showToast("利息收入不能为空哦");
            return;
        }
        interestMoney = Double.valueOf(interestText);
        // Interest is compared with the product's stored money, not with the money field; with a
        // product of 10000, an interest of 10001 is rejected.
        if (interestMoney > product.getMoney()) {
            showToast("利息收入不能超过总金额哦");
            return;
        }
        double poundageMoney = 0;
        // Poundage is read only while its container is visible, as set by the switch; when it is
        // hidden, 0 is saved.
        if (ViewFinder.findViewCached(rootView, R.id.container_poundage).getVisibility() == View.VISIBLE) {
            String poundageText = ((EditText) ViewFinder.findViewCached(rootView, R.id.poundage)).getText().toString();
            if (TextUtils.isEmpty(poundageText)) {
                showToast("手续费不能为空哦");
                return;
            }
            poundageMoney = Double.valueOf(poundageText);
            if (poundageMoney > product.getMoney()) {
                showToast("手续费不能超过总金额哦");
                return;
            }
        }
        saveSettlement(originMoney, interestMoney, poundageMoney);
    }

    /**
     * Logs an analytics event, then asks the DAO to end the product with the three amounts; the
     * product already carries the target fund and end date chosen on screen.
     */
    private void saveSettlement(final double originMoney, final double interestMoney, final double poundageMoney) {
        Analytics.trackEvent(this, "fixed_fin_product_end", "固定收益理财结算");
        addDisposable(DaoManager2.getInstance().getFixedFinanceProductDao().endFixedFINProduct(this, product, originMoney, interestMoney, poundageMoney)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Only a positive count from endFixedFINProduct marks the product ended,
                        // opens the detail screen and posts a ResultText so other screens refresh.
                        // Otherwise the screen stays open with no message.
                        if (integer > 0) {
                            // The product is flagged before it is put into the detail intent, so
                            // the detail screen receives it in its ended state.
                            product.setIsEnd(1);
                            startActivity(FixedFINProductEndDetailActivity.createIntent(asContext(), product));
                            JZApp.getSettings().post(new ResultText(1, product.getProductId()));
                            finish();
                        }
                    }
                }));
    }

    /**
     * Read-only mode: with no charge there is nothing to show, so the screen closes.
     */
    private void showFinishedDetail() {
        if (userCharge == null) {
            finish();
            return;
        }
        final EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        final EditText interest = (EditText) ViewFinder.findViewCached(rootView, R.id.interest);
        final TextView poundageContainer = (TextView) ViewFinder.findViewCached(rootView, R.id.poundage_money);
        TextView accountName = (TextView) ViewFinder.findViewCached(rootView, R.id.account_type_name);
        TextView dateText = (TextView) ViewFinder.findViewCached(rootView, R.id.date);
        // The money, account name, interest and date views get the skin's secondary text color,
        // and the inputs and containers are disabled so nothing can be edited.
        applySecondaryColor(money, accountName, interest, dateText);
        money.setEnabled(false);
        interest.setEnabled(false);
        accountName.setText(product.getETargetFund().getAccountName());
        dateText.setText(Utility2.formatIsoDate(product.getEndDate()));
        ViewFinder.findViewCached(rootView, R.id.container_target_account).setEnabled(false);
        ViewFinder.findViewCached(rootView, R.id.container_date).setEnabled(false);
        ViewFinder.findViewCached(rootView, R.id.save).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.account_type_icon).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ic_account_arrow).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ic_date_arrow).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.poundage_switch).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.poundage_money).setVisibility(View.VISIBLE);
        // If the opened charge belongs to the product's own fund, that fund's id is used for the
        // lookup; otherwise the target fund's id is used.
        String fundId;
        if (userCharge.getFundAccount().getFundId().equals(product.getThisFund().getFundId())) {
            fundId = product.getThisFund().getFundId();
        } else {
            fundId = product.getETargetFund().getFundId();
        }
        // Loads the charges that belong to the same settlement as the opened one; the opened
        // charge fills whichever slot the loaded charges leave empty.
        DaoManager2.getInstance().getFixedFinanceProductDao().loadCharges(this, product, userCharge, fundId)
                .compose(JZApp.<List<UserCharge>>getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        // Spread the related charges and the opened one over the money, interest and poundage fields by bill type
                        double iMoney = 0f;
                        double pMoney = 0f;
                        double fMoney = 0f;
                        // With no related charges, the whole amount of the opened charge goes into
                        // iMoney.
                        if (charges.size() == 0) {
                            iMoney = userCharge.getMoney();
                        } else if (charges.size() == 1) {
                            UserCharge userCharge = charges.get(0);
                            if (isPrincipalBill(userCharge)) {
                                pMoney = userCharge.getMoney();
                                iMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                            } else if (isPoundageBill(userCharge)) {
                                fMoney = userCharge.getMoney();
                                iMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                            } else {
                                iMoney = userCharge.getMoney();
                                if (isPrincipalBill(FixedFINProductEndActivity.this.userCharge)) {
                                    pMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                                } else {
                                    fMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                                }
                            }
                        } else if (charges.size() == 2) {
                            UserCharge userCharge = charges.get(0);
                            UserCharge userCharge2 = charges.get(1);
                            if (isPrincipalBill(userCharge)) {
                                pMoney = userCharge.getMoney();
                                if (isInterestBill(userCharge2)) {
                                    iMoney = userCharge2.getMoney();
                                    fMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                                } else if (isPoundageBill(userCharge2)) {
                                    iMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                                    fMoney = userCharge2.getMoney();
                                }
                            } else if (isInterestBill(userCharge)) {
                                iMoney = userCharge.getMoney();
                                if (isPrincipalBill(userCharge2)) {
                                    pMoney = userCharge2.getMoney();
                                    fMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                                } else if (isPoundageBill(userCharge2)) {
                                    pMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                                    fMoney = userCharge2.getMoney();
                                }
                            } else if (isPoundageBill(userCharge)) {
                                fMoney = userCharge.getMoney();
                                if (isInterestBill(userCharge2)) {
                                    iMoney = userCharge2.getMoney();
                                    pMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                                } else if (isPrincipalBill(userCharge2)) {
                                    pMoney = userCharge2.getMoney();
                                    iMoney = FixedFINProductEndActivity.this.userCharge.getMoney();
                                }
                            }
                        }
                        // iMoney goes to the money field, pMoney to the interest field and fMoney
                        // to the poundage label, all formatted with Utility2.formatDecimal.
                        money.setText(Utility2.formatDecimal(iMoney));
                        interest.setText(Utility2.formatDecimal(pMoney));
                        poundageContainer.setText(Utility2.formatDecimal(fMoney));
                    }
                });
    }

    /**
     * Applies the themed secondary text color to each view it is given.
     */
    private void applySecondaryColor(TextView... views) {
        int textColor = Utility2.getSkinColor(this, R.color.skin_color_text_second);
        for (TextView view : views) {
            view.setTextColor(textColor);
        }
    }

    /**
     * True when the charge's bill id equals "3" or "4"; showFinishedDetail uses it to sort loaded
     * charges into amount slots.
     */
    private boolean isInterestBill(UserCharge userCharge) {
        return userCharge.getBillId().equals("3") || userCharge.getBillId().equals("4");
    }

    /**
     * True when the bill id equals "17" or "18"; checked first in each branch of
     * showFinishedDetail.
     */
    private boolean isPrincipalBill(UserCharge userCharge) {
        return userCharge.getBillId().equals("17") || userCharge.getBillId().equals("18");
    }

    /**
     * True only for bill id "20"; a charge that matches none of the three checks falls through to
     * the default slot in showFinishedDetail.
     */
    private boolean isPoundageBill(UserCharge userCharge) {
        return userCharge.getBillId().equals("20");
    }

    /**
     * Handles the three views registered in initViews; in view mode the containers are disabled
     * and the save button is hidden, so these are reached only while editing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_target_account:
                showAccountPicker();
                break;
            case R.id.save:
                submitSettlement();
                break;
            case R.id.container_date:
                showDatePicker();
                break;
        }
    }

    /**
     * Reuses the dialog created by loadAccounts when it exists, so the list and selection loaded
     * there are the ones shown.
     */
    private void showAccountPicker() {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        accountDialog.show();
    }

    /**
     * Created once and reused, so later opens show the same dialog instance; the picked date comes
     * back through onDateSet.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle("选择日期");
        }
        dateDialog.show();
    }

    /**
     * A null selection is ignored. Otherwise the name and icon are updated and the fund becomes
     * the product's target fund, which saveSettlement then sends to the DAO.
     */
    @Override
    public void onFundSelected(FundAccount fundAccount) {
        if (fundAccount != null) {
            TextView accountName = (TextView) ViewFinder.findViewCached(rootView, R.id.account_type_name);
            accountName.setText(fundAccount.getAccountName());
            JZImageView accountIcon = (JZImageView) ViewFinder.findViewCached(rootView, R.id.account_type_icon);
            accountIcon.setImageState(new JZImageView.ImageStateBuilder().icon(fundAccount.getIcon()).color(fundAccount.getColor()));
            product.setETargetFund(fundAccount);
        }
    }

    /**
     * Builds the chosen day with the time cleared and rejects it if it falls before the product's
     * start date or after today. Picking the day before the start date shows a toast and leaves
     * the previous end date in place.
     */
    @Override
    public void onDateSet(int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        Utility2.clearTime(calendar);
        // Month is zero-based, matching the values initDefaultDate reads from Calendar.
        calendar.set(year, month, dayOfMonth);
        Date earlyDate = product.getStartDate();
        if (calendar.getTime().before(earlyDate)) {
            showToast("结算日期不能早于起息日期");
            return;
        }
        Calendar today = Calendar.getInstance();
        Utility2.clearTime(today);
        if (calendar.getTime().after(today.getTime())) {
            showToast("结算日期不能晚于当前时间");
            return;
        }
        TextView dateText = (TextView) ViewFinder.findViewCached(rootView, R.id.date);
        dateText.setText(Utility2.formatIsoDate(calendar.getTime()));
        // Only a date that passes both checks reaches the label and the product, so the stored end
        // date always lies between the start date and today.
        product.setEndDate(calendar.getTime());
    }

}
