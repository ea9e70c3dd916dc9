/*
 * Records, edits, shows or deletes a partial redemption of a fixed-income product, stored as up to
 * three linked charges: a payout from the product's own fund, a matching charge on a chosen target
 * account, and an optional fee from the product's fund. onCreate reads the intent, builds the
 * form, sets a default date and starts async loads. Existing records are filled from
 * getRedeemCharges, as an editable form while the product runs or a read-only one once it has
 * ended. Saving checks the amount against a balance rebuilt from the product's changed charges,
 * then either offers settlement or writes through saveRedeemCharges.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own click, date and account-selection listener, so buttons and both pickers report
 * back into this instance's fields.
 */
public class FixedFINProductRedeemActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, FundAccountDialog.FundAccountSelectListener {

    /**
     * Key for the required product parcel; readIntentExtras shows a toast and finishes the page
     * when it is absent.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";

    /**
     * Key for the optional charge parcel; when present the page edits or shows that redemption
     * instead of creating a new one.
     */
    public static final String EXTRA_USER_CHARGE = "PARAM_USER_CHARGE";

    private View rootView;

    /**
     * True when the intent carried a charge; it picks the load path in onCreate, shows the delete
     * button, and makes saving update instead of create.
     */
    private boolean isExistingRecord;

    private FixedFinanceProduct product;

    /**
     * Every changed charge of the product, filled asynchronously by loadChangedCharges and read by
     * saveRedemption to rebuild the available balance; saveRedemption also removes the edited
     * record's own principal and fee from it.
     */
    private List<UserCharge> charges;

    // 赎回信息
    private UserCharge principalCharge, targetCharge, feeCharge;

    // 打开此页面的原因
    private int chargeMode;

    /**
     * Records which of the three charges the intent carried; currentCharge maps each value to its
     * field, and assignCharges uses it to decide which fields the related charges fill. A new
     * record leaves chargeMode at 0, matching none of them.
     */
    public static final int MODE_PRINCIPAL = 16;
    public static final int MODE_TARGET = 17;
    public static final int MODE_FEE = 18;

    /**
     * Account that receives the redeemed principal; only onFundSelected assigns it.
     */
    private FundAccount targetAccount;

    /**
     * Chosen redemption day with the time cleared, set by onDateSet after validation or by
     * initDefaultDate, and stamped onto every charge built or updated.
     */
    private Date redeemDate;

    private DatePickerDialog datePicker;

    /**
     * Created lazily and shared by loadFundAccounts and showAccountPicker, so the list loaded into
     * it is the list shown.
     */
    private FundAccountDialog accountDialog;

    /**
     * Pass a null charge to open the form for a new redemption.
     */
    public static Intent createIntent(Context context, FixedFinanceProduct product, UserCharge charge) {
        Intent out = new Intent(context, FixedFINProductRedeemActivity.class);
        out.putExtra(EXTRA_FIN_PRODUCT, product);
        out.putExtra(EXTRA_USER_CHARGE, charge);
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_redeem);
        // 初始化数据
        readIntentExtras(getIntent());
        // Must follow readIntentExtras, because the delete button's visibility reads
        // isExistingRecord.
        initViews();
        // Needs rootView from initViews for the date label, and gives redeemDate a value before
        // any save builds charges.
        initDefaultDate();
        // 查询定期产品的变动记录
        loadChangedCharges();
        // A new record preselects the product's target fund; an editable existing record instead
        // preselects the target charge's account inside fillForm.
        if (!isExistingRecord) {
            loadFundAccounts(product.getTargetFund());
        } else {
            if (product.getIsEnd() == 0) {
                // 定期产品未结束,允许编辑
                loadExistingCharges();
            } else {
                // 定期产品已结束，展示只读表单
                showReadOnlyForm();
            }
        }
        // 监听定期产品及账户的变动
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // A ResultText carries a product id in message; the product is re-read and this
                // page closes if it is now marked ended.
                if (o instanceof ResultText) {
                    ResultText source = (ResultText) o;
                    DaoManager2.getInstance().getFixedFinanceProductDao()
                            // 查询定期产品是否结束
                            .getFixedFinanceProduct(FixedFINProductRedeemActivity.this.asContext(), source.message)
                            .compose(JZApp.getSingleTransformer())
                            .subscribe(new Consumer<OptionalValue<FixedFinanceProduct>>() {
                                @Override
                                public void accept(OptionalValue<FixedFinanceProduct> result) throws Exception {
                                    // An absent product is treated like a running one, so the page
                                    // stays open.
                                    FixedFinanceProduct currentProduct = null;
                                    if (result.isPresent()) {
                                        currentProduct = result.get();
                                    }
                                    // 判断定期产品是否结束, 若结束则关闭当前页面
                                    if (currentProduct != null && currentProduct.getIsEnd() == 1) {
                                        finish();
                                    }
                                }
                            });
                } else if (o instanceof FundAccountSelection) {
                    // An account selection event reloads the account list with that account as the
                    // default.
                    FundAccountSelection source = (FundAccountSelection) o;
                    FixedFINProductRedeemActivity.this.loadFundAccounts(source.account);
                }
            }
        }));
    }

    private void readIntentExtras(Intent intent) {
        // 得到投资信息
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        if (product == null) {
            showToastDebounced("数据异常");
            // 基金产品不存在, 关闭当前页面
            finish();
        } else {
            UserCharge charge = intent.getParcelableExtra(EXTRA_USER_CHARGE);
            // 如果是编辑, 则intent有收支记录
            isExistingRecord = charge != null;
            // A charge on the product's own fund is either the fee (bill id "20") or the principal
            // payout; a charge on any other fund is taken as the target-account side.
            if (isExistingRecord) {
                if (isThisFundCharge(charge)) {
                    if (isFeeCharge(charge)) {
                        // 手续费
                        feeCharge = charge;
                        chargeMode = MODE_FEE;
                    } else {
                        // 在此基金下的返款
                        principalCharge = charge;
                        chargeMode = MODE_PRINCIPAL;
                    }
                } else {
                    targetCharge = charge;
                    chargeMode = MODE_TARGET;
                }
            }
        }
    }

    private void loadChangedCharges() {
        // Nothing waits for this query, so charges is only available once it completes; on failure
        // the field keeps its previous value.
        addDisposable(DaoManager2.getInstance().getFixedFinanceProductDao()
                // 查询定期产品的变动记录
                .getFfpChangedCharges(this, product)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> result) throws Exception {
                        charges = result;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        showToastDebounced("读取数据失败");
                        logger.d("getFfpChangedCharges->", e);
                    }
                }));
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar));
        // 赎回金额
        EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        // 手续费
        EditText poundage = (EditText) ViewFinder.findViewCached(rootView, R.id.poundage);
        // Both amount fields share one watcher that limits the input and refreshes the
        // deducted-total label.
        watchMoneyInput(money);
        watchMoneyInput(poundage);
        Switch switchView = (Switch) ViewFinder.findViewCached(rootView, R.id.poundage_switch);
        // 手续费
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ViewFinder.findViewCached(rootView, R.id.container_poundage).setVisibility(View.VISIBLE);
                } else {
                    ViewFinder.findViewCached(rootView, R.id.container_poundage).setVisibility(View.GONE);
                }
            }
        });
        // 删除记录按钮
        ViewFinder.findViewCached(rootView, R.id.delete).setVisibility(isExistingRecord ? View.VISIBLE : View.GONE);
        // Delete, save, account row and date row all route through onClick.
        ViewFinder.findViewCached(rootView, R.id.delete).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.save).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.container_target_account).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.container_date).setOnClickListener(this);
    }

    // 表单可编辑，查询两笔关联的交易
    private void loadExistingCharges() {
        // fillForm needs principalCharge and targetCharge, which assignCharges sets from the query
        // result, so the two calls run in this order.
        addDisposable(DaoManager2.getInstance()
                .getFixedFinanceProductDao()
                // 查询返款跟手续费收支
                .getRedeemCharges(this, currentCharge())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> result) throws Exception {
                        assignCharges(result);
                        fillForm();
                    }
                }));
    }

    /**
     * The list holds the charges linked to the opened one, whose own field is already set. One
     * entry means no fee, and which field it fills depends on the side that was opened; otherwise
     * the first two entries are told apart by bill id.
     */
    private void assignCharges(List<UserCharge> charges) {
        // Example: opened from the target account with one linked charge, that charge becomes
        // principalCharge and feeCharge stays null.
        if (charges.size() == 1) {
            if (chargeMode == MODE_TARGET) {
                // 在目标账户查看的信息
                principalCharge = charges.get(0);
            } else {
                // 在基金账户查看的信息
                targetCharge = charges.get(0);
            }
        } else {
            // 有两笔交易
            UserCharge charge_1 = charges.get(0);
            UserCharge charge_2 = charges.get(1);
            // 区分交易的种类
            if (chargeMode == MODE_FEE) {
                // Opened from the fee, the remaining pair is the target ("15") and the principal,
                // so a "15" first entry puts the principal second.
                if (charge_1.getBillId().equals("15")) {
                    // 赎回本金-目标账户
                    targetCharge = charge_1;
                    principalCharge = charge_2;
                } else {
                    principalCharge = charge_1;
                    targetCharge = charge_2;
                }
            } else if (chargeMode == MODE_PRINCIPAL) {
                // Opened from the principal, the remaining pair is the fee ("20") and the target.
                if (charge_1.getBillId().equals("20")) {
                    feeCharge = charge_1;
                    targetCharge = charge_2;
                } else {
                    targetCharge = charge_1;
                    feeCharge = charge_2;
                }
            } else {
                // 在目标账户查看 MODE_TARGET
                if (charge_1.getBillId().equals("20")) {
                    feeCharge = charge_1;
                    // 赎回本金
                    principalCharge = charge_2;
                } else {
                    principalCharge = charge_1;
                    feeCharge = charge_2;
                }
            }
        }
    }

    // 表单作为提示
    private void showReadOnlyForm() {
        EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        TextView in = (TextView) ViewFinder.findViewCached(rootView, R.id.account_type_name);
        TextView date = (TextView) ViewFinder.findViewCached(rootView, R.id.date);
        TextView memo = (TextView) ViewFinder.findViewCached(rootView, R.id.memo);
        // Greys the fields with the skin's secondary text colour to mark them as display-only.
        setTextColorSecondary(money, in, date, memo);
        money.setEnabled(false);
        in.setEnabled(false);
        ViewFinder.findViewCached(rootView, R.id.container_target_account).setEnabled(false);
        ViewFinder.findViewCached(rootView, R.id.container_date).setEnabled(false);
        ViewFinder.findViewCached(rootView, R.id.delete).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.save).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.container_poundage).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.account_type_icon).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ic_account_arrow).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.ic_date_arrow).setVisibility(View.GONE);
        ViewFinder.findViewCached(rootView, R.id.poundage_switch).setVisibility(View.GONE);
        // The fee appears as plain text in poundage_money; its row, poundage_container, is shown
        // below only when a fee charge exists.
        ViewFinder.findViewCached(rootView, R.id.poundage_money).setVisibility(View.VISIBLE);
        // Same query as loadExistingCharges, but results only go to text views; the save and
        // delete buttons are hidden, so this mode cannot write.
        addDisposable(DaoManager2.getInstance()
                .getFixedFinanceProductDao()
                // 查询返款和手续费的两笔交易
                .getRedeemCharges(this, currentCharge())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> result) throws Exception {
                        assignCharges(result);
                        // Amount, date and memo come from the principal payout; the account name
                        // comes from the target side.
                        money.setText(Utility2.formatDecimal(principalCharge.getMoney()));
                        // 转到目标账户
                        in.setText(targetCharge.getFundAccount().getAccountName());
                        if (feeCharge == null) {
                            ViewFinder.findViewCached(rootView, R.id.poundage_container).setVisibility(View.GONE);
                        } else {
                            ViewFinder.findViewCached(rootView, R.id.poundage_container).setVisibility(View.VISIBLE);
                            TextView poundageMoney = (TextView) ViewFinder.findViewCached(rootView, R.id.poundage_money);
                            poundageMoney.setText(Utility2.formatDecimal(feeCharge.getMoney()));
                        }
                        // 交易日期
                        date.setText(Utility2.formatIsoDate(principalCharge.getDate()));
                        if (TextUtils.isEmpty(principalCharge.getMemo())) {
                            ViewFinder.findViewCached(rootView, R.id.layout_memo).setVisibility(View.GONE);
                        } else {
                            // 备注
                            ViewFinder.findViewCached(rootView, R.id.layout_memo).setVisibility(View.VISIBLE);
                            memo.setText(principalCharge.getMemo());
                        }
                    }
                }));
    }

    /**
     * Returns the field the intent's charge went into, so getRedeemCharges is queried with the
     * opened charge; for a new record chargeMode is 0 and this yields feeCharge.
     */
    private UserCharge currentCharge() {
        return chargeMode == MODE_PRINCIPAL ? principalCharge : chargeMode == MODE_TARGET ? targetCharge : feeCharge;
    }

    private void setTextColorSecondary(TextView... widgets) {
        int color = Utility2.getSkinColor(this, R.color.skin_color_text_second);
        for (TextView widget : widgets) {
            widget.setTextColor(color);
        }
    }

    // 表单可编辑，以交易第一条记录（赎回本金）作为表单
    private void fillForm() {
        EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        // Setting the text fires the money watcher, so the deducted-total label updates as well.
        money.setText(Utility2.formatDecimal(principalCharge.getMoney()));
        // 光标设置到末尾
        money.setSelection(money.length());
        // 是否有手续费
        Switch poundageSwitch = (Switch) ViewFinder.findViewCached(rootView, R.id.poundage_switch);
        if (feeCharge != null) {
            // Checking the switch also fires its listener, which sets the same container
            // visibility.
            poundageSwitch.setChecked(true);
            ViewFinder.findViewCached(rootView, R.id.container_poundage).setVisibility(View.VISIBLE);
            EditText poundage = (EditText) ViewFinder.findViewCached(rootView, R.id.poundage);
            poundage.setText(Utility2.formatDecimal(feeCharge.getMoney()));
            TextView leftMoney = (TextView) ViewFinder.findViewCached(rootView, R.id.left_money);
        } else {
            poundageSwitch.setChecked(false);
            ViewFinder.findViewCached(rootView, R.id.container_poundage).setVisibility(View.GONE);
        }
        EditText memo = (EditText) ViewFinder.findViewCached(rootView, R.id.memo);
        memo.setText(principalCharge.getMemo());
        // 账户
        loadFundAccounts(targetCharge.getFundAccount());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(principalCharge.getDate());
        // Going through onDateSet validates the stored date like a picked one; a stored day before
        // the start date or after today leaves redeemDate at the default from initDefaultDate.
        onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    }

    private void watchMoneyInput(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hands the text to Utility2.limitDecimalInput with a limit of 2, then recomputes
                // the total.
                Utility2.limitDecimalInput(editText, s, 2);
                updateLeftMoney();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void updateLeftMoney() {
        EditText money = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        EditText poundage = (EditText) ViewFinder.findViewCached(rootView, R.id.poundage);
        TextView leftMoney = (TextView) ViewFinder.findViewCached(rootView, R.id.left_money);
        // Empty fields count as 0; for example 1000 and 5.5 put formatDecimal(1005.5) into the
        // label.
        double moneyValue = !TextUtils.isEmpty(money.getText().toString()) ? Double.valueOf(money.getText().toString()) : 0;
        double poundageValue = !TextUtils.isEmpty(poundage.getText().toString()) ? Double.valueOf(poundage.getText().toString()) : 0;
        String formatMoney = Utility2.formatDecimal(moneyValue + poundageValue);
        CharSequence leftMoneyArgs = Utility2.highlightFormatted(this, "实际扣款%s元", formatMoney);
        leftMoney.setText(leftMoneyArgs);
    }

    /**
     * Creates the shared dialog on first use, then loads the current user's accounts into it with
     * defaultFund preselected; on error the dialog keeps whatever list it had.
     */
    private void loadFundAccounts(final FundAccount defaultFund) {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        addDisposable(DaoManager2.getInstance()
                .getAccountDao()
                .getUserFundAccounts(getApplicationContext(), JZApp.loadCurrentUser())
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> result) throws Exception {
                        accountDialog.setFunds(result, defaultFund);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load FundAccount failed ->", throwable);
                        showToastDebounced("读取数据失败！");
                    }
                }));
    }

    /**
     * Defaults to today when the start date is already past. Otherwise it uses the start date,
     * which is kept even when onDateSet rejects it for lying after today.
     */
    private void initDefaultDate() {
        Calendar calendar = Calendar.getInstance();
        // With the time cleared, a start date at today's midnight is not before today and takes
        // the else branch.
        Utility2.clearTime(calendar);
        Date existingRecordDate = product.getStartDate();
        // 当天
        if (existingRecordDate.before(calendar.getTime())) {
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        } else {
            // 起息日
            calendar.setTime(existingRecordDate);
            onDateSet(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            // redeemDate is still null here only when onDateSet rejected the start date.
            if (redeemDate == null) {
                redeemDate = existingRecordDate;
                ((TextView) ViewFinder.findViewCached(rootView, R.id.date)).setText(Utility2.formatIsoDate(existingRecordDate));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.container_date:
                showDatePicker();
                break;
            case R.id.container_target_account:
                showAccountPicker();
                break;
            case R.id.save:
                saveRedemption();
                break;
            case R.id.delete:
                confirmDelete();
                break;
        }
    }

    /**
     * Deleting submits mode 2 with the charges as loaded, without the amount checks saveRedemption
     * applies.
     */
    private void confirmDelete() {
        CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setMessage("您确定要删除该条赎回记录吗").setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitRedemption(2);
                dialog.dismiss();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void saveRedemption() {
        EditText moneyText = (EditText) ViewFinder.findViewCached(rootView, R.id.money);
        String money = moneyText.getText().toString();
        if (TextUtils.isEmpty(money)) {
            // 没有输入本金, 取消保存
            showToastDebounced("赎回金额不能为空哦");
            return;
        }
        double principal = Double.valueOf(money);
        // An exact zero is refused; any other parsed value goes on to the balance checks.
        if (principal == 0.0) {
            showToastDebounced("赎回金额不能为零哦");
            return;
        }
        // 截至赎回日期的本金
        double e1 = 0.0 + product.getMoney();
        // 计入全部变动后的本金
        double e2 = product.getMoney() + 0.0;
        // Removing the edited redemption's principal and fee means an edit is checked against the
        // balance without its old amounts.
        if (isExistingRecord) {
            if (charges.contains(principalCharge)) {
                charges.remove(principalCharge);
            }
            if (charges.contains(feeCharge)) {
                charges.remove(feeCharge);
            }
        }
        // Charges with bill id "15" raise the balance and all others lower it; only those dated on
        // or before redeemDate also change e1. Example: product money 1000, a "15" charge of 200
        // before the redeem day and another charge of 300 after it give e1 = 1200 and e2 = 900.
        for (UserCharge charge : charges) {
            if (charge.getBillId().equals("15")) {
                e2 = charge.getMoney() + e2;
                if (!charge.getDate().after(redeemDate)) {
                    e1 += charge.getMoney();
                }
            } else {
                e2 -= charge.getMoney();
                if (!charge.getDate().after(redeemDate)) {
                    e1 -= charge.getMoney();
                }
            }
        }
        // The fee is not part of this limit; it is only counted in the remaining-balance check
        // below.
        if (principal > e1) {
            showToastDebounced("赎回金额不能超过总金额哦");
            return;
        }
        double fee = 0.0;
        // 手续费
        if (ViewFinder.findViewCached(rootView, R.id.container_poundage).getVisibility() == View.VISIBLE) {
            EditText poundageText = (EditText) ViewFinder.findViewCached(rootView, R.id.poundage);
            String poundage = poundageText.getText().toString();
            if (!TextUtils.isEmpty(poundage)) {
                fee = Double.valueOf(poundage);
            }
        }
        // 备注
        EditText memoText = (EditText) ViewFinder.findViewCached(rootView, R.id.memo);
        String memo = memoText.getText().toString();
        // 赎回后剩余本金不大于0, 提示结算
        if (e2 - principal - fee <= 0) {
            showSettleDialog();
        } else {
            if (!isExistingRecord) {
                createNewCharges(principal, fee, memo);
            } else {
                updateExistingCharges(principal, fee, memo);
            }

        }
    }

    private void createNewCharges(double money, double fee, String memo) {
        // All three ids share one random UUID prefix and differ only by suffix, which lets
        // updateExistingCharges derive a fee id from the principal's id later.
        String prefix = UUID.randomUUID().toString();
        // 本金返款
        principalCharge = buildCharge(prefix + "_16", money, memo);
        // 从定期产品支出
        principalCharge.setFundAccount(product.getThisFund());
        // 返到指定账户
        targetCharge = buildCharge(prefix + "_15", money, memo);
        targetCharge.setFundAccount(targetAccount);
        // A zero fee builds no fee charge, so feeCharge stays null and saveRedeemCharges receives
        // null for it.
        if (fee != 0.0) {
            // 返款扣除手续费
            feeCharge = buildCharge(prefix + "_20", fee, memo);
            feeCharge.setFundAccount(product.getThisFund());
        }
        submitRedemption(0);
    }

    private void updateExistingCharges(double money, double fee, String memo) {
        // Principal and target amounts are kept equal, as in createNewCharges.
        principalCharge.setMoney(money);
        principalCharge.setMemo(memo);
        principalCharge.setDate(redeemDate);
        targetCharge.setMoney(money);
        targetCharge.setMemo(memo);
        targetCharge.setDate(redeemDate);
        targetCharge.setFundAccount(targetAccount);
        // An existing fee charge is rewritten, even when the new fee is 0.
        if (feeCharge != null) {
            feeCharge.setMoney(fee);
            feeCharge.setMemo(memo);
            feeCharge.setDate(redeemDate);
        } else if (fee != 0) {
            // substring(0, 37) keeps the 36-character UUID plus its underscore, so appending "20"
            // gives the same id createNewCharges would build; for example "<uuid>_16" becomes
            // "<uuid>_20".
            feeCharge = buildCharge(principalCharge.getChargeId().substring(0, 37) + "20", fee, memo);
            feeCharge.setFundAccount(product.getThisFund());
        }
        submitRedemption(1);
    }

    // mode: 0 新建, 1 修改, 2 删除
    private void submitRedemption(int mode) {
        // All three charge fields are passed as they stand, including a null feeCharge.
        addDisposable(DaoManager2.getInstance()
                .getFixedFinanceProductDao()
                .saveRedeemCharges(this, product, principalCharge, targetCharge, feeCharge, mode)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        // Only a positive result announces the change with the product id and
                        // closes the page; a sync is scheduled whatever the result.
                        if (result > 0) {
                            JZApp.getSettings().post(new ResultText(1, product.getProductId()));
                            finish();
                        }
                        JZApp.scheduleSync();
                    }
                }));
    }

    // 赎回后本金不足，提醒用户进行结算
    private void showSettleDialog() {
        // Neither button saves the redemption; the positive one opens the end screen for the
        // product with no charge, and this page stays open behind it.
        CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setMessage("您部分赎回金额等于累计投资本金，是否立即结算该笔固收理财？")
                .setPositiveButton("立即结算", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(FixedFINProductEndActivity.newIntent(FixedFINProductRedeemActivity.this.asContext(), product, null));
                        dismissProgressDialog();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                dismissProgressDialog();
            }
        }).show();

    }

    /**
     * Stamps the redeemDate current at call time; callers set the fund account afterwards.
     */
    private UserCharge buildCharge(String id, double money, String memo) {
        UserCharge charge = new UserCharge(id);
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setDate(redeemDate);
        return charge;
    }

    /**
     * Reuses the dialog that loadFundAccounts fills, creating it only if no load has run yet.
     */
    private void showAccountPicker() {
        if (accountDialog == null) {
            accountDialog = new FundAccountDialog(this, this);
        }
        // 显示账户选择框
        accountDialog.show();
    }

    /**
     * Opens on the current redeemDate; the picked day comes back through onDateSet, which
     * validates it.
     */
    private void showDatePicker() {
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
            datePicker.setTitle("选择日期");
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(redeemDate);
        datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
        datePicker.show();
    }

    private boolean isThisFundCharge(UserCharge charge) {
        // Matches by fund id of the charge's account against the product's own fund.
        return charge.getFundAccount().getFundId().equals(product.getThisFund().getFundId());
    }

    private boolean isFeeCharge(UserCharge charge) {
        return charge.getBillId().equals("20");
    }

    @Override
    public void onFundSelected(FundAccount fa) {
        // A null selection leaves the shown account and targetAccount unchanged.
        if (fa != null) {
            TextView accountName = (TextView) ViewFinder.findViewCached(rootView, R.id.account_type_name);
            accountName.setText(fa.getAccountName());
            JZImageView icon = (JZImageView) ViewFinder.findViewCached(rootView, R.id.account_type_icon);
            icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(fa.getIcon()).setColor(fa.getColor()));
            targetAccount = fa;
        }
    }

    @Override
    public void onDateSet(int y, int m, int d) {
        Calendar calendar = Calendar.getInstance();
        // Clearing the time first makes set(y, m, d) yield midnight, so both bounds compare whole
        // days and the start day and today are both accepted.
        Utility2.clearTime(calendar);
        calendar.set(y, m, d);
        Date currentDate = calendar.getTime();
        Date startDate = product.getStartDate();
        // 赎回时间在起息日期之前
        if (currentDate.before(startDate)) {
            // A rejected date only shows a toast; redeemDate and the label keep their previous
            // values.
            showToastDebounced("赎回日期不能早于起息日期");
        } else {
            // A fresh calendar for today, since the first one now holds the chosen day.
            calendar = Calendar.getInstance();
            Utility2.clearTime(calendar);
            // 赎回时间在当前时间之后
            if (currentDate.after(calendar.getTime())) {
                showToastDebounced("赎回日期不能晚于当前时间");
            } else {
                TextView date = (TextView) ViewFinder.findViewCached(rootView, R.id.date);
                date.setText(Utility2.formatIsoDate(currentDate));
                redeemDate = currentDate;
            }
        }
    }


}
