/*
 * Feeds an expandable list of fund accounts: each entry of the group list is a top-level account,
 * and the map supplies that group's sub-accounts, keyed by the group's index in the list. setData
 * replaces both collections and triggers a redraw. The list's callbacks then read counts, items
 * and ids from them, and the two view methods inflate or reuse rows and set the icon, name,
 * divider lines and expand indicator. Every lookup uses the group position directly as the map
 * key, so keys must match indexes in the group list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FundAccountExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Group rows, in display order; the group position used by every callback is an index into
     * this list.
     */
    private List<FundAccount> funds = new ArrayList<>();

    /**
     * Sub-accounts per group, keyed by the group's index in the group list; a missing key means
     * the group has no children.
     */
    private Map<Integer, List<FundAccount>> childrenByGroup = new HashMap<>();

    private final Context context;

    public FundAccountExpandableAdapter(Context context) {

        this.context = context;

    }


    /**
     * Copies the entries into the adapter's own list and map, so the caller can later reuse its
     * containers. The child lists themselves are shared references, because putAll copies the
     * values, not the lists.
     */
    public void setData(List<FundAccount> funds, Map<Integer, List<FundAccount>> childrenByGroup) {

        this.funds.clear();
        this.childrenByGroup.clear();

        this.funds.addAll(funds);
        this.childrenByGroup.putAll(childrenByGroup);

        notifyDataSetChanged();
    }


    /**
     * Returns the live internal list, not a copy; changes made through it are not shown until
     * notifyDataSetChanged is called.
     */
    public List<FundAccount> getFunds() {
        return funds;
    }

    public Map<Integer, List<FundAccount>> getChildrenByGroup() {
        return childrenByGroup;
    }

    public List<FundAccount> getParents() {
        return funds;
    }

    public Map<Integer, List<FundAccount>> getChildren() {
        return childrenByGroup;
    }

    @Override
    public int getGroupCount() {
        return funds.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no entry in the map reports 0 children rather than failing.
        List<FundAccount> children = childrenByGroup.get(groupPosition);
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return funds.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<FundAccount> children = childrenByGroup.get(groupPosition);
        return children == null ? null : children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id, e.g. group 2, child 3 gives 2*100+3+1 = 204.
        return groupPosition * 100 + childPosition + 1;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived from positions, so they change whenever data moves and must not be
        // declared stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_top_parent_fund, parent, false);
        }

        FundAccount group = funds.get(groupPosition);

        JZImageView fundIc = (JZImageView) convertView.findViewById(R.id.fund_ic);
        TextView fundName = (TextView) convertView.findViewById(R.id.fund_name);

        TextView tvChildren = (TextView) convertView.findViewById(R.id.tv_children);

        ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);

        View bottomDiv = convertView.findViewById(R.id.bottom_div);
        View topDiv = convertView.findViewById(R.id.top_div);

        fundIc.setImageName(group.getIcon());
        fundName.setText(group.getAccountName());

        // Default dividers: the top line shows only on the first group, and the bottom line is
        // hidden on the last group; the branch below then adjusts the bottom line for the expanded
        // state.
        bottomDiv.setVisibility(groupPosition == getGroupCount() - 1 ? View.INVISIBLE : View.VISIBLE);
        topDiv.setVisibility(groupPosition == 0 ? View.VISIBLE : View.INVISIBLE);

        // An expanded group drops its bottom line so it joins its children. A collapsed group gets
        // the line back unless it is the last one, which keeps the INVISIBLE set above.
        if (isExpanded) {

            bottomDiv.setVisibility(View.INVISIBLE);

            indicator.setImageResource(R.drawable.ic_triangle_up);

        } else {

            if (groupPosition != getGroupCount() - 1) {
                bottomDiv.setVisibility(View.VISIBLE);
            }

            indicator.setImageResource(R.drawable.ic_triangle_down);
        }

        // Groups without children show neither the child summary nor the arrow, so they cannot be
        // expanded visually.
        List<FundAccount> children = childrenByGroup.get(groupPosition);
        if (children != null && children.size() > 0) {

            tvChildren.setVisibility(View.VISIBLE);

            StringBuilder children_names = new StringBuilder();
            for (FundAccount fundAccount : children) {
                children_names.append(fundAccount.getAccountName() + "、");
            }

            // Each name is followed by the enumeration comma "、"; cutting off the final character
            // removes the trailing one, e.g. children A and B give "A、B、" then "A、B".
            tvChildren.setText(children_names.substring(0, children_names.length() - 1));

            indicator.setVisibility(View.VISIBLE);

        } else {
            tvChildren.setVisibility(View.GONE);
            indicator.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_secondary_parent_fund, parent, false);

        }

        JZImageView fundIc = (JZImageView) convertView.findViewById(R.id.fund_ic);
        TextView fundName = (TextView) convertView.findViewById(R.id.fund_name);

        List<FundAccount> children = childrenByGroup.get(groupPosition);

        FundAccount child = children.get(childPosition);

        fundIc.setImageName(child.getIcon());
        fundName.setText(child.getAccountName());

        View bottomDiv = convertView.findViewById(R.id.bottom_div);

        // The last child hides its bottom line entirely (GONE, taking no space).
        bottomDiv.setVisibility(childPosition == children.size() - 1 ? View.GONE : View.VISIBLE);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


}
