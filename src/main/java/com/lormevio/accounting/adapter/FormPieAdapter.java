/*
 * Pie-chart report list built on FormItemListAdapter. setData stores the query and then replaces
 * the rows. For a member balance report, bindExtra shows each member's income and expense under
 * the row. A click opens the bill flow for the clicked category, or for the clicked member, with
 * the same books, members and date range.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormItem;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormPieItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.jz.Form2BillFlowActivity;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 报表饼图页的列表：饼图头部 + 各类别（或成员）的金额与占比，点击打开该项的流水
 */
public class FormPieAdapter extends FormItemListAdapter {

    public FormPieAdapter(Context context, View pieHeader) {
        super(context, pieHeader);
    }

    /**
     * @param byCategory true 按类别，false 按成员
     * @param items      各项统计（按成员时 FormPieItem.getId() 为成员id）
     */
    public void setData(boolean sampleMode, String userId, ArrayList<AccountBook> books, ArrayList<FormMember> members,
                        Date startDate, Date endDate, int type, boolean byCategory, List<? extends FormItem> items) {
        // The query is stored before setRows, because the refresh it triggers uses these fields in
        // bindExtra and onItemClick.
        setQuery(sampleMode, userId, books, members, startDate, endDate, type, byCategory);
        setRows(items);
    }

    @Override
    protected void bindExtra(RecyclerViewHolder holder, FormItem item, int position) {
        // 按成员统计结余时，分别列出该成员的收入和支出
        if (!byCategory && type == 2 && item instanceof FormPieItem) {
            FormPieItem pieItem = (FormPieItem) item;
            holder.setVisibility(R.id.chart_sub, View.VISIBLE);
            // moneyHidden == 2 masks both amounts; any other value shows them.
            holder.setText(R.id.chart_sub, moneyHidden == 2 ? "收入 **** 支出 ****"
                    : "收入 " + Utility2.formatMoney(pieItem.getIncome(), false, true)
                    + " 支出 " + Utility2.formatMoney(pieItem.getExpense(), false, true));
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
        // By category, the flow is filtered by the row's name and uses the full member list.
        if (byCategory) {
            context.startActivity(Form2BillFlowActivity.buildBillTypeIntent(context, sampleMode, userId,
                    books, members, startDate, endDate, inOutTypeOf(item), item.getName()));
        } else {
            ArrayList<FormMember> member = memberOf(item);
            // If the row's member cannot be found, nothing opens.
            if (member.isEmpty()) {
                return;
            }
            // The member list holds exactly one member here, so its id names the member to filter
            // on.
            context.startActivity(Form2BillFlowActivity.buildMemberIntent(context, sampleMode, userId,
                    books, member, startDate, endDate, member.get(0).memberId, inOutTypeOf(item)));
        }
    }
}
