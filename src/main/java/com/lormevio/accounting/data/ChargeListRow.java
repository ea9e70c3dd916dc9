/*
 * Turns a flat list of charges into rows for a list view. A header row carrying a BillSummary
 * comes before each run of charges that fall on the same day. Each row holds either a charge or a
 * summary, never both, and its type says which.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.util.Utility2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChargeListRow {
    public final int type;
    public final ChargeItemData charge;
    public final BillSummary group;

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_INCOME = 1;
    public static final int TYPE_EXPENSE = 2;
    public static final int TYPE_FOOTER = 3;

    @Retention(RetentionPolicy.SOURCE)
    @interface RowType {}

    /**
     * A charge with type 0 becomes an income row; any other type value is treated as an expense.
     */
    public ChargeListRow(ChargeItemData charge) {
        type = charge.getType() == 0 ? TYPE_INCOME : TYPE_EXPENSE;
        this.charge = charge;
        group = null;
    }

    public ChargeListRow(BillSummary group) {
        type = TYPE_HEADER;
        charge = null;
        this.group = group;
    }

    /**
     * Groups only consecutive charges, so the input should be ordered by date; a day that
     * reappears after another day gets a second header. Null or empty input gives an empty list.
     */
    public static List<ChargeListRow> buildRows(List<ChargeItemData> chargeList) {
        List<ChargeListRow> rows = new ArrayList<>();
        if (chargeList == null || chargeList.size() == 0) {
            return rows;
        }

        Calendar calendar = Calendar.getInstance();
        long date = -1;
        double total = 0;
        int count = 0;
        BillSummary currentSummary = null;
        String relativeDate = null;
        for (ChargeItemData charge : chargeList) {
            calendar.setTime(charge.getBillDate());
            Utility2.clearTime(calendar);
            long newDate = calendar.getTimeInMillis();
            // When a new day starts, the previous summary is closed with its count, signed total
            // and relative date, and a fresh header is added. A header's fields are filled only
            // when its day ends.
            if (newDate != date) {
                if (currentSummary != null) {
                    currentSummary.setCount(count);
                    currentSummary.setTotal(total);
                    currentSummary.setDate(relativeDate);
                }
                currentSummary = new BillSummary();
                date = newDate;
                rows.add(new ChargeListRow(currentSummary));
                count = 0;
                total = 0;
                relativeDate = Utility2.formatRelativeDate(charge.getBillDate());
            }
            rows.add(new ChargeListRow(charge));
            // Income adds and every other type subtracts: a day with income 100 and an expense of
            // 30 gets total 70 and count 2.
            double addition = charge.getType() == 0 ? charge.getMoney() : -charge.getMoney();
            total += addition;
            ++count;
        }
        // Closes the last day's summary, which no later date change would reach.
        if (currentSummary != null) {
            currentSummary.setCount(count);
            currentSummary.setTotal(total);
            currentSummary.setDate(relativeDate);
        }
        return rows;
    }
}
