/*
 * Checks what the launch's sync does with last month's budget. With storeMonthBudget's last
 * argument set to 1, a period for this month appears; with 0, none does. The new period must run
 * from this month's first to last day and keep the amount, category and reminder.
 */
package com.lormevio.accounting.budget;

import static org.junit.Assert.assertEquals;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.jz.AccountFragment;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

public class BudgetRenewTest extends BudgetTestSupport {

    /** Last month's auto-renewed budget: the launch's sync makes this month's period from it, reminder kept. */
    @Test
    public void syncMakesNextPeriod() throws Exception {
        launch();
        // Stored after launch but before the account tab opens, and the period is expected to
        // exist once the tab is open.
        storeMonthBudget(-1, 800, 80, 1);
        AccountFragment tab = openAccountTab();

        List<Budget> stored = budgets();
        assertEquals(2, stored.size());
        Budget next = stored.get(1);
        Calendar start = Calendar.getInstance();
        start.setTime(next.getStartDate());
        Calendar end = Calendar.getInstance();
        end.setTime(next.getEndDate());
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.MONTH), start.get(Calendar.MONTH));
        assertEquals(1, start.get(Calendar.DATE));
        assertEquals(now.get(Calendar.MONTH), end.get(Calendar.MONTH));
        // getActualMaximum gives the month's length, for example 30 in a 30-day month, so the
        // period must end on the last day.
        assertEquals(end.getActualMaximum(Calendar.DATE), end.get(Calendar.DATE));
        assertEquals(800, next.getBudgetMoney(), 0.001);
        assertEquals("all", next.getBillType());
        assertEquals(1, next.getRemind());
        assertEquals("剩余 800.00", text(tab.getView(), R.id.budget_msg));
    }

    /** A budget set to be used once is not renewed. */
    @Test
    public void onceOnlyBudgetIsNotRenewed() throws Exception {
        launch();
        storeMonthBudget(-1, 800, 80, 0);
        AccountFragment tab = openAccountTab();
        assertEquals(1, budgets().size());
        assertEquals("添加预算", text(tab.getView(), R.id.budget_msg));
    }
}
