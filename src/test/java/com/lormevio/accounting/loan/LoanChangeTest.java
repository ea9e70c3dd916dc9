/*
 * Tests changes made to an existing loan from its detail page: a partial payment, extra borrowing,
 * removing a balance change, and the expected interest after extra lending. Each test seeds a loan
 * with seedLoan, opens the fund tab, follows the account row to the record list and the loan row
 * to the detail, then uses the 变更 sheet to start the change screen. Results are read back from the
 * store as the loan's remaining amount and as sums of its live charges per bill id.
 */
package com.lormevio.accounting.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AdditionalLoanOwedActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LOChangeChargeActivity;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.ReceiveRefundMoneyActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

public class LoanChangeTest extends LoanTestSupport {

    /**
     * Goes through the record list of the loan's own account, so the loan must be listed on that
     * list's current page.
     */
    private LoanOwedDetailActivity detailOf(LoanOwed loan, FundFragment fund) {
        return openDetail(openRecords(fund, loan.getThisFund().getFundId()), loan.getLoanId());
    }

    /** Opens 变更 on the detail and picks the given entry of the sheet. */
    private static void changeSheet(LoanOwedDetailActivity detail, int entry) {
        click(detail, R.id.change_account);
        // The latest dialog is taken to be the sheet the click opened; the idle() after the pick
        // lets the chosen entry start its screen.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(entry).performClick();
        idle();
    }

    /**
     * Adds up the money of a loan's live charges that carry one bill id; the result is 0 when none
     * match, as deleteBalanceChange relies on.
     */
    private static double sumOf(String loanId, String billId) throws Exception {
        double sum = 0;
        for (UserCharge c : liveCharges(loanId)) if (billId.equals(c.getBillId())) sum += c.getMoney();
        return sum;
    }

    /** 变更 → 收款 300 of a 1000 loan: 700 is left, the payment pair is stored. */
    @Test
    public void receivePartOfLoan() throws Exception {
        FundFragment fund = openFundTab();
        LoanOwed lent = seedLoan(0, "甲", 1000);
        changeSheet(detailOf(lent, fund), R.id.receive_refund);
        ReceiveRefundMoneyActivity receive = startNext(ReceiveRefundMoneyActivity.class);
        type(receive, R.id.money, "300");
        click(receive, R.id.ok);

        assertTrue(receive.isFinishing());
        // 1000 - 300 = 700 remains, and the payment is stored as two charges, one under bill id 7
        // and one under 8, each for 300.
        assertEquals(700, loan(lent.getLoanId()).getLoanOwedMoney(), 0.001);
        assertEquals(300, sumOf(lent.getLoanId(), "7"), 0.001);
        assertEquals(300, sumOf(lent.getLoanId(), "8"), 0.001);
    }

    /** A payment larger than what is left is refused. */
    @Test
    public void paymentAboveRemainderIsRefused() throws Exception {
        FundFragment fund = openFundTab();
        LoanOwed debt = seedLoan(1, "乙", 100);
        changeSheet(detailOf(debt, fund), R.id.receive_refund);
        ReceiveRefundMoneyActivity refund = startNext(ReceiveRefundMoneyActivity.class);
        type(refund, R.id.money, "150");
        click(refund, R.id.ok);

        // 150 is more than the 100 left, so the screen stays open, its toast shows the remainder
        // with two decimals, and the loan keeps 100.
        assertFalse(refund.isFinishing());
        assertEquals("还款金额不能大于剩余欠款100.00，全部收回请使用结清", toast());
        assertEquals(100, loan(debt.getLoanId()).getLoanOwedMoney(), 0.001);
    }

    /** 变更 → 追加欠款 250 on a debt of 100: 350 is owed. */
    @Test
    public void addToDebt() throws Exception {
        FundFragment fund = openFundTab();
        LoanOwed debt = seedLoan(1, "丙", 100);
        changeSheet(detailOf(debt, fund), R.id.additional);
        AdditionalLoanOwedActivity more = startNext(AdditionalLoanOwedActivity.class);
        type(more, R.id.money, "250");
        click(more, R.id.ok);

        assertTrue(more.isFinishing());
        // 100 + 250 = 350.
        assertEquals(350, loan(debt.getLoanId()).getLoanOwedMoney(), 0.001);
    }

    /** A balance change in the detail's list opens its charge page; deleting it restores the amount. */
    @Test
    public void deleteBalanceChange() throws Exception {
        FundFragment fund = openFundTab();
        LoanOwed lent = seedLoan(0, "丁", 1000);
        // Raises the amount to 1200 and stores it with 200, the difference, which gives the loan
        // the balance-change charges (bill id 9 or 10) that the detail's list must show.
        lent.setLoanOwedMoney(1200);
        DaoManager2.getInstance().getLoanOwedDao().modifyLoanOwed(app(), JZApp.getCurrentUser(), lent, 200).blockingGet();
        LoanOwedDetailActivity detail = detailOf(lent, fund);
        ListView changes = (ListView) detail.findViewById(R.id.change_list);
        int row = -1;
        // The last row whose charge has bill id 9 or 10 is taken; row stays -1 when none is
        // listed.
        for (int i = 0; i < changes.getAdapter().getCount(); i++) {
            String bill = ((UserCharge) changes.getAdapter().getItem(i)).getBillId();
            if ("9".equals(bill) || "10".equals(bill)) row = i;
        }
        assertTrue("no balance change listed", row >= 0);
        // Clicking the row, with its position as the id, opens LOChangeChargeActivity for that
        // charge.
        changes.performItemClick(null, row, row);
        idle();
        LOChangeChargeActivity change = startNext(LOChangeChargeActivity.class);
        click(change, R.id.delete);

        assertTrue(change.isFinishing());
        // Deleting the change takes the amount back from 1200 to 1000 and leaves no live charge
        // with bill id 9 or 10.
        assertEquals(1000, loan(lent.getLoanId()).getLoanOwedMoney(), 0.001);
        assertEquals(0, sumOf(lent.getLoanId(), "9") + sumOf(lent.getLoanId(), "10"), 0.001);
    }

    /** 10% loan of 1000 over 365 days, 200 more lent on day 100 with the new total: 预期利息 counts both periods. */
    @Test
    public void expectedInterestAfterAdditionalLoan() throws Exception {
        FundFragment fund = openFundTab();
        LoanOwed lent = seedLoan(0, "戊", 1000);
        Calendar day = Utility2.clearTime(Calendar.getInstance());
        // The loan date is 100 days ago and the due date 365 days after it, so 265 days are still
        // ahead.
        day.add(Calendar.DAY_OF_YEAR, -100);
        lent.setLoanOwedDate(day.getTime());
        day.add(Calendar.DAY_OF_YEAR, 365);
        lent.setRecoverOrRePayDate(day.getTime());
        lent.setIsInterest(1);
        lent.setRate(0.1);
        // Passes 0 as the change amount, since only the dates, interest flag and rate differ from
        // the seeded loan.
        DaoManager2.getInstance().getLoanOwedDao().modifyLoanOwed(app(), JZApp.getCurrentUser(), lent, 0).blockingGet();
        LoanOwedDetailActivity detail = detailOf(lent, fund);
        changeSheet(detail, R.id.additional);
        AdditionalLoanOwedActivity more = startNext(AdditionalLoanOwedActivity.class);
        type(more, R.id.money, "200");
        click(more, R.id.ok);
        // Adding money to an interest loan opens a choice dialog; change, then ok, picks the
        // new-total option.
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.change).performClick();
        choice.findViewById(R.id.ok).performClick();
        idle();

        assertTrue(more.isFinishing());
        // 114.52 equals 1000 × 10% × 100/365 ≈ 27.40 for the first period plus 1200 × 10% ×
        // 265/365 ≈ 87.12 for the rest.
        assertEquals("114.52", ((TextView) detail.findViewById(R.id.total_interest)).getText().toString());
    }
}
