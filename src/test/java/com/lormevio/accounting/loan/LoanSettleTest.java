/*
 * Tests settling a loan from its detail page through EndLoanOwedActivity: paying the full
 * remainder ends the loan and opens its end page, while any other amount is refused and leaves the
 * loan open.
 */
package com.lormevio.accounting.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.EndLoanOwedActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.LoanOwedEndDetailActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoanSettleTest extends LoanTestSupport {

    /** 结清 with the full remainder: the loan is settled, the closing pair is stored, its end page names it as the settlement. */
    @Test
    public void settleLoan() throws Exception {
        FundFragment fund = openFundTab();
        LoanOwed lent = seedLoan(0, "甲", 600);
        LoanOwedDetailActivity detail = openDetail(openRecords(fund, lent.getThisFund().getFundId()), lent.getLoanId());
        click(detail, R.id.close_account);
        EndLoanOwedActivity end = startNext(EndLoanOwedActivity.class);
        // Nothing is typed, so the amount the end screen starts with is accepted as the full
        // remainder.
        click(end, R.id.close_account);

        assertTrue(end.isFinishing());
        assertEquals(1, loan(lent.getLoanId()).getIsEnd());
        // Four live charges: the seeded loan's own charges plus the closing pair.
        assertEquals(4, liveCharges(lent.getLoanId()).size());
        // After settling, the end page is the next screen started.
        LoanOwedEndDetailActivity page = startNext(LoanOwedEndDetailActivity.class);
        assertEquals("已结清", ((TextView) page.findViewById(R.id.status)).getText().toString());
        assertEquals("甲", ((TextView) page.findViewById(R.id.loan_owed_person)).getText().toString());
        ListView list = (ListView) page.findViewById(R.id.change_list);
        List<String> labels = new ArrayList<>();
        // Each row's label is read from a freshly built row view; the settlement entry comes
        // before the original lending entry.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.charge_name)).getText().toString());
        }
        assertEquals(Arrays.asList("借出款结清", "借出"), labels);
    }

    /** A settle amount other than the remainder is refused. */
    @Test
    public void settleAmountMustEqualRemainder() {
        FundFragment fund = openFundTab();
        LoanOwed debt = seedLoan(1, "乙", 600);
        LoanOwedDetailActivity detail = openDetail(openRecords(fund, debt.getThisFund().getFundId()), debt.getLoanId());
        click(detail, R.id.close_account);
        EndLoanOwedActivity end = startNext(EndLoanOwedActivity.class);
        // 500 against a remainder of 600 is refused with a toast, and the loan stays open with
        // isEnd 0.
        type(end, R.id.loan_owed_money, "500");
        click(end, R.id.close_account);

        assertFalse(end.isFinishing());
        assertEquals("结清金额须等于剩余金额哦。", toast());
        assertEquals(0, loan(debt.getLoanId()).getIsEnd());
    }
}
