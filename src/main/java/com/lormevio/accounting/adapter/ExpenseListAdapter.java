/*
 * Lists expense data of three kinds, expense projects, expense charges and ordinary charges, in
 * one row layout, each opening its own detail screen. The static helpers dateOf and bindExpenseRow
 * take the item's type to decide what to show and which screen to open. headerOf shows a date
 * above a row only when that row's date differs from the one before. The constructor copies the
 * items, and the list is never changed afterwards.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.expense.EChargeItemData;
import com.lormevio.accounting.data.expense.ExpenseFlowData;
import com.lormevio.accounting.data.expense.ExpenseItem;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.ExpenseChargeDetailActivity;
import com.lormevio.accounting.jz.ExpenseProjectDetailActivity;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 报销列表：报销项目（已报销/待报销金额）与报销流水，点击进入对应详情
 */
public class ExpenseListAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    protected final Context context;
    protected final List<ExpenseItem> items = new ArrayList<>();
    /**
     * When false, headerOf always returns null, so no row shows a date.
     */
    private final boolean showDateHeaders;

    /**
     * @param showDateHeaders 日期变化时在行上方显示日期
     */
    public ExpenseListAdapter(Context context, List<ExpenseItem> items, boolean showDateHeaders) {
        this.context = context;
        this.showDateHeaders = showDateHeaders;
        // Copies the items into the adapter's own list; a null list leaves the adapter empty.
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * The types are checked in this order and the first match wins; an item of any other type has
     * no date.
     */
    static String dateOf(ExpenseItem item) {
        if (item instanceof ExpenseFlowData) {
            return ((ExpenseFlowData) item).date;
        } else if (item instanceof EChargeItemData) {
            return ((EChargeItemData) item).date;
        } else if (item instanceof ChargeItemData) {
            ChargeItemData c = (ChargeItemData) item;
            // A charge's bill date is formatted as yyyy-MM-dd so its date matches the format of
            // the other two kinds.
            return c.getBillDate() == null ? null
                    : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getBillDate());
        }
        return null;
    }

    /**
     * 绑定一行报销数据，header 为行上方的日期（null 不显示）
     */
    static void bindExpenseRow(final Context context, RecyclerViewHolder holder, final ExpenseItem item, String header) {
        // Visibility and text are both set on every bind, so a recycled row does not keep an old
        // header.
        holder.setVisibility(R.id.expense_header, header == null ? View.GONE : View.VISIBLE);
        holder.setText(R.id.expense_header, header);
        // Stays null for item types not handled below, which clears any listener left on a
        // recycled row.
        View.OnClickListener click = null;
        if (item instanceof ExpenseFlowData) {
            final ExpenseFlowData flow = (ExpenseFlowData) item;
            holder.setText(R.id.expense_title, flow.name);
            holder.setText(R.id.expense_sub, "已报销 " + Utility2.formatMoney(flow.reimbursedMoney, false, true)
                    + "  待报销 " + Utility2.formatMoney(flow.pendingMoney, false, true));
            // The shown amount is reimbursed plus pending; for example, 120 reimbursed and 80
            // pending shows 200.
            holder.setText(R.id.expense_money, Utility2.formatMoney(flow.reimbursedMoney + flow.pendingMoney, false, true));
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // pendingMoney == 0 is passed to the detail screen as a flag, which is true
                    // when nothing is left to reimburse.
                    context.startActivity(ExpenseProjectDetailActivity.createIntent(context, flow.id, flow.pendingMoney == 0));
                }
            };
        } else if (item instanceof EChargeItemData) {
            final EChargeItemData charge = (EChargeItemData) item;
            holder.setText(R.id.expense_title, charge.name);
            // Without a fund name the date alone is shown; otherwise the fund name, then two
            // spaces and the date if there is one.
            holder.setText(R.id.expense_sub, TextUtils.isEmpty(charge.fundName) ? charge.date
                    : charge.fundName + (charge.date == null ? "" : "  " + charge.date));
            holder.setText(R.id.expense_money, Utility2.formatMoney(charge.money, false, true));
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ExpenseChargeDetailActivity.newIntent(context, charge.id));
                }
            };
        } else if (item instanceof ChargeItemData) {
            final ChargeItemData charge = (ChargeItemData) item;
            holder.setText(R.id.expense_title, charge.getName());
            holder.setText(R.id.expense_sub, charge.getMemo());
            holder.setText(R.id.expense_money, Utility2.formatMoney(
                    charge.getType() == 0 ? charge.getMoney() : -charge.getMoney(), true, true));
            click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ChargeDetailActivity.createIntent(context, charge.getChargeId()));
                }
            };
        }
        // The listener goes on the expense_row view, not on itemView, so the header above the row
        // is not part of the click area.
        holder.getView(R.id.expense_row).setOnClickListener(click);
    }

    /**
     * Returns the row's date when it should be shown as a header, or null when it should not.
     */
    protected String headerOf(int index) {
        if (!showDateHeaders) {
            return null;
        }
        String date = dateOf(items.get(index));
        if (date == null) {
            return null;
        }
        // The first row has no previous date, so it always gets a header when its own date is
        // known.
        String previous = index > 0 ? dateOf(items.get(index - 1)) : null;
        // For dates A, A, B the headers are A, none, B; a row after one without a date shows its
        // date again.
        return date.equals(previous) ? null : date;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_expense_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        bindExpenseRow(context, holder, items.get(position), headerOf(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
