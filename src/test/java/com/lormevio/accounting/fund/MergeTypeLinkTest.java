/*
 * Tests merging two accounts from the merge menu. The test opens the menu through a jump link
 * given to the main screen. pick opens an account chooser dialog, taps its first row and returns
 * the name then shown, and named turns that name back into a stored account.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.AccountMergeActivity;
import com.lormevio.accounting.jz.MergeTypeActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The merge menu (MergeTypeActivity) is opened by nothing in the app but its jz:// link. */
public class MergeTypeLinkTest extends FundTestSupport {

    /**
     * Returns the first stored account with exactly this name, or fails.
     */
    private static FundAccount named(String name) {
        for (FundAccount a : accounts()) if (a.getAccountName().equals(name)) return a;
        throw new AssertionError("no account " + name);
    }

    /**
     * Because row 0 is always tapped, which account is picked depends on what each chooser lists
     * first.
     */
    private static String pick(AccountMergeActivity merge, int container, int nameView) {
        click(merge, container);
        RecyclerView funds = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.fund_list);
        holderAt(funds, 0).itemView.performClick();
        idle();
        return ((TextView) merge.findViewById(nameView)).getText().toString();
    }

    /** 资金账户合并, both accounts picked: the records of the first move to the second. */
    @Test
    public void mergeTwoAccountsFromMergeMenu() {
        // The jump link built for MergeTypeActivity is given to the main screen as a view intent;
        // startNext then picks up the menu it opens.
        launchToMainScreen(new Intent(Intent.ACTION_VIEW, Utility2.buildJumpUri(MergeTypeActivity.class, null)));
        MergeTypeActivity menu = startNext(MergeTypeActivity.class);
        click(menu, R.id.account_merge);
        AccountMergeActivity merge = startNext(AccountMergeActivity.class);

        FundAccount from = named(pick(merge, R.id.from_account_container, R.id.from_account_name));
        // The balance is set after the source is picked and before the target is picked. toBefore
        // is read after the target is known.
        DaoManager2.getInstance().getLedgerDao().updateBalance(app(), from, 70, true).blockingGet();
        FundAccount to = named(pick(merge, R.id.to_account_container, R.id.to_account_name));
        double toBefore = balance(to);
        click(merge, R.id.merge);

        assertTrue(merge.isFinishing());
        // The whole 70 is expected to move, leaving the source at 0 and adding 70 to the target.
        assertEquals(0, balance(from), 0.001);
        assertEquals(toBefore + 70, balance(to), 0.001);
    }
}
