/*
 * Covers adding and editing a credit card through the real screens. The fund tab's add button
 * leads to the account type picker, the card type is found by its fund id, and the add screen's
 * fields and day wheels are filled before saving. Results are read straight from the database: the
 * card row by name, its CreditExtra row by the card's id, and the balance through the ledger. The
 * detail test starts from a card stored by the shared helper, so its bill and repay days are fixed
 * at 2 and 1.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountExpandableAdapter;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.AddCreditAccountActivity;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.FundAccountTypeActivity;
import com.lormevio.accounting.jz.FundFragment;
import com.lormevio.accounting.ui.WheelView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class CreditCardTest extends CreditTestSupport {

    /** "+" on the fund tab, then the 信用卡 type. */
    private AddCreditAccountActivity openAddCard() {
        FundFragment fund = openFundTab();
        fund.getView().findViewById(R.id.add_account).performClick();
        idle();
        FundAccountTypeActivity types = startNext(FundAccountTypeActivity.class);
        ViewPager pager = (ViewPager) types.findViewById(R.id.vp_fi);
        // Only pages the pager has already created are searched; each page is an expandable list
        // of account groups.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ExpandableListView page = (ExpandableListView) pager.getChildAt(i);
            List<FundAccount> parents = ((FundAccountExpandableAdapter) page.getExpandableListAdapter()).getParents();
            for (int g = 0; g < parents.size(); g++) {
                if ("3".equals(parents.get(g).getFundId())) {
                    // The group is clicked through its flat list position, derived from the packed
                    // group position, as a tap on the group row would be.
                    page.performItemClick(null, page.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
                    idle();
                    return startNext(AddCreditAccountActivity.class);
                }
            }
        }
        // Reached only when no created page holds a group with fund id 3.
        throw new AssertionError("no 信用卡 type offered");
    }

    private static void pickDay(AddCreditAccountActivity add, int row, int day) {
        click(add, row);
        // The wheel is zero-based, so day 5 is set as position 4 before ok closes the dialog and
        // the chosen day is shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.day_wheel)).setCurrentPos(day - 1, false);
        dialog.findViewById(R.id.ok).performClick();
        idle();
    }

    private static FundAccount named(String name) throws Exception {
        // Looks up the card by its stored name, leaving out rows whose operatortype is 2; returns
        // null when none match.
        List<FundAccount> found = DBHelper.getInstance(app()).getFundAccountDao().queryBuilder()
                .where().eq("cacctname", name).and().ne("operatortype", 2).query();
        return found.isEmpty() ? null : found.get(0);
    }

    private static CreditExtra extraOf(FundAccount card) throws Exception {
        // The CreditExtra row shares its id with the card's fund id.
        return DBHelper.getInstance(app()).getCreditDao().queryForId(card.getFundId());
    }

    /** A card with limit, current debt, bill day 5 and repay day 20: stored with the debt as its balance. */
    @Test
    public void addCardStoresLimitDaysAndDebt() throws Exception {
        AddCreditAccountActivity add = openAddCard();
        type(add, R.id.account_name, "招行信用卡");
        type(add, R.id.account_quota, "10000");
        // The amount typed here is the current debt, so the stored balance comes out negative: 500
        // entered gives -500.
        type(add, R.id.account_money, "500");
        pickDay(add, R.id.ll_bill_date, 5);
        pickDay(add, R.id.ll_repay_date, 20);
        assertEquals("5日", ((TextView) add.findViewById(R.id.bill_date)).getText().toString());
        click(add, R.id.account_add);

        assertTrue(add.isFinishing());
        FundAccount card = named("招行信用卡");
        assertNotNull(card);
        assertEquals("3", card.getParent().getFundId());
        CreditExtra extra = extraOf(card);
        assertEquals(10000, extra.getQuota(), 0.001);
        assertEquals(5, extra.getBillDate());
        assertEquals(20, extra.getPaymentDueDate());
        assertEquals(-500, balance(card), 0.001);
    }

    /** No name, or one over 13 characters: refused with the screen's message, nothing stored. */
    @Test
    public void badNameIsRefused() throws Exception {
        AddCreditAccountActivity add = openAddCard();
        type(add, R.id.account_quota, "10000");
        click(add, R.id.account_add);
        assertEquals("账户名不可为空", ShadowToast.getTextOfLatestToast());

        // Fourteen characters, one over the limit of 13.
        type(add, R.id.account_name, "一二三四五六七八九十一二三四");
        click(add, R.id.account_add);
        assertEquals("名称字数不可超过13个字哦", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // An empty CreditExtra table shows that neither attempt stored a card.
        assertEquals(0, DBHelper.getInstance(app()).getCreditDao().queryForAll().size());
    }

    /** The card's detail shows the limit left, the bill and repay days, the debt and its bill month; 编辑 changes the limit. */
    @Test
    public void detailShowsCardAndEditChangesLimit() throws Exception {
        FundFragment fund = openFundTab();
        FundAccount card = storeCard("浦发信用卡", 10000);
        spend(card, 600);

        FundAccountDetailActivity detail = openDetail(fund, card);
        assertEquals("剩余额度", ((TextView) detail.findViewById(R.id.fund_item_1_desc)).getText().toString());
        // The remaining limit is the quota minus the debt: 10000 - 600 = 9400.00.
        assertEquals("9400.00", ((TextView) detail.findViewById(R.id.fund_item_1_val)).getText().toString());
        // Bill day 2 and repay day 1 come from storeCard.
        assertEquals("每月2日", ((TextView) detail.findViewById(R.id.fund_item_2_val)).getText().toString());
        assertEquals("每月1日", ((TextView) detail.findViewById(R.id.fund_item_3_val)).getText().toString());
        assertEquals("当前欠款", ((TextView) detail.findViewById(R.id.credit_total_desc)).getText().toString());
        assertEquals("-600.00", ((TextView) detail.findViewById(R.id.credit_total_money)).getText().toString());
        // A single group: the bill month of the one purchase.
        assertEquals(1, ((ExpandableListView) detail.findViewById(R.id.account_list)).getExpandableListAdapter().getGroupCount());

        click(detail, R.id.account_edit);
        AddCreditAccountActivity edit = startNext(AddCreditAccountActivity.class);
        type(edit, R.id.account_quota, "20000");
        click(edit, R.id.account_add);
        assertTrue(edit.isFinishing());
        assertEquals(20000, extraOf(card).getQuota(), 0.001);
        // Changing the limit leaves the debt, and so the balance, at -600.
        assertEquals(-600, balance(card), 0.001);
    }
}
