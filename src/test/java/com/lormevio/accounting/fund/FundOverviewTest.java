/*
 * Tests the fund tab's account list and its hidden total. It sets balances on the account shown in
 * row 0 and on one other account, posts a refresh, and then checks that every stored account has a
 * row. It also checks each row's icon, row 0's balance text and the total before and after the eye
 * toggle.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.FundRefreshEvent;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * Native graphics mode makes the icon drawing checks below draw real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FundOverviewTest extends FundTestSupport {

    /** The third tab lists the user's accounts with their icons and balances; the eye shows the counted total. */
    @Test
    public void fundTabShowsBalancesAndTotal() {
        FundFragment fund = openFundTab();
        List<FundAccount> accounts = accounts();
        assertTrue(accounts.size() >= 2);
        FundAccount first = shownAccount(fund, 0);
        // Takes whichever of the first two stored accounts is not the one in row 0. This needs at
        // least two accounts, as asserted above.
        FundAccount other = accounts.get(0).getFundId().equals(first.getFundId()) ? accounts.get(1) : accounts.get(0);
        DaoManager2.getInstance().getLedgerDao().updateBalance(app(), first, 250.5, true).blockingGet();
        DaoManager2.getInstance().getLedgerDao().updateBalance(app(), other, 100, true).blockingGet();
        JZApp.getSettings().post(new FundRefreshEvent());
        idle();

        RecyclerView list = (RecyclerView) fund.getView().findViewById(R.id.account_list);
        // Collects the account ids the adapter shows. Only "every stored account is shown" is
        // checked, not the reverse.
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (com.lormevio.accounting.data.AccountItem item
                : ((com.lormevio.accounting.adapter.FundAccountAdapter) list.getAdapter()).getItems()) {
            shown.add(item.getAccountId());
        }
        for (FundAccount a : accounts()) assertTrue(a.getAccountName(), shown.contains(a.getFundId()));
        for (int row = 0; row < list.getAdapter().getItemCount(); row++) {
            assertDraws(holderAt(list, row).itemView.findViewById(R.id.fund_icon));
        }
        TextView money = (TextView) holderAt(list, 0).itemView.findViewById(R.id.account_left_money);
        // Commas are stripped so a grouping separator in the formatted 250.5 does not affect the
        // comparison with "250.50".
        assertEquals("250.50", money.getText().toString().replace(",", ""));

        TextView total = (TextView) fund.getView().findViewById(R.id.left_money);
        // The total stays masked until the eye is clicked. The unmasked 350.50 is 250.5 + 100,
        // which holds only if the other accounts add nothing.
        assertEquals("******", total.getText().toString());
        fund.getView().findViewById(R.id.money_on_off).performClick();
        assertEquals("350.50", total.getText().toString());
    }
}
