/*
 * Shared helpers for the fund tests. They reach the fund tab from the main screen, read stored
 * accounts, balances and charges, and make RecyclerView rows exist without a real window. Data
 * helpers block on their results, so tests can assert right after a call.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.service.DaoManager2;

import java.util.List;

/** Shared steps of the fund tests: launch to the main screen and open the third tab. */
abstract class FundTestSupport extends AppTestBase {

    /**
     * Set by openFundTab to the main activity it launched.
     */
    protected MainActivity main;

    /**
     * Clicks the tab, then finds the FundFragment among the main activity's fragments and lets
     * queued work run before returning it. It fails if no such fragment exists.
     */
    protected FundFragment openFundTab() {
        main = launchToMainScreen();
        click(main, R.id.fund_layout);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FundFragment) {
                idle();
                return (FundFragment) f;
            }
        }
        throw new AssertionError("no FundFragment in the main pager");
    }

    /** The account shown in the given row of the fund tab. */
    protected static FundAccount shownAccount(FundFragment fund, int row) {
        RecyclerView list = (RecyclerView) fund.getView().findViewById(R.id.account_list);
        // The row index is an adapter position. The row's account id is matched against stored
        // fund ids, and it fails if the row is not one of the user's accounts.
        String id = ((com.lormevio.accounting.adapter.FundAccountAdapter) list.getAdapter()).getItems().get(row).getAccountId();
        for (FundAccount a : accounts()) if (a.getFundId().equals(id)) return a;
        throw new AssertionError("row " + row + " is no account of the user");
    }

    protected static User user() {
        return JZApp.getCurrentUser();
    }

    protected static List<FundAccount> accounts() {
        // blockingGet makes these reads synchronous, so they show every write a test has already
        // waited on.
        return DaoManager2.getInstance().getFundAccountDao().loadAccounts(app(), user()).blockingGet();
    }

    protected static double balance(FundAccount account) {
        return DaoManager2.getInstance().getLedgerDao().getBalance(app(), account).blockingGet();
    }

    protected static List<UserCharge> liveCharges(String typeIdPrefix) throws Exception {
        // Matches charges whose cid starts with the given prefix (the tests pass a cycle id) and
        // leaves out those with operatortype 2.
        return DBHelper.getInstance(app()).getUserChargeDao().queryBuilder().where()
                .like("cid", typeIdPrefix + "%").and().ne("operatortype", 2).query();
    }

    protected static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        // Measuring and laying out at 1080 by 4000 pixels makes the list bind its rows. A row
        // outside that area has no holder, and the assertion fails.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder;
    }

    /**
     * Sets the text only; the tests then click a button to submit.
     */
    protected static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
