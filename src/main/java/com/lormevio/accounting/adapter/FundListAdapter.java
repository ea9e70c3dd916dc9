/*
 * Feeds the asset-analysis RecyclerView: an optional header view at position 0, then one row per
 * period, with periods stored in reverse of the input order. Each row fills up to three value
 * columns from right to left with the visible line types, taken from the end of lineTypes, so the
 * last visible type always lands in the rightmost column. cycleType, set together with the data,
 * picks the date label format. Both setters redraw the whole list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundPeriod;
import com.lormevio.accounting.ui.FundCurveView;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 资产分析页的列表：第一行为曲线头部，其后每个周期一行，按显示中的曲线（净资产/资产/负债）
 * 从右往左填入各列，与头部的图例对齐；最近的周期在上
 */
public class FundListAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private final Context context;
    /**
     * May be null; then there is no header row and positions map directly onto periods.
     */
    private final View headerView;
    private final List<FundPeriod> periods = new ArrayList<>();
    private final List<FundCurveView.LineType> lineTypes = new ArrayList<>();
    private int cycleType;

    public FundListAdapter(Context context, View headerView) {
        this.context = context;
        this.headerView = headerView;
    }

    /**
     * @param cycleType 1 日 2 周 3 月 4 年
     */
    public void setData(List<FundPeriod> data, int cycleType) {
        periods.clear();
        if (data != null) {
            // Copies in reverse, so the input [Jan, Feb, Mar] is listed as Mar, Feb, Jan.
            for (int i = data.size() - 1; i >= 0; i--) {
                periods.add(data.get(i));
            }
        }
        this.cycleType = cycleType;
        notifyDataSetChanged();
    }

    public void setLineTypes(List<FundCurveView.LineType> types) {
        lineTypes.clear();
        if (types != null) {
            lineTypes.addAll(types);
        }
        notifyDataSetChanged();
    }

    private String periodLabel(FundPeriod period) {
        Date start = period.getStartDate();
        // A missing end date falls back to the start date; only the weekly label uses the end.
        Date end = period.getEndDate() == null ? start : period.getEndDate();
        // Cycle 1 and any unlisted value use the full day format.
        switch (cycleType) {
            case 2: {
                SimpleDateFormat f = new SimpleDateFormat("MM.dd", Locale.getDefault());
                return f.format(start) + "~" + f.format(end);
            }
            case 3:
                return new SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(start);
            case 4:
                return new SimpleDateFormat("yyyy年", Locale.getDefault()).format(start);
            default:
                return new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(start);
        }
    }

    /**
     * Any name other than "资产" or "负债", including null, yields net assets. For example, assets
     * 1000 and debt 300 give 700.
     */
    private double valueOf(FundPeriod period, String lineName) {
        if ("资产".equals(lineName)) {
            return period.getAssets();
        } else if ("负债".equals(lineName)) {
            return period.getDebt();
        }
        return period.getAssets() - period.getDebt();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && headerView != null ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return periods.size() + (headerView != null ? 1 : 0);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // Gives the header full-width, wrap-content RecyclerView params only when it has none,
            // so params the caller already set are kept.
            if (headerView.getLayoutParams() == null) {
                headerView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The same header view instance is wrapped every time, which relies on there being a
            // single header position.
            return new RecyclerViewHolder(headerView);
        }
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_fund_period, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // Subtracts the header's slot so that position 1 maps to periods[0] when a header is
        // present.
        FundPeriod period = periods.get(position - (headerView != null ? 1 : 0));
        holder.setText(R.id.period_date, periodLabel(period));
        TextView[] columns = new TextView[]{
                holder.<TextView>getView(R.id.period_value_1),
                holder.<TextView>getView(R.id.period_value_2),
                holder.<TextView>getView(R.id.period_value_3)
        };
        // slot points at the rightmost free column and moves left after each visible type. For
        // example, with [net, assets, debt] and assets hidden: debt goes in column 3, net in
        // column 2, and column 1 is left free.
        int slot = columns.length - 1;
        // Stops once the three columns are filled, so if more than three types are visible, the
        // ones earliest in the list are left out.
        for (int i = lineTypes.size() - 1; i >= 0 && slot >= 0; i--) {
            FundCurveView.LineType type = lineTypes.get(i);
            if (type.isVisible()) {
                columns[slot].setVisibility(View.VISIBLE);
                columns[slot].setTextColor(type.color);
                columns[slot].setText(Utility2.formatMoney(valueOf(period, type.name), false, true));
                slot--;
            }
        }
        // Unused columns are set INVISIBLE rather than GONE, so filled columns keep their
        // positions; this also clears text left from a recycled row.
        for (int i = 0; i <= slot; i++) {
            columns[i].setVisibility(View.INVISIBLE);
        }
    }
}
