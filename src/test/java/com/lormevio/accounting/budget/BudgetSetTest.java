/*
 * Robolectric tests of setting budgets from the first tab's budget bar and from the budget list,
 * each checked against the stored Budget rows. Tests start with launch from BudgetTestSupport and
 * may store a month budget directly with storeMonthBudget. They then click through
 * AddBudgetActivity, BudgetActivity, SelectBillTypeActivity and BudgetDetailActivity, taking each
 * screen with startNext in the order it was opened. budgetListOfMonthBudget is shared setup that
 * stores a total budget of 1000 and opens the list. Popups and dialogs are read from Robolectric's
 * latest-popup and latest-dialog shadows, so each is read right after the click that opens it.
 */
package com.lormevio.accounting.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.AddBudgetActivity;
import com.lormevio.accounting.jz.BudgetActivity;
import com.lormevio.accounting.jz.BudgetDetailActivity;
import com.lormevio.accounting.jz.SelectBillTypeActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BudgetSetTest extends BudgetTestSupport {

    /**
     * 添加预算 on the first tab's budget bar: a monthly total budget of this month is stored; then 分类预算
     * on the budget list picks one category and stores a category budget of the same month.
     */
    @Test
    public void totalThenCategoryBudgetFromBudgetBar() throws Exception {
        launch();
        AccountFragment tab = openAccountTab();
        // With no budget stored the bar reads 添加预算, and clicking it opens the add screen.
        assertEquals("添加预算", text(tab.getView(), R.id.budget_msg));
        tab.getView().findViewById(R.id.budget_msg).performClick();
        idle();
        AddBudgetActivity add = startNext(AddBudgetActivity.class);
        // The add screen starts with the monthly cycle.
        assertEquals("每月", text(add.getWindow().getDecorView(), R.id.budget_cycle));
        type(add, R.id.budget_money, "2000");
        click(add, R.id.save_budget);

        List<Budget> stored = budgets();
        assertEquals(1, stored.size());
        Budget total = stored.get(0);
        assertEquals("all", total.getBillType());
        // A monthly total budget is stored with type 1 (the weekly test gets 0) and bill type
        // "all". Its remind amount is expected to be 200 for 2000, a tenth.
        assertEquals(1, total.getType());
        assertEquals(2000, total.getBudgetMoney(), 0.001);
        assertEquals(200, total.getRemindMoney(), 0.001);
        Calendar start = Calendar.getInstance();
        start.setTime(total.getStartDate());
        Calendar end = Calendar.getInstance();
        end.setTime(total.getEndDate());
        // The period runs from the first day of this month to its last, whatever the month's
        // length.
        assertEquals(1, start.get(Calendar.DATE));
        assertEquals(end.getActualMaximum(Calendar.DATE), end.get(Calendar.DATE));
        assertTrue(add.isFinishing());

        // After the total is saved, the next started screen is the budget list.
        BudgetActivity list = startNext(BudgetActivity.class);
        click(list, R.id.add_new_budget);
        // add_new_budget shows a popup with a total choice and a category choice; the category
        // choice opens the type selector.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_budget_classify).performClick();
        idle();
        SelectBillTypeActivity select = startNext(SelectBillTypeActivity.class);
        RecyclerView types = (RecyclerView) select.findViewById(R.id.bill_type_list);
        // Tapping row 0 selects a type, which is expected to match firstExpenseType below.
        holderAt(types, 0).itemView.performClick();
        idle();
        click(select, R.id.select_bill_ok);
        AddBudgetActivity addPart = startNext(AddBudgetActivity.class);
        UserBillType first = firstExpenseType();
        assertEquals(first.getName(), text(addPart.getWindow().getDecorView(), R.id.bill_type));
        type(addPart, R.id.budget_money, "300");
        click(addPart, R.id.save_budget);

        stored = budgets();
        assertEquals(2, stored.size());
        // The test does not rely on the order of budgets(), so the category budget is whichever
        // row is not "all".
        Budget part = stored.get(0).getBillType().equals("all") ? stored.get(1) : stored.get(0);
        assertEquals(first.getBillId(), part.getBillType());
        assertEquals(300, part.getBudgetMoney(), 0.001);
        // The category budget covers the same month as the total, so its end date equals the
        // total's.
        assertEquals(total.getEndDate(), part.getEndDate());
    }

    /** A zero amount is refused with the code's message and nothing is stored. */
    @Test
    public void zeroAmountIsRefused() throws Exception {
        launch();
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.budget_msg).performClick();
        idle();
        AddBudgetActivity add = startNext(AddBudgetActivity.class);
        // 0 is refused before saving: the toast shows, nothing is stored and the screen stays
        // open.
        type(add, R.id.budget_money, "0");
        click(add, R.id.save_budget);
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        assertEquals(0, budgets().size());
        assertFalse(add.isFinishing());
    }

    /** A month total budget of 1000 is stored; the budget bar of the first tab opens its list. */
    private BudgetActivity budgetListOfMonthBudget() {
        launch();
        // Stored directly rather than through the screens, so the budget bar and the list have one
        // total budget to show.
        storeMonthBudget(0, 1000, 100, 1);
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.budget_msg).performClick();
        idle();
        return startNext(BudgetActivity.class);
    }

    /** A second total budget for the same month is refused; the first stays as it was. */
    @Test
    public void secondTotalBudgetOfMonthIsRefused() throws Exception {
        BudgetActivity list = budgetListOfMonthBudget();
        click(list, R.id.add_new_budget);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_budget_total).performClick();
        idle();
        AddBudgetActivity add = startNext(AddBudgetActivity.class);
        type(add, R.id.budget_money, "500");
        click(add, R.id.save_budget);
        // The month already has a total from storeMonthBudget, so a second total is refused and
        // the 1000 row is left unchanged.
        assertEquals("每月只能添加一条总预算哦", ShadowToast.getTextOfLatestToast());
        List<Budget> stored = budgets();
        assertEquals(1, stored.size());
        assertEquals(1000, stored.get(0).getBudgetMoney(), 0.001);
    }

    /**
     * Picking no category is refused; a category budget above the month's total asks first, and
     * 计入总预算 raises the total to the category sum before the category budget is stored.
     */
    @Test
    public void categoryBudgetAboveTotalRaisesTotal() throws Exception {
        launch();
        storeMonthBudget(0, 500, 50, 1);
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.budget_msg).performClick();
        idle();
        BudgetActivity list = startNext(BudgetActivity.class);
        click(list, R.id.add_new_budget);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_budget_classify).performClick();
        idle();
        SelectBillTypeActivity select = startNext(SelectBillTypeActivity.class);
        // Confirming with no category selected is refused, and the selector stays open.
        click(select, R.id.select_bill_ok);
        assertEquals("请至少选择一个类别哦", ShadowToast.getTextOfLatestToast());
        assertFalse(select.isFinishing());
        holderAt((RecyclerView) select.findViewById(R.id.bill_type_list), 0).itemView.performClick();
        idle();
        click(select, R.id.select_bill_ok);
        AddBudgetActivity add = startNext(AddBudgetActivity.class);
        type(add, R.id.budget_money, "800");
        click(add, R.id.save_budget);
        // 800 is above the 500 total, so nothing new is stored yet; the screen asks first with a
        // dialog.
        assertEquals(1, budgets().size());

        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(text(ask.getWindow().getDecorView(), R.id.dialog_title).contains("高于总预算金额"));
        // add_to_total raises the total from 500 to 800, the category sum, and then stores the
        // category budget, so both rows hold 800.
        ask.findViewById(R.id.add_to_total).performClick();
        idle();
        List<Budget> stored = budgets();
        assertEquals(2, stored.size());
        for (Budget b : stored) assertEquals(800, b.getBudgetMoney(), 0.001);
    }

    /**
     * Changing a category budget's types: 全选 and 确定, the dialog closed with back, then the first
     * type tapped off; 确定 returns every other type.
     */
    @Test
    public void typeTappedOffAfterSelectAllIsLeftOut() throws Exception {
        BudgetActivity list = budgetListOfMonthBudget();
        // Types of the current book, queried with 1 as the last argument. The stored budget
        // becomes a category budget of the first type, so the edit screen opens with that type
        // selected.
        List<UserBillType> types = DaoManager2.getInstance().getUserBillTypeService()
                .queryBillTypes(app(), user().getUserId(), user().getUserExtra().getAccountBook().getBooksId(), 1).blockingGet();
        Budget stored = budgets().get(0);
        stored.setBillType(types.get(0).getBillId());
        DBHelper.getInstance(app()).getBudgetDao().update(stored);
        holderAt((RecyclerView) list.findViewById(R.id.budget_list), 0).itemView.performClick();
        idle();
        click(startNext(BudgetDetailActivity.class), R.id.edit_budget);
        click(startNext(AddBudgetActivity.class), R.id.rl_bill_type);
        SelectBillTypeActivity select = startNext(SelectBillTypeActivity.class);
        // 全选 then 确定 raises a dialog, and cancel closes it as back would, leaving every type
        // selected; the tap on row 0 then deselects the first type.
        click(select, R.id.fl_select_all);
        click(select, R.id.select_bill_ok);
        ShadowDialog.getLatestDialog().cancel();
        holderAt((RecyclerView) select.findViewById(R.id.bill_type_list), 0).itemView.performClick();
        idle();
        click(select, R.id.select_bill_ok);
        // The second 确定 shows a confirmation dialog whose positive button finishes with the
        // selection as the result.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();

        StringBuilder rest = new StringBuilder();
        // Expected result: the bill ids of all types but the first, joined by commas with none
        // leading. For types b1, b2 and b3 this gives "b2,b3".
        for (UserBillType t : types.subList(1, types.size())) rest.append(rest.length() > 0 ? "," : "").append(t.getBillId());
        assertEquals(rest.toString(), shadowOf(select).getResultIntent().getStringExtra(SelectBillTypeActivity.EXTRA_BILL_TYPE_LIST));
    }

    /** 每周 in the cycle dialog: the weekly budget's period is seven days and holds today. */
    @Test
    public void weeklyCycleFromCycleDialog() throws Exception {
        launch();
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.budget_msg).performClick();
        idle();
        AddBudgetActivity add = startNext(AddBudgetActivity.class);
        click(add, R.id.rl_cycle);
        // ll_week in the cycle dialog switches the cycle to 每周, which is stored as type 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_week).performClick();
        idle();
        assertEquals("每周", text(add.getWindow().getDecorView(), R.id.budget_cycle));
        type(add, R.id.budget_money, "700");
        click(add, R.id.save_budget);

        Budget week = budgets().get(0);
        assertEquals(0, week.getType());
        // Today at midnight; the week must start on or before it and end on or after it.
        Date today = Utility2.clearTime(Calendar.getInstance()).getTime();
        assertFalse(week.getStartDate().after(today));
        assertFalse(week.getEndDate().before(today));
        Calendar end = Calendar.getInstance();
        end.setTime(week.getStartDate());
        // The end date is six days after the start, so the period covers seven days inclusive.
        end.add(Calendar.DATE, 6);
        assertEquals(end.getTime(), week.getEndDate());
    }

    /** Deleting the only budget from its edit screen empties the budget list behind it. */
    @Test
    public void deletingOnlyBudgetEmptiesList() throws Exception {
        BudgetActivity list = budgetListOfMonthBudget();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.budget_list);
        holderAt(rows, 0).itemView.performClick();
        idle();
        BudgetDetailActivity detail = startNext(BudgetDetailActivity.class);
        click(detail, R.id.edit_budget);
        AddBudgetActivity edit = startNext(AddBudgetActivity.class);
        // delete_budget asks first, and the positive button deletes the only budget.
        click(edit, R.id.delete_budget);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();
        assertEquals(0, budgets().size());
        // Measured and laid out again so the list reflects the emptied adapter, with no items and
        // no child views.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertEquals(0, rows.getChildCount());
    }
}
