/*
 * Covers reading, editing and the overspend warning of budgets through the account tab's budget
 * bar, the budget list and the detail screen. The support base class writes budgets and expenses
 * straight to storage before the tab opens, so the bar's first text already reflects them. What is
 * left is the amount minus the spend, and a negative result is shown as an overspend.
 */
package com.lormevio.accounting.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.dialog.BudgetRemindDialog;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.AddBudgetActivity;
import com.lormevio.accounting.jz.BudgetActivity;
import com.lormevio.accounting.jz.BudgetDetailActivity;
import com.lormevio.accounting.jz.FormBillFlowActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BudgetReviewTest extends BudgetTestSupport {

    /**
     * The budget bar shows what is left; its list shows the month's card, whose detail shows the
     * budget and its spend, and the arrow steps back to last month's period.
     */
    @Test
    public void reviewBudgetPeriods() throws Exception {
        launch();
        Budget last = storeMonthBudget(-1, 1500, 150, 1);
        // Last month's budget and this month's both exist; the bar and the list reflect only the
        // current one.
        Budget current = storeMonthBudget(0, 2000, 200, 1);
        storeExpense(150, firstExpenseType());
        AccountFragment tab = openAccountTab();
        // 2000 minus the 150 spent gives 1850; last month's 1500 plays no part.
        assertEquals("剩余 1850.00", text(tab.getView(), R.id.budget_msg));
        tab.getView().findViewById(R.id.budget_msg).performClick();
        idle();

        BudgetActivity list = startNext(BudgetActivity.class);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.budget_list);
        assertEquals(1, rows.getAdapter().getItemCount());
        View card = holderAt(rows, 0).itemView;
        assertEquals("月总预算", text(card, R.id.budget_type));
        assertEquals("1850.00", text(card, R.id.left_money));
        card.performClick();
        idle();

        BudgetDetailActivity detail = startNext(BudgetDetailActivity.class);
        View root = detail.getWindow().getDecorView();
        SimpleDateFormat md = new SimpleDateFormat("M.d", Locale.CHINA);
        // The title is the period's start and end in month.day form, for example 3.1 ~ 3.31 for
        // March.
        assertEquals(md.format(current.getStartDate()) + " ~ " + md.format(current.getEndDate()), text(root, R.id.type_title));
        assertEquals("2000.00", text(root, R.id.total_budget));
        assertEquals("月预算金额", text(root, R.id.budget_type));
        ListView spend = (ListView) root.findViewById(R.id.spend_list);
        // Row 0 of the spend list is the summary holding the total spent.
        View summary = spend.getAdapter().getView(0, null, spend);
        assertEquals("已花:150.00", text(summary, R.id.total_already_spend));
        // Row 2 stands for the seeded expense's category; clicking it starts the bill flow with
        // that category's id, read from the shadow without starting it.
        spend.performItemClick(spend.getAdapter().getView(2, null, spend), 2, 2);
        Intent flow = shadowOf(app()).getNextStartedActivity();
        assertEquals(FormBillFlowActivity.class.getName(), flow.getComponent().getClassName());
        assertEquals(firstExpenseType().getBillId(), flow.getStringExtra("PARAM_BILL_TYPE_ID"));

        click(detail, R.id.iv_budget_before);
        // Refreshed because the dates asserted next come from the stored row. The earlier period
        // shows its 1500 budget with no edit button.
        DBHelper.getInstance(app()).getBudgetDao().refresh(last);
        assertEquals(md.format(last.getStartDate()) + " ~ " + md.format(last.getEndDate()), text(root, R.id.type_title));
        assertTrue(visibleTexts(root).contains("预算:1500.00"));
        assertEquals(View.GONE, root.findViewById(R.id.edit_budget).getVisibility());
    }

    /**
     * 编辑 on the detail: a new amount is stored and the detail shows it; the remind switch, on for
     * this budget, turns the reminder off.
     */
    @Test
    public void editBudgetFromDetail() throws Exception {
        launch();
        Budget budget = storeMonthBudget(0, 2000, 200, 1);
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.budget_msg).performClick();
        idle();
        BudgetActivity list = startNext(BudgetActivity.class);
        holderAt((RecyclerView) list.findViewById(R.id.budget_list), 0).itemView.performClick();
        idle();
        BudgetDetailActivity detail = startNext(BudgetDetailActivity.class);
        click(detail, R.id.edit_budget);
        AddBudgetActivity edit = startNext(AddBudgetActivity.class);
        assertEquals("2000.00", ((EditText) edit.findViewById(R.id.budget_money)).getHint().toString());
        type(edit, R.id.budget_money, "2500");
        // The reminder starts on for this budget, so the click turns it off and hides the ratio
        // row.
        edit.findViewById(R.id.budget_remind).performClick();
        assertEquals(View.GONE, edit.findViewById(R.id.rl_ratio).getVisibility());
        click(edit, R.id.save_budget);

        // The stored row must hold 2500, remind 0 and remind money 0, with no second budget made.
        DBHelper.getInstance(app()).getBudgetDao().refresh(budget);
        assertEquals(2500, budget.getBudgetMoney(), 0.001);
        assertEquals(0, budget.getRemind());
        assertEquals(0, budget.getRemindMoney(), 0.001);
        assertEquals(1, budgets().size());
        assertEquals("2500.00", text(detail.getWindow().getDecorView(), R.id.total_budget));
    }

    /**
     * Spending past the budget: the bar shows the overspend and the warning opens once; closing it
     * marks the budget as reminded.
     */
    @Test
    public void overspendWarningShownAndMarked() throws Exception {
        launch();
        // Budget 100 with remind money 10 against 120 spent: 100 minus 120 is -20, shown as 超支
        // 20.00, and the warning dialog is open once the tab loads.
        Budget budget = storeMonthBudget(0, 100, 10, 1);
        storeExpense(120, firstExpenseType());
        AccountFragment tab = openAccountTab();
        assertEquals("超支 20.00", text(tab.getView(), R.id.budget_msg));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BudgetRemindDialog);
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.remind_text).startsWith("亲爱的小主,本月您已超支20.00元了。"));
        dialog.findViewById(R.id.remind_close).performClick();
        idle();
        DBHelper.getInstance(app()).getBudgetDao().refresh(budget);
        // Closing the dialog must store has-remind 1, which the refresh reads back.
        assertEquals(1, budget.getHasRemind());
    }

    /** Money left above the remind amount: no warning, the bar shows what is left. */
    @Test
    public void noWarningAboveRemindMoney() throws Exception {
        launch();
        // 100 minus 50 leaves 50, which is above the remind money of 10, so no dialog exists at
        // all.
        storeMonthBudget(0, 100, 10, 1);
        storeExpense(50, firstExpenseType());
        AccountFragment tab = openAccountTab();
        assertEquals("剩余 50.00", text(tab.getView(), R.id.budget_msg));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
