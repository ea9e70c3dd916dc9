/*
 * Shows fund accounts in a bottom-sheet list with an optional "no account" row and an optional add
 * row. Callers fill the list with setAccounts, which also marks the current account by fund id. A
 * tap on an account marks it, reports it to the listener and closes the sheet. The no-account row
 * reports null and closes. The add row opens FundAccountTypeActivity and closes without reporting.
 * The adapter reads the shared accounts list and selectedPosition, so every change to either is
 * followed by a refresh.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.FundAccountTypeActivity;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择资金账户的底部对话框：可带“不选择账户”一项和“添加资金账户”一行。
 * 选中后回调 onAccountSelected，不选择时回调 null。
 */
public class AccountPickerDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    public interface AccountPickerListener {
        void onAccountSelected(FundAccount account);
    }

    private final AccountPickerListener listener;
    private final List<FundAccount> accounts = new ArrayList<>();
    private final AccountAdapter adapter = new AccountAdapter();
    private final TextView titleView;
    private final View emptyOption;
    private final View addView;
    /**
     * Index into accounts, or -1 when nothing is checked.
     */
    private int selectedPosition = -1;

    public AccountPickerDialog(Context context, AccountPickerListener listener) {
        super(context);
        this.listener = listener;
        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.dialog_account_picker);
        titleView = (TextView) findViewById(R.id.title);
        emptyOption = findViewById(R.id.empty_option);
        addView = findViewById(R.id.fund_add);
        RecyclerView list = (RecyclerView) findViewById(R.id.fund_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        findViewById(R.id.close).setOnClickListener(this);
        emptyOption.setOnClickListener(this);
        addView.setOnClickListener(this);
        // Hidden until a caller turns it on with setEmptyOptionVisible.
        emptyOption.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setShowAdd(boolean show) {
        addView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Same as setShowAdd.
     */
    public void setAddAccountVisible(boolean visible) {
        setShowAdd(visible);
    }

    public void setEmptyOptionVisible(boolean visible) {
        emptyOption.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the entries into the dialog's own list, so later changes to the caller's list do not
     * show here. A null list gives an empty picker.
     */
    public void setAccounts(List<FundAccount> list, FundAccount selected) {
        accounts.clear();
        if (list != null) {
            accounts.addAll(list);
        }
        // Cleared first so an index from the previous list never points into the new one.
        selectedPosition = -1;
        if (selected != null) {
            setSelectedAccount(selected);
        } else {
            // Only needed on this branch because setSelectedAccount refreshes the list itself.
            adapter.notifyDataSetChanged();
        }
    }

    public void setData(List<FundAccount> list, FundAccount selected) {
        setAccounts(list, selected);
    }

    public int getAccountCount() {
        return accounts.size();
    }

    /**
     * Any out-of-range index returns null instead of throwing.
     */
    public FundAccount getSelectedAccount() {
        return selectedPosition >= 0 && selectedPosition < accounts.size() ? accounts.get(selectedPosition) : null;
    }

    /**
     * 按账户 id 选中（不回调）；找不到时不选中任何一项
     */
    public void setSelectedAccount(FundAccount account) {
        // Matches by fund id, so a different instance of the same account still checks its row.
        // The first match wins.
        selectedPosition = -1;
        if (account != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (TextUtils.equals(accounts.get(i).getFundId(), account.getFundId())) {
                    selectedPosition = i;
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        // Anything outside 0 to size-1 becomes -1. For example, position 5 in a three-item list
        // checks nothing.
        selectedPosition = position >= 0 && position < accounts.size() ? position : -1;
        adapter.notifyDataSetChanged();
    }

    public void setSelection(int position) {
        setSelectedPosition(position);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            dismiss();
        } else if (id == R.id.empty_option) {
            setSelectedPosition(-1);
            if (listener != null) {
                listener.onAccountSelected(null);
            }
            dismiss();
        } else if (id == R.id.fund_add) {
            // Passes null to the activity and reports nothing to the listener. The caller must
            // reload accounts itself if one is added.
            getContext().startActivity(FundAccountTypeActivity.newIntent(getContext(), null));
            dismiss();
        }
    }

    private void onItemClick(int position) {
        // Guards against getAdapterPosition returning -1 for a holder no longer bound, and against
        // stale positions.
        if (position < 0 || position >= accounts.size()) {
            return;
        }
        setSelectedPosition(position);
        if (listener != null) {
            listener.onAccountSelected(accounts.get(position));
        }
        dismiss();
    }

    private class AccountAdapter extends RecyclerView.Adapter<AccountHolder> {

        @Override
        public AccountHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final AccountHolder holder = new AccountHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_fund_account_picker, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read at click time, not captured at creation, because holders
                    // are reused for different rows.
                    onItemClick(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(AccountHolder holder, int position) {
            FundAccount fund = accounts.get(position);
            holder.name.setText(fund.getAccountName());
            holder.logo.setImageState(new JZImageView.ImageStateBuilder().setIcon(fund.getIcon())
                    .setColor(fund.getStartColor() == null ? fund.getColor() : fund.getStartColor()));
            holder.check.setVisibility(position == selectedPosition ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }
    }

    private static class AccountHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final JZImageView logo;
        final ImageView check;

        AccountHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.fund_name);
            logo = (JZImageView) itemView.findViewById(R.id.fund_logo);
            check = (ImageView) itemView.findViewById(R.id.fund_check);
            View addName = itemView.findViewById(R.id.fund_add_name);
            View addLogo = itemView.findViewById(R.id.add_logo);
            // Add-row views in the item layout are hidden when present, so each row shows only an
            // account.
            if (addName != null) {
                addName.setVisibility(View.GONE);
            }
            if (addLogo != null) {
                addLogo.setVisibility(View.GONE);
            }
        }
    }
}
