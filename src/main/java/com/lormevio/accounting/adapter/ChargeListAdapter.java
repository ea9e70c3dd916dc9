/*
 * Shows a ListView of charge records split into day groups, with a date header row before each
 * group's records. updateData2 loads the records into the base list and the BillSummary groups
 * into dateGroups, and each group's getChargeCount says how many of the following records belong
 * to it. getItemViewType and getRecordPosition both walk the groups to turn a list position into a
 * header or a record, and into an index into dateGroups or into the items. getView uses both
 * results to inflate and fill the row. Tapping a record opens its detail screen and then runs the
 * optional click callback.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChargeListAdapter extends BaseListAdapter<ChargeItemData> {


    /**
     * Icon padding in pixels: 3dp is converted once at construction and applied only to records
     * whose sequence is 0.
     */
    private int padding;
    private ArrayList<BillSummary> dateGroups;
    private boolean showDetails;
    /**
     * When true, record rows put the charge's mark text before the memo; it stays off until
     * enableSubtitles is called.
     */
    private boolean showSubtitles;
    // 日期格式化
    private SimpleDateFormat dateFormat;
    /**
     * Formats a day that dateFormat has parsed from yyyy-MM-dd, adding the weekday, for header
     * text.
     */
    private SimpleDateFormat weekDateFormat;
    /**
     * Optional; it is run after a record's detail screen has been started.
     */
    private Runnable clickCallback;
    private static final int TYPE_DATE = 0;
    private static final int TYPE_RECORD = 1;

    public ChargeListAdapter(Context context) {
        super(context);
        dateGroups = new ArrayList<>();
        showDetails = true;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        weekDateFormat = new SimpleDateFormat("yyyy-MM-dd E", Locale.getDefault());
        padding = Utility2.dpToPx(context, 3.0F);
        showSubtitles = false;
    }

    /**
     * Blocked so the items cannot change without their matching date groups; data must be loaded
     * through updateData2.
     */
    @Override
    public void setItems(List<ChargeItemData> items, boolean append) {
        throw new RuntimeException("please call updateData(List<UserCharge> datas, double[] dayTotal, boolean isAdd)");
    }

    /**
     * Counts one row per record plus one header row per group; for example, 2 groups holding 5
     * records give 7 rows.
     */
    @Override
    public int getCount() {
        int count = getItems().size();
        count += dateGroups.size();
        return count;
    }

    public void enableSubtitles() {
        showSubtitles = true;
        notifyDataSetChanged();
    }

    /**
     * Empties the groups together with the records so that no header count refers to removed
     * items.
     */
    @Override
    public void clear() {
        dateGroups.clear();
        super.clear();
    }

    public void setShowDetails(boolean random) {
        showDetails = random;
    }

    /**
     * There are two layouts, headers and records. ListView recycles convertView only between rows
     * of the same type, and getView relies on that when it reuses a view without checking its
     * layout.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Position 0 is always the first group's header. posStart accumulates the position just past
     * each group (its header plus its records), which is also where the next header sits. With
     * groups of 2 and 3 records, positions 1-2 are records, 3 is a header and 4-6 are records.
     * Positions beyond the groups' total throw IllegalStateException, so getCount and the groups
     * must agree.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0){
            return TYPE_DATE;
        }
        int dateIndex = 0;
        int posStart = 0;
        while (dateIndex < dateGroups.size()){
            BillSummary bsmr = dateGroups.get(dateIndex);
            posStart += 1 + bsmr.getChargeCount();
            if(position < posStart){
                return TYPE_RECORD;
            } else if(position == posStart) {
                return TYPE_DATE;
            }
            dateIndex ++;
        }
        throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
    }

    public void setClickCallback(Runnable clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * Uses the same walk as getItemViewType but returns an index. For a record it is the position
     * minus the headers so far (dateIndex + 1); for a header it is the group index into
     * dateGroups. With groups of 2 and 3 records, position 4 gives 4-1-1 = item 2, position 3
     * gives group 1 and position 0 gives group 0.
     */
    private int getRecordPosition(int position){
        if (position == 0) {
            return 0;
        }
        int dateIndex = 0;
        int posStart = 0;
        while (dateIndex < dateGroups.size()){
            BillSummary bsmr = dateGroups.get(dateIndex);
            posStart += 1 + bsmr.getChargeCount();
            if(position < posStart){
                //属于当前分组的记录
                return position - dateIndex - 1;
            } else if(position == posStart) {
                // 属于时间信息
                return dateIndex + 1;
            }
            dateIndex ++;
        }
        throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
    }

    /**
     * When isAdd is false, both groups and records are replaced; when true, both are appended, so
     * a page of groups must come with exactly its records. A null group list leaves the groups as
     * they are.
     */
    public void updateData2(List<ChargeItemData> datas, List<BillSummary> bsmrGroups, boolean isAdd) {
        if (!isAdd) {
            dateGroups.clear();
        }
        if (bsmrGroups != null) {
            dateGroups.addAll(bsmrGroups);
        }
        super.setItems(datas, isAdd);
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        if (convertView == null) {
            if(itemViewType == TYPE_DATE){
                convertView = getInflater().inflate(R.layout.list_fund_acc_detail_date, parent, false);
            } else {
                convertView = getInflater().inflate(R.layout.list_fund_acc_detail_record, parent, false);
            }
        }
        // Gives an index into dateGroups for a header row and into getItems() for a record row.
        int recordPosition = getRecordPosition(position);
        if(itemViewType == TYPE_DATE){
            // The very first header has no divider above it.
            ViewCache.findViewCached(convertView, R.id.divider).setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            TextView tvDate = (TextView) ViewCache.findViewCached(convertView, R.id.date);
            BillSummary bsmr = dateGroups.get(recordPosition);
            // Shows the day with its weekday; if the stored day does not parse as yyyy-MM-dd, the
            // raw text is shown instead.
            try {
                tvDate.setText(weekDateFormat.format(dateFormat.parse(bsmr.getDay())));
            } catch (Exception e) {
                tvDate.setText(bsmr.getDay());
            }
            // Header rows get no click handler.
            convertView.setOnClickListener(null);
        } else {
            JZImageView imgType = (JZImageView) ViewCache.findViewCached(convertView, R.id.type_icon);
            TextView tvTypeName = (TextView) ViewCache.findViewCached(convertView, R.id.type_name);
            TextView tvMoney = (TextView) ViewCache.findViewCached(convertView, R.id.money);
            View mark_picture = ViewCache.findViewCached(convertView, R.id.mark_picture);
            View mark_picture_line = ViewCache.findViewCached(convertView, R.id.mark_picture_line);
            TextView tvMsg = (TextView) ViewCache.findViewCached(convertView, R.id.account_memo);
            final ChargeItemData data = getItems().get(recordPosition);
            tvTypeName.setText(data.getName());
            // Type 0 shows the amount as stored; any other type shows it negated, so 12.5 becomes
            // -12.5.
            double money = data.getType() == 0 ? data.getMoney() : -data.getMoney();
            tvMoney.setText(Utility2.formatMoney(money, true, false));
            if (data.getSequence() == 0) {
                imgType.setPadding(padding, padding, padding, padding);
            } else {
                imgType.setPadding(0, 0, 0, 0);
            }
            imgType.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon()).imageColor(data.getColor()).backgroundColor(data.getColor()));
            // The picture markers appear only when the record has a thumbnail URL.
            mark_picture.setVisibility(TextUtils.isEmpty(data.getThumbUrl()) ? View.GONE : View.VISIBLE);
            mark_picture_line.setVisibility(TextUtils.isEmpty(data.getThumbUrl()) ? View.GONE : View.VISIBLE);
            // The message is the mark (only when subtitles are on) and the memo, joined by " | ";
            // when neither is present, the text view is hidden.
            StringBuilder sbMsg = new StringBuilder();
            if (showSubtitles && !TextUtils.isEmpty(data.getMark())) {
                sbMsg.append(data.getMark());
            }
            if (!TextUtils.isEmpty(data.getMemo()))
            {
                if (sbMsg.length() > 0) sbMsg.append(" | ");
                sbMsg.append(data.getMemo());
            }
            if (sbMsg.length() == 0) {
                tvMsg.setVisibility(View.GONE);
            } else {
                tvMsg.setVisibility(View.VISIBLE);
                tvMsg.setText(sbMsg);
            }

            // The sub-line container is hidden only when there is neither message text nor a
            // picture.
            if (sbMsg.length() == 0 && TextUtils.isEmpty(data.getThumbUrl())){
                ViewCache.findViewCached(convertView, R.id.sub_msg_container).setVisibility(View.GONE);
            } else {
                ViewCache.findViewCached(convertView, R.id.sub_msg_container).setVisibility(View.VISIBLE);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item index is worked out again at click time from the captured list
                    // position.
                    Intent intent = ChargeDetailActivity.createIntent(getContext(), getItems().get(getRecordPosition(position)).getChargeId());
                    getContext().startActivity(intent);
                    if (clickCallback != null) {
                        clickCallback.run();
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Returns the bill date of the item that getRecordPosition maps the last row to, or null when
     * the list is empty.
     */
    public Date getLastDate() {
        if (getCount() > 0) {
            ChargeItemData data = getItems().get(getRecordPosition(getCount() - 1));
            return data.getBillDate();
        }
        return null;
    }
}
