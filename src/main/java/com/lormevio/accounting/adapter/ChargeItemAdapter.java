/*
 * Lists report charges, with a date header row inserted before each day's charges. showData stores
 * the charges (appending or replacing), records whether headers and clicks are on, and rebuilds
 * the flat `rows` list that view types, counts and binding all read. A header row computes the
 * day's net total from `charges` and shows the date with its weekday. A charge row shows icon,
 * signed amount, memo and picture markers, and opens the charge detail only when clicks are
 * enabled.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 报表流水列表：按天插入日期行（当天合计），再列出流水；示例数据不能点开详情
 */
public class ChargeItemAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private static final int TYPE_DATE = 0;
    private static final int TYPE_CHARGE = 1;

    private final Context context;
    private final List<ChargeItemData> charges = new ArrayList<>();
    /** 行：String 为日期行，ChargeItemData 为流水行 */
    private final List<Object> rows = new ArrayList<>();
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat weekFormat = new SimpleDateFormat("MM月dd日 E", Locale.getDefault());
    /**
     * These flags are stored on the adapter and read during binding, so they apply to every row,
     * including rows kept from earlier calls in append mode.
     */
    private boolean showDates = true;
    private boolean clickable = true;
    private boolean showMemos = true;

    public ChargeItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * @param isSample 示例数据时流水不可点击
     */
    public void setData(List<ChargeItemData> data, boolean isSample) {
        showData(data, false, true, !isSample);
    }

    /**
     * @param append    true 时接在已有流水之后
     * @param showDates 是否按天插入日期行
     * @param clickable 流水是否可点开详情
     */
    public void showData(List<ChargeItemData> data, boolean append, boolean showDates, boolean clickable) {
        // In append mode, the earlier charges stay and every row is rebuilt from the full list.
        if (!append) {
            charges.clear();
        }
        if (data != null) {
            charges.addAll(data);
        }
        this.showDates = showDates;
        this.clickable = clickable;
        // Rows must be rebuilt before the notify, because getItemCount and binding read `rows`.
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * 恢复默认显示方式（显示日期行、可点击、显示备注）
     */
    public void resetState() {
        showDates = true;
        clickable = true;
        showMemos = true;
    }

    public void clear() {
        charges.clear();
        rows.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list, not a copy; changes made through it do not reach `rows` until the
     * next showData.
     */
    public List<ChargeItemData> getItems() {
        return charges;
    }

    /**
     * Falls back to the detail date string when there is no bill date, and returns null when both
     * are missing.
     */
    private String dayOf(ChargeItemData item) {
        if (item.getBillDate() != null) {
            return dayFormat.format(item.getBillDate());
        }
        return item.getDetailDate();
    }

    /**
     * A header is added only when the day differs from the previous header, so charges must be
     * sorted by day to avoid repeated headers.
     */
    private void buildRows() {
        rows.clear();
        String lastDay = null;
        for (ChargeItemData item : charges) {
            String day = dayOf(item);
            // Charges with no day get no header and sit under the last header shown.
            if (showDates && day != null && !day.equals(lastDay)) {
                rows.add(day);
                lastDay = day;
            }
            rows.add(item);
        }
    }

    /**
     * Scans every charge on each header bind; type 0 adds and other types subtract, so 100 of type
     * 0 and 30 of another type give 70.
     */
    private double dayTotal(String day) {
        double total = 0;
        for (ChargeItemData c : charges) {
            if (day.equals(dayOf(c))) {
                total += c.getType() == 0 ? c.getMoney() : -c.getMoney();
            }
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? TYPE_DATE : TYPE_CHARGE;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_DATE ? R.layout.list_fund_acc_detail_date : R.layout.list_fund_acc_detail_record;
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof String) {
            String day = (String) row;
            holder.setVisibility(R.id.divider, position == 0 ? View.GONE : View.VISIBLE);
            String text;
            // Turns the yyyy-MM-dd key into a month, day and weekday label.
            try {
                text = weekFormat.format(dayFormat.parse(day));
            } catch (Exception e) {
                // A detail date that does not parse as yyyy-MM-dd is shown exactly as stored.
                text = day;
            }
            holder.setText(R.id.date, text);
            // The total uses the raw day key, so it still matches charges whose date failed to
            // parse for display.
            holder.setText(R.id.day_total, Utility2.formatMoney(dayTotal(day), true, true));
            return;
        }
        final ChargeItemData data = (ChargeItemData) row;
        JZImageView icon = holder.getView(R.id.type_icon);
        icon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon())
                .imageColor(data.getColor()).backgroundColor(data.getColor()));
        holder.setText(R.id.type_name, data.getName());
        holder.setText(R.id.money, Utility2.formatMoney(data.getType() == 0 ? data.getMoney() : -data.getMoney(), true, true));
        // The memo counts only while showMemos is on, which affects the memo line and the
        // separator between memo and picture.
        boolean hasMemo = showMemos && !TextUtils.isEmpty(data.getMemo());
        boolean hasImage = !TextUtils.isEmpty(data.getThumbUrl());
        holder.setText(R.id.account_memo, hasMemo ? data.getMemo() : "");
        holder.setVisibility(R.id.account_memo, hasMemo ? View.VISIBLE : View.GONE);
        holder.setVisibility(R.id.mark_picture, hasImage ? View.VISIBLE : View.GONE);
        // The separator between memo and picture marker is shown only when both are present.
        holder.setVisibility(R.id.mark_picture_line, hasImage && hasMemo ? View.VISIBLE : View.GONE);
        holder.setVisibility(R.id.sub_msg_container, hasMemo || hasImage ? View.VISIBLE : View.GONE);
        // The listener captures this row's charge, so it opens the detail of the charge bound
        // here.
        if (clickable) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(ChargeDetailActivity.createIntent(context, data.getChargeId()));
                }
            });
        } else {
            // Setting a click listener makes a view clickable, so a recycled row also needs
            // setClickable(false) to stop reacting as clickable.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }
}
