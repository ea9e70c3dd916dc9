/*
 * Tests credit card repayment through the card's detail screen. A helper stores a card owing 600
 * on its latest bill, opens its detail and presses 还款. Each test then picks one-time or instalment
 * repayment from the sheet that appears. Outcomes are read from the repayment table, the user
 * charges, ledger balances and the detail's expandable bill list, whose groups are keyed by bill
 * month. The card field is set by that helper and read by the tests after it, so the helper must
 * run first.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.CreditRefundActivity;
import com.lormevio.accounting.jz.CreditRefundListActivity;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.jz.InstallmentActivity;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CreditRepayTest extends CreditTestSupport {

    /**
     * Set by detailOfIndebtedCard; null until that runs.
     */
    private FundAccount card;

    /** A card that owes 600 on its latest bill, its detail, 还款 and the given choice of the repay sheet. */
    private FundAccountDetailActivity detailOfIndebtedCard() throws Exception {
        FundFragment fund = openFundTab();
        card = storeCard("交行信用卡", 10000);
        spend(card, 600);
        FundAccountDetailActivity detail = openDetail(fund, card);
        click(detail, R.id.btn_repay);
        return detail;
    }

    private static void choose(int id) {
        // Clicks an option in the latest dialog, which is the repay sheet opened by btn_repay.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static List<CreditRepayment> repayments() throws Exception {
        return DBHelper.getInstance(app()).getCreditRepaymentDao().queryForAll();
    }

    /** The detail's group of the latest bill month, expanded: its 消费 and 本期应还/已还 texts. */
    private static String[] latestBillGroup(FundAccountDetailActivity detail) {
        ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.account_list);
        // Groups are matched on the first day of the latest bill month, formatted yyyy-MM-dd,
        // which is the key the adapter reports for each group.
        String label = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(latestBillMonth().getTime());
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (label.equals(((FundAccountDetailAdapter) list.getExpandableListAdapter()).getGroupKey(g))) {
                list.expandGroup(g);
                // A fresh group view is built with a null convert view and expanded set to true,
                // so the texts are read as the adapter renders them.
                View view = list.getExpandableListAdapter().getGroupView(g, true, null, list);
                return new String[]{((TextView) view.findViewById(R.id.group_out)).getText().toString(),
                        ((TextView) view.findViewById(R.id.group_extra)).getText().toString()};
            }
        }
        // Thrown when the detail has no group for the latest bill month.
        throw new AssertionError("no group " + label);
    }

    /**
     * 一次还款 of 200 from the first plain account: the card owes 400, the money left that account;
     * the detail's bill shows its spending 600 and 已还 200.
     */
    @Test
    public void repayBillMovesMoneyToCard() throws Exception {
        FundAccountDetailActivity detail = detailOfIndebtedCard();
        choose(R.id.one_time_refund);
        CreditRefundActivity refund = startNext(CreditRefundActivity.class);
        // The source is the first account the ledger loads for the user; its balance is taken
        // before paying so that the 200 drop can be checked.
        FundAccount from = DaoManager2.getInstance().getFundAccountDao().loadAccounts(app(), user()).blockingGet().get(0);
        double fromBefore = balance(from);
        type(refund, R.id.money, "200");
        click(refund, R.id.ok);

        assertTrue(refund.isFinishing());
        // Repaying 200 of the 600 debt leaves -600 + 200 = -400 on the card.
        assertEquals(-400, balance(card), 0.001);
        assertEquals(fromBefore - 200, balance(from), 0.001);
        List<CreditRepayment> stored = repayments();
        assertEquals(1, stored.size());
        assertEquals(200, stored.get(0).getRepaymentMoney(), 0.001);
        // The repayment is filed under the latest bill month's first day, the month the screen
        // picks by default.
        assertEquals(latestBillMonth().getTime(), stored.get(0).getRepaymentMonth());
        String[] group = latestBillGroup(detail);
        assertEquals("消费 600.00", group[0]);
        assertEquals("本期应还 600.00，已还 200.00", group[1]);

        // 还款记录: the card's repayments, one group a month
        CreditExtra extra = DBHelper.getInstance(app()).getCreditDao().queryForId(card.getFundId());
        CreditRefundListActivity records = start(CreditRefundListActivity.class, CreditRefundListActivity.newIntent(app(), extra, card));
        ExpandableListView list = (ExpandableListView) records.findViewById(R.id.refund_list);
        // The records screen fills its list later, so this waits up to 500 rounds of 10 ms,
        // running posted tasks each round, until a group shows.
        for (int i = 0; i < 500 && list.getExpandableListAdapter().getGroupCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        // Measuring and laying out the list at a fixed size makes it create child views, so the
        // single month group can be checked as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        assertEquals(1, list.getChildCount());
        assertTrue(visibleTexts(list.getChildAt(0)).get(0).endsWith("账单"));
    }

    /** Bill day 31: February's bill (issued Feb 28) may be repaid on March 1 and is stored for February. */
    @Test
    public void billDay31FebruaryBillRepaidOnMarchFirst() throws Exception {
        detailOfIndebtedCard();
        CreditExtra extra = DBHelper.getInstance(app()).getCreditDao().queryForId(card.getFundId());
        extra.setBillDate(31);
        DBHelper.getInstance(app()).getCreditDao().update(extra);
        choose(R.id.one_time_refund);
        CreditRefundActivity refund = startNext(CreditRefundActivity.class);
        // The bill month and the repay date are set through the screen's picker callbacks rather
        // than through its dialogs.
        refund.onPicked(2025, Calendar.FEBRUARY);
        refund.onDateSet(2025, Calendar.MARCH, 1);
        idle();
        type(refund, R.id.money, "200");
        click(refund, R.id.ok);

        // The latest toast is the failure message, showing why the screen stayed open if it did.
        assertTrue(ShadowToast.getTextOfLatestToast(), refund.isFinishing());
        List<CreditRepayment> stored = repayments();
        assertEquals(1, stored.size());
        // The March 1 repayment is stored under 2025-02-01, the February bill, not under March.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse("2025-02-01"), stored.get(0).getRepaymentMonth());
    }

    /** No amount, or 0: refused, nothing stored. */
    @Test
    public void repayWithoutAmountIsRefused() throws Exception {
        detailOfIndebtedCard();
        choose(R.id.one_time_refund);
        CreditRefundActivity refund = startNext(CreditRefundActivity.class);
        // With the amount left empty the screen shows its notice; 0 is tried next and must be
        // refused as well.
        click(refund, R.id.ok);
        assertEquals("请输入有效金额", ShadowToast.getTextOfLatestToast());
        type(refund, R.id.money, "0");
        click(refund, R.id.ok);
        assertFalse(refund.isFinishing());
        assertEquals(0, repayments().size());
    }

    /**
     * 分期还款 of 300 in 3 instalments without fee: the plan and one 100 instalment charge a month,
     * which the card's detail shows as three more bill months; its debt stays 600 and that bill's spending 600.
     */
    @Test
    public void instalmentPlanMakesMonthlyCharges() throws Exception {
        FundAccountDetailActivity detail = detailOfIndebtedCard();
        choose(R.id.many_time_refund);
        InstallmentActivity plan = startNext(InstallmentActivity.class);
        type(plan, R.id.money, "300");
        type(plan, R.id.rate, "0");
        click(plan, R.id.ok);

        assertTrue(plan.isFinishing());
        List<CreditRepayment> stored = repayments();
        assertEquals(1, stored.size());
        // No count is typed, so the 3 is the screen's own default.
        assertEquals(3, stored.get(0).getInstalmentCount());
        List<UserCharge> charges = DBHelper.getInstance(app()).getUserChargeDao().queryBuilder()
                .where().eq("cid", stored.get(0).getRepaymentId()).query();
        // Each instalment is a user charge whose cid is the repayment's id; 300 over 3 gives 100
        // each.
        assertEquals(3, charges.size());
        for (UserCharge c : charges) {
            assertEquals("11", c.getBillId());
            assertEquals(100, c.getMoney(), 0.001);
        }
        // Four groups: the bill month of the 600 purchase plus the three months that each hold an
        // instalment charge.
        assertEquals(4, ((ExpandableListView) detail.findViewById(R.id.account_list)).getExpandableListAdapter().getGroupCount());
        // The plan moves no money, so the debt and the remaining limit (10000 - 600) stay as they
        // were.
        assertEquals("-600.00", ((TextView) detail.findViewById(R.id.credit_total_money)).getText().toString());
        assertEquals("9400.00", ((TextView) detail.findViewById(R.id.fund_item_1_val)).getText().toString());
        assertEquals("消费 600.00", latestBillGroup(detail)[0]);
    }

    /** An instalment larger than the bill's debt is refused with a notice, nothing stored. */
    @Test
    public void instalmentOverTheDebtIsRefused() throws Exception {
        detailOfIndebtedCard();
        choose(R.id.many_time_refund);
        InstallmentActivity plan = startNext(InstallmentActivity.class);
        // 700 is more than the 600 the latest bill owes.
        type(plan, R.id.money, "700");
        type(plan, R.id.rate, "0");
        click(plan, R.id.ok);

        assertFalse(plan.isFinishing());
        // The refusal comes as a showing dialog rather than a toast, and the screen stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, repayments().size());
    }
}
