/*
 * ListView adapter for the category list under a line chart: one item_chart_row per IconChartItem
 * with icon, label, percent, amount and a progress bar. Child views come from ViewFinder's cache,
 * so recycled rows are cheap to rebind.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.util.Utility2;

import java.util.Locale;

/**
 * 折线图报表下方的类别列表：类别图标、名称、占比、金额
 */
public class FormLineAdapter extends BaseListAdapter<IconChartItem> {

    public FormLineAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.item_chart_row, parent, false);
        }
        IconChartItem item = getItems().get(position);
        ImageView icon = ViewFinder.findViewCached(convertView, R.id.chart_icon);
        Drawable drawable = item.getIcon();
        icon.setImageDrawable(drawable);
        // A row without a drawable hides the icon, so the label takes its place and a recycled row
        // does not show an old icon.
        icon.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        ((TextView) ViewFinder.findViewCached(convertView, R.id.chart_name)).setText(item.getLabel());
        ((TextView) ViewFinder.findViewCached(convertView, R.id.chart_percent))
                .setText(String.format(Locale.getDefault(), "%.1f%%", item.getPercent() * 100));
        ((TextView) ViewFinder.findViewCached(convertView, R.id.chart_money))
                .setText(Utility2.formatMoney(item.getValue(), false, true));
        ProgressBar bar = ViewFinder.findViewCached(convertView, R.id.chart_progress);
        // The percent is clamped to 0..1 and scaled by 1000, e.g. 0.42 gives 420 and 1.5 gives
        // 1000.
        bar.setProgress(Math.round(Math.max(0f, Math.min(1f, item.getPercent())) * 1000));
        // This list never shows the shared layout's sub line.
        ViewFinder.findViewCached(convertView, R.id.chart_sub).setVisibility(View.GONE);
        return convertView;
    }
}
