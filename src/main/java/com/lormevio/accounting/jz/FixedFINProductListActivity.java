/*
 * Lists the fixed-income finance products of one fund account in a three-page ViewPager
 * (unsettled, settled, all) and lets the user add a product or delete the fund account. onCreate
 * starts loading the fund account and wires the views. It then runs loadAllProducts, which counts
 * unsettled and settled products to pick the pager's layout type, then loads and selects the
 * requested tab. Page changes reload that tab's products and move the tab indicator. The screen
 * also listens on JZApp.getSettings(): each ResultText triggers a lookup of that product and then
 * a reload on the matching tab, or closes the screen. fundAccount stays null until its query
 * returns, and the add and delete actions read it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FixedFinanceProductPagerAdapter;
import com.lormevio.accounting.adapter.FixedProductAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.model.FundAccountSelection;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.exception.DataNotFoundException;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.Utility2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class FixedFINProductListActivity extends BaseActivity implements View.OnClickListener {

    @Retention(RetentionPolicy.SOURCE)
    public @interface FixedFINProductMarker{}

    /**
     * Pager page indices, also passed to getFixedFINProductData as the query type. TAB_TOTAL asks
     * for every product.
     */
    public static final int TAB_UNSETTLED2=0;
    public static final int TAB_SETTLED=1;
    public static final int TAB_TOTAL=2;

    /**
     * Pager layout types chosen in setupPager. TAB_UNSETTLED means only unsettled products exist,
     * TYPE_END_ONLY only settled, TYPE_EMPTY none and TYPE_BOTH both.
     */
    public static final int TAB_UNSETTLED=16;
    public static final int TYPE_END_ONLY=17;
    public static final int TYPE_EMPTY=18;
    public static final int TYPE_BOTH=19;

    /**
     * Extra key read by loadFundAccount to find the account whose products are listed.
     */
    public static final String EXTRA_FUND_ACCOUNT_ID="PARAM_FUND_ACCOUNT_ID";

    private View rootView;
    private ViewPager pager;

    private FixedFinanceProductPagerAdapter pagerAdapter;

    private FundAccount fundAccount;

    public static Intent createIntent(Context context, String fundAccountId) {
        Intent i = new Intent(context, FixedFINProductListActivity.class);
        i.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixed_fin_product_list);
        loadFundAccount(getIntent());
        initViews();
        // The first load opens on the unsettled page.
        loadAllProducts(TAB_UNSETTLED2);
        // Only ResultText events are acted on; any other object posted on the stream is ignored.
        // The subscription is registered with addDisposable.
        addDisposable( JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object obj) throws Exception {
                if (obj instanceof ResultText) {
                    ResultText result = (ResultText) obj;
                    loadProductStatus(result);
                }
            }
        }));
    }

    /**
     * result.message is used as the product id. If the product is missing and the code is not 2,
     * the screen finishes. If the product exists and is not ended, the pager rebuilds on the
     * unsettled page. Otherwise the pager rebuilds on the settled page. Example: the detail
     * screen's delete posts code 2, the lookup finds nothing, so the list rebuilds on the settled
     * page.
     */
    private void loadProductStatus(final ResultText result) {
        addDisposable(DaoManager2.getInstance().getFixedFinanceProductDao().getFixedFinanceProductById(asContext(), result.message)
                .compose( JZApp.<OptionalValue<FixedFinanceProduct>>getSingleTransformer() )
                .subscribe(new Consumer<OptionalValue<FixedFinanceProduct>>() {
                    @Override
                    public void accept(OptionalValue<FixedFinanceProduct> value) throws Exception {
                        FixedFinanceProduct resultProduct = null;
                        if (value.isPresent()) {
                            resultProduct = value.get();
                        }
                        if (result.code != 2 && resultProduct == null) {
                            finish();
                        } else if (resultProduct != null && resultProduct.getIsEnd() == 0) {//当前是未结算的固定收益理财
                            loadAllProducts(TAB_UNSETTLED2);
                        } else {//当前是已结算的收益理财
                            loadAllProducts(TAB_SETTLED);
                        }
                    }
                }));
    }

    /**
     * An absent account is turned into DataNotFoundException, so the error callback logs it and
     * closes the screen.
     */
    private void loadFundAccount(Intent intent) {
        String id = intent.getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        addDisposable(DaoManager2.getInstance().getAccountDao()
                .getFundAccountById(this, JZApp.loadCurrentUser(), id)
                .map(new Function<OptionalValue<FundAccount>, FundAccount>() {
                    @Override
                    public FundAccount apply(OptionalValue<FundAccount> optional) throws Exception {
                        if (!optional.isPresent()) {
                            throw new DataNotFoundException();
                        }
                        return optional.get();
                    }
                })
                .compose( JZApp.<FundAccount>getSingleTransformer() )
                .subscribe(new Consumer<FundAccount>() {
                    @Override
                    public void accept(FundAccount account) throws Exception {
                        bindFundAccount(account);
                    }

                    private void bindFundAccount(FundAccount account) throws Exception {
                        fundAccount = account;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("getFundAccountById failed->", throwable);
                        finish();
                    }
                }));
    }


    /**
     * Fetches every product (TAB_TOTAL) only to count them for setupPager, which then loads the
     * products for currentTab separately.
     */
    private void loadAllProducts(final int currentTab) {
        final User user = JZApp.loadCurrentUser();
        DaoManager2.getInstance().getFixedFinanceProductDao().getFixedFINProductData(this, user, TAB_TOTAL)
                .compose( JZApp.<List<FixedFinanceProduct>>getSingleTransformer() )
                .subscribe(new Consumer<List<FixedFinanceProduct>>() {
                    @Override
                    public void accept(List<FixedFinanceProduct> products) throws Exception {
                        handleProducts(products);
                    }

                    private void handleProducts(List<FixedFinanceProduct> products) throws Exception {
                        setupPager(products,currentTab);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取失败");
                        logger.d("getFixedFINProductData failed->", throwable);
                    }
                });
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar(ViewFinder.findViewCached(rootView, R.id.toolbar));
        pager=ViewFinder.findViewCached(rootView,R.id.pager);
        ViewFinder.findViewCached(rootView,R.id.jiesuan_no).setOnClickListener(this);
        ViewFinder.findViewCached(rootView,R.id.jiesuan_yes).setOnClickListener(this);
        ViewFinder.findViewCached(rootView,R.id.total).setOnClickListener(this);
        ViewFinder.findViewCached(rootView,R.id.add).setOnClickListener(this);
        ViewFinder.findViewCached(rootView,R.id.delete).setOnClickListener(this);
    }

    /**
     * Counts products by isEnd: 0 counts as unsettled, 1 as settled, and any other value is in
     * neither count. Example: 3 unsettled and 0 settled gives TAB_UNSETTLED, while 0 and 0 gives
     * TYPE_EMPTY. Each call creates a new FixedFinanceProductPagerAdapter and attaches a new page
     * listener.
     */
    private void setupPager(List<FixedFinanceProduct> products,final int currentTab) {
        int unJiesuanCount = 0;
        int yesJiesuanCount = 0;
        for (FixedFinanceProduct fixedFinanceProduct : products) {
            if (fixedFinanceProduct.getIsEnd() == 0) {
                unJiesuanCount++;
            } else if (fixedFinanceProduct.getIsEnd() == 1) {
                yesJiesuanCount++;
            }
        }
        int pagerTabType;
        if (unJiesuanCount == 0 && yesJiesuanCount == 0) {
            pagerTabType = TYPE_EMPTY;
        } else if (unJiesuanCount == 0 && yesJiesuanCount > 0) {
            pagerTabType = TYPE_END_ONLY;
        } else if (unJiesuanCount > 0 && yesJiesuanCount == 0) {
            pagerTabType = TAB_UNSETTLED;
        } else {
            pagerTabType = TYPE_BOTH;
        }
        FixedProductAdapter adapter = new FixedProductAdapter(this);
        pagerAdapter = new FixedFinanceProductPagerAdapter(this, adapter, pagerTabType);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int tabIndex) {
                // Analytics events are sent only for the settled and all pages, not the unsettled
                // one.
                if (tabIndex == FixedFINProductListActivity.TAB_SETTLED) {//已结算
                    Analytics.trackEvent(asContext(), "fixed_fin_product_end_tab", "查看已结算固定收益理财");
                } else if (tabIndex == FixedFINProductListActivity.TAB_TOTAL) {//全部
                    Analytics.trackEvent(asContext(), "fixed_fin_product_total_tab", "查看全部固定收益理财");
                }
                // Every page switch runs a fresh query for that page and recolors and moves the
                // indicator.
                loadProductsForTab(tabIndex);
                updateTabIndicator(tabIndex);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The requested page's data and indicator are set directly, so the page shown first is
        // populated without a swipe.
        loadProductsForTab(currentTab);
        updateTabIndicator(currentTab);
    }

    /**
     * currentTab serves as both the query type and the page index, so the constants must keep the
     * values 0, 1 and 2. After the data is bound the pager moves to that page, keeping the visible
     * page in step with the loaded list.
     */
    private void loadProductsForTab(final int currentTab) {
        User user = JZApp.loadCurrentUser();
        DaoManager2.getInstance().getFixedFinanceProductDao().getFixedFINProductData(this, user, currentTab)
                .compose( JZApp.<List<FixedFinanceProduct>>getSingleTransformer() )
                .subscribe(new Consumer<List<FixedFinanceProduct>>() {
                    @Override
                    public void accept(List<FixedFinanceProduct> products) throws Exception {
                        bindTabProducts(products);
                    }

                    private void bindTabProducts(List<FixedFinanceProduct> products) throws Exception {
                        pagerAdapter.loadData(products, currentTab);
                        pager.setCurrentItem(currentTab);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("读取失败");
                        logger.d("getFixedFINProductData failed->", throwable);
                    }
                });
    }

    /**
     * The selected label gets the third skin text color and the others the second. The indicator
     * slides by whole multiples of the unsettled label's width, so a width of 120 px gives offsets
     * 0, 120 and 240. Before layout, getWidth returns 0, so every page maps to offset 0.
     */
    private void updateTabIndicator(int currentTab) {
        int activeColor = Utility2.getSkinColor(this, R.color.skin_color_text_third);
        int inactiveColor = Utility2.getSkinColor(this, R.color.skin_color_text_second);
        TextView unsettled = ViewFinder.findViewCached(rootView,R.id.jiesuan_no);
        TextView settled = ViewFinder.findViewCached(rootView,R.id.jiesuan_yes);
        TextView total = ViewFinder.findViewCached(rootView,R.id.total);
        View indicator = ViewFinder.findViewCached(rootView,R.id.title_indicator);
        unsettled.setTextColor(currentTab == TAB_UNSETTLED2 ? activeColor : inactiveColor);
        settled.setTextColor(currentTab == TAB_SETTLED ? activeColor : inactiveColor);
        total.setTextColor(currentTab == TAB_TOTAL ? activeColor : inactiveColor);
        int tabWidth = unsettled.getWidth();
        int tx;
        if (currentTab == TAB_UNSETTLED2) {
            tx = 0;
        } else if (currentTab == TAB_SETTLED) {
            tx = tabWidth;
        } else {
            tx = 2 * tabWidth;
        }
        indicator.animate()
                .translationX(tx)
                .start();
    }

    @Override
    public void onClick(View v) {
        // The tab labels only change the pager page; loading and indicator updates then come from
        // onPageSelected.
        switch (v.getId()) {
            case R.id.jiesuan_no:
                pager.setCurrentItem(TAB_UNSETTLED2);
                break;
            case R.id.jiesuan_yes:
                pager.setCurrentItem(TAB_SETTLED);
                break;
            case R.id.total:
                pager.setCurrentItem(TAB_TOTAL);
                break;
            case R.id.delete:
                tryDeleteAccount();
                break;
            case R.id.add:
                // Passes the current fundAccount, which is still null if loadFundAccount has not
                // finished, with null as the third argument.
                startActivity(FixedFINProductAddActivity.newIntent(this, fundAccount, null));
                break;
            default:
                break;

        }
    }

    /**
     * The user must keep at least one fund account, so deletion is offered only when more than one
     * exists. A null or single-item list shows a keep-at-least-one toast.
     */
    private void tryDeleteAccount() {
        addDisposable( DaoManager2.getInstance().getAccountDao().getUserFundAccounts(this, JZApp.loadCurrentUser())
                .compose( JZApp.<List<FundAccount>>getSingleTransformer() )
                .subscribe(new Consumer<List<FundAccount>>() {
                    @Override
                    public void accept(List<FundAccount> list) throws Exception {
                        handleFundAccounts(list);
                    }

                    private void handleFundAccounts(List<FundAccount> list) throws Exception {
                        if (list != null && list.size() > 1) {
                            showDeleteAccountDialog();
                        } else {
                            showToastDebounced("至少保留一个资金");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("query user Fund failed ", throwable);
                        showToastDebounced("删除失败");
                    }
                }));
    }

    /**
     * Only the positive button has a listener; confirming starts deleteAccount.
     */
    private void showDeleteAccountDialog() {
        new CommonAlertDialog(this)
                .setMessage("确认删除该资金账户吗？")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Records an analytics event, then deletes fundAccount for the current user.
     */
    private void deleteAccount() {
        Analytics.trackEvent(this, "fixed_fin_product_delete_account", "删除固定收益理财账户");
        DaoManager2.getInstance().getAccountDao().deleteFundAccount(this, JZApp.loadCurrentUser(), fundAccount)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleDeleteResult(integer);
                    }

                    // A count above 0 posts a FundAccountSelection with code 2. The sync and the
                    // recycle-bin tip dialog follow for any count, and dismissing that dialog
                    // returns RESULT_OK and closes the screen.
                    private void handleDeleteResult(Integer integer) throws Exception {
                        if (integer > 0) {//删除资金成功
                            JZApp.getSettings().post(new FundAccountSelection(fundAccount, 2));
                        }
                        JZApp.scheduleSync();
                        RecycleBinTipDialog mDialog = new RecycleBinTipDialog(asContext(), 0);
                        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        mDialog.show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToastDebounced("删除失败");
                        logger.d("deleteFixedFINProductAccount failed->", throwable);
                    }
                });
    }

}
