/*
 * Robolectric tests move money between fund accounts. Three tests go through the transfer screen,
 * which openTransfer opens from the fund tab's 转账 button; the fourth calls the ledger service
 * directly. Each test reads balances through the inherited accounts() and balance() before acting
 * and compares them afterwards. Transfers made on the screen are checked through the TransferCycle
 * rows they store.
 */
package com.lormevio.accounting.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.FundTransferActivity;
import com.lormevio.accounting.jz.FundTransferRecordActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.service.ChargeService;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class FundTransferTest extends FundTestSupport {

    private FundTransferActivity openTransfer() {
        FundFragment fund = openFundTab();
        fund.getView().findViewById(R.id.btn_transform).performClick();
        idle();
        return startNext(FundTransferActivity.class);
    }

    private static TransferCycle onlyCycle() throws Exception {
        // The test fails unless exactly one cycle exists, so a test sees only the transfer it
        // made.
        List<TransferCycle> cycles = DBHelper.getInstance(app()).getTransferCycleDao().queryForAll();
        assertEquals(1, cycles.size());
        return cycles.get(0);
    }

    /** 转账 on the fund tab, an amount, confirm: a one-off transfer moves the money between the first two accounts. */
    @Test
    public void oneOffTransferMovesMoney() throws Exception {
        FundTransferActivity transfer = openTransfer();
        List<FundAccount> accounts = accounts();
        // Balances are read before the transfer. The assertions on ±80 expect the screen to
        // default to the first account as out and the second as in.
        double out0 = balance(accounts.get(0));
        double in0 = balance(accounts.get(1));
        type(transfer, R.id.transfer_money, "80");
        type(transfer, R.id.transfer_memo, "还信用卡");
        click(transfer, R.id.transfer_ok);

        // A one-off transfer is expected to store a cycle of type -1.
        assertEquals(-1, onlyCycle().getCycleType());
        assertEquals(out0 - 80, balance(accounts.get(0)), 0.001);
        assertEquals(in0 + 80, balance(accounts.get(1)), 0.001);
        assertTrue(transfer.isFinishing());
        // Once the screen finishes, the main screen is the next one started.
        startNext(MainActivity.class);
    }

    /** A daily transfer starting today is stored as a cycle and its first pair is generated at once. */
    @Test
    public void periodicTransferIsStoredAndGenerated() throws Exception {
        FundTransferActivity transfer = openTransfer();
        type(transfer, R.id.transfer_money, "20");
        click(transfer, R.id.transfer_type_container);
        RecyclerView items = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.items);
        holderAt(items, 1).itemView.performClick(); // 每天
        idle();
        assertEquals("每天", ((android.widget.TextView) transfer.findViewById(R.id.transfer_type)).getText().toString());
        click(transfer, R.id.transfer_ok);

        TransferCycle cycle = onlyCycle();
        // A daily transfer is stored with cycle type 0, and its first pair of two charges exists
        // under the cycle id right away.
        assertEquals(0, cycle.getCycleType());
        List<UserCharge> pair = liveCharges(cycle.getCycleId());
        assertEquals(2, pair.size());
        // Saving a periodic transfer opens the transfer record screen next.
        startNext(FundTransferRecordActivity.class);
    }

    /** Out and in account the same: refused, nothing stored. */
    @Test
    public void transferToSameAccountIsRefused() throws Exception {
        FundTransferActivity transfer = openTransfer();
        FundAccount first = accounts().get(0);
        click(transfer, R.id.account_in_container);
        RecyclerView funds = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.fund_list);
        // Picking the first row of the in-account list selects the same account the screen already
        // uses as out.
        holderAt(funds, 0).itemView.performClick();
        idle();
        assertEquals(first.getAccountName(),
                ((android.widget.TextView) transfer.findViewById(R.id.account_in_name)).getText().toString());
        type(transfer, R.id.transfer_money, "5");
        click(transfer, R.id.transfer_ok);

        // The refusal keeps the screen open and stores no cycle.
        assertFalse(transfer.isFinishing());
        assertEquals(0, DBHelper.getInstance(app()).getTransferCycleDao().queryForAll().size());
    }

    /** The ledger's own transfer: the money leaves the out account, reaches the in account, and the in side is found as such. */
    @Test
    public void ledgerTransferCreditsInAccount() throws Exception {
        openFundTab();
        FundAccount out = accounts().get(0);
        FundAccount in = accounts().get(1);
        double out0 = balance(out);
        double in0 = balance(in);
        ChargeService ledger = DaoManager2.getInstance().getLedgerDao();
        // transferFunds takes the in account before the out account. The test expects it to yield
        // 2, and blockingGet waits for the result.
        assertEquals(2, (int) ledger.transferFunds(app(), user(), in, out, "", 30).blockingGet());

        assertEquals(out0 - 30, balance(out), 0.001);
        assertEquals(in0 + 30, balance(in), 0.001);
        // Either charge of the pair may come back first, so getTransferInCharge must find the in
        // side from whichever charge it is given.
        UserCharge any = DBHelper.getInstance(app()).getUserChargeDao().queryBuilder().where().eq("imoney", 30.0).queryForFirst();
        assertEquals(in.getFundId(), ledger.getTransferInCharge(app(), any.getChargeId()).blockingGet().get().getFundAccount().getFundId());
    }
}
