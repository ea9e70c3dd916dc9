/*
 * Lists a fund account's charges for batch selection, with each charge under a billing-period
 * header. setData copies the charges, drops selections whose ids are gone, and rebuilds the flat
 * `rows` list of String headers and charge items that the view types and binding read. Selection
 * lives in `selectedIds`; row clicks, toggleSelectAll and setData all pass through
 * updateAllSelected, which calls the listener only when the all-selected state actually changes.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 资金账户流水批量管理：流水按账期分组（每期从 startDay 日开始，普通账户为每月1日），
 * 每条流水可勾选，支持全选
 */
public class ChargeAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    public interface SelectionListener {
        void onAllSelectedChanged(boolean isAllSelected);
    }

    private static final int TYPE_PERIOD = 0;
    private static final int TYPE_CHARGE = 1;

    private final Context context;
    private final SelectionListener listener;
    private final List<ChargeItemData> charges = new ArrayList<>();
    /** 行：String 为账期标题，ChargeItemData 为流水 */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Holds charge ids, not positions, so selections survive a rebuild of the rows.
     */
    private final Set<String> selectedIds = new HashSet<>();
    /**
     * Last all-selected value reported, so the listener fires only on a real change.
     */
    private boolean allSelected;

    public ChargeAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @param startDay 每个账期开始的日子（1-31）
     */
    public void setData(List<ChargeItemData> data, int startDay) {
        charges.clear();
        if (data != null) {
            charges.addAll(data);
        }
        // 只保留仍在列表中的勾选
        Set<String> ids = new HashSet<>();
        // After this step `selectedIds` contains only ids present in `charges`, which lets
        // updateAllSelected compare sizes.
        for (ChargeItemData c : charges) {
            ids.add(c.getChargeId());
        }
        selectedIds.retainAll(ids);
        // Values below 1 are raised to 1, so 0 or a negative start day falls back to calendar
        // months.
        buildRows(Math.max(1, startDay));
        notifyDataSetChanged();
        // Runs after the notify so that a listener reacting to the change sees rows that are
        // already rebuilt.
        updateAllSelected();
    }

    /**
     * Hands out a copy, so callers cannot change the selection without the adapter knowing.
     */
    public Set<String> getSelectedIds() {
        return new HashSet<>(selectedIds);
    }

    /**
     * When everything is selected, this clears the selection; in every other case, including a
     * partial selection, it selects every charge.
     */
    public void toggleSelectAll() {
        if (allSelected) {
            selectedIds.clear();
        } else {
            for (ChargeItemData c : charges) {
                selectedIds.add(c.getChargeId());
            }
        }
        notifyDataSetChanged();
        updateAllSelected();
    }

    private void updateAllSelected() {
        // An empty list never counts as all selected, so an empty list reports false.
        boolean all = !charges.isEmpty() && selectedIds.size() == charges.size();
        if (all != allSelected) {
            allSelected = all;
            if (listener != null) {
                listener.onAllSelectedChanged(all);
            }
        }
    }

    /**
     * A header row is added whenever a charge's period label differs from the previous charge's
     * label, so charges must arrive in date order to get one header per period.
     */
    private void buildRows(int startDay) {
        rows.clear();
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("MM.dd", Locale.getDefault());
        String lastLabel = null;
        Calendar c = Calendar.getInstance();
        for (ChargeItemData item : charges) {
            Date date = item.getBillDate();
            String label;
            // Charges without a bill date get the label "", which produces a header row with empty
            // text.
            if (date == null) {
                label = "";
            } else {
                c.setTime(date);
                // The start day is capped at the month's length, so with a start day of 31 the
                // 30th of a 30-month counts as that month's period start instead of falling into
                // the previous month.
                if (c.get(Calendar.DAY_OF_MONTH) < Math.min(startDay, c.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                    c.add(Calendar.MONTH, -1);
                }
                // Moves the calendar to the period's first day; for example, with start day 15, a
                // bill on the 10th of a month has already been moved back one month and now lands
                // on that earlier month's 15th.
                c.set(Calendar.DAY_OF_MONTH, Math.min(startDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                // With start day 1 a period is exactly a calendar month, so the label is the year
                // and month alone.
                if (startDay == 1) {
                    label = monthFormat.format(c.getTime());
                } else {
                    // The start Date is taken before the calendar is moved further, because the
                    // next steps move it to the period's end.
                    Date start = c.getTime();
                    // The end is the day before the next period's start; in the start-day-15
                    // example, that is the 15th of the bill's own month minus one, so the label
                    // reads from the 15th to the 14th.
                    c.add(Calendar.MONTH, 1);
                    c.set(Calendar.DAY_OF_MONTH, Math.min(startDay, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    c.add(Calendar.DAY_OF_MONTH, -1);
                    label = dayFormat.format(start) + "-" + dayFormat.format(c.getTime());
                }
            }
            if (!label.equals(lastLabel)) {
                rows.add(label);
                lastLabel = label;
            }
            rows.add(item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof String ? TYPE_PERIOD : TYPE_CHARGE;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_PERIOD ? R.layout.list_fund_acc_detail_date : R.layout.list_fund_acc_detail_record;
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof String) {
            // The divider is hidden on the first row so the list does not open with a separator
            // line.
            holder.setVisibility(R.id.divider, position == 0 ? View.GONE : View.VISIBLE);
            holder.setText(R.id.date, (String) row);
            // The day-total field of the shared header layout is cleared, because this adapter
            // shows no totals.
            holder.setText(R.id.day_total, "");
            return;
        }
        final ChargeItemData data = (ChargeItemData) row;
        JZImageView icon = holder.getView(R.id.type_icon);
        icon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon())
                .imageColor(data.getColor()).backgroundColor(data.getColor()));
        holder.setText(R.id.type_name, data.getName());
        // Type 0 is shown as a positive amount and every other type as a negative one.
        holder.setText(R.id.money, Utility2.formatMoney(data.getType() == 0 ? data.getMoney() : -data.getMoney(), true, true));
        boolean hasMemo = !TextUtils.isEmpty(data.getMemo());
        holder.setText(R.id.account_memo, hasMemo ? data.getMemo() : "");
        holder.setVisibility(R.id.account_memo, hasMemo ? View.VISIBLE : View.GONE);
        // The picture marker is always hidden in this list, whether or not the charge has a
        // picture.
        holder.setVisibility(R.id.mark_picture, View.GONE);
        holder.setVisibility(R.id.mark_picture_line, View.GONE);
        holder.setVisibility(R.id.sub_msg_container, hasMemo ? View.VISIBLE : View.GONE);
        final CheckBox check = holder.getView(R.id.item_check);
        check.setVisibility(View.VISIBLE);
        check.setChecked(selectedIds.contains(data.getChargeId()));
        // The listener reads the charge id at click time; it updates this row's checkbox directly
        // instead of rebinding through a notify.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = data.getChargeId();
                // remove returns false when the id was not selected, so one call both checks the
                // state and unselects.
                if (!selectedIds.remove(id)) {
                    selectedIds.add(id);
                }
                // The checkbox is set from the set after the toggle, so it cannot drift from the
                // stored selection.
                check.setChecked(selectedIds.contains(id));
                updateAllSelected();
            }
        });
    }
}
