/*
 * Lets the user add, edit, delete or just view an extra purchase of a fixed-term finance product,
 * stored as a pair of charges: a principal charge on the product's own fund and a paired charge on
 * a chosen target account, both with the same amount, memo and date. onCreate reads the product
 * and an optional charge from the intent, sets up views and a default date, and starts loading the
 * product's changed charges into charges. It then either loads accounts for a new record, loads
 * the paired charge into an editable form, or shows read-only fields when the product has ended.
 * Saving and deleting validate input and, for edits and deletes, run an overdraw check that needs
 * charges to have arrived, then hand both charges to the DAO with an action code.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.FundAccountDialog;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FixedFINProductAdditionActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener,
        FundAccountDialog.FundAccountSelectListener {

    /**
     * Intent extra keys read by readIntent; createIntent fills them.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";
    public static final String EXTRA_USER_CHARGE = "PARAM_USER_CHARGE";

    /**
     * Values for mode: MODE_PRINCIPAL when the charge passed in sits on the product's own fund,
     * MODE_INTEREST otherwise; they decide which of principalCharge and interestCharge came from
     * the intent.
     */
    public static final int MODE_PRINCIPAL = 16;
    public static final int MODE_INTEREST = 17;

    private View rootView;
    private FixedFinanceProduct product;
    /**
     * Account for the paired charge; set only by onFundSelected and written to interestCharge on
     * create and update.
     */
    private FundAccount targetAccount;
    /**
     * Day of the charge with the time cleared; set only when onDateSet accepts a date, and copied
     * onto both charges on save.
     */
    private Date chargeDate;
    // 编辑状态标识
    private boolean isEditMode;
    // 相关操作模式（本金、利息）
    private int mode;
    /**
     * The two halves of one purchase record: in edit mode one comes from the intent and the other
     * from getRelatedCharges, in create mode both are built by createCharges.
     */
    private UserCharge principalCharge;
    private UserCharge interestCharge;
    // 投资产品相关的订单数据
    private List<UserCharge> charges;

    private FundAccountDialog accountDialog;
    private DatePickerDialog dateDialog;

    /**
     * Either extra may be null; a null charge opens the screen in create mode, and a null product
     * makes it close at once.
     */
    public static Intent createIntent(Context context, FixedFinanceProduct product, UserCharge charge) {
        return new Intent(context, FixedFINProductAdditionActivity.class)
                .putExtra(EXTRA_FIN_PRODUCT, product)
                .putExtra(EXTRA_USER_CHARGE, charge);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_addition);
        readIntent(getIntent());
        // readIntent has already called finish() when the product is missing; returning here keeps
        // the rest of setup from using the null product.
        if (product == null) {
            return;
        }
        initViews();
        initDate();
        loadChangedCharges();
        // Three ways in: no charge means create; a charge on a product whose isEnd is 0 means an
        // editable form; any other isEnd value shows the record read-only with save and delete
        // hidden.
        if (!isEditMode) {
            // 新建记录
            loadFundAccounts(product.getTargetFund());
        } else if (product.getIsEnd() == 0) {
            // 编辑记录
            loadExistingCharge();
        } else {
            fillReadOnlyFields();
        }
        // A FundAccountSelection posted on the app-wide settings observable reloads the account
        // list with that account marked as selected.
        addSubscription(JZApp.getSettings().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object object) throws Exception {
                        if (object instanceof FundAccountSelection) {
                            loadFundAccounts(((FundAccountSelection) object).account);
                        }
                    }
                }));
    }


    private void readIntent(Intent intent) {
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        if (product == null) {
            showToastDebounced("数据异常");
            finish();
            return;
        }
        UserCharge charge = intent.getParcelableExtra(EXTRA_USER_CHARGE);
        // 当传递charge参数时说明表示编辑该笔订单
        isEditMode = charge != null;
        if (isEditMode) {
            // isSameFund tells which half was passed in: a charge on the product's own fund is the
            // principal half, any other is the interest half, and the other half is fetched later
            // by getRelatedCharges.
            if (isSameFund(charge)) {
                principalCharge = charge;
                mode = MODE_PRINCIPAL;
            } else {
                interestCharge = charge;
                mode = MODE_INTEREST;
            }
        }
    }

    /**
     * Runs alongside the form loading and only feeds wouldOverdraw; on failure charges stays null,
     * so edits and deletes keep being refused.
     */
    private void loadChangedCharges() {
        addSubscription(DaoManager2.getInstance()
                .getFixedFinanceProductDao()
                .getChangedCharges(this, product)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        FixedFINProductAdditionActivity.this.charges = charges;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取数据失败");
                        logger.d("getFfpChangedCharges->", throwable);
                    }
                }));
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar));
        Utility2.addDecimalInputWatcher((EditText) ViewFinder.findViewCached(rootView, R.id.money));
        // Delete is shown only in edit mode; fillReadOnlyFields hides it again for ended products.
        ViewFinder.findViewCached(rootView, R.id.delete).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        ViewFinder.findViewCached(rootView, R.id.delete).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.save).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.container_target_account).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.container_date).setOnClickListener(this);
    }

    /**
     * Fetches the other half of the record; only when exactly one related charge comes back is it
     * stored, in the slot opposite to mode, and fillFormFields then reads both halves.
     */
    private void loadExistingCharge() {
        UserCharge charge = mode == MODE_PRINCIPAL ? principalCharge : interestCharge;
        DaoManager2.getInstance()
                .getFixedFinanceProductDao()
                .getRelatedCharges(this, charge)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        if (charges.size() == 1) {
                            UserCharge charge = charges.get(0);
                            if (mode == MODE_PRINCIPAL) {
                                interestCharge = charge;
                            } else {
                                principalCharge = charge;
                            }
                        }
                        fillFormFields();
                    }
                });
    }

    /**
     * Read-only view for ended products: disables the amount field and the account and date rows,
     * hides save, delete and the arrows, then fills text once the related charge is known. Amount,
     * date and memo come from principalCharge and the account name from the half opposite to mode.
     */
    private void fillReadOnlyFields() {
        final EditText tvMoney = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        final TextView tvAccountName = (TextView) ViewFinder.findViewCached(rootView, R.id.account_type_name);
        final TextView tvBillDate = (TextView) ViewFinder.findViewCached(rootView, R.id.date);
        final TextView tvMemo = (TextView) ViewFinder.findViewCached(rootView, R.id.memo);

        applyTextColor(tvMoney, tvAccountName, tvBillDate, tvMemo);

        tvMoney.setEnabled(false);
        ViewFinder.findViewCached(rootView, R.id.container_target_account).setEnabled(false);
        ViewFinder.findViewCached(rootView, R.id.container_date).setEnabled(false);
        ViewFinder.findViewCached(rootView, R.id.delete).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.save).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.account_type_icon).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ic_account_arrow).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ic_date_arrow).setVisibility(View.GONE);

        DaoManager2.getInstance()
                .getFixedFinanceProductDao()
                .getRelatedCharges(this, currentCharge())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        if (charges.size() == 1) {
                            UserCharge charge = charges.get(0);
                            if (mode == MODE_PRINCIPAL) {
                                interestCharge = charge;
                            } else {
                                principalCharge = charge;
                            }
                        }
                        tvMoney.setText(Utility2.formatDecimal(principalCharge.getMoney()));
                        if (mode == MODE_PRINCIPAL) {
                            tvAccountName.setText(interestCharge.getFundAccount().getAccountName());
                        } else {
                            tvAccountName.setText(principalCharge.getFundAccount().getAccountName());
                        }
                        tvBillDate.setText(Utility2.formatIsoDate(principalCharge.getDate()));
                        // An empty memo hides the whole memo row instead of showing a blank one.
                        if (TextUtils.isEmpty(principalCharge.getMemo())) {
                            ViewFinder.findViewCached(rootView, R.id.layout_memo).setVisibility(View.GONE);
                        } else {
                            ViewFinder.findViewCached(rootView, R.id.layout_memo).setVisibility(View.VISIBLE);
                            tvMemo.setText(principalCharge.getMemo());
                        }
                    }
                });
    }

    private UserCharge currentCharge() {
        return mode == MODE_PRINCIPAL ? principalCharge : interestCharge;
    }

    private void applyTextColor(TextView... views) {
        int color = Utility2.getSkinColor(this, R.color.skin_color_text_second);
        for (TextView view : views) {
            view.setTextColor(color);
        }
    }

    /**
     * Copies principalCharge's amount and memo into the form, marks the paired charge's account in
     * the account list, and routes its date through onDateSet so the same start-date and today
     * limits apply.
     */
    private void fillFormFields() {
        ((EditText) ViewFinder.findViewCached(rootView, R.id.money)).setText(Utility2.formatDecimal(principalCharge.getMoney()));
        ((EditText) ViewFinder.findViewCached(rootView, R.id.memo)).setText(principalCharge.getMemo());
        loadFundAccounts(interestCharge.getFundAccount());
        Calendar date = Calendar.getInstance();
        date.setTime(principalCharge.getDate());
        onDateSet(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 检查当前操作有没有会有导致账户余额为负的情况发生
     */
    private boolean wouldOverdraw(boolean isDeleted) {
        // Sums the product's charges around principalCharge's date: deposit is the balance up to
        // and including that date, bill id "15" adding and every other bill id subtracting; cash
        // is what other bill ids take out from that date until the next later "15" charge, or to
        // the end when there is none.
        UserCharge cashCharge = null;
        double deposit = 0.0D;
        double cash = 0.0D;
        // When editing, the record's own principal charge is taken out of the list so its old
        // amount is not counted next to the new one.
        if (isEditMode && charges.contains(principalCharge)) {
            charges.remove(principalCharge);
        }
        for (UserCharge charge : charges) {
            // The first "15" charge in list order dated after principalCharge marks where the cash
            // window ends.
            if (charge.getDate().after(principalCharge.getDate()) && charge.getBillId().equals("15")) {
                cashCharge = charge;
                break;
            }
        }
        for (UserCharge charge : charges) {
            if (!charge.getDate().after(principalCharge.getDate())) {
                deposit = (charge.getBillId().equals("15") ? deposit + charge.getMoney() : deposit - charge.getMoney());
            }
            if (cashCharge != null) {
                if (!charge.getDate().before(principalCharge.getDate()) &&
                        charge.getDate().before(cashCharge.getDate()) &&
                        !charge.getBillId().equals("15")) {
                    cash += charge.getMoney();
                }
            } else if (!charge.getDate().before(principalCharge.getDate()) && !charge.getBillId().equals("15")) {
                cash += charge.getMoney();
            }
        }
        // A negative total means overdraw. Delete leaves out the record's amount: product money
        // 1000, deposit 100 and cash 1500 give -400, so the delete is refused; an edit adds the
        // typed amount, so 500 gives 100 and passes, and an empty field counts as 0.
        return (isDeleted ? product.getMoney() + deposit - cash : (!TextUtils.isEmpty(((EditText) ViewFinder.findViewCached(rootView, R.id.money)).getText()) ?
                Double.valueOf(((EditText) ViewFinder.findViewCached(rootView, R.id.money)).getText().toString()) : 0.0D) + product.getMoney() + deposit - cash) < 0.0D;
    }

    private void deleteCharge() {
        // charges is filled asynchronously, so a delete before it arrives is refused instead of
        // checking against a null list.
        if (charges == null) {
            showToastDebounced("数据加载中，请稍后再试");
        } else if (wouldOverdraw(true)) {
            showToastDebounced("删除后会使账户余额为负哦");
        } else {
            saveToDatabase(2);
        }
    }

    /**
     * Checks run in order: empty amount, zero amount, data not yet loaded (edit only), overdraw
     * (edit only); only then is the memo read and the record created or updated, so new records
     * skip the overdraw check.
     */
    private void saveCharge() {
        String money = ((EditText) ViewFinder.findViewCached(rootView, R.id.money)).getText().toString();
        if (TextUtils.isEmpty(money)) {
            showToastDebounced("追购金额不能为空哦");
            return;
        }
        double amount = Double.valueOf(money);
        if (amount == 0.0D) {
            showToastDebounced("追购金额不能为零哦");
            return;
        }
        if (isEditMode && charges == null) {
            showToastDebounced("数据加载中，请稍后再试");
            return;
        }
        if (isEditMode && wouldOverdraw(false)) {
            showToastDebounced("修改后会使账户余额为负哦");
            return;
        }
        String memo = ((EditText) ViewFinder.findViewCached(rootView, R.id.memo)).getText().toString();
        if (!isEditMode) {
            createCharges(amount, memo);
        } else {
            updateCharges(amount, memo);
        }
    }

    private void createCharges(double amount, String memo) {
        // Both halves share one random UUID prefix with "_15" or "_16" appended, e.g. "<uuid>_15"
        // and "<uuid>_16", so the two ids differ only in the suffix.
        String keyPrefix = UUID.randomUUID().toString();
        principalCharge = buildCharge(keyPrefix.concat("_").concat("15"), amount, product.getThisFund(), memo);
        interestCharge = buildCharge(keyPrefix.concat("_").concat("16"), amount, targetAccount, memo);
        saveToDatabase(0);
    }

    /**
     * Edits the loaded halves in place: both get the new amount, memo and chargeDate, and only the
     * paired half takes the selected account while the principal half keeps its fund.
     */
    private void updateCharges(double amount, String memo) {
        principalCharge.setMoney(amount);
        principalCharge.setMemo(memo);
        principalCharge.setDate(chargeDate);
        interestCharge.setMoney(amount);
        interestCharge.setMemo(memo);
        interestCharge.setDate(chargeDate);
        interestCharge.setFundAccount(targetAccount);
        saveToDatabase(1);
    }

    // action: 0 追加, 1 修改, 2 删除
    private void saveToDatabase(final int action) {
        // Sends both halves and the action code to addModifyDelete; a positive count posts
        // ResultText(1, productId) on the settings observable and closes the screen, a zero count
        // leaves it open, and a sync is scheduled either way. Errors only show a toast named after
        // the action.
        addSubscription(DaoManager2.getInstance()
                .getFixedFinanceProductDao()
                .addModifyDelete(this, product, principalCharge, interestCharge, action)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            JZApp.getSettings().post(new ResultText(1, product.getProductId()));
                            finish();
                        }
                        JZApp.scheduleSync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        showToastDebounced(action == 0 ? "追加失败" :
                                action == 1 ? "修改失败" : "删除失败");
                        logger.d("addModifyDelete failed->", throwable);
                    }
                }));
    }

    /**
     * Builds an unsaved charge for the given bill id, dated with whatever onDateSet last accepted.
     */
    private UserCharge buildCharge(String billId, double amount, FundAccount fundAccount, String memo) {
        UserCharge charge = new UserCharge(billId);
        charge.setMoney(amount);
        charge.setFundAccount(fundAccount);
        charge.setMemo(memo);
        charge.setDate(chargeDate);
        return charge;
    }

    /**
     * 判断该流水是否属于理财产品自身的账户
     */
    private boolean isSameFund(UserCharge charge) {
        // Compares fund ids rather than the FundAccount objects themselves.
        return charge.getFundAccount().getFundId().equals(product.getThisFund().getFundId());
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from the four views wired in initViews; other ids fall through.
        switch (v.getId()) {
            case R.id.delete:
                showDeleteConfirm();
                break;
            case R.id.save:
                saveCharge();
                break;
            case R.id.container_target_account:
                showAccountPicker();
                break;
            case R.id.container_date:
                showDatePicker();
                break;
        }
    }

    private void showDeleteConfirm() {
        new CommonAlertDialog(this)
                .setMessage("您确定要删除该条追加购买记录吗")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteCharge runs its own checks, and the dialog is dismissed whether or
                        // not the delete goes ahead.
                        deleteCharge();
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
     * Creates the account dialog on first use and fills it with the current user's fund accounts,
     * marking selectedAccount; the dialog is shown only by showAccountPicker.
     */
    private void loadFundAccounts(final FundAccount selectedAccount) {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        addSubscription(DaoManager2.getInstance()
                .getAccountDao()
                .getUserFundAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> accounts) {
                        accountDialog.setFunds(accounts, selectedAccount);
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
     * Defaults the date to today, or to the product's start date when that is not before today,
     * and sends it through onDateSet so the date text and chargeDate are set by the same checks.
     */
    private void initDate() {
        Calendar ct = Calendar.getInstance();
        Utility2.clearTime(ct);
        Date startDate = product.getStartDate();
        if (startDate.before(ct.getTime())) {
            onDateSet(ct.get(Calendar.YEAR), ct.get(Calendar.MONTH), ct.get(Calendar.DAY_OF_MONTH));
        } else {
            ct.setTime(startDate);
            onDateSet(ct.get(Calendar.YEAR), ct.get(Calendar.MONTH), ct.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * Shares the lazily created dialog with loadFundAccounts, so whichever runs first builds it.
     */
    private void showAccountPicker() {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        accountDialog.show();
    }

    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle("选择日期");
        }
        // Opens at the current chargeDate; Calendar months are zero-based and passed through
        // unchanged, as onDateSet hands them straight to Calendar.set.
        Calendar date = Calendar.getInstance();
        date.setTime(chargeDate);
        dateDialog.setDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), true);
        dateDialog.show();
    }

    @Override
    public void onFundSelected(FundAccount fundAccount) {
        // A null selection is ignored and the previous account stays.
        if (fundAccount != null) {
            ((TextView) ViewFinder.findViewCached(rootView, R.id.account_type_name)).setText(fundAccount.getAccountName());
            ((JZImageView) ViewFinder.findViewCached(rootView, R.id.account_type_icon)).setImageState(new JZImageView.ImageStateBuilder()
                    .setIcon(fundAccount.getIcon())
                    .setColor(fundAccount.getColor()));
            targetAccount = fundAccount;
        }
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        // Builds the picked day at midnight and accepts it only between the product start date and
        // today inclusive; a day before the start or after today shows a toast and leaves
        // chargeDate and the date text unchanged.
        Calendar chargeDate = Calendar.getInstance();
        Utility2.clearTime(chargeDate);
        chargeDate.set(year, month, day);
        Date startDate = product.getStartDate();
        if (chargeDate.getTime().before(startDate)) {
            showToastDebounced("追购起息日不能早于起息日期");
        } else {
            Calendar today = Calendar.getInstance();
            Utility2.clearTime(today);
            if (chargeDate.getTime().after(today.getTime())) {
                showToastDebounced("追购起息日不能晚于当前时间");
            } else {
                ((TextView) ViewFinder.findViewCached(rootView, R.id.date)).setText(Utility2.formatIsoDate(chargeDate.getTime()));
                // The local chargeDate shadows the field; the field is written only here, after
                // both checks pass.
                this.chargeDate = chargeDate.getTime();
            }
        }
    }
}
