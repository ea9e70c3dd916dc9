/*
 * Shows one fixed-income finance product and its money flows. The product comes either parcelled
 * in the launching intent, or as an id that is loaded from the DAO, after which the screen is
 * filled. showProduct is the single path that fills the screen: it builds the views, writes the
 * rate, date and memo fields, loads the interest figures and loads the charge list. It runs after
 * the first load and again whenever the event bus delivers a ResultText carrying a product id. The
 * interest figures come from updateInterest, which shares the product's rate, term and start date
 * with calculateInterest, daysElapsed and isExpired.
 */
package com.lormevio.accounting.jz;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedChargeAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.BaseBottomSheetDialog;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FixedFINProductDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding a parcelled product; when it is present it takes precedence over the id
     * extra.
     */
    public static final String EXTRA_FIN_PRODUCT = "PARAM_FIN_PRODUCT";
    /**
     * Intent extra holding only a product id, which is resolved asynchronously through the DAO.
     */
    public static final String EXTRA_FIN_PRODUCT_ID = "PARAM_FIN_PRODUCT_ID";

    /**
     * Stays null until the intent or the DAO supplies a product; every fill and load method
     * dereferences it, so they may run only after it is set.
     */
    private FixedFinanceProduct product;
    private View containerView;
    /**
     * Starts true, so the first tap on the charge-count row hides the list.
     */
    private boolean chargeListVisible = true;
    private FixedChargeAdapter chargeAdapter;

    /**
     * Set inside the zip function of loadProductCharges before updateInterest reads it; null or
     * empty selects the plain full-term interest path.
     */
    private List<UserCharge> charges;

    public static Intent newIntent(Context context, FixedFinanceProduct product) {
        Intent intent = new Intent(context, FixedFINProductDetailActivity.class);
        intent.putExtra(EXTRA_FIN_PRODUCT, product);
        return intent;
    }

    /**
     * Despite its name, the product parameter is the id string that loadProductFromIntent looks
     * up.
     */
    public static Intent newIntentById(Context context, String product) {
        Intent intent = new Intent(context, FixedFINProductDetailActivity.class);
        intent.putExtra(EXTRA_FIN_PRODUCT_ID, product);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_detail);
        // A parcelled product is shown at once; for an id-only intent, loadProductFromIntent
        // either shows the product later or closes the screen.
        loadProductFromIntent(getIntent());
        if (product != null) {
            showProduct();
        }
        // Any ResultText on the bus is read as a product id in its message, and the screen is
        // redrawn from that id.
        Disposable disposable = JZApp.getEventBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof ResultText) {
                    ResultText resultText = (ResultText) o;
                    String productId = resultText.message;
                    reloadProduct(productId);
                }
            }
        });
        addDisposable(disposable);
    }

    private void loadProductFromIntent(Intent intent) {
        // A parcelled product wins, and the id extra is then ignored.
        product = intent.getParcelableExtra(EXTRA_FIN_PRODUCT);

        // If the intent carries only an id, the product is loaded asynchronously, and the screen
        // is filled once the load has delivered a value.
        if (product == null) {
            String productId = intent.getStringExtra(EXTRA_FIN_PRODUCT_ID);
            // Without an id there is nothing to load, so the screen is closed.
            if (TextUtils.isEmpty(productId)) {
                showToastDebounced("数据异常");
                finish();
                return;
            }

            FixedFinanceProductDao ffpDao = DaoManager2.getInstance().getFixedFinanceProductDao();
            Disposable d = ffpDao.getFixedFinanceProductById(this, productId).observeOn(JZApp.getScheduler()).subscribe(new Consumer<OptionalValue<FixedFinanceProduct>>() {
                @Override
                public void accept(OptionalValue<FixedFinanceProduct> result) throws Exception {
                    // An empty lookup result closes the screen, just as a missing id does.
                    product = result.isPresent() ? result.get() : null;
                    if (product == null) {
                        showToastDebounced("数据异常");
                        finish();
                    } else {
                        showProduct();
                    }
                }
            });

            addDisposable(d);
        }
    }

    /**
     * Closes the screen when the product no longer exists or getIsEnd() returns 1; otherwise the
     * fresh copy replaces the field and the whole screen is rebuilt.
     */
    private void reloadProduct(String productId) {
        FixedFinanceProductDao ffpDao = DaoManager2.getInstance().getFixedFinanceProductDao();

        ffpDao.getFixedFinanceProductById(this, productId)
                .observeOn(JZApp.getScheduler())
                .subscribe(new Consumer<OptionalValue<FixedFinanceProduct>>() {
                    @Override
                    public void accept(OptionalValue<FixedFinanceProduct> result) throws Exception {
                        FixedFinanceProduct product = result.isPresent() ? result.get() : null;
                        if (product == null)
                            finish();
                        else if (product.getIsEnd() == 1){
                            finish();
                        }else {
                            // The local variable shadows the field, so the field is assigned
                            // through the outer-class reference.
                            FixedFINProductDetailActivity.this.product = product;
                            showProduct();
                        }
                    }
                });
    }

    /** Fills the whole screen from product: toolbar, details, charges and the charge list. */
    private void showProduct() {
        // initViews must run first, because it sets containerView and creates chargeAdapter, which
        // the later steps use.
        initViews();
        fillProductDetails();
        loadProductCharges();
        loadChargeList();
    }

    private void initViews() {
        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) ViewFinder.findViewCached(containerView, R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title follows the product name, so a reload picks up a renamed product.
        setTitle(product.getName());

        View llTitle = ViewFinder.findViewCached(containerView, R.id.ll_title);
        // Without an external skin, the title row gets a gradient made from the product's fund
        // start and end colors and is drawn in a software layer. Color.parseColor throws if either
        // color string cannot be parsed.
        if (!com.skin.core.SkinManager.getInstance().isExternalSkin()) {
            llTitle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FundAccount fund = product.getThisFund();
            int startColor = Color.parseColor(fund.getStartColor());
            int endColor = Color.parseColor(fund.getEndColor());
            llTitle.setBackgroundDrawable(new GradientBackgroundDrawable(this, startColor, endColor, false));
        } else {
            llTitle.setBackgroundDrawable(Utility2.createSolidRoundRect(this, R.color.skin_color_bg_loan_detail, 30));
        }

        RecyclerView chargeList = (RecyclerView) ViewFinder.findViewCached(containerView, R.id.charge_list);
        chargeList.setLayoutManager(new LinearLayoutManager(this));
        chargeList.setHasFixedSize(true);
        chargeList.setNestedScrollingEnabled(false);
        // A new adapter is created on every showProduct, so a reload drops whatever the earlier
        // list showed.
        chargeAdapter = new FixedChargeAdapter(this, product);
        chargeList.setAdapter(chargeAdapter);

        // Past the product's last day, the status label is shown and the change action and its
        // divider are hidden, so showChangeDialog cannot be reached.
        if (isExpired(product)) {
            ViewFinder.findViewCached(containerView, R.id.ffp_status).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(containerView, R.id.change_account).setVisibility(View.GONE);
            ViewFinder.findViewCached(containerView, R.id.line).setVisibility(View.GONE);
        } else {
            ViewFinder.findViewCached(containerView, R.id.ffp_status).setVisibility(View.GONE);
            ViewFinder.findViewCached(containerView, R.id.change_account).setVisibility(View.VISIBLE);
            ViewFinder.findViewCached(containerView, R.id.line).setVisibility(View.VISIBLE);
        }

        ViewFinder.findViewCached(containerView, R.id.edit).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.change_account).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.close_account).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.fl_charge_count).setOnClickListener(this);
        ViewFinder.findViewCached(containerView, R.id.helper).setOnClickListener(this);
    }

    /**
     * Rate is stored as a fraction and shown times 100 with a percent sign, so 0.035 becomes 3.5%.
     * Rate type 0 is labelled daily, 1 monthly and any other value annualized.
     */
    private void fillProductDetails() {
        ((TextView) ViewFinder.findViewCached(containerView, R.id.rate)).setText(Utility2.formatDecimal(product.getRate() * 100).concat("%"));
        ((TextView) ViewFinder.findViewCached(containerView, R.id.rate_type)).setText(product.getRateType() == 0
                ? "日利率" : product.getRateType() == 1 ? "月利率" : "年化收益率");
        ((TextView) ViewFinder.findViewCached(containerView, R.id.start_date)).setText(Utility2.formatIsoDate(product.getStartDate()));
        final Remind remind = product.getRemind();

        // A remind whose operation type is 2 is cleared on the product object itself, so later
        // code sees the product without a remind.
        if (remind != null && remind.getOperationType() == 2) {
            product.setRemind(null);
        }

        Remind finalRemind = product.getRemind();
        TextView textDate = (TextView) ViewFinder.findViewCached(containerView, R.id.text_date);
        TextView endDate = (TextView) ViewFinder.findViewCached(containerView, R.id.remind_date);
        // With no remind, or one whose state is 0, the maturity date is shown: the start date
        // moved forward by the term, in days for time type 0, months for 1, years otherwise. A
        // 3-month term therefore adds 3 to the start month.
        if (finalRemind == null || finalRemind.getState() == 0) {
            Calendar calendar = Calendar.getInstance();
            Utility2.clearTime(calendar);
            calendar.setTime(product.getStartDate());
            int time = product.getTime();
            int timeType = product.getTimeType();
            if (timeType == 0)
                calendar.add(Calendar.DAY_OF_YEAR, time);
            else if (timeType == 1) {
                calendar.add(Calendar.MONTH, time);
            } else
                calendar.add(Calendar.YEAR, time);

            textDate.setText("到期日期");
            endDate.setText(Utility2.formatIsoDate(calendar.getTime()));
        } else {
            // An active remind replaces the maturity date with the remind's own start date and a
            // reminder label.
            textDate.setText("提醒日期");
            Date rd = finalRemind.getStartDate();
            endDate.setText(Utility2.formatIsoDate(rd));
        }
        // The memo row is hidden entirely when the memo is null or empty.
        if (TextUtils.isEmpty(product.getMemo())) {
            ViewFinder.findViewCached(containerView, R.id.layout_memo).setVisibility(View.GONE);
        } else {
            ViewFinder.findViewCached(containerView, R.id.layout_memo).setVisibility(View.VISIBLE);
            ((TextView) ViewFinder.findViewCached(containerView, R.id.memo)).setText(product.getMemo());
        }

    }

    /**
     * Combines the DAO's interest money with the product's changed charges; zipWith emits once
     * both sources have emitted. Pair.first is the interest money and Pair.second is the net
     * principal change.
     */
    private void loadProductCharges() {
        FixedFinanceProductDao ffpDao = DaoManager2.getInstance().getFixedFinanceProductDao();
        Disposable disposable = ffpDao.getInterestMoney(this, product).zipWith(ffpDao.getFfpChangedCharges(FixedFINProductDetailActivity.this, product), new BiFunction<Double, List<UserCharge>, Pair<Double, Double>>() {
            @Override
            public Pair<Double, Double> apply(@NonNull Double aDouble, @NonNull List<UserCharge> userCharges) throws Exception {
                charges = userCharges;
                double dChargesMote = 0d;
                for (UserCharge userCharge : userCharges) {
                    // Bill id "15" adds money to the principal and any other bill id withdraws it.
                    // A 1000 charge with bill id 15 plus a 300 charge with another id nets 700.
                    if (userCharge.getBillId().equals("15")) {
                        dChargesMote += userCharge.getMoney();
                    } else {
                        dChargesMote -= userCharge.getMoney();
                    }
                }
                return Pair.create(aDouble, dChargesMote);
            }
        }).observeOn(JZApp.getScheduler()).subscribe(new Consumer<Pair<Double, Double>>() {
            @Override
            public void accept(Pair<Double, Double> result) throws Exception {
                updateInterest(result.first, result.second);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A failure in either source shows a read-failure toast and logs the error,
                // leaving the interest fields unchanged.
                showToastDebounced("读取失败");
                logger.d("getFfpChangedCharges failed->", throwable);
            }
        });

        addDisposable(disposable);
    }


    /**
     * Writes three figures: remaining money (principal plus net charges plus generated interest),
     * generated interest (the DAO value as given), and total interest, whose computation depends
     * on the charges and the interest type.
     */
    private void updateInterest(double dProductInterestMoney, double dChargesMote) {
        TextView generated_interest = (TextView) ViewFinder.findViewCached(containerView, R.id.generated_interest);
        TextView total_interest = (TextView) ViewFinder.findViewCached(containerView, R.id.total_interest);
        double dTotalInterest = 0d;
        double dProductRate = product.getRate();
        int rateType = product.getRateType();
        if (charges == null || charges.size() == 0) {
            // With no charges, total interest is the full-term interest on the original principal.
            dTotalInterest = calculateInterest(product.getMoney());
        } else {
            // Interest type 1: the changed balance earns over the days left until maturity, and
            // the result is added to the already generated interest. Annual rates divide by 365,
            // monthly by 30, daily use the day count as is. For example, 10700 at 0.036 annual
            // with 100 days left gives 10700*0.036*100/365 ≈ 105.53.
            if (product.getInterestType() == 1) {
                double dLeftMote = product.getMoney() + dChargesMote;
                Calendar calendar = Calendar.getInstance();
                Utility2.clearTime(calendar);
                int end = daysElapsed(calendar.getTime());
                final double v = dLeftMote * dProductRate;

                double productInterestMoney = 0;
                if (rateType == 2) {
                    productInterestMoney = (v * end) / 365;
                } else if (rateType == 1) {
                    productInterestMoney = (v * end) / 30;
                } else {
                    productInterestMoney = v * end;
                }

                dTotalInterest = productInterestMoney + dProductInterestMoney;
            } else {
                // Groups charges by date in the order the DAO returned them; the LinkedHashMap
                // keeps that order, and the segment walk below relies on it being chronological.
                Map<Date, List<UserCharge>> chargeMap = new LinkedHashMap<>();
                for (int i = 0; i <= charges.size() - 1; i++) {
                    UserCharge charge = charges.get(i);
                    Date date = charge.getDate();
                    List<UserCharge> chargs = null;
                    if (chargeMap.get(date) == null) {
                        chargs = new ArrayList<>();
                        chargeMap.put(date, chargs);
                    } else {
                        chargs = chargeMap.get(date);
                    }
                    if (chargs != null)
                        chargs.add(charge);
                }

                // startDate is the walking cursor: it begins at the product start and jumps to
                // each charge date in turn.
                Calendar startDate = Calendar.getInstance();
                Utility2.clearTime(startDate);
                Date date1 = product.getStartDate();
                startDate.setTime(date1);

                Calendar endDate = Calendar.getInstance();
                Utility2.clearTime(endDate);
                endDate.setTime(startDate.getTime());
                int time = product.getTime();
                int timeType = product.getTimeType();
                if (timeType == 0) {
                    endDate.add(Calendar.DAY_OF_YEAR, time);
                } else if (timeType == 1) {
                    endDate.add(Calendar.MONTH, time);
                } else {
                    endDate.add(Calendar.YEAR, time);
                }

                // endDate is the last day of the term, one day before maturity, so daysBetween
                // below counts the term's days including both ends.
                endDate.add(Calendar.DAY_OF_YEAR, -1);


                double leftProductMone = product.getMoney();

                // Each balance segment earns its share of full-term interest: segment days divided
                // by term days. For a 90-day term of 10000 at 0.036 annual, full-term interest is
                // 10000*0.036*90/365 ≈ 88.77.
                int daysBetween = Utility2.daysBetweenDayStart(startDate.getTime(), endDate.getTime()) + 1;

                for (Map.Entry<Date, List<UserCharge>> mapEntry : chargeMap.entrySet()) {
                    Date key = mapEntry.getKey();
                    List<UserCharge> chargs = mapEntry.getValue();
                    // The loop body runs at most once per date, because the cursor is then moved
                    // onto the charge date. Charge dates on or before the cursor only change the
                    // balance.
                    while (startDate.getTime().before(key)) {

                        // Once the cursor is past the last term day, no further interest accrues,
                        // but later charges still change the balance.
                        if (startDate.after(endDate)) {
                            break;
                        }

                        // Segment length is the days from the cursor to the charge date, capped by
                        // the days left until maturity. With a +5000 charge on day 30 of the
                        // example, the first segment adds 30*88.77/90 ≈ 29.59.
                        int end = Math.min(Utility2.daysBetweenDayStart(startDate.getTime(), key), daysElapsed(startDate.getTime()));
                        final double v = calculateInterest(leftProductMone);
                        dTotalInterest += end * v / daysBetween;
                        startDate.setTime(key);
                    }


                    // Same sign rule as loadProductCharges: bill id "15" adds to the principal and
                    // every other id withdraws.
                    for (UserCharge userChrge : chargs) {
                        if (userChrge.getBillId().equals("15")) {
                            leftProductMone += userChrge.getMoney();
                        } else {
                            leftProductMone -= userChrge.getMoney();
                        }
                    }
                }


                // The final segment runs from the last charge date to maturity at the final
                // balance. In the example, 60 days at 15000 add 60*133.15/90 ≈ 88.77, for a total
                // of about 118.36. It is skipped when no days remain.
                int end = daysElapsed(startDate.getTime());
                if (end > 0) {
                    final double v = calculateInterest(leftProductMone);
                    dTotalInterest += end * v / daysBetween;
                }


            }
        }

        TextView left_money = (TextView) ViewFinder.findViewCached(containerView, R.id.left_money);
        // Remaining money uses the same net-charge figure as the interest path, plus the DAO
        // interest money. For example, 10000 + 700 + 120 gives 10820.
        left_money.setText(Utility2.formatDecimal(product.getMoney() + dChargesMote + dProductInterestMoney));
        generated_interest.setText(Utility2.formatDecimal(dProductInterestMoney));
        total_interest.setText(Utility2.formatDecimal(dTotalInterest));
    }

    /**
     * Returns interest over the product's full term for amount dMote, converting the term into the
     * rate's unit with 12 months per year, 365 days per year and 30 days per month. A 0.003
     * monthly rate over a 2-year term gives dMote*0.003*2*12.
     */
    private double calculateInterest(double dMote) {
        final double dProductRate = product.getRate();
        final int rateType = product.getRateType();
        final int time = product.getTime();
        final int timeType = product.getTimeType();

        double dTotalInterest = 0d;
        if (rateType == 2) {
            // 年利率
            if (timeType == 2) {
                dTotalInterest = dMote * dProductRate * time;
            } else if (timeType == 1) {
                dTotalInterest = dMote * dProductRate * time / 12;
            } else {
                dTotalInterest = dMote * dProductRate * time / 365;
            }
        } else if (rateType == 1) {
            // 月利率
            if (timeType == 2) {
                dTotalInterest = dMote * dProductRate * time * 12;
            } else if (timeType == 1) {
                dTotalInterest = dMote * dProductRate * time;
            } else {
                dTotalInterest = dMote * dProductRate * time / 30;
            }

        } else {
            // 日利率
            if (timeType == 2) {
                dTotalInterest = dMote * dProductRate * time * 365;
            } else if (timeType == 1) {
                dTotalInterest = dMote * dProductRate * time * 30;
            } else {
                dTotalInterest = dMote * dProductRate * time;
            }
        }

        return dTotalInterest;
    }

    /**
     * Despite its name, returns the day count from curDate to maturity (start plus term, with no
     * one-day adjustment), as computed by Utility2.daysBetweenDayStart. The time of day is cleared
     * from the maturity date.
     */
    private int daysElapsed(Date curDate) {
        Calendar endDate = Calendar.getInstance();
        int time = product.getTime();
        int type = product.getTimeType();
        Date startDate = product.getStartDate();
        endDate.setTime(startDate);
        Utility2.clearTime(endDate);
        if (type == 2) {
            endDate.add(Calendar.YEAR, time);
        } else if (type == 1) {
            endDate.add(Calendar.MONTH, time);
        } else {
            endDate.add(Calendar.DAY_OF_YEAR, time);
        }

        return Utility2.daysBetweenDayStart(curDate, endDate.getTime());
    }

    /**
     * Fills the record count and the adapter from the DAO's charges for the product; chargeAdapter
     * must already exist from initViews.
     */
    private void loadChargeList() {
        FixedFinanceProductDao creditRepaymentDao = DaoManager2.getInstance().getFixedFinanceProductDao();
        Disposable disposable = creditRepaymentDao.getFixedFINProductCharges(this, product).observeOn(JZApp.getScheduler()).subscribe(new Consumer<List<UserCharge>>() {
            @Override
            public void accept(List<UserCharge> userCharges) throws Exception {
                TextView tvChargeCount = (TextView) ViewFinder.findViewCached(containerView, R.id.charge_count);
                // The count label shows the number of charges delivered, with no filtering.
                tvChargeCount.setText(String.format("流水记录:%s条", userCharges.size()));
                chargeAdapter.setCharges(userCharges);
            }
        });
        addDisposable(disposable);
    }

    /**
     * Bottom sheet offering additional purchase, partial redemption or cancel. Each of the two
     * actions records an analytics event, opens its screen for the current product with a null
     * second argument, and dismisses the sheet.
     */
    private void showChangeDialog() {
        final Dialog dialog = new BaseBottomSheetDialog(this);
        dialog.setContentView(R.layout.view_fin_product_change_dialog);
        dialog.findViewById(R.id.additional_money).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.trackEvent(asContext(), "fixed_fin_product_addition", "固定收益理财追加购买");
                startActivity(FixedFINProductAdditionActivity.createIntent(asContext(), product, null));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.part_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackEvent(asContext(), "fixed_fin_product_redeem", "固定收益理财部分赎回");
                startActivity(FixedFINProductRedeemActivity.createIntent(asContext(), product, null));
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches the five listeners set in initViews. The edit and close-account buttons open
        // other screens for this product, and any change they make returns here only through the
        // event bus reload.
        switch (v.getId()) {
            case R.id.edit:
                intent = FixedFINProductAddActivity.newIntent(this, null, product);
                startActivity(intent);
                break;
            case R.id.close_account:
                intent = FixedFINProductEndActivity.newIntent(this, product, null);
                startActivity(intent);
                break;
            case R.id.helper:
                toggleHelperText();
                break;
            case R.id.change_account:
                showChangeDialog();
                break;
            case R.id.fl_charge_count:
                // Showing or hiding the charge list flips chargeListVisible in step, so the flag
                // always matches the last tap.
                final RecyclerView chargeList = (RecyclerView) ViewFinder.findViewCached(containerView, R.id.charge_list);
                if (chargeListVisible) {
                    chargeList.setVisibility(View.GONE);
                    chargeListVisible = false;
                } else {
                    chargeList.setVisibility(View.VISIBLE);
                    chargeListVisible = true;
                }
                break;
        }
    }

    /**
     * Toggles the helper text between visible and gone, based on its current visibility.
     */
    private void toggleHelperText() {
        final TextView helperText = (TextView) ViewFinder.findViewCached(containerView, R.id.helper_text);
        if (helperText.getVisibility() == View.GONE) {
            helperText.setVisibility(View.VISIBLE);
        } else {
            helperText.setVisibility(View.GONE);
        }
    }

    /**
     * The last day is start plus term minus one day, with time cleared on both calendars. A
     * product counts as expired only once today is after that last day, so a 30-day term is
     * expired from start+30 onward.
     */
    private boolean isExpired(FixedFinanceProduct product) {
        Calendar today = Calendar.getInstance();
        Utility2.clearTime(today);

        Calendar expireDate = Calendar.getInstance();
        Date date = product.getStartDate();
        expireDate.setTime(date);
        Utility2.clearTime(expireDate);

        int time = product.getTime();
        int timeType = product.getTimeType();
        if (timeType == 0)
            expireDate.add(Calendar.DAY_OF_YEAR, time);
        else if (timeType == 1) {
            expireDate.add(Calendar.MONTH, time);
        } else
            expireDate.add(Calendar.YEAR, time);

        expireDate.add(Calendar.DAY_OF_YEAR, -1);
        return today.after(expireDate);
    }
}
