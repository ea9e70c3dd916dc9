/*
 * Tests the transfer screen that has a fee field, opened through its jump link. A valid one-off
 * save stores the amount and the fee on one cycle, moves only the amount between the first two
 * accounts, and returns to the fund tab. A fee equal to the amount is refused with a toast and
 * nothing is stored.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.jz.AddFundTransferActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The transfer screen with a fee (AddFundTransferActivity): nothing in the app opens it but its jz:// link. */
public class TransferFeeLinkTest extends FundTestSupport {

    private AddFundTransferActivity openByLink() {
        // Launching the main screen with a view intent for this screen's jump link leads to the
        // fee transfer screen, which startNext returns.
        launchToMainScreen(new Intent(Intent.ACTION_VIEW, Utility2.buildJumpUri(AddFundTransferActivity.class, null)));
        return startNext(AddFundTransferActivity.class);
    }

    /** Amount 100, fee 5: the one-off transfer moves 100 between the first two accounts and keeps its fee. */
    @Test
    public void oneOffTransferWithFee() throws Exception {
        AddFundTransferActivity transfer = openByLink();
        // The fee field's parent is checked, since that container is what shows or hides the fee
        // row.
        assertEquals(View.VISIBLE, ((View) transfer.findViewById(R.id.transfer_fee_money).getParent()).getVisibility());
        List<FundAccount> accounts = accounts();
        double out0 = balance(accounts.get(0));
        double in0 = balance(accounts.get(1));
        type(transfer, R.id.transfer_money, "100");
        type(transfer, R.id.transfer_fee_money, "5");
        click(transfer, R.id.transfer_ok);

        List<TransferCycle> cycles = DBHelper.getInstance(app()).getTransferCycleDao().queryForAll();
        assertEquals(1, cycles.size());
        assertEquals(-1, cycles.get(0).getCycleType());
        // The amount and the fee are stored separately on the cycle.
        assertEquals(100, cycles.get(0).getMoney(), 0.001);
        assertEquals(5, cycles.get(0).getPoundage(), 0.001);
        // The accounts change by 100 only: the 5 fee is in neither balance change checked here.
        assertEquals(out0 - 100, balance(accounts.get(0)), 0.001);
        assertEquals(in0 + 100, balance(accounts.get(1)), 0.001);
        assertTrue(transfer.isFinishing());
        // The following MainActivity start carries a "fragment" extra naming FundFragment.
        assertEquals(com.lormevio.accounting.jz.FundFragment.class.getName(),
                startNext(MainActivity.class).getIntent().getStringExtra("fragment"));
    }

    /** A fee as large as the amount is refused, nothing stored. */
    @Test
    public void feeNotBelowAmountIsRefused() throws Exception {
        AddFundTransferActivity transfer = openByLink();
        type(transfer, R.id.transfer_money, "10");
        // With 10 and 10 the save is refused, so the fee must be strictly below the amount.
        type(transfer, R.id.transfer_fee_money, "10");
        click(transfer, R.id.transfer_ok);

        assertEquals("转账金额不可少于手续费金额！", ShadowToast.getTextOfLatestToast());
        assertFalse(transfer.isFinishing());
        assertEquals(0, DBHelper.getInstance(app()).getTransferCycleDao().queryForAll().size());
    }
}
