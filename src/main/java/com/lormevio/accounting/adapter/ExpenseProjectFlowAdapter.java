/*
 * Shows a project's expense records in a RecyclerView, with an optional header view at position 0
 * and one record row per item after it. setData and setHeaderView both replace state and refresh
 * the whole list. Each row is drawn by ExpenseListAdapter's static helpers, so rows look the same
 * as in that adapter. A row gets a date label only when its date differs from the record before
 * it.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.expense.ExpenseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 报销项目详情：第一行为项目汇总头部，其后为项目的报销记录与流水，按日期分段
 */
public class ExpenseProjectFlowAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    private final List<ExpenseItem> items = new ArrayList<>();
    private View headerView;

    public ExpenseProjectFlowAdapter(Context context) {
        this.context = context;
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Adding or removing the header moves every row by one position, so only a full refresh
        // keeps positions right.
        notifyDataSetChanged();
    }

    public void setData(List<ExpenseItem> list) {
        // The rows are copied into this adapter's own list, so later changes to the caller's list
        // are not shown until setData is called again. Null is treated as an empty list.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headerView == null ? 0 : 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < headerCount() ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return headerCount() + items.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The header is inflated elsewhere and may have no RecyclerView layout params; in that
            // case it is given full width and wrap-content height. Params that are already set are
            // kept.
            if (headerView.getLayoutParams() == null) {
                headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new RecyclerViewHolder(headerView);
        }
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_expense_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // Turns the adapter position into a data index, e.g. with a header, position 3 maps to
        // items[2].
        int index = position - headerCount();
        String date = ExpenseListAdapter.dateOf(items.get(index));
        // Compares each row's date with the row before it, so only the first row of a run of equal
        // dates is labelled: dates A, A, B give labels A, none, B. A null date never gets a label.
        String previous = index > 0 ? ExpenseListAdapter.dateOf(items.get(index - 1)) : null;
        ExpenseListAdapter.bindExpenseRow(context, holder, items.get(index),
                date != null && !date.equals(previous) ? date : null);
    }
}
