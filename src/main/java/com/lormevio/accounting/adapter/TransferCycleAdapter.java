/*
 * Lists recurring transfer schedules (TransferCycle), showing accounts, amount, cycle label, memo
 * and start date, and lets the user switch each one on or off. Flipping the switch changes the
 * entity's state and persists it through DaoManager2's transfer-cycle DAO. Tapping a row opens
 * FundTransferActivity for that cycle's id and finishes the current activity. setCycles copies the
 * given list into the adapter's own list.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Switch;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.jz.FundTransferActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TransferCycleAdapter extends RecyclerView.Adapter<TransferCycleAdapter.TransferCycleViewHolder> {

    private Context context;
    /**
     * Always two decimals, e.g. 12.5 becomes "12.50" and 3 becomes "3.00".
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Adapter-owned list; setCycles copies entries into it rather than keeping the caller's list.
     */
    private List<TransferCycle> cycles = new ArrayList<>();

    public TransferCycleAdapter(Context context) {
        this.context = context;
    }

    public void setCycles(List<TransferCycle> cycles) {
        // Null or empty input returns early, so the previously shown cycles stay on screen.
        if (cycles == null || cycles.size() == 0) return;
        if (this.cycles.size() > 0) this.cycles.clear();
        this.cycles.addAll(cycles);
        notifyDataSetChanged();
    }

    @Override
    public TransferCycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_transfer_cycle_item, parent, false);
        return new TransferCycleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return cycles.size();
    }

    @Override
    public void onBindViewHolder(TransferCycleViewHolder holder, int position) {
        final TransferCycle cycle = cycles.get(position);
        // Icon image and color both come from the receiving (in) account.
        holder.icon.setImageState(new JZImageView.ImageStateBuilder()
                .image(cycle.getInAccount().getIcon())
                .color(cycle.getInAccount().getColor()));
        // Text is the out account's name, a fixed connector string, then the in account's name.
        holder.transferText.setText(cycle.getOutAccount().getAccountName() +
                "\u8f6c\u81f3" + cycle.getInAccount().getAccountName());
        holder.moneyText.setText(moneyFormat.format(cycle.getMoney()));
        holder.cycleNameText.setText(formatCycleType(cycle.getCycleType()));
        holder.cycleMemoText.setText(cycle.getMemo());
        // TextUtils.isEmpty treats null and "" alike, so the divider is hidden for either.
        holder.divider.setVisibility(TextUtils.isEmpty(cycle.getMemo()) ? View.GONE : View.VISIBLE);
        // The formatted date is joined into the format string, which works because yyyy-MM-dd
        // output holds only digits and dashes, no % signs; the fixed prefix fills %s and so
        // appears before the date.
        holder.cycleDateText.setText(String.format("%s" + dateFormat.format(cycle.getStartDate()), "\u8bbe\u4e8e"));
        holder.openSwitch.setOnCheckedChangeListener(null);
        // State 1 shows as on; any other value shows as off.
        holder.openSwitch.setChecked(cycle.getState() == 1);
        // The old listener is cleared before setChecked and the new one set after, so the state
        // change above does not fire a stale listener from a recycled holder.
        holder.openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The state checks make a save happen only when the value really changes, so a
                // repeated callback with the same value writes nothing.
                if (b) {
                    if (cycle.getState() == 0) {
                        cycle.setState(1);
                        saveCycleState(cycle);
                    }
                } else {
                    if (cycle.getState() == 1) {
                        cycle.setState(0);
                        saveCycleState(cycle);
                    }
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.trackEvent(context, "auto_transfer_detail", "周期转账详情");
                // Opens FundTransferActivity for this cycle's id and then finishes the host; the
                // cast there requires context to be an Activity.
                Intent intent = FundTransferActivity.createIntent(context, cycle.getCycleId());
                context.startActivity(intent);
                ((Activity) context).finish();
            }
        });
    }

    /**
     * Maps codes -1 to 6 to display labels: once, daily, workdays, weekends, weekly, monthly, last
     * day of month and yearly; any other value returns null.
     */
    private String formatCycleType(int type) {
        String text = null;
        switch (type) {
            case -1:
                text = "仅一次";
                break;
            case 0:
                text = "每天";
                break;
            case 1:
                text = "每个工作日";
                break;
            case 2:
                text = "每个周末";
                break;
            case 3:
                text = "每周";
                break;
            case 4:
                text = "每月";
                break;
            case 5:
                text = "每月最后一天";
                break;
            case 6:
                text = "每年";
                break;
        }
        return text;
    }

    /**
     * subscribe() with no callbacks starts the update after JZApp's single transformer is applied;
     * its outcome is not observed here.
     */
    private void saveCycleState(TransferCycle cycle) {
        DaoManager2.getInstance().getTransferCycleDao().updateTransferCycle(context, cycle, true)
                .compose(JZApp.getSingleTransformer())
                .subscribe();
    }

    static class TransferCycleViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        TextView transferText, moneyText, cycleNameText, cycleDateText, cycleMemoText;
        Switch openSwitch;
        View divider;

        public TransferCycleViewHolder(View itemView) {
            super(itemView);
            // Child views are looked up once per holder, so binding does not search the view tree
            // again.
            icon = (JZImageView) itemView.findViewById(R.id.fund_icon);
            transferText = (TextView) itemView.findViewById(R.id.transfer_fund);
            moneyText = (TextView) itemView.findViewById(R.id.money);
            cycleNameText = (TextView) itemView.findViewById(R.id.cycle_name);
            divider = itemView.findViewById(R.id.divider);
            cycleDateText = (TextView) itemView.findViewById(R.id.cycle_date);
            cycleMemoText = (TextView) itemView.findViewById(R.id.cycle_memo);
            openSwitch = (Switch) itemView.findViewById(R.id.open_switch);
        }
    }
}
