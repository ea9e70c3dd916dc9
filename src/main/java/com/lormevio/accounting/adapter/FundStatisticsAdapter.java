/*
 * Backs a ListView of ChartEntry rows, each showing an icon, label, percentage, amount and a
 * progress bar built from the entry's fraction. Three flags set through setters change how rows
 * render: highlighted colors the amount with the entry color, budgetMode prefixes the percentage
 * and suppresses the month line, and the month line appears only when highlighted is set, a date
 * is present and budgetMode is off. Every setter redraws the list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChartEntry;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 饼图下方的分类/成员统计列表：图标、名称、占比、金额和占比进度条
 */
public class FundStatisticsAdapter extends BaseAdapter {

    private final Context context;
    private final List<ChartEntry> items = new ArrayList<>();
    private boolean highlighted;
    private boolean budgetMode;
    private Date date;
    private final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年M月", Locale.getDefault());

    public FundStatisticsAdapter(Context context) {
        this.context = context;
    }

    /**
     * @param append true 时接在已有数据后面，false 时替换
     */
    public void setItems(List<? extends ChartEntry> list, boolean append) {
        // With append, new entries follow the existing ones; otherwise the list is emptied first.
        // A null list only clears, or changes nothing when appending.
        if (!append) {
            items.clear();
        }
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * The flag is inverted on the way through: clear=true replaces the list and clear=false
     * appends.
     */
    @SuppressWarnings("unchecked")
    public void updateData(ArrayList list, boolean clear) {
        setItems((List<? extends ChartEntry>) list, !clear);
    }

    /**
     * Both getters return the live internal list; a caller that edits it must call
     * notifyDataSetChanged itself.
     */
    public List<ChartEntry> getItems() {
        return items;
    }

    public List<ChartEntry> getAllData() {
        return items;
    }

    /**
     * 单月统计时高亮：金额用分类颜色显示，并标出所在月份
     */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        notifyDataSetChanged();
    }

    public void setDate(Date date) {
        this.date = date;
        notifyDataSetChanged();
    }

    /**
     * 预算模式：金额为已花费，占比为占总花费的比例
     */
    public void setBudgetMode(boolean budgetMode) {
        this.budgetMode = budgetMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ChartEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every view below is set on each bind, including visibility
        // and color.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chart_row, parent, false);
        }
        ChartEntry entry = items.get(position);
        ImageView icon = ViewFinder.findViewCached(convertView, R.id.chart_icon);
        TextView name = ViewFinder.findViewCached(convertView, R.id.chart_name);
        TextView percent = ViewFinder.findViewCached(convertView, R.id.chart_percent);
        TextView money = ViewFinder.findViewCached(convertView, R.id.chart_money);
        TextView sub = ViewFinder.findViewCached(convertView, R.id.chart_sub);
        ProgressBar progress = ViewFinder.findViewCached(convertView, R.id.chart_progress);

        Drawable drawable = entry.getIcon();
        icon.setImageDrawable(drawable);
        // Rows without a drawable collapse the icon instead of leaving an empty gap.
        icon.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        name.setText(entry.getLabel());
        float p = entry.getPercent();
        // The percent is a fraction: 0.256 prints "25.6%", or "花费占比25.6%" in budget mode.
        percent.setText(String.format(Locale.getDefault(), budgetMode ? "花费占比%.1f%%" : "%.1f%%", p * 100));
        money.setText(Utility2.formatMoney(entry.getValue(), false, true));
        // Outside highlight mode the primary text color is set again, so a recycled row does not
        // keep a category color.
        money.setTextColor(highlighted ? entry.getColor()
                : context.getResources().getColor(R.color.skin_color_text_primary));
        // The fraction is clamped to 0..1 and scaled by 1000: 0.256 gives 256, 1.3 gives 1000, and
        // -0.1 gives 0.
        progress.setProgress(Math.round(Math.max(0f, Math.min(1f, p)) * 1000));
        // The month line needs highlight on, a non-null date and budget mode off; in any other
        // case it is hidden.
        if (highlighted && date != null && !budgetMode) {
            sub.setVisibility(View.VISIBLE);
            sub.setText(monthFormat.format(date));
        } else {
            sub.setVisibility(View.GONE);
        }
        return convertView;
    }
}
