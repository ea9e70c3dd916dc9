/*
 * Tests adding a fund account through the screens a user would use. openAddScreen goes from the
 * fund tab's add button to the type picker, picks the first usable type and returns the
 * add-account screen. Each test then fills that screen and checks the stored accounts through
 * accounts() and balance(). The account count is read after the screen opens, so only the save
 * under test changes it.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountExpandableAdapter;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.AddNormalAccountActivity;
import com.lormevio.accounting.jz.FundAccountTypeActivity;
import com.lormevio.accounting.jz.FundFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class FundAccountAddTest extends FundTestSupport {

    /**
     * Of the picker's pages, it keeps the one whose first parent has type "0". It then clicks the
     * first group that is not excluded and waits for the add-account screen to start.
     */
    private AddNormalAccountActivity openAddScreen() {
        FundFragment fund = openFundTab();
        fund.getView().findViewById(R.id.add_account).performClick();
        idle();
        FundAccountTypeActivity types = startNext(FundAccountTypeActivity.class);
        ViewPager pager = (ViewPager) types.findViewById(R.id.vp_fi);
        ExpandableListView page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ExpandableListView p = (ExpandableListView) pager.getChildAt(i);
            List<FundAccount> ps = ((FundAccountExpandableAdapter) p.getExpandableListAdapter()).getParents();
            // Every page is checked and nothing breaks out of the loop, so if several pages match,
            // the last one wins.
            if (!ps.isEmpty() && "0".equals(ps.get(0).getType())) page = p;
        }
        assertNotNull("no fund account page", page);
        FundAccountExpandableAdapter adapter = (FundAccountExpandableAdapter) page.getExpandableListAdapter();
        // Parents whose fund id is in this list are skipped. The first group not in the list is
        // the one opened.
        List<String> special = Arrays.asList("3", "16", "10", "11", "17");
        List<FundAccount> parents = adapter.getParents();
        for (int g = 0; g < parents.size(); g++) {
            if (special.contains(parents.get(g).getFundId())) continue;
            // A null children entry means the group is itself the choice, so the group row is
            // clicked. Otherwise the group is expanded first, because a collapsed group's children
            // have no flat list position to click.
            if (adapter.getChildren().get(g) == null) {
                page.performItemClick(null, page.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
            } else {
                page.expandGroup(g);
                page.performItemClick(null, page.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 0)), 0);
            }
            idle();
            // The return inside the loop means only the first usable group is ever tried.
            return startNext(AddNormalAccountActivity.class);
        }
        throw new AssertionError("no plain account type offered");
    }

    /** "+" on the fund tab, a plain type, name and balance: the account is stored with that balance. */
    @Test
    public void addPlainAccountStoresItWithBalance() {
        AddNormalAccountActivity add = openAddScreen();
        int before = accounts().size();
        type(add, R.id.account_name, "工资卡");
        type(add, R.id.account_money, "1234.5");
        click(add, R.id.account_add);

        assertTrue(add.isFinishing());
        List<FundAccount> after = accounts();
        assertEquals(before + 1, after.size());
        FundAccount saved = null;
        // If several accounts share this name, the last one found is the one checked.
        for (FundAccount a : after) if ("工资卡".equals(a.getAccountName())) saved = a;
        assertNotNull(saved);
        assertEquals(1234.5, balance(saved), 0.001);
    }

    /** An empty name is refused and nothing is stored. */
    @Test
    public void emptyNameIsRefused() {
        AddNormalAccountActivity add = openAddScreen();
        int before = accounts().size();
        type(add, R.id.account_money, "10");
        click(add, R.id.account_add);

        assertFalse(add.isFinishing());
        // String.valueOf turns a missing error into "null", so the assertion fails instead of
        // throwing a NullPointerException.
        assertEquals("账户名不可为空", String.valueOf(((EditText) add.findViewById(R.id.account_name)).getError()));
        assertEquals(before, accounts().size());
    }
}
