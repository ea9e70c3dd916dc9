/*
 * Builds the shared steps on top of AppTestBase. The UI path runs launch, fund tab, account type
 * or account row, record list, then loan detail, and store reads and writes go directly through
 * DaoManager2 and DBHelper. Each UI helper clicks, runs idle(), and takes the screen that was
 * started with startNext, so callers must follow the order in which the app opens its screens.
 * seedLoan writes a loan the way the add screen would and posts a ResultCode for the fund tab,
 * whose account row openAccountRow then has to find. A helper that cannot find its target throws
 * an AssertionError naming what was missing.
 */
package com.lormevio.accounting.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ExpandableListView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.adapter.FundAccountExpandableAdapter;
import com.lormevio.accounting.data.AccountItem;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundAccountTypeActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.LoanOwedRecordActivity;
import com.lormevio.accounting.model.ResultCode;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** Steps shared by the loan and fixed-income tests: launch to the fund tab, pick an account type, read the store. */
public abstract class LoanTestSupport extends AppTestBase {

    /**
     * Set by openFundTab to the launched main screen; null until then.
     */
    protected MainActivity main;

    protected FundFragment openFundTab() {
        main = launchToMainScreen();
        click(main, R.id.fund_layout);
        // The fund page is found among the main screen's fragments by its type; idle() runs only
        // once it is found.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FundFragment) {
                idle();
                return (FundFragment) f;
            }
        }
        throw new AssertionError("no FundFragment in the main pager");
    }

    /** "+" on the fund tab, then the account type with the given fund id ("10" lent, "11" owed, "17" fixed). */
    protected void pickAccountType(String fundId) {
        FundFragment fund = openFundTab();
        fund.getView().findViewById(R.id.add_account).performClick();
        idle();
        FundAccountTypeActivity types = startNext(FundAccountTypeActivity.class);
        ViewPager pager = (ViewPager) types.findViewById(R.id.vp_fi);
        // Each child of the type pager is an expandable list; types are searched page by page,
        // each group row before its children.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ExpandableListView page = (ExpandableListView) pager.getChildAt(i);
            FundAccountExpandableAdapter adapter = (FundAccountExpandableAdapter) page.getExpandableListAdapter();
            List<FundAccount> parents = adapter.getParents();
            for (int g = 0; g < parents.size(); g++) {
                if (fundId.equals(parents.get(g).getFundId())) {
                    // A group match is clicked at its flat position, computed from the packed
                    // group position.
                    page.performItemClick(null, page.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
                    idle();
                    return;
                }
                List<FundAccount> children = adapter.getChildren().get(g);
                // children is null for a group that has none, and such groups are skipped.
                for (int c = 0; children != null && c < children.size(); c++) {
                    if (fundId.equals(children.get(c).getFundId())) {
                        // The group is expanded first, because a child has a flat position only
                        // while its group is open.
                        page.expandGroup(g);
                        page.performItemClick(null, page.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no account type " + fundId);
    }

    /** The user's account under the given type ("10" lent, "11" owed). */
    protected static FundAccount accountOfType(String parentId) {
        // getOrNull gives null when the user has no account of that type, and the assert turns
        // that into a message.
        FundAccount a = DaoManager2.getInstance().getAccountDao()
                .getFundAccountByParentId(app(), JZApp.getCurrentUser(), parentId).blockingGet().getOrNull();
        assertNotNull("no account of type " + parentId, a);
        return a;
    }

    protected static List<LoanOwed> loans(String accountId) {
        // Returns the account's loans as the DAO lists them with 2 passed; the delete test expects
        // a deleted loan to be absent from this list.
        return DaoManager2.getInstance().getLoanOwedDao()
                .getLoanOwedList(app(), JZApp.getCurrentUser(), accountId, 2).blockingGet();
    }

    protected static LoanOwed loan(String loanId) {
        return DaoManager2.getInstance().getLoanOwedDao().getLoanOwedById(app(), loanId).blockingGet().getOrNull();
    }

    protected static List<UserCharge> liveCharges(String loanId) throws Exception {
        // Charges are tied to a loan by cid; those with operation type 2 are left out of the
        // count.
        return DBHelper.getInstance(app()).getUserChargeDao().queryBuilder().where()
                .eq("cid", loanId).and().ne("operatortype", 2).query();
    }

    /** Stores a loan (type 0 lent, 1 owed) of today as the add screen does, and tells the fund tab. */
    protected static LoanOwed seedLoan(int type, String person, double money) {
        // Type 0 goes into the lent account "10", and any other type into "11".
        FundAccount own = accountOfType(type == 0 ? "10" : "11");
        // The account is marked displayed and saved before the loan is added, since openAccountRow
        // later looks for it among the fund tab's rows.
        own.setIsDisplay(1);
        DaoManager2.getInstance().getAccountDao().saveFundAccount(app(), own, true).blockingGet();
        // The user's first listed account serves as both target funds of the loan.
        FundAccount target = DaoManager2.getInstance().getAccountDao().loadAccounts(app(), JZApp.getCurrentUser()).blockingGet().get(0);
        LoanOwed loan = new LoanOwed(UUID.randomUUID().toString());
        loan.setUser(JZApp.getCurrentUser());
        loan.setIsEnd(0);
        loan.setInterestType(0);
        loan.setType(type);
        loan.setThisFund(own);
        loan.setTargetFund(target);
        loan.seteTargetFund(target);
        // The loan is dated today, with the time of day cleared.
        loan.setLoanOwedDate(Utility2.clearTime(Calendar.getInstance()).getTime());
        loan.setLenderOrBorrower(person);
        loan.setLoanOwedMoney(money);
        loan.setMemo("");
        // The add must return 3; any other result fails here, before any screen is touched.
        assertEquals(3, (int) DaoManager2.getInstance().getLoanOwedDao().addLoanOwed(app(), loan).blockingGet());
        // Posting a ResultCode of 0 and then running idle() lets the fund tab react before the
        // caller looks for the new loan.
        JZApp.getSettings().post(new ResultCode(0));
        idle();
        return loan;
    }

    /** Opens the record list of the given loan account from its row on the fund tab. */
    protected LoanOwedRecordActivity openRecords(FundFragment fund, String accountId) {
        return openAccountRow(fund, accountId, LoanOwedRecordActivity.class);
    }

    /** Taps the account's row on the fund tab; the screen it opens is of the given class. */
    protected <T extends Activity> T openAccountRow(FundFragment fund, String accountId, Class<T> screen) {
        RecyclerView list = (RecyclerView) fund.getView().findViewById(R.id.account_list);
        List<AccountItem> items = ((FundAccountAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (accountId.equals(items.get(i).getAccountId())) {
                // Measuring and laying out the list at 1080 by 4000 pixels makes it bind rows, so
                // findViewHolderForAdapterPosition can return a holder; a row below that height
                // has none, and the assert fails.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 4000);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                assertNotNull("no row " + i, holder);
                holder.itemView.performClick();
                idle();
                return startNext(screen);
            }
        }
        throw new AssertionError("account not shown on the fund tab");
    }

    /** The rows of the record list's current page. */
    protected static ListView currentPage(LoanOwedRecordActivity records) {
        ViewPager pager = (ViewPager) records.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The first pager child that holds a page_list is taken as the current page.
            ListView l = (ListView) pager.getChildAt(i).findViewById(R.id.page_list);
            if (l != null) return l;
        }
        throw new AssertionError("no page");
    }

    /** Opens the loan's detail from its row in the record list. */
    protected LoanOwedDetailActivity openDetail(LoanOwedRecordActivity records, String loanId) {
        ListView list = currentPage(records);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (loanId.equals(((LoanOwed) list.getAdapter().getItem(i)).getLoanId())) {
                // The row view is built fresh from the adapter and clicked; its click handler
                // opens the detail.
                list.getAdapter().getView(i, null, list).performClick();
                idle();
                return startNext(LoanOwedDetailActivity.class);
            }
        }
        throw new AssertionError("loan not listed");
    }

    /**
     * Sets the text directly, without key events.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String toast() {
        // Only the latest toast is returned, so a check sees just the most recent message.
        return ShadowToast.getTextOfLatestToast();
    }
}
