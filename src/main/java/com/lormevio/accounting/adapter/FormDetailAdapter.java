/*
 * RecyclerView adapter for a category's trend detail. The optional chart header is fixed at
 * construction and sits at position 0; after it comes one row per period with label, percent,
 * amount and a progress bar. setData copies the items and their labels, records the cycle and the
 * sample flag, and refreshes everything. labelOf falls back to a generated name when no label is
 * given.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FormData;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 类别趋势明细页的列表：第一行为折线图头部，其后每个周期一行（周期、金额、占比）
 */
public class FormDetailAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    private final View headerView;
    private final List<FormData.FormItem> items = new ArrayList<>();
    /**
     * Matched to items by index; the list may be shorter than items, or hold nulls, and those rows
     * use a generated label.
     */
    private final List<String> labels = new ArrayList<>();
    private int cycle;
    private boolean sample;

    public FormDetailAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
    }

    /**
     * @param items  每个周期的金额与占比
     * @param labels 与 items 一一对应的周期名称
     * @param cycle  周期：0 日 1 周 2 月 3 年
     * @param sample 是否为示例数据
     */
    public void setData(List<FormData.FormItem> items, List<String> labels, int cycle, boolean sample) {
        this.items.clear();
        this.labels.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        if (labels != null) {
            this.labels.addAll(labels);
        }
        this.cycle = cycle;
        this.sample = sample;
        notifyDataSetChanged();
    }

    private String labelOf(int index) {
        // Fallback example: cycle 2 at index 0 gives "第1月". Cycle 0 or any unknown value uses 天.
        if (index < labels.size() && labels.get(index) != null) {
            return labels.get(index);
        }
        String unit = cycle == 1 ? "周" : cycle == 2 ? "月" : cycle == 3 ? "年" : "天";
        return String.format(Locale.getDefault(), "第%d%s", index + 1, unit);
    }

    @Override
    public int getItemViewType(int position) {
        // The header exists only when one was passed in, and only at position 0.
        return position == 0 && headerView != null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return items.size() + (headerView != null ? 1 : 0);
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
        int index = position - (headerView != null ? 1 : 0);
        FormData.FormItem item = items.get(index);
        holder.setVisibility(R.id.chart_icon, View.GONE);
        holder.setText(R.id.chart_name, labelOf(index));
        // The text shows the raw percent, while the bar below clamps it to 0..1 before scaling by
        // 1000.
        holder.setText(R.id.chart_percent, String.format(Locale.getDefault(), "%.1f%%", item.percent * 100));
        holder.setText(R.id.chart_money, Utility2.formatMoney(item.money, false, true));
        ProgressBar bar = holder.getView(R.id.chart_progress);
        bar.setProgress(Math.round(Math.max(0f, Math.min(1f, item.percent)) * 1000));
        // In sample mode every row shows the 示例数据 note; otherwise the sub line is hidden, so a
        // recycled row does not keep an old note.
        if (sample) {
            holder.setVisibility(R.id.chart_sub, View.VISIBLE);
            holder.setText(R.id.chart_sub, "示例数据");
        } else {
            holder.setVisibility(R.id.chart_sub, View.GONE);
        }
    }
}
