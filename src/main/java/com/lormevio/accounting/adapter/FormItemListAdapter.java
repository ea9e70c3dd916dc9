/*
 * Shared base for the report lists: an optional chart header followed by one row per category or
 * member. A subclass calls setQuery and then setRows. setQuery only stores the conditions, and
 * setRows copies the rows and refreshes. When a row is bound, its share is computed from the
 * absolute amounts of all rows. Subclasses add to a row through bindExtra and handle clicks in
 * onItemClick, using the stored query. memberOf and inOutTypeOf turn a row back into the member
 * list and the in/out type that the detail screens expect.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormItem;
import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.data.FormPieItem;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 报表页列表：第一行为图表头部（饼图或折线图），其后为按类别或按成员统计的各项金额与占比。
 * 记住查询条件，点击某项时按同样的条件打开它的明细。
 */
abstract class FormItemListAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    protected final Context context;
    private final View headerView;
    /**
     * Subclasses read this list directly, e.g. to find the last row.
     */
    protected final List<FormItem> items = new ArrayList<>();

    protected boolean sampleMode;
    protected String userId;
    protected ArrayList<AccountBook> books;
    protected ArrayList<FormMember> members;
    protected Date startDate;
    protected Date endDate;
    /** 0 支出 1 收入 2 结余 */
    protected int type;
    /** true 按类别统计，false 按成员统计 */
    protected boolean byCategory;
    /** 0 正常，1 分享时显示金额，2 分享时隐藏金额 */
    protected int moneyHidden;

    FormItemListAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
    }

    /**
     * Does not refresh; a later setRows call is needed for the new conditions to reach bound rows
     * and click handlers.
     */
    protected void setQuery(boolean sampleMode, String userId, ArrayList<AccountBook> books,
                            ArrayList<FormMember> members, Date startDate, Date endDate, int type, boolean byCategory) {
        this.sampleMode = sampleMode;
        this.userId = userId;
        this.books = books;
        this.members = members;
        this.startDate = startDate;
        this.endDate = endDate;
        this.type = type;
        this.byCategory = byCategory;
    }

    protected void setRows(List<? extends FormItem> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setMoneyHidden(int moneyHidden) {
        this.moneyHidden = moneyHidden;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list; changes made through it skip notifyDataSetChanged.
     */
    public List<FormItem> getItems() {
        return items;
    }

    /**
     * 数据行数（不含头部）
     */
    public int getCount() {
        return items.size();
    }

    protected int headerCount() {
        return headerView == null ? 0 : 1;
    }

    /**
     * 按成员统计时，成员项对应的成员（只含该成员的列表）
     */
    protected ArrayList<FormMember> memberOf(FormItem item) {
        // Returns at most one member. The list is empty when the row is not a FormPieItem, when
        // members is null or when no member id matches; the first match wins.
        ArrayList<FormMember> result = new ArrayList<>(1);
        if (item instanceof FormPieItem && members != null) {
            String id = ((FormPieItem) item).getId();
            for (FormMember m : members) {
                if (m.memberId.equals(id)) {
                    result.add(m);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A FormPieItem carries its own type. Any other row maps type 0 to 0 and both 1 and 2 to 1, so
     * a balance report opens as income.
     */
    protected int inOutTypeOf(FormItem item) {
        if (item instanceof FormPieItem) {
            return ((FormPieItem) item).getType();
        }
        return type == 0 ? 0 : 1;
    }

    protected abstract void onItemClick(FormItem item, int position);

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
            if (headerView.getLayoutParams() == null) {
                headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new RecyclerViewHolder(headerView);
        }
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chart_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        final int index = position - headerCount();
        final FormItem item = items.get(index);
        // The total is recomputed over all rows each time a row is bound. Example: amounts 30, -10
        // and 60 give a sum of 100, so the -10 row shows 10.0%.
        double sum = 0;
        for (FormItem i : items) {
            sum += Math.abs(i.getMoney());
        }
        // A zero total gives 0% rather than dividing by zero.
        float percent = sum == 0 ? 0f : (float) (Math.abs(item.getMoney()) / sum);
        ImageView icon = holder.getView(R.id.chart_icon);
        icon.setImageDrawable(Utility2.getTintedDrawable(context, item.getIcon(), false, item.getColor()));
        holder.setText(R.id.chart_name, item.getName());
        holder.setText(R.id.chart_percent, String.format(Locale.getDefault(), "%.1f%%", percent * 100));
        holder.setText(R.id.chart_money, moneyHidden == 2 ? "****" : Utility2.formatMoney(item.getMoney(), false, true));
        ProgressBar bar = holder.getView(R.id.chart_progress);
        // The bar gets the share scaled by 1000, e.g. 0.1 gives 100.
        bar.setProgress(Math.round(percent * 1000));
        bindExtra(holder, item, index);
        // The listener is set on every bind, so a recycled holder always reports the row it is now
        // showing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item, index);
            }
        });
    }

    /**
     * 子类可在数据行上补充显示内容
     */
    protected void bindExtra(RecyclerViewHolder holder, FormItem item, int position) {
        // By default the sub line is hidden, because holders are reused for rows that may have
        // shown it.
        holder.setVisibility(R.id.chart_sub, View.GONE);
    }
}
