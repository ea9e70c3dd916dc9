/*
 * Gives the budget tests one path from launch to the main screen and to stored data. launch marks
 * the intro as seen and starts the splash. openAccountTab then runs the services the splash
 * queued, waits past the splash and pulls the AccountFragment out of the main screen, keeping the
 * main activity in main. The static helpers read the current user from JZApp and store budgets and
 * expenses through DaoManager2, so the app's own saving rules apply; they query stored budgets
 * straight from the DB helper. launch has to run before openAccountTab, and both before the data
 * helpers, because user() needs the user the launch creates.
 */
package com.lormevio.accounting.budget;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.AppTestBase;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** Shared steps of the budget tests: launch to the main screen, whose first tab holds the budget bar. */
abstract class BudgetTestSupport extends AppTestBase {

    /**
     * Set by openAccountTab and null until it has run.
     */
    protected MainActivity main;

    /** The screens' toast debounce is static: a toast of an earlier test must not swallow this one's. */
    @org.junit.Before
    public void forgetLastToast() throws Exception {
        // getDeclaredField finds only fields declared on BaseActivity itself, so the field must
        // live there and not in a subclass.
        java.lang.reflect.Field f = com.lormevio.accounting.jz.BaseActivity.class.getDeclaredField("lastToastText");
        f.setAccessible(true);
        // A null target works because the field is static, and null clears the remembered text for
        // every screen.
        f.set(null, null);
    }

    /**
     * An explicit launcher intent aimed at StartActivity, shaped like a tap on the home screen
     * icon.
     */
    protected static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName());
    }

    /** Launches the app: the splash creates the user (its first sync runs in openAccountTab). */
    protected void launch() {
        // Stored before the splash starts, so the splash reads the intro as already seen.
        Utility2.saveString(app(), StartActivity.INTRO_VERSION_KEY, "1");
        start(StartActivity.class, launcher());
    }

    /** Runs the launch's sync, waits out the splash and returns the main screen's first tab. */
    protected AccountFragment openAccountTab() {
        // Runs the services the launch queued, the first sync among them, before any waiting.
        runStartedServices();
        // 2300 ms of looper time lets the splash's delay run out so it starts MainActivity; a
        // shorter wait leaves startNext with nothing to take.
        idleFor(2300);
        main = startNext(MainActivity.class);
        // Takes the first AccountFragment attached to the main screen's fragment manager; idle
        // lets its views settle before the fragment is returned.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) {
                idle();
                return (AccountFragment) f;
            }
        }
        throw new AssertionError("no AccountFragment in the main pager");
    }

    protected static User user() {
        return JZApp.loadCurrentUser();
    }

    /** The budgets of the user that are not removed, oldest start first. */
    protected static List<Budget> budgets() throws Exception {
        // Sorted by the csdate column ascending; rows with operatortype 2 are removed ones and are
        // filtered out.
        return DBHelper.getInstance(app()).getBudgetDao().queryBuilder().orderBy("csdate", true).where()
                .eq("cuserid", user().getUserId()).and().ne("operatortype", 2).query();
    }

    /**
     * A monthly total budget ending on the last day of the month monthOffset months from now, stored
     * through the app's budget service (which works out its start).
     */
    protected static Budget storeMonthBudget(int monthOffset, double money, double remindMoney, int state) {
        // A random UUID id keeps every stored budget distinct, so repeated calls never overwrite
        // each other.
        Budget budget = new Budget(UUID.randomUUID().toString());
        budget.setUser(user());
        budget.setBooksType(user().getUserExtra().getCurBooksType());
        budget.setBillType("all");
        budget.setType(1);
        budget.setState(state);
        budget.setRemind(1);
        budget.setIsLastDay(1);
        budget.setBudgetMoney(money);
        budget.setRemindMoney(remindMoney);
        // Worked date: from 15 March with monthOffset 1, the date becomes 1 March, then 1 April,
        // then 30 April. Setting day 1 before adding months stops a 31st from rolling over into
        // the month after.
        Calendar c = Utility2.clearTime(Calendar.getInstance());
        c.set(Calendar.DATE, 1);
        c.add(Calendar.MONTH, monthOffset);
        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
        // blockingGet waits until the service has stored the budget, so a caller can query it
        // straight after.
        DaoManager2.getInstance().getBudgetDao().addBudget(app(), budget, c.getTime(), false).blockingGet();
        return budget;
    }

    protected static UserBillType firstExpenseType() {
        // get(0) throws when the query returns no types for the current book.
        return DaoManager2.getInstance().getUserBillTypeService()
                .queryBillTypes(app(), user().getUserId(), user().getUserExtra().getAccountBook().getBooksId(), 1)
                .blockingGet().get(0);
    }

    /** Stores an expense of today in the current book through the app's ledger service. */
    protected static void storeExpense(double money, UserBillType billType) {
        // The charge uses the user's first fund account and first member; each list must be
        // non-empty or get(0) throws.
        FundAccount fund = DaoManager2.getInstance().getFundAccountDao().loadAccounts(app(), user()).blockingGet().get(0);
        Member member = DaoManager2.getInstance().getMemberDao().loadMembers(app(), user()).blockingGet().get(0);
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user());
        charge.setBooksId(user().getUserExtra().getAccountBook().getBooksId());
        charge.setUserBillType(billType);
        charge.setFundAccount(fund);
        charge.setMoney(money);
        charge.setDate(new Date());
        // The whole amount goes to a single member charge; the ArrayList wrapper makes the list
        // mutable, which the singletonList alone is not.
        charge.setMemberCharges(new ArrayList<>(Collections.singletonList(new MemberCharge(charge, member, money))));
        DaoManager2.getInstance().getLedgerDao().createChargeSync(app(), charge, false).blockingGet();
    }

    protected static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        // Measuring and laying out at 1080 by 4000 makes the RecyclerView bind its rows; a
        // position outside that area has no holder and fails the assertion.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder;
    }

    protected static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(android.view.View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
