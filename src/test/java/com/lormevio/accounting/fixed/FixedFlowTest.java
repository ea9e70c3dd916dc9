/*
 * Robolectric tests walk fixed-income products through their screens. Most tests start from
 * detailOfNew, which opens the fund tab, keeps it in the inherited fundTab field, seeds a product
 * with the given money and a rate of 0.0365, and opens its detail. From there a test edits the
 * product, tops it up, partly redeems it, settles it, or runs the start-up interest job. It then
 * checks the stored product, the sums of its charges per bill id through sumOf, and the balances
 * the fund tab shows. Each screen a click opens is fetched with startNext, so a test has to take
 * screens in the order they start.
 */
package com.lormevio.accounting.fixed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FixedFINProductAddActivity;
import com.lormevio.accounting.jz.FixedFINProductAdditionActivity;
import com.lormevio.accounting.jz.FixedFINProductChargeDetailActivity;
import com.lormevio.accounting.jz.FixedFINProductDetailActivity;
import com.lormevio.accounting.jz.FixedFINProductEndActivity;
import com.lormevio.accounting.jz.FixedFINProductEndDetailActivity;
import com.lormevio.accounting.jz.FixedFINProductRedeemActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.util.Utility2;

import com.j256.ormlite.stmt.DeleteBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

public class FixedFlowTest extends FixedTestSupport {

    private FixedFINProductDetailActivity detailOfNew(double money) {
        fundTab = openFundTab();
        return openProductDetail(seedProduct("稳健理财", money, 0.0365, 365, 0, 0));
    }

    private static void changeSheet(FixedFINProductDetailActivity detail, int entry) {
        click(detail, R.id.change_account);
        // The latest dialog is the sheet this click opened, and the entry id picks which change
        // screen it starts.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(entry).performClick();
        idle();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The account's row → list → the product's detail with its rate and charges → the principal charge's page. */
    @Test
    public void listDetailAndCharge() {
        FixedFINProductDetailActivity detail = detailOfNew(10000);
        // The 0.0365 seeded in detailOfNew is shown as a percentage, 3.65%.
        assertEquals("3.65%", text(detail, R.id.rate));
        assertEquals("年化收益率", text(detail, R.id.rate_type));
        RecyclerView charges = (RecyclerView) detail.findViewById(R.id.charge_list);
        RecyclerView.Adapter rows = charges.getAdapter();
        // A fresh product has two charge rows, and the assertions on the charge page show that row
        // 1 is the principal.
        assertEquals(2, rows.getItemCount());
        // The holder for position 1 is created and bound by hand, so its click listener is
        // attached without waiting for a layout pass.
        RecyclerView.ViewHolder row = rows.createViewHolder(charges, rows.getItemViewType(1));
        rows.bindViewHolder(row, 1);
        row.itemView.performClick();
        idle();
        FixedFINProductChargeDetailActivity charge = startNext(FixedFINProductChargeDetailActivity.class);
        assertEquals("投资本金", text(charge, R.id.money_type));
        assertEquals("+10000.00", text(charge, R.id.money));
    }

    /** A jz:// link to the charge page names no product or charge: the page closes. */
    @Test
    public void chargePageWithoutExtrasCloses() {
        // A jump link built with null parameters carries no product or charge extras, and the
        // charge page is expected to finish at once.
        launchToMainScreen(new Intent(Intent.ACTION_VIEW, Utility2.buildJumpUri(FixedFINProductChargeDetailActivity.class, null)));
        assertTrue(startNext(FixedFINProductChargeDetailActivity.class).isFinishing());
    }

    /** 编辑 with a new principal, confirmed: the product and its principal pair are rewritten to 12000. */
    @Test
    public void editPrincipal() throws Exception {
        FixedFINProductDetailActivity detail = detailOfNew(10000);
        // The product id comes from the parcelable extra that opened the detail, and product() and
        // sumOf use it to read the database.
        String id = detail.getIntent().<FixedFinanceProduct>getParcelableExtra(FixedFINProductDetailActivity.EXTRA_FIN_PRODUCT).getProductId();
        click(detail, R.id.edit);
        FixedFINProductAddActivity edit = startNext(FixedFINProductAddActivity.class);
        assertEquals("稳健理财", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        type(edit, R.id.money, "12000");
        click(edit, R.id.save);
        // Save first shows a confirmation dialog, and its positive button commits the edit.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        idle();

        assertTrue(edit.isFinishing());
        assertEquals(12000, product(id).getMoney(), 0.001);
        // Both bill ids of the principal pair, "3" and "4", must follow the new 12000, not just
        // the product's own money.
        assertEquals(12000, sumOf(id, "3"), 0.001);
        assertEquals(12000, sumOf(id, "4"), 0.001);
    }

    /** 变更 → 追加投资 2000: the top-up pair is stored and the list shows the balance of 12000. */
    @Test
    public void topUp() throws Exception {
        FixedFINProductDetailActivity detail = detailOfNew(10000);
        String id = detail.getIntent().<FixedFinanceProduct>getParcelableExtra(FixedFINProductDetailActivity.EXTRA_FIN_PRODUCT).getProductId();
        changeSheet(detail, R.id.additional_money);
        FixedFINProductAdditionActivity add = startNext(FixedFINProductAdditionActivity.class);
        type(add, R.id.money, "2000");
        click(add, R.id.save);

        assertTrue(add.isFinishing());
        // The top-up is stored as a pair under "15" and "16", each of 2000.
        assertEquals(2000, sumOf(id, "15"), 0.001);
        assertEquals(2000, sumOf(id, "16"), 0.001);
        ListView rows = productPage(list);
        // The product page's first row shows principal plus top-up: 10000 + 2000 gives +12000.00.
        assertEquals("+12000.00", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.money)).getText().toString());
        // The two funds mirror each other: the product's own fund shows +12000 and its target fund
        // shows -12000.
        assertEquals(12000, shownBalance(product(id).getThisFund().getFundId()), 0.001);
        assertEquals(-12000, shownBalance(product(id).getTargetFund().getFundId()), 0.001);
    }

    /** 变更 → 部分赎回 3000 of 10000 is stored; redeeming more than the total is refused. */
    @Test
    public void redeemPart() throws Exception {
        FixedFINProductDetailActivity detail = detailOfNew(10000);
        String id = detail.getIntent().<FixedFinanceProduct>getParcelableExtra(FixedFINProductDetailActivity.EXTRA_FIN_PRODUCT).getProductId();
        changeSheet(detail, R.id.part_redeem);
        FixedFINProductRedeemActivity redeem = startNext(FixedFINProductRedeemActivity.class);
        // 12000 is more than the 10000 total, so it is refused with a toast, and the screen stays
        // open to take a second amount.
        type(redeem, R.id.money, "12000");
        click(redeem, R.id.save);
        assertEquals("赎回金额不能超过总金额哦", toast());
        assertFalse(redeem.isFinishing());

        type(redeem, R.id.money, "3000");
        click(redeem, R.id.save);
        assertTrue(redeem.isFinishing());
        // The valid 3000 lands under the same two bill ids as a top-up, "15" and "16".
        assertEquals(3000, sumOf(id, "16"), 0.001);
        assertEquals(3000, sumOf(id, "15"), 0.001);
    }

    /** 结算 with the shown principal and 12.5 interest: the product is settled, its end page shows the interest. */
    @Test
    public void settle() throws Exception {
        FixedFINProductDetailActivity detail = detailOfNew(5000);
        String id = detail.getIntent().<FixedFinanceProduct>getParcelableExtra(FixedFINProductDetailActivity.EXTRA_FIN_PRODUCT).getProductId();
        click(detail, R.id.close_account);
        FixedFINProductEndActivity end = startNext(FixedFINProductEndActivity.class);
        // The end page prefills the principal, 5000.00.
        assertEquals("5000.00", text(end, R.id.money));
        type(end, R.id.interest, "12.5");
        click(end, R.id.save);

        assertTrue(end.isFinishing());
        assertEquals(1, product(id).getIsEnd());
        assertEquals(12.5, sumOf(id, "17"), 0.001);
        // "4" reaches 10000: 5000 was written when the product was seeded, and settling writes
        // another 5000.
        assertEquals(10000, sumOf(id, "4"), 0.001);
        FixedFINProductEndDetailActivity done = startNext(FixedFINProductEndDetailActivity.class);
        assertEquals("12.50", text(done, R.id.interest));
        // After settling, the product's own fund is back to 0 and the target holds only the
        // interest, 12.5.
        assertEquals(0, shownBalance(product(id).getThisFund().getFundId()), 0.001);
        assertEquals(12.5, shownBalance(product(id).getTargetFund().getFundId()), 0.001);
    }

    /**
     * A daily-interest product whose start lies three days back, on a database made before the
     * fixed-income bill types: the next app start books three days of interest, once, and the fund
     * tab counts them.
     */
    @Test
    public void interestFlowsAreGeneratedOnStart() throws Exception {
        fundTab = openFundTab();
        // The assertions below expect 1.0 of interest per day, which matches 10000 × 0.0365 / 365.
        FixedFinanceProduct p = seedProduct("天天利", 10000, 0.0365, 30, 1, 0);
        assertEquals(0, sumOf(p.getProductId(), "19"), 0.001);
        // The start is moved to midnight three days back, so exactly three whole days have passed.
        Calendar start = Utility2.clearTime(Calendar.getInstance());
        start.add(Calendar.DAY_OF_YEAR, -3);
        p.setStartDate(start.getTime());
        DBHelper.getInstance(app()).getFixedFinanceProductDao().update(p);
        // Deleting these bill types, lowering the stored version to 20 and closing the helper make
        // the database look like one made before the fixed-income types.
        DeleteBuilder<UserBillType, Long> fixedTypes = DBHelper.getInstance(app()).getUserBillTypeDao().deleteBuilder();
        fixedTypes.where().in("cbillid", "15", "16", "17", "18", "19", "20", "21", "22");
        fixedTypes.delete();
        DBHelper.getInstance(app()).getWritableDatabase().setVersion(20);
        DBHelper.getInstance(app()).close();
        // Clearing the static mHelper makes the next getInstance open a new helper, and that
        // helper reads the lowered version.
        Field helper = DBHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), StartActivity.class.getName());
        start(StartActivity.class, launcher);
        // The start launches a service, and the interest is expected to be booked once it has run.
        runStartedServices();
        int days = 0;
        for (UserCharge c : productCharges(p.getProductId())) {
            if ("19".equals(c.getBillId())) {
                assertEquals(1.0, c.getMoney(), 0.001);
                days++;
            }
        }
        assertEquals(3, days);
        // A second start must not book the same days again, so the sum stays at 3.0.
        start(StartActivity.class, launcher);
        runStartedServices();
        assertEquals(3.0, sumOf(p.getProductId(), "19"), 0.001);
        // Interest only raises the product's own fund: 10000 + 3 = 10003, while the target stays
        // at -10000.
        assertEquals(10003, shownBalance(p.getThisFund().getFundId()), 0.001);
        assertEquals(-10000, shownBalance(p.getTargetFund().getFundId()), 0.001);
    }
}
