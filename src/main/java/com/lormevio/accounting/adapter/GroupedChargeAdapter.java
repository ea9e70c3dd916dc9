/*
 * Base for the month- or period-grouped charge lists. The subclass owns the groups and supplies
 * getGroupKey, and putGroupCharges turns each group's charges into one flat row list in which a
 * BillSummary date row comes before each run of same-day charges. A group with no stored rows
 * reports zero children, so it expands empty until its data is put. The four protected hooks let
 * subclasses replace a charge row's title, subtitle, icon and color, and tapping a charge row
 * opens its detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 按月(或账期)分组的流水列表：组为月份汇总，组内按天插入日期行，再列出当天的流水。
 * 组内数据以组的 key 缓存，展开时没有数据才去查询。
 */
public abstract class GroupedChargeAdapter<G> extends BaseExpandableListAdapter {

    /**
     * These must agree with getChildType and getChildTypeCount, so that recycled views are only
     * handed back to rows of the same layout.
     */
    static final int CHILD_DATE = 0;
    static final int CHILD_CHARGE = 1;

    protected final Context context;
    protected final List<G> groups = new ArrayList<>();
    /** 组 key -> 组内流水 */
    private final Map<String, List<ChargeItemData>> chargesByGroup = new HashMap<>();
    /** 组 key -> 展开后的行（日期行为 BillSummary，流水行为 ChargeItemData） */
    private final Map<String, List<Object>> rowsByGroup = new HashMap<>();
    /**
     * Builds the day keys and also parses them back for the weekday label, so day keys must use
     * this pattern to display as "MM月dd日 E".
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat weekFormat = new SimpleDateFormat("MM月dd日 E", Locale.getDefault());
    /**
     * Set by subclasses; memos are appended to a row's subtitle only while this is true.
     */
    protected boolean showMemos;

    protected GroupedChargeAdapter(Context context) {
        this.context = context;
    }

    public abstract String getGroupKey(int groupPosition);

    /**
     * 流水行的标题，默认为类别名称；子类可用查到的借贷、理财、转账名称替换
     */
    protected String getChargeTitle(ChargeItemData data) {
        return data.getName();
    }

    protected String getChargeSubtitle(ChargeItemData data) {
        return null;
    }

    protected String getChargeIcon(ChargeItemData data) {
        return data.getIcon();
    }

    protected String getChargeColor(ChargeItemData data) {
        return data.getColor();
    }

    /**
     * 设置某组的流水；daySummaries 以日期(yyyy-MM-dd)为 key，为日期行提供当天合计
     */
    protected void putGroupCharges(String key, List<ChargeItemData> items, Map<String, BillSummary> daySummaries) {
        // A null list still stores an empty entry, so getGroupCharges returns an empty list, not
        // null, for a group that was loaded but has no charges.
        List<ChargeItemData> charges = items == null ? new ArrayList<ChargeItemData>() : new ArrayList<>(items);
        chargesByGroup.put(key, charges);
        List<Object> rows = new ArrayList<>();
        // A date row is added only when the day differs from the previous charge's day, so a day
        // that appears in two separate runs gets two date rows.
        String lastDay = null;
        for (ChargeItemData item : charges) {
            String day = dayOf(item);
            // Charges without any date get no date row and attach to the previous run.
            if (day != null && !day.equals(lastDay)) {
                BillSummary summary = daySummaries == null ? null : daySummaries.get(day);
                // When the caller gave no summary for the day, one is computed by scanning all
                // charges of that day into the new BillSummary(day, 0, 0).
                if (summary == null) {
                    summary = new BillSummary(day, 0, 0);
                    for (ChargeItemData c : charges) {
                        if (day.equals(dayOf(c))) {
                            // Type 0 adds its amount and other types subtract. For example, type 0
                            // for 100 and type 1 for 30 on one day add +100 and −30 to the money
                            // and 2 to the count.
                            summary.setMoney(summary.getMoney() + (c.getType() == 0 ? c.getMoney() : -c.getMoney()));
                            summary.setCount(summary.getCount() + 1);
                        }
                    }
                }
                rows.add(summary);
                lastDay = day;
            }
            rows.add(item);
        }
        // Replaces any earlier rows for this key.
        rowsByGroup.put(key, rows);
        notifyDataSetChanged();
    }

    protected List<ChargeItemData> getGroupCharges(String key) {
        return chargesByGroup.get(key);
    }

    protected void clearGroupCharges() {
        chargesByGroup.clear();
        rowsByGroup.clear();
    }

    /**
     * The bill date is preferred; otherwise the first ten characters of the detail string are
     * used, and a shorter detail string is returned whole and later shown raw.
     */
    private String dayOf(ChargeItemData item) {
        Date date = item.getBillDate();
        if (date != null) {
            return dayFormat.format(date);
        }
        String detail = item.getDetailDate();
        if (detail != null && detail.length() >= 10) {
            return detail.substring(0, 10);
        }
        return detail;
    }

    private List<Object> rowsOf(int groupPosition) {
        // The key is looked up on every call; a missing entry yields a fresh empty list that is
        // not stored.
        List<Object> rows = rowsByGroup.get(getGroupKey(groupPosition));
        return rows == null ? new ArrayList<Object>(0) : rows;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return rowsOf(groupPosition).size();
    }

    @Override
    public G getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return rowsOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, consistent with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only charge rows respond to selection; date rows do not.
        return getChild(groupPosition, childPosition) instanceof ChargeItemData;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition) instanceof ChargeItemData ? CHILD_CHARGE : CHILD_DATE;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Object row = getChild(groupPosition, childPosition);
        LayoutInflater inflater = LayoutInflater.from(context);
        if (row instanceof BillSummary) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_fund_acc_detail_date, parent, false);
            }
            BillSummary summary = (BillSummary) row;
            // The divider is hidden on the group's first row so it does not sit directly under the
            // group header.
            ViewFinder.findViewCached(convertView, R.id.divider).setVisibility(childPosition == 0 ? View.GONE : View.VISIBLE);
            TextView date = ViewFinder.findViewCached(convertView, R.id.date);
            try {
                // Parsing the day key back gives a weekday label; a key that fails to parse, such
                // as a short detail string, is shown as it is.
                date.setText(weekFormat.format(dayFormat.parse(summary.getDate())));
            } catch (Exception e) {
                date.setText(summary.getDate());
            }
            TextView total = ViewFinder.findViewCached(convertView, R.id.day_total);
            total.setText(Utility2.formatMoney(summary.getMoney(), true, true));
            // Ensures a date row carries no click handler.
            convertView.setOnClickListener(null);
            return convertView;
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_fund_acc_detail_record, parent, false);
        }
        final ChargeItemData data = (ChargeItemData) row;
        JZImageView icon = ViewFinder.findViewCached(convertView, R.id.type_icon);
        String color = getChargeColor(data);
        icon.setImageState(new JZImageView.ImageStateBuilder().imageName(getChargeIcon(data))
                .imageColor(color).backgroundColor(color));
        TextView name = ViewFinder.findViewCached(convertView, R.id.type_name);
        name.setText(getChargeTitle(data));
        TextView money = ViewFinder.findViewCached(convertView, R.id.money);
        // The same sign rule as the day totals: type 0 is shown positive and other types negative.
        money.setText(Utility2.formatMoney(data.getType() == 0 ? data.getMoney() : -data.getMoney(), true, true));

        StringBuilder sub = new StringBuilder();
        String subtitle = getChargeSubtitle(data);
        if (!TextUtils.isEmpty(subtitle)) {
            sub.append(subtitle);
        }
        // The subtitle and memo are joined with " | " only when both are present.
        if (showMemos && !TextUtils.isEmpty(data.getMemo())) {
            if (sub.length() > 0) sub.append(" | ");
            sub.append(data.getMemo());
        }
        boolean hasImage = !TextUtils.isEmpty(data.getThumbUrl());
        TextView memo = ViewFinder.findViewCached(convertView, R.id.account_memo);
        memo.setVisibility(sub.length() == 0 ? View.GONE : View.VISIBLE);
        memo.setText(sub);
        ViewFinder.findViewCached(convertView, R.id.mark_picture).setVisibility(hasImage ? View.VISIBLE : View.GONE);
        // The separator appears only when both the picture mark and the text are shown.
        ViewFinder.findViewCached(convertView, R.id.mark_picture_line)
                .setVisibility(hasImage && sub.length() > 0 ? View.VISIBLE : View.GONE);
        // The whole sub line collapses when there is neither text nor a picture.
        ViewFinder.findViewCached(convertView, R.id.sub_msg_container)
                .setVisibility(sub.length() == 0 && !hasImage ? View.GONE : View.VISIBLE);
        // A new listener is set on each bind so that a recycled view opens the charge currently
        // shown, not an earlier one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ChargeDetailActivity.createIntent(context, data.getChargeId()));
            }
        });
        return convertView;
    }

    /**
     * 组标题行：标题、流入/流出合计，展开时可显示附加信息
     */
    protected View inflateGroupView(View convertView, ViewGroup parent, boolean isExpanded) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_detail_month_group, parent, false);
        }
        // The arrow is rotated 180° when the group is expanded and reset to 0 otherwise, since the
        // header view is recycled.
        ViewFinder.findViewCached(convertView, R.id.group_arrow).setRotation(isExpanded ? 180f : 0f);
        return convertView;
    }
}
