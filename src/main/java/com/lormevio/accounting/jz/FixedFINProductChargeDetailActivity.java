/*
 * Shows one charge of a fixed-term finance product on a read-only detail screen. readIntent sorts
 * the charge into principal, interest or settlement mode from its bill id and whether it sits on
 * the product's own fund. initViews then sets the title, fills amount, type, account, date and
 * product name, and hides the account row for interest and settlement.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FixedFINProductChargeDetailActivity extends BaseActivity {

    public static final int MODE_PRINCIPAL = 16;
    public static final int MODE_INTEREST = 17;
    public static final int MODE_SETTLEMENT = 18;
    /**
     * Same key strings as in FixedFINProductAdditionActivity, so both createIntent methods fill
     * extras the same way.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";
    public static final String EXTRA_USER_CHARGE = "PARAM_USER_CHARGE";

    private int mode;
    private View rootView;
    /**
     * "0.00" keeps two decimals, e.g. 1234.5 shows as 1234.50; settlement amounts use
     * Utility2.formatDecimal instead.
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private FixedFinanceProduct product;
    private UserCharge charge;

    public static Intent createIntent(Context context, FixedFinanceProduct product, UserCharge charge) {
        return new Intent(context, FixedFINProductChargeDetailActivity.class)
                .putExtra(EXTRA_FIN_PRODUCT, product)
                .putExtra(EXTRA_USER_CHARGE, charge);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_charge_detail);
        readIntent(getIntent());
        // readIntent calls finish() when an extra is missing, so views are set up only when both
        // extras were present.
        if (!isFinishing()) {
            initViews();
        }
    }

    private void readIntent(Intent intent) {
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        charge = intent.getParcelableExtra(EXTRA_USER_CHARGE);
        if (product == null || charge == null) {
            showToastDebounced("数据出错");
            finish();
            return;
        }

        String billId = charge.getBillId();
        // Bill id "3" counts as principal only on the product's own fund and "4" only on another
        // fund; a bill id that matches no branch leaves mode at 0, which gets no title and no
        // amount or type text, with the account row left visible.
        if (billId.equals("3") && isSameFund() || billId.equals("4") && !isSameFund()) {
            mode = MODE_PRINCIPAL;
        } else if (billId.equals("19")) {
            mode = MODE_INTEREST;
        } else if (billId.equals("21") || billId.equals("22")) {
            mode = MODE_SETTLEMENT;
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.container_view);
        setSupportActionBar((Toolbar) ViewFinder.findViewCached(rootView, R.id.toolbar));
        updateTitle();
        fillFields();
        // Only principal mode, or an unmatched bill id, shows the account row; interest and
        // settlement hide it.
        if (mode == MODE_INTEREST || mode == MODE_SETTLEMENT) {
            ViewFinder.findViewCached(rootView, R.id.container_account).setVisibility(View.GONE);
        } else {
            ViewFinder.findViewCached(rootView, R.id.container_account).setVisibility(View.VISIBLE);
        }
    }

    private void updateTitle() {
        if (mode == MODE_PRINCIPAL) {
            setTitle("投资本金");
        } else if (mode == MODE_INTEREST) {
            // interestType 0 and 1 get their own titles, and any other value falls to the monthly
            // title; fillFields uses the same mapping for the type label.
            int interestType = product.getInterestType();
            if (interestType == 0) {
                setTitle("到期收益");
            } else if (interestType == 1) {
                setTitle("每日收益");
            } else {
                setTitle("每月收益");
            }
        } else if (mode == MODE_SETTLEMENT) {
            setTitle("利息平账");
        }

    }

    private void fillFields() {
        TextView tv_types = (TextView) ViewFinder.findViewCached(rootView, R.id.money_type);
        TextView tv_money = (TextView) ViewFinder.findViewCached(rootView, R.id.money);
        TextView tv_account_type = (TextView) ViewFinder.findViewCached(rootView, R.id.account_type);
        TextView tv_account_name = (TextView) ViewFinder.findViewCached(rootView, R.id.account_name);
        TextView tv_date = (TextView) ViewFinder.findViewCached(rootView, R.id.date);
        TextView tv_product_name = (TextView) ViewFinder.findViewCached(rootView, R.id.product_name);
        String billId = charge.getBillId();
        // A principal "3" charge shows "+" with the product's target fund as the account, and a
        // "4" charge shows "-" with the product's own fund; the label of the account row changes
        // to match.
        if (mode == MODE_PRINCIPAL) {
            if (billId.equals("3")) {
                tv_money.setText("+".concat(amountFormat.format(charge.getMoney())));
                tv_types.setText("投资本金");
                tv_account_type.setText("转出账户");
                tv_account_name.setText(product.getTargetFund().getAccountName());
            } else if (billId.equals("4")) {
                tv_money.setText("-".concat(amountFormat.format(charge.getMoney())));
                tv_types.setText("投资本金");
                tv_account_type.setText("转入账户");
                tv_account_name.setText(product.getThisFund().getAccountName());
            }
        } else if (mode == MODE_INTEREST) {
            int interestType = product.getInterestType();
            if (interestType == 0) {
                tv_types.setText("到期收益");
            } else if (interestType == 1) {
                tv_types.setText("每日收益");
            } else {
                tv_types.setText("每月收益");
            }
            tv_money.setText("+".concat(amountFormat.format(charge.getMoney())));
        } else if (mode == MODE_SETTLEMENT) {
            // Settlement amounts: "21" gets "+" and any other settlement bill id gets "-", each
            // followed by formatDecimal's output.
            if (charge.getBillId().equals("21")) {
                tv_types.setText("利息平账收入");
                tv_money.setText("+".concat(Utility2.formatDecimal(charge.getMoney())));
            } else {
                tv_types.setText("利息平账支出");
                tv_money.setText("-".concat(Utility2.formatDecimal(charge.getMoney())));
            }
        }
        // Date and product name are filled in every mode, including an unmatched one.
        tv_date.setText(dateFormat.format(charge.getDate()));
        tv_product_name.setText(product.getName());
    }

    /**
     * Compares the fund id of the charge's account with that of the product's own fund.
     */
    private boolean isSameFund() {
        return charge.getFundAccount().getFundId().equals(product.getThisFund().getFundId());
    }

}
