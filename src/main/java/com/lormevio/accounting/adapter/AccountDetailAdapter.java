/*
 * Shows one fund account's flows grouped by month, reusing GroupedChargeAdapter for the group list
 * (`groups`) and the per-month charge lists. Month rows come in through setData, and each month's
 * charges through setChargeItems, both keyed by the month label that getGroupKey returns.
 * getGroupView draws the month header: its label, inflow and outflow, and, only while expanded, a
 * line with the count and balance. The account set by setFundAccount is held for callers and
 * triggers a redraw.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.MonthTotalData;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.Utility2;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 普通资金账户详情：按月分组，组标题为当月流入、流出与笔数，组内为按天排列的流水
 */
public class AccountDetailAdapter extends GroupedChargeAdapter<MonthTotalData> {

    /**
     * Lets the screen that owns the list decide which months count as expanded, instead of relying
     * on the expandable list's own flag.
     */
    public interface GroupExpandChecker {
        boolean isGroupExpanded(int groupPosition);
    }

    private final GroupExpandChecker checker;
    private FundAccount fundAccount;

    public AccountDetailAdapter(Context context, GroupExpandChecker checker) {
        super(context);
        this.checker = checker;
        showMemos = true;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        notifyDataSetChanged();
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    /**
     * Replaces only the month rows; charge lists already stored per month label stay until clear()
     * or a new setChargeItems call.
     */
    public void setData(List<MonthTotalData> data) {
        groups.clear();
        if (data != null) {
            groups.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Unlike setData, this also drops every stored month's charges, so nothing stale shows if a
     * label reappears later.
     */
    public void clear() {
        groups.clear();
        clearGroupCharges();
        notifyDataSetChanged();
    }

    @Override
    public String getGroupKey(int groupPosition) {
        return groups.get(groupPosition).getMonthLabel();
    }

    public MonthTotalData getMonthData(int groupPosition) {
        return groups.get(groupPosition);
    }

    public List<ChargeItemData> getChargeItems(String monthLabel) {
        return getGroupCharges(monthLabel);
    }

    /**
     * 设置某月的流水，daySummaries 为当天合计（以 yyyy-MM-dd 为 key，可为 null）
     */
    public void setChargeItems(String monthLabel, List<ChargeItemData> items, Map<String, BillSummary> daySummaries) {
        putGroupCharges(monthLabel, items, daySummaries);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The checker's answer wins over the isExpanded argument when a checker is present, so the
        // header matches the owner's state.
        boolean expanded = checker != null ? checker.isGroupExpanded(groupPosition) : isExpanded;
        convertView = inflateGroupView(convertView, parent, expanded);
        MonthTotalData data = groups.get(groupPosition);
        ((TextView) ViewFinder.findViewCached(convertView, R.id.group_title)).setText(data.getMonthLabel());
        ((TextView) ViewFinder.findViewCached(convertView, R.id.group_in))
                .setText("流入 " + Utility2.formatMoney(data.totalIncome, false, true));
        ((TextView) ViewFinder.findViewCached(convertView, R.id.group_out))
                .setText("流出 " + Utility2.formatMoney(data.totalExpense, false, true));
        TextView extra = ViewFinder.findViewCached(convertView, R.id.group_extra);
        if (expanded) {
            extra.setVisibility(View.VISIBLE);
            // Balance is income minus expense, for example 500 in and 320 out gives 180; the
            // hidden branch uses GONE so the collapsed header takes no space.
            extra.setText(String.format(Locale.getDefault(), "共%d笔，结余 %s", data.count,
                    Utility2.formatMoney(data.totalIncome - data.totalExpense, true, true)));
        } else {
            extra.setVisibility(View.GONE);
        }
        return convertView;
    }
}
