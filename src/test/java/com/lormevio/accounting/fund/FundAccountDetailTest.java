/*
 * Tests the account detail screen and deleting an account from it. Each test opens the fund tab,
 * optionally gives the account in row 0 a balance, refreshes the tab, and opens that row's detail.
 * The delete tests go from detail to edit to delete and confirm the latest dialog. They then check
 * the stored row directly, since accounts() no longer returns the deleted account.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.AddNormalAccountActivity;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.FundRefreshEvent;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class FundAccountDetailTest extends FundTestSupport {

    /**
     * Clicks the first row, then lets queued work run so the detail screen's start is recorded
     * before startNext looks for it.
     */
    private FundAccountDetailActivity openFirstAccount(FundFragment fund) {
        RecyclerView list = (RecyclerView) fund.getView().findViewById(R.id.account_list);
        holderAt(list, 0).itemView.performClick();
        idle();
        return startNext(FundAccountDetailActivity.class);
    }

    /** A row of the fund tab opens the account's detail: balance, totals and one group per month. */
    @Test
    public void detailShowsBalanceAndMonthlyFlow() {
        FundFragment fund = openFundTab();
        FundAccount account = shownAccount(fund, 0);
        // blockingGet waits for the balance write to finish. The refresh event then makes the tab
        // reload; without it the row and the detail would show old values.
        DaoManager2.getInstance().getLedgerDao().updateBalance(app(), account, 300, true).blockingGet();
        JZApp.getSettings().post(new FundRefreshEvent());
        idle();

        FundAccountDetailActivity detail = openFirstAccount(fund);
        // The balance 300 is shown with two decimals, both as the total and in the first item
        // field.
        assertEquals("300.00", ((TextView) detail.findViewById(R.id.credit_total_money)).getText().toString());
        assertEquals("300.00", ((TextView) detail.findViewById(R.id.fund_item_1_val)).getText().toString());
        ExpandableListView months = (ExpandableListView) detail.findViewById(R.id.account_list);
        // Exactly one month group is expected, as the only flow is the balance change just made.
        assertEquals(1, months.getExpandableListAdapter().getGroupCount());
    }

    /** Detail, edit, delete, confirm: the account is gone from the list (moved to the recycle bin). */
    @Test
    public void deleteAccountFromDetail() throws Exception {
        FundFragment fund = openFundTab();
        // The list is read before the delete so the change in its size can be compared afterwards.
        List<FundAccount> before = accounts();
        FundAccount shown = shownAccount(fund, 0);
        FundAccountDetailActivity detail = openFirstAccount(fund);
        click(detail, R.id.account_edit);
        AddNormalAccountActivity edit = startNext(AddNormalAccountActivity.class);
        click(edit, R.id.account_delete);
        // Confirms the delete prompt through its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();

        List<FundAccount> after = accounts();
        assertEquals(before.size() - 1, after.size());
        // The row can still be loaded by id and its operation type is expected to be 2. So the
        // delete marks the account rather than removing its row, and that mark keeps it out of
        // accounts().
        FundAccount gone = com.lormevio.accounting.db.DBHelper.getInstance(app()).getFundAccountDao()
                .queryForId(shown.getFundId());
        assertEquals(2, gone.getOperationType());
        // Either outcome is accepted: the edit screen is finishing, or a dialog is still showing.
        assertTrue(edit.isFinishing() || ShadowDialog.getLatestDialog().isShowing());
    }

    /** Deleting an account that has records offers 迁移数据: merging moves its money to the chosen account. */
    @Test
    public void mergeAccountWithRecordsIntoAnother() throws Exception {
        FundFragment fund = openFundTab();
        FundAccount shown = shownAccount(fund, 0);
        // A balance of 50 gives the account records. Then, instead of a plain delete, confirming
        // leads to AccountMergeActivity.
        DaoManager2.getInstance().getLedgerDao().updateBalance(app(), shown, 50, true).blockingGet();
        JZApp.getSettings().post(new FundRefreshEvent());
        idle();
        FundAccountDetailActivity detail = openFirstAccount(fund);
        click(detail, R.id.account_edit);
        AddNormalAccountActivity edit = startNext(AddNormalAccountActivity.class);
        click(edit, R.id.account_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();
        com.lormevio.accounting.jz.AccountMergeActivity merge = startNext(com.lormevio.accounting.jz.AccountMergeActivity.class);
        click(merge, R.id.to_account_container);
        RecyclerView funds = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.fund_list);
        // The first account in the chooser becomes the target. Its shown name is read back below
        // to find it among the stored accounts.
        holderAt(funds, 0).itemView.performClick();
        idle();
        String toName = ((TextView) merge.findViewById(R.id.to_account_name)).getText().toString();
        click(merge, R.id.merge);

        assertTrue(merge.isFinishing());
        FundAccount to = null;
        for (FundAccount a : accounts()) if (a.getAccountName().equals(toName)) to = a;
        // The target is expected to hold exactly 50, which holds only if it had no balance before
        // the merge.
        assertEquals(50, balance(to), 0.001);
        assertEquals(2, com.lormevio.accounting.db.DBHelper.getInstance(app()).getFundAccountDao()
                .queryForId(shown.getFundId()).getOperationType());
    }
}
