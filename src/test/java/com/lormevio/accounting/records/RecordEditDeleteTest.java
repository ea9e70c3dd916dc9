/*
 * Covers editing and deleting a stored record. From the month list, selecting a row reveals edit
 * and delete controls. Edit opens the add screen on the record, and entering 8 replaces the amount
 * while the memo is kept. Delete marks the record with operation type 2 instead of removing the
 * row. From the calendar's day view, opening the record's detail, deleting and confirming marks it
 * the same way and closes the detail.
 */
package com.lormevio.accounting.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.DayChargeActivity;

import org.junit.Test;

import java.util.Date;

public class RecordEditDeleteTest extends RecordsTestSupport {

    /**
     * Clicks the first record's type icon to select it, then builds the row view again. The view
     * is built with no convertView, from the adapter's current state, so the returned row shows
     * the edit and delete controls the click revealed.
     */
    private View selectFirstRecord(AccountFragment tab) {
        ListView list = (ListView) tab.getView().findViewById(R.id.account_list);
        list.getAdapter().getView(1, null, list).findViewById(R.id.type_image).performClick();
        idle();
        return list.getAdapter().getView(1, null, list);
    }

    /** A tapped row offers edit: the add screen opens on the record and saves the new amount. */
    @Test
    public void editFromListUpdatesAmount() throws Exception {
        openAccountTab();
        UserCharge charge = storeExpense(20, "打车", new Date());
        AccountFragment tab = openAccountTab();
        selectFirstRecord(tab).findViewById(R.id.charge_edit).performClick();
        idle();
        AddRecordActivity edit = startNext(AddRecordActivity.class);
        View keyboard = edit.findViewById(R.id.numKeyboard);
        // The stored amount is expected to be 8.0, so this key press replaces the prefilled 20
        // rather than appending to it.
        pressKey(keyboard, "8");
        pressKey(keyboard, "完成");

        assertTrue(edit.isFinishing());
        UserCharge stored = DBHelper.getInstance(app()).getUserChargeDao().queryForId(charge.getChargeId());
        assertEquals(8.0, stored.getMoney(), 0.001);
        // The memo is untouched by the edit.
        assertEquals("打车", stored.getMemo());
    }

    /** A tapped row offers delete: the record is marked removed. */
    @Test
    public void deleteFromListRemovesRecord() throws Exception {
        openAccountTab();
        UserCharge charge = storeExpense(20, "打车", new Date());
        AccountFragment tab = openAccountTab();
        selectFirstRecord(tab).findViewById(R.id.charge_delete).performClick();
        idle();

        // The row is still found by id, so deletion marks it with operation type 2, which
        // liveCharges filters out, instead of removing it.
        assertEquals(2, DBHelper.getInstance(app()).getUserChargeDao().queryForId(charge.getChargeId()).getOperationType());
    }

    /** Calendar → the day's record → detail, 删除 and confirm: the record is removed, the detail closes. */
    @Test
    public void deleteFromDetail() throws Exception {
        openAccountTab();
        UserCharge charge = storeExpense(66, "书", new Date());
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.calendar_container).performClick();
        idle();
        DayChargeActivity day = startNext(DayChargeActivity.class);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) day.findViewById(R.id.day_charge_list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Position 1 is the record; position 0 is the day's summary row that DayChargeTest reads.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        ChargeDetailActivity detail = startNext(ChargeDetailActivity.class);
        // 66 is shown with two decimals.
        assertEquals("66.00", ((android.widget.TextView) detail.findViewById(R.id.money)).getText().toString());
        click(detail, R.id.delete);
        // Deletion waits for the confirmation dialog; without confirming, nothing would change.
        confirmLatestDialog();

        assertTrue(detail.isFinishing());
        assertEquals(2, DBHelper.getInstance(app()).getUserChargeDao().queryForId(charge.getChargeId()).getOperationType());
    }
}
