/*
 * ListView adapter for one category's trend. Each period (day, week, month or year) is a row with
 * its label, percent, amount and a progress bar. setData appends or replaces the rows and records
 * whether a point on the curve is selected. getView recycles item_chart_row views and looks up
 * child views through ViewFinder's cache.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChartBarItem;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 某一类别趋势页的周期列表：每个周期（日/周/月/年）的金额与占比；选中曲线上的点时该行高亮
 */
public class FormCurveItemAdapter extends BaseListAdapter<ChartBarItem> {

    private int color;
    private boolean highlighted;

    public FormCurveItemAdapter(Context context) {
        super(context);
    }

    public void setColor(int color) {
        this.color = color;
        notifyDataSetChanged();
    }

    public int getColor() {
        return color;
    }

    /**
     * @param selectedIndex 曲线上选中的点，-1 为没有选中
     */
    public void setData(List<ChartBarItem> items, boolean append, int selectedIndex) {
        // Only whether an index is given matters; when any point is selected, every row's amount
        // takes the series colour set with setColor.
        highlighted = selectedIndex >= 0;
        // A null list with append keeps the current rows; a null list without append clears them.
        if (items != null) {
            setItems(items, append);
        } else if (!append) {
            clear();
        }
    }

    @Override
    public ChartBarItem getItem(int position) {
        return getItems().get(position);
    }

    private String periodLabel(ChartBarItem item) {
        // A period with no start date gets an empty label.
        if (item.getStartDate() == null) {
            return "";
        }
        // dateType 1 gives a range such as "03.04-03.10", using the start date again when there is
        // no end date. 2 gives year and month, 3 gives the year, and any other value gives the
        // date with its weekday.
        switch (item.getDateType()) {
            case 1: {
                SimpleDateFormat f = new SimpleDateFormat("MM.dd", Locale.getDefault());
                return f.format(item.getStartDate()) + "-"
                        + f.format(item.getEndDate() == null ? item.getStartDate() : item.getEndDate());
            }
            case 2:
                return new SimpleDateFormat("yyyy年M月", Locale.getDefault()).format(item.getStartDate());
            case 3:
                return new SimpleDateFormat("yyyy年", Locale.getDefault()).format(item.getStartDate());
            default:
                return new SimpleDateFormat("yyyy-MM-dd E", Locale.getDefault()).format(item.getStartDate());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_chart_row, parent, false);
        }
        ChartBarItem item = getItem(position);
        ImageView icon = ViewFinder.findViewCached(convertView, R.id.chart_icon);
        icon.setVisibility(View.GONE);
        ((TextView) ViewFinder.findViewCached(convertView, R.id.chart_name)).setText(periodLabel(item));
        ((TextView) ViewFinder.findViewCached(convertView, R.id.chart_percent))
                .setText(String.format(Locale.getDefault(), "%.1f%%", item.getPercent() * 100));
        TextView money = ViewFinder.findViewCached(convertView, R.id.chart_money);
        money.setText(Utility2.formatMoney(item.getMoney(), false, true));
        // Without a selection, amounts use the skin's primary text colour.
        money.setTextColor(highlighted ? color : getContext().getResources().getColor(R.color.skin_color_text_primary));
        ProgressBar bar = ViewFinder.findViewCached(convertView, R.id.chart_progress);
        // The percent is clamped to 0..1 and scaled by 1000, e.g. 0.256 gives 256, 1.3 gives 1000
        // and a negative value gives 0.
        bar.setProgress(Math.round(Math.max(0f, Math.min(1f, item.getPercent())) * 1000));
        // The row layout is shared with other lists, so its sub line is always hidden here.
        ViewFinder.findViewCached(convertView, R.id.chart_sub).setVisibility(View.GONE);
        return convertView;
    }
}
