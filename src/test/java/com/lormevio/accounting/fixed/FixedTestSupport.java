/*
 * Shared steps for the fixed-income tests, built on LoanTestSupport. It seeds products straight
 * through the DAOs and reads back products and their charges. It drives the UI from the fund tab
 * down to a product's detail screen and reads the balances the fund tab displays. The instance
 * fields fundTab and list carry state between these steps: fundTab must be set before
 * openProductDetail or shownBalance is called, and openProductDetail fills list.
 */
package com.lormevio.accounting.fixed;


import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.data.AccountItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.FixedFINProductListActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.loan.LoanTestSupport;
import com.lormevio.accounting.model.FundRefreshEvent;
import com.lormevio.accounting.model.ResultText;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** Steps shared by the fixed-income tests. */
abstract class FixedTestSupport extends LoanTestSupport {

    /**
     * Stores a product as the add screen does (under the user's fixed-income account, money from the
     * first account), begun daysAgo days ago, yearly rate, term in days, interest at maturity (0) or daily (1).
     */
    protected static FixedFinanceProduct seedProduct(String name, double money, double rate, int days,
                                                     int interestType, int daysAgo) {
        // Looks for the user's existing account under parent "17"; when there is none, one is
        // built under the "17" account itself and saved, so repeated seeds in one test share a
        // single product account.
        FundAccount own = DaoManager2.getInstance().getAccountDao()
                .getFundAccountByParentId(app(), JZApp.getCurrentUser(), "17").blockingGet().getOrNull();
        if (own == null) {
            FundAccount type = DaoManager2.getInstance().getAccountDao()
                    .getFundAccountById(app(), JZApp.getCurrentUser(), "17").blockingGet().getOrNull();
            own = new FundAccount(UUID.randomUUID().toString());
            own.setAccountName("固定收益理财");
            own.setIcon("ft_gushou");
            own.setParent(type);
            own.setUser(JZApp.getCurrentUser());
            own.setColor("#4ea2ff");
            own.setStartColor("#4ea2ff");
            own.setEndColor("#84befd");
            own.setType("0");
            own.setIsDisplay(1);
            DaoManager2.getInstance().getAccountDao().saveFundAccount(app(), own, false).blockingGet();
        }
        // The first loaded account serves as the account the money comes from; a user with no
        // accounts would fail here on get(0).
        FundAccount from = DaoManager2.getInstance().getAccountDao().loadAccounts(app(), JZApp.getCurrentUser()).blockingGet().get(0);
        FixedFinanceProduct p = new FixedFinanceProduct(UUID.randomUUID().toString());
        p.setUser(JZApp.getCurrentUser());
        p.setThisFund(own);
        p.setTargetFund(from);
        // Both dates derive from one calendar cleared to midnight: for daysAgo 3 and days 30, the
        // start is three days before today and the end is 27 days after today.
        Calendar start = Utility2.clearTime(Calendar.getInstance());
        start.add(Calendar.DAY_OF_YEAR, -daysAgo);
        p.setStartDate(start.getTime());
        start.add(Calendar.DAY_OF_YEAR, days);
        p.setEndDate(start.getTime());
        p.setName(name);
        p.setMoney(money);
        p.setRate(rate);
        p.setRateType(2);
        p.setTime(days);
        p.setTimeType(0);
        p.setInterestType(interestType);
        p.setMemo("");
        DaoManager2.getInstance().getFixedFinanceProductDao().addFixedFINProduct(app(), p).blockingGet();
        // Posting the ResultText event and idling lets open screens react to the new product, as
        // they would after the add screen saves.
        JZApp.getEventBus().post(new ResultText(0, p.getProductId()));
        idle();
        return p;
    }

    protected static FixedFinanceProduct product(String id) {
        return DaoManager2.getInstance().getFixedFinanceProductDao().getFixedFinanceProductById(app(), id).blockingGet().getOrNull();
    }

    /**
     * Selects the charges whose cid begins with the product id, leaving out rows whose
     * operatortype is 2.
     */
    protected static List<UserCharge> productCharges(String productId) throws Exception {
        return DBHelper.getInstance(app()).getUserChargeDao().queryBuilder().where()
                .like("cid", productId + "%").and().ne("operatortype", 2).query();
    }

    /**
     * Adds up the money of the product's charges with the given bill id; it returns 0 when there
     * are none.
     */
    protected static double sumOf(String productId, String billId) throws Exception {
        double sum = 0;
        for (UserCharge c : productCharges(productId)) if (billId.equals(c.getBillId())) sum += c.getMoney();
        return sum;
    }

    /** The fixed-income account's row on the fund tab opens its product list. */
    protected FixedFINProductListActivity openProductList(FundFragment fund, String accountId) {
        return openAccountRow(fund, accountId, FixedFINProductListActivity.class);
    }

    /** The balance on the account's row of the fund tab, once the tab has reloaded. */
    protected double shownBalance(String accountId) {
        // Posting FundRefreshEvent and idling makes the fund tab reload before its rows are read;
        // fundTab must already be set or this fails.
        JZApp.getSettings().post(new FundRefreshEvent());
        idle();
        RecyclerView rows = (RecyclerView) fundTab.getView().findViewById(R.id.account_list);
        List<AccountItem> items = ((FundAccountAdapter) rows.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (accountId.equals(items.get(i).getAccountId())) {
                // Measuring and laying the RecyclerView out at 1080×4000 creates view holders for
                // its rows; without a layout findViewHolderForAdapterPosition would return null.
                rows.measure(0, 0);
                rows.layout(0, 0, 1080, 4000);
                TextView money = (TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.account_left_money);
                // The balance is displayed with thousands separators, so the commas are stripped
                // before parsing; for example "12,000.00" becomes 12000.0.
                return Double.parseDouble(money.getText().toString().replace(",", ""));
            }
        }
        // Reached when no row of the tab carries the given account id.
        throw new AssertionError("account not shown on the fund tab");
    }

    protected static ListView productPage(FixedFINProductListActivity list) {
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        // Only the pager's first page is read, which is where the tests expect newly seeded
        // products.
        return (ListView) pager.getChildAt(0).findViewById(R.id.page_list);
    }

    /** Fund tab → product list → the product's row → its detail. */
    protected FixedFINProductDetailActivity openProductDetail(FixedFinanceProduct p) {
        // Keeps the opened list in the list field so later checks, such as the top-up test's row
        // text, can read the same screen.
        list = openProductList(fundTab, p.getThisFund().getFundId());
        ListView rows = productPage(list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (p.getProductId().equals(((FixedFinanceProduct) rows.getAdapter().getItem(i)).getProductId())) {
                // A row view is built from the adapter and clicked directly, so the product need
                // not be on screen; the match is by product id, and the first matching row wins.
                rows.getAdapter().getView(i, null, rows).performClick();
                idle();
                return startNext(FixedFINProductDetailActivity.class);
            }
        }
        throw new AssertionError("product not listed");
    }

    protected FundFragment fundTab;
    /** The product list the last detail was opened from. */
    protected FixedFINProductListActivity list;
}
