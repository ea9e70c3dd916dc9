/*
 * Shows transfer records grouped under month headings in a RecyclerView. setTransferRecords
 * flattens the records into one list that mixes month strings and FundTransferMergeData objects.
 * The type of the object at a position picks the view type, the layout and how onBindViewHolder
 * fills the row. Record rows show the source charge's date, amount and memo with the target
 * account's icon, and open the transfer detail screen when tapped.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FundTransferRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A raw list of month String headings and FundTransferMergeData records, in display order.
     */
    private List items = new ArrayList<>();
    private Context context;
    /**
     * Gives the day within the month for record rows; the month itself is shown by the heading.
     */
    private SimpleDateFormat monthFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
    private static final int TYPE_RECORD = 0;
    private static final int TYPE_HEADER = 1;

    public FundTransferRecordAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null leaves the current list. Otherwise the list is rebuilt, with a month heading, taken
     * from the source charge's date, added before the first record of each month not yet seen.
     * Input months A, A, B give [A, r1, r2, B, r3]. A month that comes back later gets no second
     * heading, so its records fall under the last heading; records should arrive grouped by month.
     */
    public void setTransferRecords(List<FundTransferMergeData> transferRecords) {
        if (transferRecords != null) {
            if(items.size() > 0){
                items.clear();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
            for (FundTransferMergeData mergeData : transferRecords) {
                String month = sdf.format(mergeData.getSourceCharge().getDate());
                if (!items.contains(month)) {
                    items.add(month);
                }
                items.add(mergeData);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Any entry that is not a transfer record is a month heading.
     */
    private boolean isHeader(int position){
        return !(items.get(position) instanceof FundTransferMergeData);
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_RECORD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_RECORD) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_fund_transfet_record_item, parent, false);
            holder = new TransferRecordViewHolder(v);
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.list_fund_transfer_record_title, parent, false);
            holder = new MonthHeaderViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same instanceof test as getItemViewType, so the holder cast matches the holder
        // created for that type.
        if (items.get(position) instanceof FundTransferMergeData) {
            TransferRecordViewHolder viewHolder = (TransferRecordViewHolder) holder;
            final FundTransferMergeData mergeData = (FundTransferMergeData) items.get(position);
            UserCharge fromCharge = mergeData.getSourceCharge();
            UserCharge toCharge = mergeData.getTargetCharge();
            String time = monthFormat.format(fromCharge.getDate());
            viewHolder.timeView.setText(time);
            // The icon comes from the target account, with only a background colour set.
            viewHolder.toIcon.setImageState(new JZImageView.ImageStateBuilder()
                    .imageName(toCharge.getFundAccount().getIcon())
                    .backgroundColor(toCharge.getFundAccount().getColor()));
            // The amount is the source charge's money.
            String moneyStr = Utility2.formatMoney(fromCharge.getMoney(), false, true);
            viewHolder.moneyView.setText(moneyStr);
            // Reads as the source account name, "转到" (to), then the target account name.
            String transferStr = fromCharge.getFundAccount().getAccountName()
                    + "转到" + toCharge.getFundAccount().getAccountName();
            viewHolder.fromToView.setText(transferStr);
            if (TextUtils.isEmpty(fromCharge.getMemo())) {
                viewHolder.memoView.setVisibility(View.GONE);
            } else {
                viewHolder.memoView.setVisibility(View.VISIBLE);
                viewHolder.memoView.setText(fromCharge.getMemo());
            }

            // Tapping logs an analytics event, then opens the detail screen with the merged
            // transfer.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackEvent(JZApp.getAppContext(), "fund_transform_detail" ,"转账详情");
                    Intent intent = FundTransferDetailActivity.newIntent(context, mergeData);
                    context.startActivity(intent);
                }
            });

        } else {
            MonthHeaderViewHolder headerHolder = (MonthHeaderViewHolder) holder;
            String month = (String) items.get(position);
            headerHolder.monthView.setText(month);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MonthHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView monthView;

        public MonthHeaderViewHolder(View itemView) {
            super(itemView);
            monthView = ((TextView) itemView.findViewById(R.id.transfer_month));
        }
    }

    static class TransferRecordViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        JZImageView toIcon;
        TextView moneyView;
        TextView memoView;
        TextView fromToView;

        public TransferRecordViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.transfer_time);
            toIcon = (JZImageView) itemView.findViewById(R.id.transfer_to_img);
            moneyView = (TextView) itemView.findViewById(R.id.transfer_money);
            memoView = (TextView) itemView.findViewById(R.id.transfer_memo);
            fromToView = (TextView) itemView.findViewById(R.id.transfer_from_to);
        }
    }
}
