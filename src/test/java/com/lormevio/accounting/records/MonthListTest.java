/*
 * Checks that the first tab groups this month's records under their day and totals the spending.
 * Two expenses stored today must give one header row holding two records, followed by the two
 * record rows. The header shows the spend total, and the rows show both memos in either order.
 */
package com.lormevio.accounting.records;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountMainListAdapter;
import com.lormevio.accounting.data.ChargeListRow;
import com.lormevio.accounting.jz.AccountFragment;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MonthListTest extends RecordsTestSupport {

    /** The first tab lists this month's records under their day, with the month's spending total. */
    @Test
    public void monthListShowsRecordsByDayWithTotals() throws Exception {
        openAccountTab();
        storeExpense(12.5, "早餐", new Date());
        storeExpense(30, "晚饭", new Date());
        AccountFragment tab = openAccountTab();

        ListView list = (ListView) tab.getView().findViewById(R.id.account_list);
        List<ChargeListRow> rows = ((AccountMainListAdapter) list.getAdapter()).getItems();
        // One day header plus two records: 1 + 2 = 3 rows.
        assertEquals(3, rows.size());
        assertEquals(ChargeListRow.TYPE_HEADER, rows.get(0).type);
        assertEquals(2, rows.get(0).group.getCount());
        // 12.5 + 30 = 42.5, shown with two decimals as "42.50".
        assertEquals("42.50", ((TextView) tab.getView().findViewById(R.id.spend_money)).getText().toString());
        Set<String> memos = new HashSet<>();
        // Positions 1 and 2 follow the header; collecting into a set makes the check independent
        // of the order of the records within the day.
        for (int i = 1; i <= 2; i++) {
            memos.add(((TextView) row(list, i).findViewById(R.id.memo)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("早餐", "晚饭")), memos);
    }
}
