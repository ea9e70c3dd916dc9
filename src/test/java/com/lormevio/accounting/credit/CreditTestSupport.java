/*
 * Holds the steps the credit-card tests share: reaching the fund tab, storing a card and purchases
 * on it directly through the DAOs, reading ledger balances, and opening a card's detail by
 * clicking its row. Writes wait on blockingGet, then post a FundRefreshEvent and idle, so the fund
 * tab has reloaded before the test looks at it. latestBillMonth gives the month the repay screens
 * choose by default, and purchases are dated on its first day.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.model.FundRefreshEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/** Shared steps of the credit-card tests: launch to the fund tab, a stored card, its detail screen. */
abstract class CreditTestSupport extends AppTestBase {

    protected FundFragment openFundTab() {
        MainActivity main = launchToMainScreen();
        click(main, R.id.fund_layout);
        // The fund tab is one of the main screen's fragments; idling after the tab click lets it
        // finish loading before it is returned.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FundFragment) {
                idle();
                return (FundFragment) f;
            }
        }
        throw new AssertionError("no FundFragment in the main pager");
    }

    protected static User user() {
        return JZApp.getCurrentUser();
    }

    /**
     * A credit card stored as the add screen stores it (bill day 2, repay day 1: whatever today is,
     * the latest bill is out and today is inside its instalment window), shown on the fund tab.
     */
    protected static FundAccount storeCard(String name, double quota) throws Exception {
        // The card hangs under the account with fund id 3, the parent the add screen gives a card,
        // and takes that parent's icon.
        FundAccount parent = DBHelper.getInstance(app()).getFundAccountDao().queryForId("3");
        // A random id keeps each stored card distinct from other cards and from seeded accounts.
        FundAccount card = new FundAccount(UUID.randomUUID().toString());
        card.setParent(parent);
        card.setIcon(parent.getIcon());
        card.setColor("#fc6eac");
        card.setStartColor("#fc6eac");
        card.setEndColor("#fb92bd");
        card.setAccountName(name);
        card.setUser(user());
        CreditExtra extra = new CreditExtra(card);
        extra.setUser(user());
        extra.setType(CreditExtra.TYPE_CREDIT);
        extra.setQuota(quota);
        extra.setBillDate(2);
        extra.setPaymentDueDate(1);
        // blockingGet waits for the save, so the data is in place before the refresh event is
        // posted.
        DaoManager2.getInstance().getCreditExtraDao().saveCreditExtraWithRate(app(), extra, 0).blockingGet();
        JZApp.getSettings().post(new FundRefreshEvent());
        idle();
        return card;
    }

    /** The bill month the repay and instalment screens pick by default (that of the latest bill). */
    protected static Calendar latestBillMonth() {
        Calendar month = Calendar.getInstance();
        // Only on day 1, before bill day 2, is the latest bill last month's: on March 1 this gives
        // February 1, and on March 15 it gives March 1.
        month.add(Calendar.MONTH, month.get(Calendar.DAY_OF_MONTH) < 2 ? -1 : 0);
        Utility2.clearTime(month);
        month.set(Calendar.DAY_OF_MONTH, 1);
        return month;
    }

    /** A purchase on the card, dated inside the latest bill period (the day before its bill day). */
    protected static void spend(FundAccount card, double money) {
        Date inPeriod = latestBillMonth().getTime();
        // blockingGet makes sure the charge is stored before the refresh runs.
        DaoManager2.getInstance().getLedgerDao().addFundCharge(app(), user(), card, inPeriod, null, money, "2").blockingGet();
        JZApp.getSettings().post(new FundRefreshEvent());
        idle();
    }

    protected static double balance(FundAccount account) {
        return DaoManager2.getInstance().getLedgerDao().getBalance(app(), account).blockingGet();
    }

    /** The card's row on the fund tab, clicked: its detail screen. */
    protected static FundAccountDetailActivity openDetail(FundFragment fund, FundAccount card) {
        RecyclerView list = (RecyclerView) fund.getView().findViewById(R.id.account_list);
        FundAccountAdapter adapter = (FundAccountAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (card.getFundId().equals(adapter.getItems().get(i).getAccountId())) {
                // Laying the list out 4000 tall lets it bind holders for its rows, so row i has a
                // holder to click; a row below that height would have none, and the assert would
                // fail.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 4000);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                assertNotNull("no row " + i, holder);
                holder.itemView.performClick();
                idle();
                return startNext(FundAccountDetailActivity.class);
            }
        }
        throw new AssertionError("card not on the fund tab");
    }

    /**
     * Sets a field's text in one step; the id must belong to an EditText or the cast fails.
     */
    protected static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
