/*
 * Checks a full sync round trip for one logged-in user. It stores an expense, then runs a sync
 * that must put the charge's id into the server's bk_user_charge rows for that user. It then
 * deletes every local charge of the user and runs a full re-pull, which must restore the same
 * charge with its amount, memo and owner. The order matters: the wipe only proves the re-pull
 * works because the upload was confirmed first.
 */
package com.lormevio.accounting.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.sync.SyncService;

import org.junit.Test;

public class SyncRoundTripTest extends NetTestSupport {

    /** A record synced up by SyncService is pulled back by SyncService into a database emptied of it. */
    @Test
    public void syncedChargeComesBackIntoEmptiedDatabase() throws Exception {
        MainActivity main = launchToMain();
        String userId = loginAs(main, "13900000011", "abc123");
        UserCharge charge = storeExpense(66.6, "同步测试");
        assertNotNull(charge);
        String chargeId = charge.getChargeId();

        // startSync only queues the service; runStartedServices actually runs it, so the server
        // rows exist before they are checked.
        SyncService.startSync(app(), true, userId);
        runStartedServices();
        boolean uploaded = false;
        // ORs over every synced row, so any row containing the charge id passes; an empty row list
        // leaves uploaded false and fails.
        for (String row : server.getSyncedRows("bk_user_charge", userId)) uploaded |= row.contains(chargeId);
        assertTrue("charge not synced up", uploaded);

        Dao<UserCharge, String> dao = DBHelper.getInstance(app()).getUserChargeDao();
        DeleteBuilder<UserCharge, String> wipe = dao.deleteBuilder();
        // Deletes by cuserid, so all of the user's local charges go, not just this one.
        wipe.where().eq("cuserid", userId);
        wipe.delete();
        assertNull(dao.queryForId(chargeId));

        SyncService.startRepullAllData(app(), userId);
        runStartedServices();
        UserCharge back = DBHelper.getInstance(app()).getUserChargeDao().queryForId(chargeId);
        assertNotNull("charge not pulled back", back);
        // Doubles are compared with a 0.001 tolerance, so 66.6 read back as 66.60000001 still
        // passes.
        assertEquals(66.6, back.getMoney(), 0.001);
        assertEquals("同步测试", back.getMemo());
        assertEquals(userId, back.getUser().getUserId());
    }
}
