/*
 * Lists fund accounts by name, each with an icon showing whether it is in selectedAccounts; the
 * rows come from the base list, while setAccounts and clearSelection change only the selection and
 * redraw.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;

import java.util.ArrayList;
import java.util.List;

public class FundAccountSelectAdapter extends BaseListAdapter<FundAccount> {

    /**
     * Membership is tested with List.contains, so it depends on FundAccount equality; the list is
     * public, and edits made to it directly bring no redraw.
     */
    public List<FundAccount> selectedAccounts;

    public FundAccountSelectAdapter(Context context) {
        super(context);
        selectedAccounts = new ArrayList<>();
    }

    /**
     * Replaces the selection, not the rows; null leaves the selection unchanged.
     */
    public void setAccounts(List<FundAccount> accounts){
        if (accounts != null){
            selectedAccounts.clear();
            selectedAccounts.addAll(accounts);
            notifyDataSetChanged();
        }
    }

    public void clearSelection(){
        selectedAccounts.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int index){
        FundAccount account = getItems().get(index);
        return selectedAccounts.contains(account);
    }

    /**
     *
     * @return true 全选
     */
    public boolean isAllSelected(){
        // Compares counts only, so 3 selected with 3 rows gives true; it does not check that each
        // selected account is in the list.
        return selectedAccounts.size() == getItems().size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_sel_fund_account, parent, false);
        }

        TextView nameView = (TextView)convertView.findViewById(R.id.fund_name);
        ImageView selIcon = (ImageView) convertView.findViewById(R.id.ic_sel_fund);
        nameView.setText(getItems().get(position).getAccountName());
        // The icon is chosen again on every bind, so recycled rows show the current selection.
        selIcon.setImageResource(isSelected(position) ?
                R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);

        return convertView;
    }
}
