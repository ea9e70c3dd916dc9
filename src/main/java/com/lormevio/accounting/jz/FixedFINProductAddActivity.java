/*
 * Shows a form for adding or editing a fixed-income investment product, and keeps the values being
 * edited in one shared product object that button, dialog and text callbacks update as the user
 * works. The intent extras choose the mode: a product with no fund means editing. Otherwise a new
 * product is built, after first making sure a child fund account exists when a qualifying parent
 * fund is passed. The interest previews are recomputed from the money, rate and term fields on
 * every change. Saving validates the fields, derives the end date and hands the product to a DAO,
 * whose row count decides the success toast, the event-bus post and whether the screen closes.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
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
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.BottomRadioDialog;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FundAccountDao;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static com.lormevio.accounting.adapter.ViewFinder.findViewCached;
import static com.lormevio.accounting.util.Utility2.clearTime;
import static com.lormevio.accounting.util.Utility2.createCornerRoundRect;
import static com.lormevio.accounting.util.Utility2.createSolidRoundRect;
import static com.lormevio.accounting.util.Utility2.createStrokeCornerRect;
import static com.lormevio.accounting.util.Utility2.createStrokeRoundRect;
import static com.lormevio.accounting.util.Utility2.formatDecimal;
import static com.lormevio.accounting.util.Utility2.formatIsoDate;
import static com.lormevio.accounting.util.Utility2.getSkinColor;
import static com.lormevio.accounting.util.Utility2.getStatusBarHeight;
import static com.lormevio.accounting.util.Utility2.highlightFormatted;
import static com.lormevio.accounting.util.Utility2.limitDecimalInput;

/**
 * Acts as the listener for its own clicks, the interest-type dialog, the date picker and the fund
 * picker; each callback writes into product and refreshes the matching view.
 */
public class FixedFINProductAddActivity extends BaseActivity implements View.OnClickListener, BottomRadioDialog.OnItemSelectListener, DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Keys read back by readIntentExtras; newIntent always puts both, and which of them is
     * non-null decides the mode.
     */
    public static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";

    /**
     * Set as view tags on the five inputs so the shared watcher code in watchInput can tell the
     * numeric fields from the two text fields.
     */
    public static final String TAG_NAME = "TAG_NAME";
    public static final String TAG_MONEY = "TAG_MONEY";
    public static final String TAG_RATE = "TAG_RATE";
    public static final String TAG_TIME = "TAG_TIME";
    public static final String TAG_MEMO = "TAG_MEMO";
    /**
     * Request code for the remind page, matched again in onActivityResult.
     */
    public static final int REQUEST_REMIND = 0x11;

    /**
     * First argument to updateTypeButtons: picks which row of year/month/day buttons, and which
     * product field, gets updated.
     */
    public static final int INDEX_RATE = 0;
    public static final int INDEX_TIME = 1;

    private DatePickerDialog datePickerDialog;
    private FundAccountDialog fundPickerDialog;
    private BottomRadioDialog interestTypeDialog;
    private View rootView;
    /**
     * Fund passed by the caller and null in edit mode; through hasParentFund it also decides
     * whether a product list opens after a successful save.
     */
    private FundAccount parentFund;
    /**
     * The single object that every callback edits. Add mode replaces it with a fresh one, and edit
     * mode takes it from the intent.
     */
    private FixedFinanceProduct product;
    /**
     * True only when the intent carries a product and no fund.
     */
    private boolean editMode;
    private FixedFinanceProduct originalProduct; //修改前的对象，用来对比是否有改动的
    /**
     * Charges tied to the product, loaded asynchronously in edit mode; null until the load
     * finishes, and the checks that read it are skipped while it is null.
     */
    private List<UserCharge> charges;

    private EditText nameEdit, moneyEdit, rateEdit, timeEdit, memoEdit;

    /**
     * Either argument may be null. Passing only a product opens the edit form; passing a fund,
     * with or without a product, opens the add form.
     */
    public static Intent newIntent(Context context, FundAccount fundAccount, FixedFinanceProduct financeProduct) {
        Intent intent = new Intent(context, FixedFINProductAddActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
        intent.putExtra(EXTRA_FIN_PRODUCT, financeProduct);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_add);
        // Extras must be read before initViews, which uses editMode for the title and for the
        // delete button's visibility.
        readIntentExtras(getIntent());
        initViews();
        // Add mode: with a qualifying parent fund, the child account is ensured first and
        // initNewProduct runs only after that save succeeds; otherwise the product is built at
        // once.
        if (!editMode) {
            if (hasParentFund(parentFund)) {
                checkFundAccount();
            } else {
                initNewProduct();
            }
        } else {
            // Edit mode: the snapshot is taken before the form is filled so that later edits can
            // be compared against it. Charges load last, so the charge check inside onDateSet,
            // reached while filling, has nothing to test yet.
            backupOriginalProduct();
            fillFormFromProduct();
            loadFundAccounts(product.getTargetFund());
            loadCharges();
        }
        // Any FundAccountSelection posted on the app event bus reloads the account list with that
        // account as the target; it is registered through addDisposable like the other
        // subscriptions.
        addDisposable(JZApp.getEventBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof FundAccountSelection) {
                    loadFundAccounts(((FundAccountSelection) o).account);
                }
            }
        }));
    }

    /**
     * Copies only the fields that modifyProduct compares. The random id just satisfies the
     * constructor, since this copy is only ever read by that comparison.
     */
    private void backupOriginalProduct() {
        //编辑情况下才需要对原始数据进行保存
        originalProduct = new FixedFinanceProduct(UUID.randomUUID().toString());
        originalProduct.setMoney(product.getMoney());
        originalProduct.setStartDate(product.getStartDate());
        originalProduct.setRate(product.getRate());
        originalProduct.setRateType(product.getRateType());
        originalProduct.setTime(product.getTime());
        originalProduct.setTimeType(product.getTimeType());
        originalProduct.setInterestType(product.getInterestType());
    }

    /**
     * Builds a new product with a random id for the current user. Its own fund is set either from
     * parentFund directly, or from the account found by getFundAccountByParentId with parentFund's id.
     * Defaults are applied only once the fund is set.
     */
    private void initNewProduct() {
        //新增
        product = new FixedFinanceProduct(UUID.randomUUID().toString());
        product.setUser(JZApp.loadCurrentUser());
        // Without a qualifying parent, parentFund itself, which may be null, becomes the product's
        // own fund.
        if (!hasParentFund(parentFund)) {
            product.setThisFund(parentFund);
            initDefaults();
        } else {
            // The lookup either yields the child account, which becomes the product's own fund, or
            // yields nothing, which only shows a toast and leaves the form without defaults; an
            // error closes the screen.
            addDisposable(DaoManager2.getInstance().getAccountDao().getFundAccountByParentId(asContext(), JZApp.loadCurrentUser(), parentFund.getFundId())
                    .compose(JZApp.getSingleTransformer())
                    .subscribe(new Consumer<OptionalValue<FundAccount>>() {
                        @Override
                        public void accept(OptionalValue<FundAccount> accountOpt) {
                            if (accountOpt.isPresent()) {
                                product.setThisFund(accountOpt.get());
                                initDefaults();
                            } else {
                                showToastDebounced("读取失败！");
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            showToastDebounced("读取失败");
                            logger.d("getFundAccountByParentId->", throwable);
                            finish();
                        }
                    }));
        }
    }

    @Override
    public boolean isStatusBarTinted() {
        // Tinting applies only above KitKat; when it does, initViews pads the toolbar by the
        // status bar height so the toolbar sits below the bar.
        return super.isStatusBarTinted() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = findViewCached(rootView, R.id.toolbar);
        if (isStatusBarTinted()) {
            toolbar.setPadding(0, getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);
        // Title and delete button depend on editMode, which readIntentExtras has already set.
        setTitle(editMode ? "编辑固收理财" : "添加固收理财");
        bindInputViews();
        findViewCached(rootView, R.id.delete).setVisibility(editMode ? View.VISIBLE : View.GONE);
        Switch remindSwitch = findViewCached(rootView, R.id.remind_switch);
        // Turning the switch on opens the remind page only when there is no reminder yet;
        // otherwise it flips the existing reminder's state between 1 and 0 without leaving the
        // form, and 1 is the state fillFormFromProduct shows as on.
        remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Remind existRemind = product.getRemind();
                if (isChecked) {
                    if (existRemind == null) {
                        openRemindPage();
                    } else {
                        existRemind.setState(1);
                    }
                } else {
                    if (existRemind != null) {
                        existRemind.setState(0);
                    }
                }
            }
        });
        findViewCached(rootView, R.id.rate_year).setOnClickListener(this);
        findViewCached(rootView, R.id.rate_month).setOnClickListener(this);
        findViewCached(rootView, R.id.rate_day).setOnClickListener(this);
        findViewCached(rootView, R.id.time_year).setOnClickListener(this);
        findViewCached(rootView, R.id.time_month).setOnClickListener(this);
        findViewCached(rootView, R.id.time_day).setOnClickListener(this);
        findViewCached(rootView, R.id.delete).setOnClickListener(this);
        findViewCached(rootView, R.id.save).setOnClickListener(this);
        findViewCached(rootView, R.id.container_target_account).setOnClickListener(this);
        findViewCached(rootView, R.id.container_start_date).setOnClickListener(this);
        findViewCached(rootView, R.id.container_interest_type).setOnClickListener(this);
        findViewCached(rootView, R.id.container_remind).setOnClickListener(this);
    }

    /**
     * Runs only after the product's own fund is set. Passing null lets loadFundAccounts preselect
     * the first account as the target, and each init call writes its default into product and
     * draws the matching view.
     */
    private void initDefaults() {
        loadFundAccounts(null);
        initStartDate();
        initRateType();
        initTimeType();
        initInterestType();
    }

    /**
     * The start date defaults to today with the time cleared, matching the midnight values that
     * onDateSet produces.
     */
    private void initStartDate() {
        Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        product.setStartDate(calendar.getTime());
        TextView txtDate = findViewCached(rootView, R.id.date_start);
        txtDate.setText(formatIsoDate(calendar.getTime()));
    }

    private void initRateType() {
        // Code 2 is drawn on the year button, so the rate defaults to annual.
        int defValue = 2;
        product.setRateType(defValue);
        updateTypeButtons(INDEX_RATE, defValue);
    }

    private void initTimeType() {
        // Code 0 is drawn on the day button, so the term defaults to days.
        int defValue = 0;
        product.setTimeType(defValue);
        updateTypeButtons(INDEX_TIME, defValue);
    }

    private void initInterestType() {
        // Going through onItemSelected also sets the label and refreshes the preview; index 0 is
        // the first entry of the interestTypes array.
        int defValue = 0;
        onItemSelected(defValue);
    }

    private void bindInputViews() {
        nameEdit = findViewCached(rootView, R.id.name);
        moneyEdit = findViewCached(rootView, R.id.money);
        rateEdit = findViewCached(rootView, R.id.rate);
        timeEdit = findViewCached(rootView, R.id.time);
        memoEdit = findViewCached(rootView, R.id.memo);
        // The two arrays are paired by position, so each field gets its tag before its watcher is
        // attached and the watcher can read it.
        EditText[] edits = new EditText[]{
                nameEdit, moneyEdit, rateEdit, timeEdit, memoEdit
        };
        String[] tags = new String[]{
                TAG_NAME, TAG_MONEY, TAG_RATE, TAG_TIME, TAG_MEMO
        };
        for (int i = 0; i < tags.length; i++) {
            final EditText editText = edits[i];
            editText.setTag(tags[i]);
            watchInput(editText);
        }
    }

    private void watchInput(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Money, rate and term take the numeric path, with limitDecimalInput given a limit
                // of 2; name and memo take the length path below.
                if (editText.getTag().equals(TAG_MONEY)
                        || editText.getTag().equals(TAG_RATE) || editText.getTag().equals(TAG_TIME)) {
                    limitDecimalInput(editText, s, 2);
                    if (editText.getTag().equals(TAG_RATE)) {
                        // A rate of 100 or more keeps only the text before the edit point.
                        // Example: with "99" shown, typing "0" at start 2 gives "990", which is
                        // cut back to "99". setText re-enters this watcher with the shorter value,
                        // which passes, and the return skips the previews for the rejected text.
                        if (editText.length() > 0 && Double.valueOf(editText.getText().toString()) >= 100) {
                            showToastDebounced("收益率不能超过100%哦");
                            editText.setText(s.subSequence(0, start));
                            editText.setSelection(editText.length());
                            return;
                        }
                    }
                    // Daily interest depends only on money, rate and rate type, so term edits skip
                    // it; the total preview uses all three fields and runs for each of them.
                    if (editText.getTag().equals(TAG_MONEY) || editText.getTag().equals(TAG_RATE)) {
                        updateEverydayInterest();
                    }
                    updateInterestPreview();
                } else {
                    String errorMsg;
                    if (editText.getTag().equals(TAG_NAME)) {
                        errorMsg = "名称";
                    } else {
                        errorMsg = "备注";
                    }
                    // Name and memo are cut to 10 characters. setText re-runs this watcher, but
                    // the cut text is exactly 10 long, so the second pass changes nothing.
                    int maxLen = 10;
                    if (s.length() > maxLen) {
                        showToastDebounced(String.format("%s不能超过%d个字", errorMsg, maxLen));
                        editText.setText(s.subSequence(0, maxLen));
                        editText.setSelection(editText.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void fillFormFromProduct() {
        nameEdit.setText(product.getName());
        moneyEdit.setText(formatDecimal(product.getMoney()));
        // Drives the same callbacks the user would trigger, so labels, product fields and previews
        // stay in step with the loaded product.
        onFundSelected(product.getTargetFund());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(product.getStartDate());
        // Calendar.MONTH is zero-based, which is the form onDateSet expects.
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        // The rate is stored as a fraction and shown as a percent: 0.0365 is shown as 3.65.
        rateEdit.setText(formatDecimal(product.getRate() * 100));
        updateTypeButtons(INDEX_RATE, product.getRateType());
        timeEdit.setText(String.valueOf(product.getTime()));
        updateTypeButtons(INDEX_TIME, product.getTimeType());
        onItemSelected(product.getInterestType());
        // The switch shows on only for a reminder that is present, not marked deleted, and in
        // state 1.
        Remind existRemind = obtainRemind();
        Switch remindSwitch = findViewCached(rootView, R.id.remind_switch);
        TextView txtRemindDate = findViewCached(rootView, R.id.remind_date);
        if (existRemind != null && existRemind.getState() == 1) {
            remindSwitch.setChecked(true, false);
            txtRemindDate.setText(formatIsoDate(existRemind.getStartDate()));
        } else {
            remindSwitch.setChecked(false, false);
            txtRemindDate.setText("");
        }
        memoEdit.setText(product.getMemo());
    }

    /**
     * Drops a reminder marked deleted from the product so the form neither shows nor reuses it,
     * then returns whatever reminder remains, or null.
     */
    private Remind obtainRemind() {
        Remind existRemind = product.getRemind();
        // operation type 2 marks a deleted remind
        if (existRemind != null && existRemind.getOperationType() == 2) {
            product.setRemind(null);
        }
        return product.getRemind();
    }

    /**
     * The result fills charges for saveProduct's balance guard and onDateSet's date check; on
     * failure charges stays null and both checks are skipped.
     */
    private void loadCharges() {
        addDisposable(DaoManager2.getInstance().getFixedFinanceProductDao().getChangedCharges(this, product)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        FixedFINProductAddActivity.this.charges = charges;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取数据失败");
                        logger.d("getFfpChangedCharges->", throwable);
                    }
                }));
    }

    private void loadFundAccounts(final FundAccount targetFund) {
        // The picker is created here when needed because the account list can load before the
        // picker is ever shown.
        if (fundPickerDialog == null) {
            fundPickerDialog = new FundAccountDialog(this, this);
        }
        addDisposable(DaoManager2.getInstance().getAccountDao().loadAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) {
                        fundPickerDialog.setFunds(accounts, targetFund);
                        if (fundPickerDialog.getSelectedFund() == null) {
                            // This fallback applies only when setFunds left nothing selected. With
                            // no target and a non-empty list the first account is chosen; with a
                            // target or an empty list, null is passed. Example: target null and
                            // three accounts selects accounts.get(0).
                            fundPickerDialog.selectFund(targetFund != null || accounts.size() <= 0 ? null : accounts.get(0));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("load FundAccount failed ->", throwable);
                        showToastDebounced("读取数据失败！");
                    }
                }));
    }

    /**
     * Ensures the parent fund has a child account before a new product is built: a missing child
     * is created and saved as new, and an existing one is made visible and saved as an update.
     * Only a positive row count goes on to initNewProduct, which then looks the child up again to
     * use as the product's own fund.
     */
    private void checkFundAccount() {
        final Context context = asContext();
        final User curUser = JZApp.loadCurrentUser();
        final FundAccount fund = parentFund;
        final FundAccountDao accountDao = DaoManager2.getInstance().getAccountDao();
        addDisposable(accountDao.getFundAccountByParentId(context, curUser, fund.getFundId())
                .toObservable()
                .flatMap(new Function<OptionalValue<FundAccount>, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> apply(OptionalValue<FundAccount> accountOpt) {
                        Observable<Integer> result;
                        if (!accountOpt.isPresent()) {
                            final FundAccount account = createFundAccount(fund);
                            result = accountDao.saveFundAccount(context, account, false).toObservable();
                        } else {
                            //更新FundAccount显示状态为可见
                            accountOpt.get().setIsDisplay(1);
                            result = accountDao.saveFundAccount(context, accountOpt.get(), true).toObservable();
                        }
                        return result;
                    }
                })
                .compose(JZApp.getObservableTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) {
                        if (integer > 0) {
                            initNewProduct();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced("读取失败");
                        logger.d("checkNewOrSetThisFund failed->", throwable);
                        // A failed lookup or save closes the screen instead of leaving a form with
                        // no product fund.
                        finish();
                    }
                })
        );
    }

    /**
     * A fund passed together with a product still gives add mode, and the passed product is
     * replaced once initNewProduct runs.
     */
    private void readIntentExtras(Intent intent) {
        parentFund = intent.getParcelableExtra(EXTRA_FUND_ACCOUNT);
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        editMode = (parentFund == null && product != null);
    }

    private boolean hasParentFund(FundAccount fundAccount) {
        // True for a non-null fund whose parent's id is not "17"; this decides both the add path
        // in onCreate and the list screen opened after saving.
        return fundAccount != null && !fundAccount.getParent().getFundId().equals("17");
    }

    /**
     * Builds the child account under the given parent for the current user, with a fixed name,
     * icon and colors, sort order 6, type "0" and visible; the caller saves it.
     */
    private FundAccount createFundAccount(FundAccount parentFund) {
        final FundAccount account = new FundAccount(UUID.randomUUID().toString());
        account.setAccountName("固定收益理财");
        account.setIcon("ft_gushou");
        account.setParent(parentFund);
        account.setUser(JZApp.loadCurrentUser());
        account.setColor("#4ea2ff");
        account.setOrder(6);
        account.setIsDisplay(1);
        account.setStartColor("#4ea2ff");
        account.setEndColor("#84befd");
        account.setType("0");
        return account;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_target_account:
                showFundPicker();
                break;
            case R.id.container_start_date:
                showStartDatePicker();
                break;
            case R.id.container_interest_type:
                showInterestTypePicker();
                break;
            // Rate buttons map year to 2, month to 1 and day to 0, the codes that both preview
            // methods branch on. The daily figure is refreshed too because its divisor depends on
            // the rate period.
            case R.id.rate_year:
                updateTypeButtons(INDEX_RATE, 2);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            case R.id.rate_month:
                updateTypeButtons(INDEX_RATE, 1);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            case R.id.rate_day:
                updateTypeButtons(INDEX_RATE, 0);
                updateEverydayInterest();
                updateInterestPreview();
                break;
            // Term type affects only the total preview, the end date and the reminder date, so the
            // daily figure is left alone.
            case R.id.time_year:
                updateTypeButtons(INDEX_TIME, 2);
                updateInterestPreview();
                break;
            case R.id.time_month:
                updateTypeButtons(INDEX_TIME, 1);
                updateInterestPreview();
                break;
            case R.id.time_day:
                updateTypeButtons(INDEX_TIME, 0);
                updateInterestPreview();
                break;
            case R.id.container_remind:
                openRemindPage();
                break;
            case R.id.save:
                saveProduct();
                break;
            case R.id.delete:
                confirmDelete();
                break;
        }
    }

    /**
     * Checks run in order and only the first failure is shown: empty name, empty or zero money,
     * empty or zero rate, then empty or zero term.
     */
    private void saveProduct() {
        String productName = nameEdit.getText().toString().trim();
        String moneyStr = moneyEdit.getText().toString().trim();
        String rateStr = rateEdit.getText().toString().trim();
        String timeStr = timeEdit.getText().toString().trim();
        String memo = memoEdit.getText().toString().trim();
        if (TextUtils.isEmpty(productName)) {
            showToastDebounced(String.format("%s不能为空哦", "投资名称"));
        } else if (TextUtils.isEmpty(moneyStr)) {
            showToastDebounced(String.format("%s不能为空哦", "投资本金"));
        } else if (Double.valueOf(moneyStr) == 0) {
            showToastDebounced(String.format("%s不能为零哦", "投资本金"));
        } else if (TextUtils.isEmpty(rateStr)) {
            showToastDebounced(String.format("%s不能为空哦", "利率"));
        } else if (Double.valueOf(rateStr) / 100 == 0) {
            showToastDebounced(String.format("%s不能为零哦", "利率"));
        } else if (TextUtils.isEmpty(timeStr)) {
            showToastDebounced(String.format("%s不能为空哦", "期限"));
        } else if (Integer.valueOf(timeStr) == 0) {
            showToastDebounced(String.format("%s不能为零哦", "期限"));
        } else {
            if (editMode) {
                // Edit guard: charges with bill id "15" add to the sum and all others subtract.
                // Example: charges of 200 with id "15" and 500 with another id give -300. A new
                // principal of 250 is then rejected because 300 > 250, while 300 or more passes.
                double sum = 0.0;
                if (charges != null && charges.size() > 0) {
                    for (UserCharge userCharge : charges) {
                        if (userCharge.getBillId().equals("15")) {
                            sum = sum + userCharge.getMoney();
                        } else {
                            sum = sum - userCharge.getMoney();
                        }
                    }
                }
                if (sum < 0 && Math.abs(sum) > Double.valueOf(moneyStr)) {
                    showToastDebounced("修改后会使账户余额为负哦");
                    return;
                }
            }
            // These fields are written only after every check passes, so a rejected save leaves
            // them unchanged. The rate is stored as a fraction, so "3.65" becomes 0.0365.
            product.setName(productName);
            product.setMoney(Double.valueOf(moneyStr));
            product.setRate(Double.valueOf(rateStr) / 100);
            product.setTime(Integer.valueOf(timeStr));
            product.setMemo(memo);
            // The end date must be computed after setTime, because it reads the new term.
            computeEndDate();
            if (!editMode) {
                addProduct();
            } else {
                modifyProduct();
            }
        }
    }

    /**
     * Adds the term to the start date in days for timeType 0, in months for 1, and in years for
     * anything else. Example: a start on day 10 with term 3 and type 1 ends on day 10 three months
     * later. Calendar clamps month arithmetic, so day 31 plus one month lands on the last day of a
     * shorter month.
     */
    private void computeEndDate() {
        if (product.getStartDate() == null) return;
        Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        calendar.setTime(product.getStartDate());
        int delta = product.getTime();
        int timeType = product.getTimeType();
        if (timeType == 0) {
            calendar.add(Calendar.DAY_OF_YEAR, delta);
        } else if (timeType == 1) {
            calendar.add(Calendar.MONTH, delta);
        } else {
            calendar.add(Calendar.YEAR, delta);
        }
        product.setEndDate(calendar.getTime());
    }

    /**
     * scheduleSync runs whatever the row count is; only a positive count shows success and closes
     * the screen, and an error only shows a toast.
     */
    private void addProduct() {
        Analytics.trackEvent(this, "fixed_fin_product_add", "添加固定收益理财");
        addDisposable(DaoManager2.getInstance().getFixedFinanceProductDao().addFixedFINProduct(this, product)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            onSaveSucceeded(0);
                        }
                        JZApp.scheduleSync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("添加失败");
                        logger.d("addFixedFINProduct failed->", throwable);
                    }
                }));
    }

    /**
     * Compares the fields that shape generated records against the snapshot; any difference asks
     * for confirmation, because existing related records will be cleared and regenerated. Changes
     * limited to name, memo, target fund or reminder save directly.
     */
    private void modifyProduct() {
        if (originalProduct.getMoney() != product.getMoney()
                || !originalProduct.getStartDate().equals(product.getStartDate())
                || originalProduct.getRate() != product.getRate()
                || originalProduct.getRateType() != product.getRateType()
                || originalProduct.getTime() != product.getTime()
                || originalProduct.getTimeType() != product.getTimeType()
                || originalProduct.getInterestType() != product.getInterestType()) {
            new CommonAlertDialog(this)
                    .setMessage("修改后已有的相关流水会被抹清后重新计算生成，您确定要修改吗？")
                    .setPositiveButton("确定修改", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doModifyProduct();
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            doModifyProduct();
        }
    }

    private void doModifyProduct() {
        Analytics.trackEvent(this, "fixed_fin_product_modify", "编辑固定收益理财");
        addDisposable(DaoManager2.getInstance().getFixedFinanceProductDao().modifyFixedFINProduct(this, product)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            onSaveSucceeded(1);
                        }
                        JZApp.scheduleSync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("修改失败");
                        logger.d("modifyFixedFINProduct failed->", throwable);
                    }
                }));
    }

    /**
     * Deletion runs only from the positive button, and the delete button itself is visible only in
     * edit mode.
     */
    private void confirmDelete() {
        new CommonAlertDialog(this)
                .setMessage("您确定删除该条数据吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProduct();
                        dismissProgressDialog();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissProgressDialog();
            }
        }).show();
    }

    /**
     * Handles the result like the add and modify saves, passing code 2 so the delete message is
     * shown.
     */
    private void deleteProduct() {
        DaoManager2.getInstance().getFixedFinanceProductDao().deleteFixedFINProduct(this, product)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer rowCount) throws Exception {
                        if (rowCount > 0) {
                            onSaveSucceeded(2);
                        }
                        JZApp.scheduleSync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("删除失败");
                        logger.d("deleteFixedFINProduct failed->", throwable);
                    }
                });
    }

    /**
     * Type 0 means added, 1 modified, and any other value deleted. It picks the toast and travels
     * in the ResultText posted on the event bus with the product id. With a qualifying parent
     * fund, the product list for the product's own fund opens before this screen finishes.
     */
    private void onSaveSucceeded(int type) {
        String tip;
        if (type == 0) {
            tip = "添加成功";
        } else if (type == 1) {
            tip = "修改成功";
        } else {
            tip = "删除成功";
        }
        showToastDebounced(tip);
        ResultText resultText = new ResultText(type, product.getProductId());
        JZApp.getEventBus().post(resultText);
        if (hasParentFund(parentFund)) {
            startActivity(FixedFINProductListActivity.createIntent(this, product.getThisFund().getFundId()));
        }
        finish();
    }

    /**
     * Reuses the product's reminder or builds one with type 6, cycle 7 and the current name text.
     * A missing start date is derived from the term; with no term the page is not opened and a
     * toast asks for one.
     */
    private void openRemindPage() {
        Remind remind = product.getRemind();
        if (remind == null) {
            remind = new Remind(UUID.randomUUID().toString());
            remind.setType(6);
            // Reads the field rather than the product, because the product name is set only on
            // save.
            remind.setName(((EditText) findViewCached(rootView, R.id.name)).getText().toString());
            remind.setCycle(7);
        }
        if (remind.getStartDate() == null) {
            final Date date = computeRemindDate();
            if (date == null) {
                showToastDebounced("添加提醒前请先设置期限");
                return;
            } else {
                remind.setStartDate(date);
            }
        }
        String title = !editMode ? "添加提醒" : "编辑提醒";
        // The remind page's result comes back in onActivityResult under REQUEST_REMIND.
        startActivityForResult(AddRemindActivity.createIntent(this, remind, false, title, -1L, FixedFINProductAddActivity.class.getName()), REQUEST_REMIND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result changes anything: the returned reminder, or null, replaces the
        // product's reminder, and the switch and date label are set to match.
        if (requestCode == REQUEST_REMIND && resultCode == RESULT_OK) {
            Remind remind = data.getParcelableExtra("PARAM_REMIND");
            Switch remindSwitch = findViewCached(rootView, R.id.remind_switch);
            TextView txtRemindDate = findViewCached(rootView, R.id.remind_date);
            if (remind != null) {
                remindSwitch.setChecked(true, false);
                txtRemindDate.setText(formatIsoDate(remind.getStartDate()));
            } else {
                remindSwitch.setChecked(false, false);
                txtRemindDate.setText("");
            }
            product.setRemind(remind);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user turned the switch on and the remind page closed without producing a
        // reminder, the switch is turned back off here. The null check covers the moment before
        // the product exists.
        if (product != null && product.getRemind() == null) {
            Switch remindSwitch = findViewCached(rootView, R.id.remind_switch);
            TextView txtRemindDate = findViewCached(rootView, R.id.remind_date);
            remindSwitch.setChecked(false, false);
            txtRemindDate.setText("");
        }
    }

    /**
     * Daily interest by rate type: a day rate times money, a month rate over 30, a year rate over
     * 365. Example: money 10000 and yearly rate "3.65" give 0.0365 × 10000 / 365 = 1.00. Empty
     * money or rate shows 0.00.
     */
    private void updateEverydayInterest() {
        String moneyStr = moneyEdit.getText().toString();
        String rateStr = rateEdit.getText().toString();
        TextView txtEveryday = findViewCached(rootView, R.id.everyday_interest);
        if (!TextUtils.isEmpty(moneyStr) && !TextUtils.isEmpty(rateStr)) {
            double money = Double.valueOf(moneyStr);
            double rate = Double.valueOf(rateStr) / 100;
            double everydayInterest;
            int rateType = product.getRateType();
            if (rateType == 0) {
                everydayInterest = rate * money;
            } else if (rateType == 1) {
                everydayInterest = rate * money / 30;
            } else {
                everydayInterest = rate * money / 365;
            }
            CharSequence everydayText = highlightFormatted(this, "起息日开始计息，产生日息%s元", formatDecimal(everydayInterest));
            txtEveryday.setText(everydayText);
        } else {
            txtEveryday.setText(String.format("起息日开始计息，产生日息%s元", "0.00"));
        }
    }

    /**
     * Total preview. One-off interest (type 0) converts the term into the rate's period, using 30
     * days a month, 365 days a year and 12 months a year. Type 1 gives the daily amount. Example:
     * money 10000, yearly rate 3.65, term 6 months, type 0 gives 10000 × 0.0365 × 6 / 12 = 182.5.
     * Any empty field clears the text.
     */
    private void updateInterestPreview() {
        String moneyStr = moneyEdit.getText().toString();
        String rateStr = rateEdit.getText().toString();
        String timeStr = timeEdit.getText().toString();
        TextView txtInterest = findViewCached(rootView, R.id.interest);
        if (!TextUtils.isEmpty(moneyStr) && !TextUtils.isEmpty(rateStr) && !TextUtils.isEmpty(timeStr)) {
            double money = Double.valueOf(moneyStr);
            double rate = Double.valueOf(rateStr) / 100;
            int time = Integer.valueOf(timeStr);
            double sum = 0;
            int rateType = product.getRateType();
            int timeType = product.getTimeType();
            int interestType = product.getInterestType();
            if (interestType == 0) {
                //收益类型（一次性，按天）
                if (rateType == 0) {
                    //利率（按天）
                    if (timeType == 0) {
                        //总利息=本金*利率*期限(天）
                        sum = money * rate * time;
                    } else if (timeType == 1) {
                        //总利息=本金*利率*期限（月）*30
                        sum = money * rate * 30 * time;
                    } else if (timeType == 2) {
                        //总利息=本金*利率*期限（年）*365
                        sum = money * rate * 365 * time;
                    }
                } else if (rateType == 1) {
                    //利率（按月）
                    if (timeType == 0) {
                        //总利息=本金*利率*期限(天)/30
                        sum = money * rate * time / 30;
                    } else if (timeType == 1) {
                        //总利息=本金*利率*期限（月）
                        sum = money * rate * time;
                    } else if (timeType == 2) {
                        //总利息=本金*利率*期限（年）*12
                        sum = money * rate * 12 * time;
                    }
                } else {
                    //利率（按年）
                    if (timeType == 0) {
                        //总利息=本金*利率*期限(天)/365
                        sum = money * rate * time / 365;
                    } else if (timeType == 1) {
                        //总利息=本金*利率*期限（月）/12
                        sum = money * rate * time / 12;
                    } else if (timeType == 2) {
                        //总利息=本金*利率*期限（年）
                        sum = money * rate * time;
                    }
                }
            } else if (interestType == 1) {
                // Per-day interest ignores the term and depends only on the rate period.
                if (rateType == 0) {
                    //利率（天）， 日息=本金*日利率
                    sum = money * rate;
                } else if (rateType == 1) {
                    //利率（月）， 日息=本金*月利率/30
                    sum = money * rate / 30;
                } else if (rateType == 2) {
                    //利率（年）， 日息=本金*年利率 / 365
                    sum = money * rate / 365;
                }
            } else {
                if (rateType == 0) {
                    //利率（天）， 月息 = 本金*日利率*30
                    sum = money * rate * 30;
                } else if (rateType == 1) {
                    //利率（月）， 月息=本金*月利率
                    sum = money * rate;
                } else if (rateType == 2) {
                    //利率（年）， 月息=本金*年利率 /12
                    sum = money * rate / 12;
                }
            }
            // Messages exist for types 0 and 1, which are the only values onItemSelected stores.
            String format = "";
            if (interestType == 0) {
                format = "到期利息%s元";
            } else if (interestType == 1) {
                format = "每天该账户将生成%s元的利息流水";
            }
            CharSequence previewText = highlightFormatted(this, format, formatDecimal(sum));
            txtInterest.setText(previewText);
        } else {
            txtInterest.setText("");
        }
    }

    /**
     * Writes the selected type into product before redrawing, so callers need no separate setter.
     * Year is the left segment, month the middle and day the right. The selected segment gets a
     * filled background and white text; the others get an outline and primary text. The
     * backgrounds are rebuilt on each call.
     */
    private void updateTypeButtons(int rateOrTimeIndex, int selIndex) {
        if (rateOrTimeIndex == INDEX_RATE) {
            product.setRateType(selIndex);
        } else if (rateOrTimeIndex == INDEX_TIME) {
            product.setTimeType(selIndex);
        }
        int unSelColor = R.color.skin_color_divider;
        GradientDrawable leftSelBg = createCornerRoundRect(this, R.color.skin_color_text_third, 2, 16);
        GradientDrawable leftUnSelBg = createStrokeCornerRect(this, unSelColor, 2, 1, 16);
        GradientDrawable midSelBg = createSolidRoundRect(this, R.color.skin_color_text_third, 0);
        GradientDrawable midUnSelBg = createStrokeRoundRect(this, unSelColor, 0, 1.0F);
        GradientDrawable rightSelBg = createCornerRoundRect(this, R.color.skin_color_text_third, 2, 17);
        GradientDrawable rightUnSelBg = createStrokeCornerRect(this, unSelColor, 2, 1, 17);
        int textPrimaryColor = getSkinColor(this, R.color.skin_color_text_primary);
        int textInverse = getSkinColor(this, R.color.white);
        if (rateOrTimeIndex == INDEX_RATE) {
            TextView txtYear = findViewCached(rootView, R.id.rate_year);
            TextView txtMonth = findViewCached(rootView, R.id.rate_month);
            TextView txtDay = findViewCached(rootView, R.id.rate_day);
            int rateType = selIndex;
            txtYear.setBackgroundDrawable(rateType == 2 ? leftSelBg : leftUnSelBg);
            txtYear.setTextColor(rateType == 2 ? textInverse : textPrimaryColor);
            txtMonth.setBackgroundDrawable(rateType == 1 ? midSelBg : midUnSelBg);
            txtMonth.setTextColor(rateType == 1 ? textInverse : textPrimaryColor);
            txtDay.setBackgroundDrawable(rateType == 0 ? rightSelBg : rightUnSelBg);
            txtDay.setTextColor(rateType == 0 ? textInverse : textPrimaryColor);
        } else if (rateOrTimeIndex == INDEX_TIME) {
            TextView txtYear = findViewCached(rootView, R.id.time_year);
            TextView txtMonth = findViewCached(rootView, R.id.time_month);
            TextView txtDay = findViewCached(rootView, R.id.time_day);
            int timeType = selIndex;
            txtYear.setBackgroundDrawable(timeType == 2 ? leftSelBg : leftUnSelBg);
            txtYear.setTextColor(timeType == 2 ? textInverse : textPrimaryColor);
            txtMonth.setBackgroundDrawable(timeType == 1 ? midSelBg : midUnSelBg);
            txtMonth.setTextColor(timeType == 1 ? textInverse : textPrimaryColor);
            txtDay.setBackgroundDrawable(timeType == 0 ? rightSelBg : rightUnSelBg);
            txtDay.setTextColor(timeType == 0 ? textInverse : textPrimaryColor);
        }
    }

    /**
     * Rejects dates after today, comparing at midnight so that today itself passes. In edit mode
     * the date also may not fall after the first loaded charge's date. A rejected date leaves both
     * the label and the product unchanged.
     */
    @Override
    public void onDateSet(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        calendar.set(year, month, day);
        Calendar nowCalendar = Calendar.getInstance();
        clearTime(nowCalendar);
        if (calendar.after(nowCalendar)) {
            showToastDebounced("起息日期不能晚于当前时间");
        } else {
            if (editMode && charges != null && charges.size() > 0) {
                UserCharge userCharge = charges.get(0);
                if (calendar.getTime().after(userCharge.getDate())) {
                    showToastDebounced("起息日期不能晚于追加或赎回日期");
                    return;
                }
            }
            TextView txtDate = findViewCached(rootView, R.id.date_start);
            txtDate.setText(formatIsoDate(calendar.getTime()));
            product.setStartDate(calendar.getTime());
        }
    }

    /**
     * Reads the term from the field because the product's term is set only on save. Example: term
     * 3 with type 1 gives the start date plus three months at 20:00:00. An empty or zero term
     * returns null, which openRemindPage reports.
     */
    private Date computeRemindDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(product.getStartDate());
        String timeStr = ((EditText) findViewCached(rootView, R.id.time)).getText().toString();
        int time = Integer.valueOf(TextUtils.isEmpty(timeStr) ? "0" : timeStr);
        int timeType = product.getTimeType();
        if (time == 0) {
            return null;
        } else {
            if (timeType == 0) {
                calendar.add(Calendar.DAY_OF_YEAR, time);
            } else if (timeType == 1) {
                calendar.add(Calendar.MONTH, time);
            } else {
                calendar.add(Calendar.YEAR, time);
            }
            calendar.set(Calendar.HOUR_OF_DAY, 20);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            return calendar.getTime();
        }
    }

    @Override
    public void onFundSelected(FundAccount account) {
        if (account != null) {
            TextView txtTypeName = findViewCached(rootView, R.id.account_type_name);
            JZImageView typeIcon = findViewCached(rootView, R.id.account_type_icon);
            txtTypeName.setText(account.getAccountName());
            typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .imageName(account.getIcon())
                    .imageColor(account.getColor()));
            product.setTargetFund(account);
            product.setETargetFund(account);
        }
    }

    @Override
    public void onItemSelected(int which) {
        //which 0对应一次性收益，1对应按天收益
        int interestType = which == 0 ? 0 : 1;
        String[] types = getResources().getStringArray(R.array.interestTypes);
        TextView txtInterestType = findViewCached(rootView, R.id.interest_type);
        txtInterestType.setText(Arrays.asList(types).get(which));
        product.setInterestType(interestType);
        updateInterestPreview();
    }

    /**
     * Created once and reused, and preset to the product's start date whenever one exists.
     */
    private void showStartDatePicker() {
        if (datePickerDialog == null) {
            datePickerDialog = new DatePickerDialog(this, this);
            datePickerDialog.setTitle("起息日期");
        }
        Date startDate = product.getStartDate();
        if (startDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            datePickerDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
        }
        datePickerDialog.show();
    }

    /**
     * The picker may already exist from loadFundAccounts, which filled its list.
     */
    private void showFundPicker() {
        if (fundPickerDialog == null) {
            fundPickerDialog = new FundAccountDialog(this, this);
        }
        fundPickerDialog.show();
    }

    /**
     * Items are reloaded each time, and the current label text picks the checked row, so the
     * dialog matches what onItemSelected last set.
     */
    private void showInterestTypePicker() {
        if (interestTypeDialog == null) {
            interestTypeDialog = new BottomRadioDialog(this, this);
            interestTypeDialog.setTitleText("派息方式");
        }
        String[] types = getResources().getStringArray(R.array.interestTypes);
        interestTypeDialog.setItems(Arrays.asList(types));
        TextView txtInterestType = findViewCached(rootView, R.id.interest_type);
        String curInterestText = txtInterestType.getText().toString();
        interestTypeDialog.selectByText(curInterestText);
        interestTypeDialog.show();
    }

}
