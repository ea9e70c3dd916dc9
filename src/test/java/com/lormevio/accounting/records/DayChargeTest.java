/*
 * Checks the day view reached from the month list's calendar. It stores a 40 expense for today,
 * opens the day screen and reads the expense total from the first row of its list. It then presses
 * add and checks that the add-record screen is started with today's date in PARAM_CHARGE_DATE.
 */
package com.lormevio.accounting.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.DayChargeActivity;
import com.lormevio.accounting.util.Utility2;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class DayChargeTest extends RecordsTestSupport {

    /** The calendar shows the picked day's totals and adds a record for that day. */
    @Test
    public void dayViewShowsTotalsAndAddsForDay() throws Exception {
        openAccountTab();
        storeExpense(40, "水果", new Date());
        AccountFragment tab = openAccountTab();
        tab.getView().findViewById(R.id.calendar_container).performClick();
        idle();
        DayChargeActivity day = startNext(DayChargeActivity.class);

        RecyclerView list = (RecyclerView) day.findViewById(R.id.day_charge_list);
        // A RecyclerView binds view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null. The 1080 by 4000 area is tall enough for
        // the rows to be bound.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        TextView out = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.day_out);
        // The expected text uses the app's own money formatter, so the check doesn't depend on how
        // 40 is rendered.
        assertEquals("支出: " + Utility2.formatMoney(40, false, false), out.getText().toString());

        click(day, R.id.add_account);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(AddRecordActivity.class.getName(), next.getComponent().getClassName());
        Calendar picked = Calendar.getInstance();
        // -1 is the default when the extra is absent.
        picked.setTimeInMillis(next.getLongExtra("PARAM_CHARGE_DATE", -1));
        // Only the day of the year is compared, so the time of day carried by the extra doesn't
        // matter.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), picked.get(Calendar.DAY_OF_YEAR));
    }
}
