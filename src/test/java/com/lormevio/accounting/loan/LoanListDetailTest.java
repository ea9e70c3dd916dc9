/*
 * Covers the record list of a loan account and the screens reached from it: the open, settled and
 * all tabs, deleting the whole account, the detail page, and editing or deleting a loan. Loans are
 * seeded straight into the store with seedLoan, settled through the loan DAO where a test needs
 * it, and then reached through the UI with openRecords and openDetail. Assertions check both what
 * the screens show and what the store holds afterwards.
 */
package com.lormevio.accounting.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddLoanOwedActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.LoanOwedEndDetailActivity;
import com.lormevio.accounting.jz.LoanOwedRecordActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

public class LoanListDetailTest extends LoanTestSupport {

    /** The lent account's row opens its records; the tabs show the open, the settled (opening its end page) and all loans. */
    @Test
    public void listFiltersBySettledState() {
        FundFragment fund = openFundTab();
        LoanOwed open = seedLoan(0, "甲", 500);
        LoanOwed done = seedLoan(0, "乙", 200);
        // The second loan is settled directly through the DAO, ended today with 200 and 0.0
        // passed; a result that is not positive fails the test.
        done.setIsEnd(1);
        done.setEndDate(Utility2.clearTime(Calendar.getInstance()).getTime());
        assertTrue(DaoManager2.getInstance().getLoanOwedDao()
                .endLoanOwed(app(), JZApp.getCurrentUser(), done, 200, 0.0).blockingGet() > 0);

        LoanOwedRecordActivity records = openRecords(fund, open.getThisFund().getFundId());
        // The list opens on the tab of loans not yet settled, so only the open loan shows.
        ListAdapter rows = currentPage(records).getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("甲", ((LoanOwed) rows.getItem(0)).getLenderOrBorrower());
        // The settled tab shows only the ended loan, and tapping its row opens the end page, not
        // the detail.
        click(records, R.id.jieqing_yes);
        rows = currentPage(records).getAdapter();
        assertEquals(1, rows.getCount());
        assertEquals("乙", ((LoanOwed) rows.getItem(0)).getLenderOrBorrower());
        rows.getView(0, null, currentPage(records)).performClick();
        idle();
        LoanOwedEndDetailActivity ended = startNext(LoanOwedEndDetailActivity.class);
        assertEquals("已结清", text(ended, R.id.status));
        // The total tab lists both loans.
        click(records, R.id.total);
        assertEquals(2, currentPage(records).getAdapter().getCount());
    }

    /** 删除账户 on the record list, confirmed: the lent account is deleted and the list closes after the tip. */
    @Test
    public void deleteLoanAccount() {
        FundFragment fund = openFundTab();
        LoanOwed lent = seedLoan(0, "戊", 100);
        String accountId = lent.getThisFund().getFundId();
        LoanOwedRecordActivity records = openRecords(fund, accountId);
        click(records, R.id.btn_delete);
        // Confirms the delete dialog, then dismisses the tip that follows; the list closes only
        // after the tip's ok.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_ok).performClick();
        idle();

        assertTrue(records.isFinishing());
        // The deleted account's id must not appear among the user's accounts.
        for (FundAccount a : DaoManager2.getInstance().getAccountDao().loadAccounts(app(), JZApp.getCurrentUser()).blockingGet()) {
            assertFalse(accountId.equals(a.getFundId()));
        }
    }

    /** A debt's detail shows it; editing the amount from 800 to 1000 stores it with a change pair of 200. */
    @Test
    public void detailThenEditAmount() throws Exception {
        FundFragment fund = openFundTab();
        LoanOwed debt = seedLoan(1, "丙", 800);
        LoanOwedDetailActivity detail = openDetail(openRecords(fund, debt.getThisFund().getFundId()), debt.getLoanId());
        assertEquals("丙", text(detail, R.id.loan_owed_person));
        // A debt's remainder is shown as a negative amount with two decimals.
        assertEquals("-800.00", text(detail, R.id.loan_owed_left_money));

        click(detail, R.id.edit_loan_owed);
        AddLoanOwedActivity edit = startNext(AddLoanOwedActivity.class);
        // The edit screen is prefilled with the stored amount, formatted to two decimals.
        assertEquals("800.00", ((EditText) edit.findViewById(R.id.loan_owed_money)).getText().toString());
        type(edit, R.id.loan_owed_money, "1000");
        click(edit, R.id.save_loan_owed);

        assertTrue(edit.isFinishing());
        assertEquals(1000, loan(debt.getLoanId()).getLoanOwedMoney(), 0.001);
        int changes = 0;
        for (UserCharge c : liveCharges(debt.getLoanId())) {
            if ("9".equals(c.getBillId()) || "10".equals(c.getBillId())) {
                // Raising 800 to 1000 stores two change charges (bill id 9 or 10), each for the
                // 200 difference.
                assertEquals(200, c.getMoney(), 0.001);
                changes++;
            }
        }
        assertEquals(2, changes);
    }

    /** Delete on the edit screen, after the shown code is typed: the loan and its charges are gone. */
    @Test
    public void deleteFromEditScreen() throws Exception {
        FundFragment fund = openFundTab();
        LoanOwed lent = seedLoan(0, "丁", 300);
        LoanOwedDetailActivity detail = openDetail(openRecords(fund, lent.getThisFund().getFundId()), lent.getLoanId());
        click(detail, R.id.edit_loan_owed);
        AddLoanOwedActivity edit = startNext(AddLoanOwedActivity.class);
        click(edit, R.id.delete_loan_owed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the code with its pieces separated by two spaces. Splitting on that
        // gives one piece per EditText box, filled in order, while other children of the box group
        // are skipped; more boxes than pieces would throw.
        String code = ((TextView) dialog.findViewById(R.id.tv_code)).getText().toString();
        ViewGroup boxes = (ViewGroup) dialog.findViewById(R.id.cv_code);
        String[] digits = code.split("  ");
        int d = 0;
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) ((EditText) boxes.getChildAt(i)).setText(digits[d++]);
        }
        dialog.findViewById(R.id.btn_del).performClick();
        idle();

        // The loan row remains, with operation type 2, the value liveCharges leaves out, and it no
        // longer appears in loans().
        assertEquals(2, loan(lent.getLoanId()).getOperationType());
        assertTrue(liveCharges(lent.getLoanId()).isEmpty());
        List<LoanOwed> left = loans(lent.getThisFund().getFundId());
        assertTrue(left.isEmpty());
    }

    /**
     * Reads the text of a TextView on the given screen; any other kind of view under that id
     * throws ClassCastException.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
