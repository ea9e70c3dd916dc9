/*
 * Shows one fixed-income finance product passed in through the launching Intent, with its dates,
 * target account, memo, rate or redemption fee, interest and principal totals and its charge list,
 * and lets the user delete it. onCreate reads the product first and stops if it is absent. It then
 * builds the views, fills the fixed fields and starts two asynchronous DAO queries whose callbacks
 * write into views found under rootView. Deleting goes through a confirmation dialog and then a
 * DAO delete. On success it posts a ResultText with code 2 and the product id to
 * JZApp.getSettings(), which the list screen observes, then finishes and schedules a sync.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedChargeAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.skin.core.SkinManager;

import java.text.DecimalFormat;
import java.util.List;

public class FixedFINProductEndDetailActivity extends BaseActivity {
    /**
     * Extra key under which createIntent stores the product and loadProduct reads it back with
     * getParcelableExtra.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";

    private FixedChargeAdapter chargeAdapter;
    private View rootView;

    private FixedFinanceProduct product;

    /**
     * Formats the amounts shown by loadInterestPrincipal with exactly two decimals, so 1045.5 is
     * shown as "1045.50".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");


    public static Intent createIntent(Context context, FixedFinanceProduct product) {
        Intent i = new Intent(context, FixedFINProductEndDetailActivity.class);
        i.putExtra(EXTRA_FIN_PRODUCT, product);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_end_detail);
        loadProduct(getIntent());
        // loadProduct has already called finish, but finish does not end onCreate. Returning here
        // keeps initViews from calling product.getName() on null.
        if (product == null) {
            return;
        }
        // Order matters here. initViews sets rootView and chargeAdapter, which
        // fillProductDetails and the charge callback both read.
        initViews();
        fillProductDetails();
        loadCharges();
    }

    private void loadProduct(Intent intent) {
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);
        // A missing or unreadable extra shows a data-error toast and closes the screen.
        if (product == null) {
            showToastDebounced("数据出错");
            finish();
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.container_view);
        setSupportActionBar(ViewFinder.findViewCached(rootView, R.id.toolbar));
        setTitle(product.getName());
        View titleView = ViewFinder.findViewCached(rootView, R.id.ll_title);
        // With the built-in skin, the title bar gets a gradient between the fund account's stored
        // start and end colors. Color.parseColor throws if either stored string is not a valid
        // color.
        if (!SkinManager.getInstance().isExternalSkin()) {
            titleView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FundAccount fundAccount = product.getThisFund();
            int startColor = Color.parseColor(fundAccount.getStartColor());
            int endColor = Color.parseColor(fundAccount.getEndColor());
            titleView.setBackgroundDrawable(new GradientBackgroundDrawable(this, startColor, endColor, false));
        } else {
            // With an external skin, the title bar gets a solid rounded rectangle in the skin's
            // loan-detail background color, with 30 passed as the corner argument.
            titleView.setBackgroundDrawable(Utility2.createSolidRoundRect(this, R.color.skin_color_bg_loan_detail, 30));
        }
        RecyclerView chargeListView = ViewFinder.findViewCached(rootView, R.id.charge_list);
        chargeListView.setLayoutManager(new LinearLayoutManager(this));
        chargeListView.setHasFixedSize(true);
        chargeListView.setNestedScrollingEnabled(false);
        chargeAdapter = new FixedChargeAdapter(this, product);
        chargeListView.setAdapter(chargeAdapter);
        ViewFinder.findViewCached(rootView, R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        // Tapping the charge-count row toggles the charge list between VISIBLE and GONE. The list
        // keeps its rows either way, so nothing is reloaded.
        ViewFinder.findViewCached(rootView, R.id.fl_charge_count).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chargeListView.getVisibility() == View.VISIBLE) {
                    chargeListView.setVisibility(View.GONE);
                }else{
                    chargeListView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void fillProductDetails() {
        TextView start_date=ViewFinder.findViewCached(rootView,R.id.start_date);
        TextView end_date=ViewFinder.findViewCached(rootView,R.id.end_date);
        TextView account=ViewFinder.findViewCached(rootView,R.id.account);
        TextView memoText=ViewFinder.findViewCached(rootView,R.id.memo);
        start_date.setText(Utility2.formatIsoDate(product.getStartDate()));
        end_date.setText(Utility2.formatIsoDate(product.getEndDate()));
        account.setText(product.getETargetFund().getAccountName());
        memoText.setText(product.getMemo());
        // The memo row is hidden when the memo is null or empty, because TextUtils.isEmpty treats
        // both the same.
        ViewFinder.findViewCached(rootView,R.id.layout_memo).setVisibility(TextUtils.isEmpty(product.getMemo()) ? View.GONE : View.VISIBLE);
        loadInterestPrincipal();
    }

    /**
     * The query yields three doubles, read by position as total interest (0), total principal (1)
     * and real income (2). A shorter list would throw inside the callback.
     */
    private void loadInterestPrincipal() {
        DaoManager2.getInstance().getFixedFinanceProductDao().getFfpInterestPrincipalMoney(this, product)
                .compose(JZApp.<List<Double>>getSingleTransformer())
                .subscribe(new Consumer<List<Double>>() {
                    @Override
                    public void accept(List<Double> data) throws Exception {
                        bindInterestPrincipal(data);
                    }

                    private void bindInterestPrincipal(List<Double> list) throws Exception {
                        TextView money=ViewFinder.findViewCached(rootView,R.id.money);
                        TextView interest=ViewFinder.findViewCached(rootView,R.id.interest);
                        TextView money_interest=ViewFinder.findViewCached(rootView,R.id.money_interest);
                        final double totalInterest = list.get(0);
                        final double totalPrincipal = list.get(1);
                        final double realIncome = list.get(2);
                        // Worked example: interest 50, principal 1000 and real income 45 show
                        // money "1045.00", interest "50.00" and money_interest "1050.00".
                        money.setText(decimalFormat.format(realIncome + totalPrincipal));
                        interest.setText(decimalFormat.format(totalInterest));
                        money_interest.setText(decimalFormat.format(totalInterest + totalPrincipal));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取数据失败");
                        logger.d("getFfpInterestPrincipalMoney failed->", throwable);
                    }
                });
    }

    private void loadCharges() {
        // The charge query is registered with addDisposable. On success it fills the rate or fee
        // block, the count label and the adapter, in that order.
        addDisposable(DaoManager2.getInstance().getFixedFinanceProductDao().getFixedFINProductCharges(this, product)
                .compose(JZApp.<List<UserCharge>>getSingleTransformer())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        handleCharges(charges);
                    }

                    private void handleCharges(List<UserCharge> charges) throws Exception {
                        bindRate(charges);
                        TextView countText = ViewFinder.findViewCached(rootView, R.id.charge_count);
                        // The count label shows charges.size(); an empty list gives a count of 0.
                        countText.setText(String.format("流水记录:%s条", charges.size()));
                        chargeAdapter.setCharges(charges);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取数据失败");
                        logger.d("getFixedFINProductCharges failed->", throwable);
                    }
                }));
    }

    /**
     * Adds up the money of charges whose bill id is "20" and uses the total to choose between two
     * layouts. The rate is multiplied by 100 before formatting and gets "%" appended, so 0.045 is
     * passed on as 4.5. Rate type 0 is labelled daily and 1 monthly, and every other value is
     * labelled annualized yield.
     */
    private void bindRate(List<UserCharge> charges) {
        double chargeMoney = 0;
        for (UserCharge charge : charges) {
            if (charge.getBillId().equals("20")) {//20是赎回手续费
                chargeMoney += charge.getMoney();
            }
        }
        TextView poundage=ViewFinder.findViewCached(rootView,R.id.rate_poundage);
        TextView rate_type_poundage=ViewFinder.findViewCached(rootView,R.id.rate_type_poundage);
        // A fee total of exactly 0 hides the separate rate row and puts the rate in the fee slot
        // instead. Any non-zero total shows the rate in its own row and the fee amount with a
        // redemption-fee label.
        if (chargeMoney == 0) {
            ViewFinder.findViewCached(rootView,R.id.layout_rate).setVisibility(View.GONE);
            poundage.setText(Utility2.formatDecimal(product.getRate() * 100).concat("%"));
            rate_type_poundage.setText(product.getRateType()==0 ? "日利率":(product.getRateType()==1?"月利率":"年化收益率"));
        } else {
            ViewFinder.findViewCached(rootView,R.id.layout_rate).setVisibility(View.VISIBLE);
            TextView rate=ViewFinder.findViewCached(rootView,R.id.rate);
            TextView rate_type=ViewFinder.findViewCached(rootView,R.id.rate_type);
            rate.setText(Utility2.formatDecimal(product.getRate() * 100).concat("%"));
            rate_type.setText(product.getRateType()==0 ? "日利率":(product.getRateType()==1?"月利率":"年化收益率"));
            poundage.setText(Utility2.formatDecimal(chargeMoney));
            rate_type_poundage.setText("赎回手续费");
        }
    }

    /**
     * The positive button starts the asynchronous delete and then dismisses at once, so the dialog
     * closes before the delete result arrives.
     */
    private void confirmDelete() {
        new CommonAlertDialog(this)
                .setMessage("您确定删除该条数据吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProduct();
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
     * The Integer is the delete count. A count of 0 leaves the screen open with no message, and
     * only an error shows the failure toast.
     */
    private void deleteProduct() {
        DaoManager2.getInstance().getFixedFinanceProductDao().deleteFixedFINProduct(this, product)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToastDebounced("删除成功");
                            // Code 2 tells the list screen's loadProductStatus that the lookup may
                            // come back empty without closing the list.
                            JZApp.getSettings().post(new ResultText(2, product.getProductId()));
                            finish();
                            JZApp.scheduleSync();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("删除失败");
                        logger.d("deleteFixedFINProduct failed->", throwable);
                    }
                });
    }
}
