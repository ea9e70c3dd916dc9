/*
 * Opens the credit bill list through its jump link alone and checks that, lacking the card data,
 * the screen shows its error toast and finishes.
 */
package com.lormevio.accounting.credit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lormevio.accounting.jz.CreditBillListActivity;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The bill list is opened by nothing in the app; its jz:// link carries only text, not the card
 * (CreditExtra and FundAccount parcels) the screen needs, so the screen refuses and closes.
 */
public class CreditBillLinkTest extends CreditTestSupport {

    @Test
    public void billListWithoutCardCloses() {
        // The link arrives as an ACTION_VIEW intent at launch; the main screen then starts the
        // bill list, which is taken as the next started activity.
        launchToMainScreen(new Intent(Intent.ACTION_VIEW, Utility2.buildJumpUri(CreditBillListActivity.class, null)));
        CreditBillListActivity bills = startNext(CreditBillListActivity.class);
        assertEquals("数据异常", ShadowToast.getTextOfLatestToast());
        assertTrue(bills.isFinishing());
    }
}
