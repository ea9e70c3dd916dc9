/*
 * Robolectric tests for creating a fixed-income product through the add screen and for the checks
 * that refuse a bad form. Each test picks account type "17", which opens
 * FixedFINProductAddActivity, fills its fields with the helpers inherited through
 * FixedTestSupport, and saves. It then reads the stored products back through the DAO, and the
 * stored charges through sumOf, to check what was written.
 */
package com.lormevio.accounting.fixed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Switch;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.jz.AddRemindActivity;
import com.lormevio.accounting.jz.FixedFINProductAddActivity;
import com.lormevio.accounting.jz.FixedFINProductListActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class FixedAddTest extends FixedTestSupport {

    /**
     * Loads the current user's stored products through the DAO and blocks until they arrive, so
     * the assertions see rows committed by the save click; the argument 2 is passed as it stands.
     */
    private static List<FixedFinanceProduct> products() {
        return DaoManager2.getInstance().getFixedFinanceProductDao()
                .getFixedFINProductData(app(), JZApp.getCurrentUser(), 2).blockingGet();
    }

    /** Fund tab "+", 固收理财: name, principal, rate, term, daily interest, reminder; the product and its principal pair are stored, its list opens. */
    @Test
    public void addProduct() throws Exception {
        // Choosing account type "17" on the fund tab's "+" flow is what leads to the product add
        // screen that startNext picks up next.
        pickAccountType("17");
        FixedFINProductAddActivity add = startNext(FixedFINProductAddActivity.class);
        type(add, R.id.name, "定期一号");
        type(add, R.id.money, "10000");
        type(add, R.id.rate, "3.65");
        type(add, R.id.time, "90");
        assertEquals("到期一次性派息", ((TextView) add.findViewById(R.id.interest_type)).getText().toString());
        // The interest-type row opens a dialog list, and clicking position 1 switches the label
        // from the default to the daily option, which the save later stores as interestType 1.
        click(add, R.id.container_interest_type);
        ListView types = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        types.performItemClick(null, 1, 1);
        idle();
        assertEquals("按日派息", ((TextView) add.findViewById(R.id.interest_type)).getText().toString());
        ((Switch) add.findViewById(R.id.remind_switch)).setChecked(true);
        idle();
        AddRemindActivity remind = startNext(AddRemindActivity.class);
        click(remind, R.id.save);
        // Robolectric does not hand an activity result back to its caller, so the reminder
        // screen's result code and intent are delivered to the add screen by hand before saving;
        // without this p.getRemind() would have nothing to come from.
        shadowOf(add).receiveResult(remind.getIntent(), shadowOf(remind).getResultCode(), shadowOf(remind).getResultIntent());
        idle();
        click(add, R.id.save);

        assertTrue(add.isFinishing());
        List<FixedFinanceProduct> all = products();
        assertEquals(1, all.size());
        FixedFinanceProduct p = all.get(0);
        assertEquals("定期一号", p.getName());
        assertEquals(10000, p.getMoney(), 0.001);
        // The rate is typed as a percentage and stored as a fraction: 3.65 becomes 0.0365, so the
        // tolerance is tight.
        assertEquals(0.0365, p.getRate(), 1e-9);
        assertEquals(90, p.getTime());
        assertEquals(1, p.getInterestType());
        assertNotNull(p.getEndDate());
        assertNotNull(p.getRemind());
        // Saving must write both charges of the principal pair, bill ids "3" and "4", each for the
        // full 10000 principal.
        assertEquals(10000, sumOf(p.getProductId(), "3"), 0.001);
        assertEquals(10000, sumOf(p.getProductId(), "4"), 0.001);
        startNext(FixedFINProductListActivity.class);
    }

    /** An empty name or a zero rate is refused and nothing is stored. */
    @Test
    public void emptyNameOrZeroRateIsRefused() {
        pickAccountType("17");
        FixedFINProductAddActivity add = startNext(FixedFINProductAddActivity.class);
        type(add, R.id.money, "500");
        type(add, R.id.rate, "3");
        type(add, R.id.time, "30");
        click(add, R.id.save);
        assertEquals("投资名称不能为空哦", toast());
        type(add, R.id.name, "活期");
        type(add, R.id.rate, "0");
        click(add, R.id.save);
        assertEquals("利率不能为零哦", toast());
        // After both refusals the screen stays open and the product query still returns nothing,
        // so neither failed save wrote a partial product.
        assertFalse(add.isFinishing());
        assertTrue(products().isEmpty());
    }
}
