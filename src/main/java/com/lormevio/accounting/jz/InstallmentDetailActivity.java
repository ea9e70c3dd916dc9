/*
 * Shows the details of one credit-card installment charge. The id from the launching intent is
 * used as the key for two lookups, a repayment record and a user charge, which zipWith combines
 * into one Pair. If the id is empty or either record is missing, the screen finishes. Otherwise
 * the views are filled from both records, and the edit button opens InstallmentActivity for the
 * same charge.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.OptionalValue;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InstallmentDetailActivity extends BaseActivity {

    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * The same id later serves both as the repayment lookup key (by charge id) and as the user
     * charge id, so callers pass the charge's id here.
     */
    public static Intent newIntent(Context context, String repaymentId) {
        Intent intent = new Intent(context, InstallmentDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, repaymentId);
        return intent;
    }

    /**
     * Root container that every cached view lookup is scoped to. initViews sets it before
     * loadCharge runs, so the order of the calls in onCreate must be kept.
     */
    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment_detail);
        initViews();
        loadCharge(getIntent().getStringExtra(EXTRA_CHARGE_ID));
    }

    private void initViews() {
        contentView = findViewById(R.id.container_view);
        Toolbar toolbar = ViewFinder.findViewCached(contentView, R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void loadCharge(String repaymentId) {
        // With no id there is nothing to query, so the screen closes before any lookup starts.
        if (TextUtils.isEmpty(repaymentId)) {
            finish();
            return;
        }

        // zipWith emits only after both lookups succeed. If either one fails, the error consumer
        // runs instead of the success consumer. The subscription goes to addDisposable.
        addDisposable(DaoManager2.getInstance().getCreditDao().getCreditRepaymentByChargeId(this, repaymentId)
                .zipWith(DaoManager2.getInstance().getLedgerDao().getUserChargeById(this, repaymentId), new BiFunction<OptionalValue<CreditRepayment>, OptionalValue<UserCharge>, Pair<CreditRepayment, UserCharge>>() {
                    @Override
                    public Pair<CreditRepayment, UserCharge> apply(OptionalValue<CreditRepayment> repayment,
                                                                   OptionalValue<UserCharge> charge) {
                        // Absent rows become null here; the success consumer closes the screen
                        // if either is missing.
                        return Pair.create(repayment.getOrNull(), charge.getOrNull());
                    }
                })
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<Pair<CreditRepayment, UserCharge>>() {
                       @Override
                       public void accept(Pair<CreditRepayment, UserCharge> o) throws Exception {
                           // A missing repayment or charge closes the screen rather than binding
                           // partial data, since both are dereferenced below.
                           if (o.first == null || o.second == null) {
                               finish();
                               return;
                           }
                           bindRepayment(o);
                       }

                       // Runs only with both halves non-null. It looks up each view through the
                       // cached finder on contentView and writes formatted text into it.
                       public void bindRepayment(final Pair<CreditRepayment, UserCharge> pair) {
                           CreditRepayment repayment = pair.first;
                           final UserCharge charge = pair.second;
                           TextView billType = ViewFinder.findViewCached(contentView, R.id.charge_month);
                           TextView chargeMoney = ViewFinder.findViewCached(contentView, R.id.charge_money);
                           TextView moneyRate = ViewFinder.findViewCached(contentView, R.id.money_rate);
                           TextView totalTimes = ViewFinder.findViewCached(contentView, R.id.total_times);
                           TextView currentTimes = ViewFinder.findViewCached(contentView, R.id.current_time);
                           TextView date = ViewFinder.findViewCached(contentView, R.id.date);
                           TextView accountName = ViewFinder.findViewCached(contentView, R.id.account_type_name);
                           JZImageView accountIcon = ViewFinder.findViewCached(contentView, R.id.account_type_icon);

                           Calendar c = Calendar.getInstance();
                           c.setTime(repayment.getRepaymentMonth());
                           // Calendar.MONTH is zero-based, so a repayment month of March yields 2
                           // + 1 = 3 in the label.
                           int month = c.get(Calendar.MONTH) + 1;
                           // A bill id of exactly "11" selects the first label variant. Any other
                           // id, including a different string with the same digits padded, selects
                           // the second.
                           if (charge.getBillId().equals("11")) {
                               billType.setText(String.format("%s月账单分期本金", month));
                           } else {
                               billType.setText(String.format("%s月账单分期手续费", month));
                           }

                           // The pattern always gives two decimals, e.g. 12.5 becomes "12.50" and
                           // 3 becomes "3.00".
                           DecimalFormat df = new DecimalFormat("0.00");
                           chargeMoney.setText(df.format(charge.getMoney()));
                           moneyRate.setText(String.format("分期金额%s元，手续费率%s%s",
                                   df.format(repayment.getRepaymentMoney()), df.format(repayment.getPoundageRate() * 100), "%"));
                           totalTimes.setText(String.format("%s期", repayment.getInstalmentCount()));
                           // The installment number is counted from the apply date, e.g. applied
                           // in March and charged in May gives monthsBetween 2, plus 1 = "3期".
                           currentTimes.setText(String.format("%s期", monthsBetween(repayment.getApplyDate(), charge.getDate()) + 1));
                           // Fixed yyyy-MM-dd pattern, so the date text doesn't follow the device
                           // locale's date style.
                           SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                           date.setText(sdf.format(charge.getDate()));
                           accountName.setText(charge.getFundAccount().getAccountName());
                           accountIcon.setImageName(charge.getFundAccount().getIcon());

                           ViewFinder.findViewCached(contentView, R.id.edit).setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   // The credit id comes from the repayment's credit extra and the
                                   // charge id from the charge. Finishing afterwards means going
                                   // back from the editor doesn't return to this detail view.
                                   Intent intent = InstallmentActivity.createIntent(getApplicationContext(), pair.first.getCreditExtra().getCreditId(), charge.getChargeId());
                                   startActivity(intent);
                                   finish();
                               }
                           });
                       }
                   }

                        , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable o) throws Exception {
                                onLoadError(o);
                            }

                            // A load failure is logged and shown as a debounced toast. The screen
                            // stays open with its views unfilled.
                            public void onLoadError(Throwable error) {
                                logger.d("getCreditRepaymentByChargeId failed->", error);
                                showToastDebounced("读取失败!");
                            }
                        }

                ));
    }

    /**
     * Counts calendar-month boundaries from a to b and ignores the day of the month. Within one
     * year it is the plain MONTH difference. Across years it adds the months left in a's year, b's
     * month number, and 12 for each full year between. E.g. November to February of the next year:
     * (12 − 11) + 1 + 1 + 0 = 3.
     */
    private int monthsBetween(Date a, Date b) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTime(a);
        c2.setTime(b);

        int yearDiff = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        if (yearDiff == 0) {
            return c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
        }
        return (12 - (c1.get(Calendar.MONTH) + 1)) + c2.get(Calendar.MONTH) + 1 + (yearDiff - 1) * 12;
    }

}
