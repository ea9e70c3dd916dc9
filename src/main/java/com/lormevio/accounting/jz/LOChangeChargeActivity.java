/*
 * Shows the details of one charge tied to a loan or debt record and lets the user delete it.
 * onCreate reads two ids from the launching intent and loads the LoanOwed and the UserCharge
 * together. It then looks up a second charge through getChargeByWish, keyed on the first charge's
 * id, and keeps it as sourceCharge. Once all three are loaded, bindCharge picks the title, labels
 * and account name from the charge's bill id, the record's type, and whether the charge used the
 * record's own fund. The delete button passes charge and loanOwed to the DAO and closes the screen
 * when the result count is positive.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.BiFunction;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.OptionalValue;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 借贷款变更流水详情
 */
public class LOChangeChargeActivity extends BaseActivity {

    /**
     * Intent extra keys that onCreate reads back; createIntent sets both under these names.
     */
    public static final String LOAN_OWED_ID_EXTRA = "PARAM_LOAN_OWED_ID";
    public static final String CHARGE_ID_EXTRA = "PARAM_CHARGE_ID";

    /**
     * Set by the zip callback in onCreate and read by bindCharge, deleteChangeCharge, isLendType
     * and isSameFund, all of which are reached only after loading succeeded.
     */
    private LoanOwed loanOwed;
    /**
     * The charge on display; its bill id, memo, money and date drive the screen, and it is the
     * record handed to the delete call.
     */
    private UserCharge charge;
    /**
     * The charge returned by getChargeByWish for the shown charge's id; bindCharge takes the
     * account name from it whenever isSameFund is true.
     */
    private UserCharge sourceCharge;

    private View rootView;

    /**
     * Two fixed decimals and no grouping, so 1234.5 shows as "1234.50" and 3 shows as "3.00".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * Both ids feed the lookups in onCreate; a loan id that matches no record ends in a toast and
     * finish.
     */
    public static Intent createIntent(Context context, String loanOwedId, String chargeId) {
        Intent intent = new Intent(context, LOChangeChargeActivity.class);
        intent.putExtra(LOAN_OWED_ID_EXTRA, loanOwedId);
        intent.putExtra(CHARGE_ID_EXTRA, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lo_change_charge);

        // If the activity was started without createIntent these extras are null, and the lookups
        // receive null ids.
        String loanOwedId = getIntent().getStringExtra(LOAN_OWED_ID_EXTRA);
        String chargeId = getIntent().getStringExtra(CHARGE_ID_EXTRA);
        // The ledger DAO serves both charge lookups below, so it is captured once as a final local
        // for the anonymous classes.
        final ChargeService chargeService = DaoManager2.getInstance().getLedgerDao();

        // zipWith fires the callback only after both Singles have emitted. The chain then fetches
        // sourceCharge and only after that binds the views; addSubscription registers the whole
        // chain with the base activity.
        addSubscription(DaoManager2.getInstance().getLoanOwedDao()
                .getLoanOwedById(this, loanOwedId)
                .zipWith(chargeService.getChargeById(this, chargeId), new BiFunction<OptionalValue<LoanOwed>, OptionalValue<UserCharge>, OptionalValue<UserCharge>>() {
                    @Override
                    public OptionalValue<UserCharge> apply(OptionalValue<LoanOwed> loanOwedOptionalValue, OptionalValue<UserCharge> chargeOptionalValue) {
                        // The zip callback assigns the loanOwed and charge fields as a side
                        // effect. bindCharge and the delete path both read these fields and
                        // assume they were set here.
                        loanOwed = loanOwedOptionalValue.isPresent() ? loanOwedOptionalValue.get() : null;
                        // With no loan record the screen finishes and an empty charge is passed
                        // on. flatMap then skips the second lookup, and the subscriber shows its
                        // own read-failure toast and calls finish again.
                        if (loanOwed == null) {
                            showToastDebounced("数据异常");
                            finish();
                            chargeOptionalValue = OptionalValue.empty();
                        } else {
                            // charge is assigned only when the record exists; the optional passed
                            // downstream is the loaded one either way.
                            charge = chargeOptionalValue.get();
                        }
                        return chargeOptionalValue;
                    }
                })
                .flatMap(new Function<OptionalValue<UserCharge>, Single<OptionalValue<UserCharge>>>() {
                    @Override
                    public Single<OptionalValue<UserCharge>> apply(OptionalValue<UserCharge> charge) {
                        // The key is the shown charge's id, not the record's. An empty input
                        // short-circuits to an empty result without calling the DAO.
                        return charge.isPresent() ? chargeService
                                .getChargeByWish(getApplication(), charge.get().getChargeId()) : Single.just(OptionalValue.<UserCharge>empty());
                    }
                })
                .subscribe(new Consumer<OptionalValue<UserCharge>>() {

                    @Override
                    public void accept(OptionalValue<UserCharge> result) {
                        // bindCharge runs only when sourceCharge was found, and by then the zip
                        // callback has set loanOwed and charge.
                        if (result.isPresent()) {
                            sourceCharge = result.get();
                            bindCharge();
                        } else {
                            // Reached both when the loan record was missing and when
                            // getChargeByWish found nothing.
                            showToastDebounced("读取失败！");
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {
                        // Load errors are only logged; the activity stays open with its layout
                        // unfilled.
                        logger.d("load data failed->", throwable);
                    }
                }));
    }

    /**
     * Fills the layout from loanOwed, charge and sourceCharge. The switch on bill id sets the
     * title and labels, and the money, date and person rows are set after it for every bill id.
     */
    private void bindCharge() {
        if (loanOwed == null) {
            logger.d("the loanOwed is null");
            finish();
            return;
        }
        // rootView must be found first, because every cached lookup below searches inside it.
        rootView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView moneyText = (TextView) ViewFinder.findViewCached(rootView, R.id.money_text);
        TextView money = (TextView) ViewFinder.findViewCached(rootView, R.id.money);
        TextView accountText = (TextView) ViewFinder.findViewCached(rootView, R.id.account_text);
        TextView account = (TextView) ViewFinder.findViewCached(rootView, R.id.account);
        TextView memo = (TextView) ViewFinder.findViewCached(rootView, R.id.memo);
        TextView dateText = (TextView) ViewFinder.findViewCached(rootView, R.id.date_text);
        TextView date = (TextView) ViewFinder.findViewCached(rootView, R.id.date);

        TextView personType = (TextView) ViewFinder.findViewCached(rootView, R.id.person_type);
        TextView person = (TextView) ViewFinder.findViewCached(rootView, R.id.person);

        // The memo row is hidden for a null or empty memo; otherwise it is shown with the memo
        // text.
        if (TextUtils.isEmpty(charge.getMemo())) {
            ViewFinder.findViewCached(rootView, R.id.ll_memo).setVisibility(View.GONE);
        } else {
            ViewFinder.findViewCached(rootView, R.id.ll_memo).setVisibility(View.VISIBLE);
            memo.setText(charge.getMemo());
        }

        // The click listener is attached for every bill id, but visibility is set only in some
        // cases. Ids 9 and 10 show the button while the record's isEnd is 0, ids 3 and 4 always
        // hide it, and 5, 6 or any other id keep the layout's default.
        JZImageView deleteBtn = (JZImageView) ViewFinder.findViewCached(rootView, R.id.delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteChangeCharge();
            }
        });
        switch (charge.getBillId()) {
            case "9"://余额变更
                if (loanOwed.getIsEnd() == 0) {
                    deleteBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.GONE);
                }

                // isSameFund decides whose account is shown: sourceCharge's account when the
                // charge used the record's own fund, otherwise the charge's own account.
                if (isSameFund()) {
                    if (isLendType()) {
                        toolbar.setTitle("借出款余额变更增加");
                        accountText.setText("转出账户");
                    } else {
                        toolbar.setTitle("欠款余额变更减少");
                        accountText.setText("转出账户");
                    }
                    account.setText(sourceCharge.getFundAccount().getAccountName());
                } else {
                    if (isLendType()) {
                        toolbar.setTitle("借出款余额变更减少");
                        accountText.setText("转入账户");
                    } else {
                        toolbar.setTitle("欠款余额变更增加");
                        accountText.setText("转入账户");
                    }
                    account.setText(charge.getFundAccount().getAccountName());
                }

                moneyText.setText("变更金额");
                dateText.setText("变更日期");
                break;
            // Bill id 10 mirrors id 9 with the branches swapped: its same-fund branch carries the
            // titles and account labels of id 9's other-fund branch, and the reverse also holds.
            case "10"://余额变更
                if (loanOwed.getIsEnd() == 0) {
                    deleteBtn.setVisibility(View.VISIBLE);
                } else {
                    deleteBtn.setVisibility(View.GONE);
                }

                if (isSameFund()) {
                    if (isLendType()) {
                        toolbar.setTitle("借出款余额变更减少");
                        accountText.setText("转入账户");
                    } else {
                        toolbar.setTitle("欠款款余额变更增加");
                        accountText.setText("转入账户");
                    }
                    account.setText(sourceCharge.getFundAccount().getAccountName());
                } else {
                    if (isLendType()) {
                        toolbar.setTitle("借出款余额变更增加");
                        accountText.setText("转出账户");
                    } else {
                        toolbar.setTitle("欠款款余额变更减少");
                        accountText.setText("转出账户");
                    }
                    account.setText(charge.getFundAccount().getAccountName());
                }

                moneyText.setText("变更金额");
                dateText.setText("变更日期");
                break;
            // Bill ids 5 and 6 ignore isSameFund and take the account name from the record's
            // eTargetFund rather than from either charge.
            case "5"://借出款结清利息
                toolbar.setTitle("借出款结清利息");
                moneyText.setText("利息收入");
                accountText.setText("转入账户");
                account.setText(loanOwed.geteTargetFund().getAccountName());
                dateText.setText("结清日期");
                break;
            case "6"://欠款结清利息
                toolbar.setTitle("欠款结清利息");
                moneyText.setText("利息支出");
                accountText.setText("转出账户");
                account.setText(loanOwed.geteTargetFund().getAccountName());
                dateText.setText("结清日期");
                break;
            // For bill ids 3 and 4, the isSameFund result and the lend type pick one of four label
            // sets. Id 4 uses the set that id 3 uses for the opposite isSameFund result.
            case "3":
                deleteBtn.setVisibility(View.GONE);
                if (isSameFund()) {
                    if (isLendType()) {
                        toolbar.setTitle("借出款");
                        moneyText.setText("借出金额");
                        accountText.setText("转出账户");
                        account.setText(sourceCharge.getFundAccount().getAccountName());
                        dateText.setText("借出日期");
                    } else {
                        toolbar.setTitle("欠款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        account.setText(sourceCharge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    }
                } else {
                    if (isLendType()) {
                        toolbar.setTitle("借出款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        account.setText(charge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    } else {
                        toolbar.setTitle("欠款");
                        moneyText.setText("借入金额");
                        accountText.setText("转入账户");
                        account.setText(charge.getFundAccount().getAccountName());
                        dateText.setText("借入日期");
                    }
                }

                break;
            case "4":
                deleteBtn.setVisibility(View.GONE);
                if (isSameFund()) {
                    if (isLendType()) {
                        toolbar.setTitle("借出款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        account.setText(sourceCharge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    } else {
                        toolbar.setTitle("欠款");
                        moneyText.setText("借入金额");
                        accountText.setText("转入账户");
                        account.setText(sourceCharge.getFundAccount().getAccountName());
                        dateText.setText("借入日期");
                    }
                } else {
                    if (isLendType()) {
                        toolbar.setTitle("借出款");
                        moneyText.setText("借出金额");
                        accountText.setText("转出账户");
                        account.setText(charge.getFundAccount().getAccountName());
                        dateText.setText("借出日期");
                    } else {
                        toolbar.setTitle("欠款结清");
                        moneyText.setText("结清金额");
                        accountText.setText("结清账户");
                        account.setText(charge.getFundAccount().getAccountName());
                        dateText.setText("结清日期");
                    }
                }
                break;
        }
        // Set after the switch, so every bill id, including one with no case, shows an amount and
        // a date; a money value of 50 shows as "50.00".
        money.setText(amountFormat.format(charge.getMoney()));
        date.setText(dateFormat.format(charge.getDate()));

        // Type 0 picks the first label and any other type picks the second; the name comes from
        // the record, not from the charge.
        personType.setText(isLendType() ? "借款人" : "欠款人");
        person.setText(loanOwed.getLenderOrBorrower());
    }

    /**
     * Deletes the shown charge through the loan DAO, passing the record as well. It is reachable
     * only from the delete button bound in bindCharge, so charge and loanOwed are already set.
     */
    private void deleteChangeCharge() {
        addSubscription(
                DaoManager2.getInstance().getLoanOwedDao().deleteChangeCharge(this, charge, loanOwed)
                        .compose(JZApp.<Integer>getSingleTransformer())
                        .subscribe(new Consumer<Integer>() {

                            @Override
                            public void accept(Integer result) {
                                // Only a positive count counts as success; a result of zero leaves
                                // the screen open with no message.
                                if (result > 0) {
                                    showToastDebounced("删除成功");
                                    // Publishes a ResultCode with code 1 and the record's loan id
                                    // through JZApp.getSettings() before the screen closes.
                                    JZApp.getSettings().post(new ResultCode(1, loanOwed.getLoanId()));
                                    finish();
                                }
                            }
                        }, new Consumer<Throwable>() {

                            @Override
                            public void accept(Throwable throwable) {
                                // Failures are only logged; the screen stays open and the button
                                // can be pressed again.
                                logger.d("deleteChangeCharge failed->", throwable);
                            }
                        }));
    }

    /**
     * 是否属于借出款
     * @return true 是，否 否
     */
    private boolean isLendType() {
        // Type 0 is the lend kind, and every other type value counts as not lend.
        return loanOwed.getType() == 0;
    }

    /**
     * 当前用户资金账号是属于借出款变更流水的发生账户
     * @return true 是 否 否
     */
    private boolean isSameFund() {
        // Compares the fund id of the charge's account with the record's thisFund id. When the two
        // ids are equal the result is true, and bindCharge shows sourceCharge's account name.
        return charge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId());
    }
}
