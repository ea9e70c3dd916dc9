/*
 * Checks that a sync request removes a duplicated category row. The test copies one row of the
 * current book straight into the database, so two rows share a bill id, then starts a sync and
 * runs the services the request queued. Only one row with that bill id may remain.
 */
package com.lormevio.accounting.categories;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SyncService;

import org.junit.Test;

/** The category repair that runs on every sync request. */
public class CategoryRepairTest extends CategoriesTestSupport {

    /** A duplicated category row is removed by the next sync request, one row stays. */
    @Test
    public void syncRemovesDuplicateCategories() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        String userId = JZApp.getCurrentUser().getUserId();
        UserBillType type = DaoManager2.getInstance().getUserBillTypeService().getBillTypes(app(), userId, booksId(), 1)
                .blockingGet().get(0);
        // copyFrom keeps the bill id, which is why rows counts two after the create.
        UserBillType copy = UserBillType.copyFrom(type);
        DBHelper.getInstance(app()).getUserBillTypeDao().create(copy);
        assertEquals(2, rows(type.getBillId()).size());

        // startSync only queues the service; runStartedServices runs it, so the repair is done
        // before the count.
        SyncService.startSync(app(), userId);
        runStartedServices();

        assertEquals(1, rows(type.getBillId()).size());
    }
}
