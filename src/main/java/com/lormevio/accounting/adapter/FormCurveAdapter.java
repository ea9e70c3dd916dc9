/*
 * Line-chart report list built on FormItemListAdapter. setData records the query, the chart cycle
 * and the range totals, then replaces the rows. bindExtra adds a totals line under the last row. A
 * click opens the trend detail for the clicked category or member, using the same query.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormItem;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.jz.Form2CurveItemDetailActivity;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 报表折线图页的列表：折线图头部 + 各类别（或成员）的合计，点击打开该项的趋势明细
 */
public class FormCurveAdapter extends FormItemListAdapter {

    private int cycleType;
    /** 收入、支出、结余合计 */
    private double[] totals;

    public FormCurveAdapter(Context context, View curveHeader) {
        super(context, curveHeader);
    }

    /**
     * @param byCategory true 按类别，false 按成员
     * @param cycleType  折线周期：日周月年
     * @param totals     区间内的收入、支出、结余合计，可为 null
     */
    public void setData(String userId, boolean sampleMode, ArrayList<AccountBook> books, ArrayList<FormMember> members,
                        Date startDate, Date endDate, int type, boolean byCategory, int cycleType,
                        List<? extends FormItem> items, double[] totals) {
        // The query and fields are stored before setRows, because setRows triggers the refresh
        // whose bind and click handlers read them.
        setQuery(sampleMode, userId, books, members, startDate, endDate, type, byCategory);
        this.cycleType = cycleType;
        this.totals = totals;
        setRows(items);
    }

    public int getCycleType() {
        return cycleType;
    }

    @Override
    protected void bindExtra(RecyclerViewHolder holder, FormItem item, int position) {
        // 最后一行下方显示区间合计
        if (position == items.size() - 1 && totals != null && totals.length >= 2) {
            // position here is the data index, not the adapter position, so the last row is
            // items.size() - 1 whether or not there is a header. Only totals[0] (income) and
            // totals[1] (expense) are shown; a third value, if present, is ignored.
            holder.setVisibility(R.id.chart_sub, View.VISIBLE);
            // Only moneyHidden == 2 masks the amounts; values 0 and 1 show them.
            holder.setText(R.id.chart_sub, moneyHidden == 2 ? "合计 ****"
                    : "合计 收入 " + Utility2.formatMoney(totals[0], false, true)
                    + " 支出 " + Utility2.formatMoney(totals[1], false, true));
        } else {
            holder.setVisibility(R.id.chart_sub, View.GONE);
        }
    }

    @Override
    protected void onItemClick(FormItem item, int position) {
        // With no date range, a click does nothing.
        if (startDate == null || endDate == null) {
            return;
        }
        // By category, all query members are passed on. By member, only the clicked member is
        // passed, and if that member is not found, nothing opens.
        ArrayList<FormMember> itemMembers = byCategory ? members : memberOf(item);
        if (!byCategory && itemMembers.isEmpty()) {
            return;
        }
        context.startActivity(Form2CurveItemDetailActivity.createIntent(context, sampleMode, userId, books,
                itemMembers, startDate, endDate, inOutTypeOf(item), item.getName(), item.getColor()));
    }
}
