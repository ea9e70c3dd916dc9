/*
 * Checks that the photo on a month-list row opens the image screen for that record. It stores an
 * expense, attaches an image and thumbnail name and saves it again through createChargeSync. It
 * reopens the tab so the list is rebuilt with the image, clicks the row's image view, then asserts
 * the started activity, its PARAM_CHARGE_ID extra and the stored image name.
 */
package com.lormevio.accounting.records;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.ChargeImageActivity;

import org.junit.Test;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

public class ChargeImageTest extends RecordsTestSupport {

    /** A record's photo on the month list opens the image screen for that record. */
    @Test
    public void photoOpensImageScreen() throws Exception {
        openAccountTab();
        UserCharge charge = storeExpense(15, "发票", new Date());
        charge.setImgUrl("p02.jpg");
        charge.setImgThumbUrl("p02_thumb.jpg");
        // The member splits that storeExpense created are reloaded by ichargeid, so the second
        // save carries them unchanged.
        charge.setMemberCharges(DBHelper.getInstance(app()).getMemberChargeDao().queryForEq("ichargeid", charge.getChargeId()));
        com.lormevio.accounting.service.DaoManager2.getInstance().getLedgerDao().createChargeSync(app(), charge, false).blockingGet();
        // Reopened so the list is built after the image was attached.
        AccountFragment tab = openAccountTab();

        ListView list = (ListView) tab.getView().findViewById(R.id.account_list);
        // Position 1 is the first record; position 0 is the day header, as MonthListTest shows.
        list.getAdapter().getView(1, null, list).findViewById(R.id.image).performClick();
        idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(ChargeImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(charge.getChargeId(), next.getStringExtra("PARAM_CHARGE_ID"));
        // The image row is looked up by the charge id and must carry the full image name, not the
        // thumbnail.
        assertEquals("p02.jpg", DBHelper.getInstance(app()).getChargeImageDao().queryForId(charge.getChargeId()).getImageName());
    }
}
