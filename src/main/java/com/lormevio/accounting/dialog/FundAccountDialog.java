/*
 * A bottom sheet that lists fund accounts, optionally followed by an "add" row. The adapter keeps
 * the selection by position. Tapping a fund selects it, tells the listener, saves its id in
 * preferences and closes the sheet. setFunds fills the list and picks the first selection: the
 * fund passed in, else the saved id, else the first fund. The sheet height is capped after show
 * and after each refresh.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.jz.FundAccountTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.manager.SkinManager;
import com.youyu.yystat.StatHelper;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class FundAccountDialog extends BaseBottomSheetDialog implements View.OnClickListener {
    public interface FundAccountSelectListener {
        void onFundSelected(FundAccount account);
    }

    /**
     * The height cap in pixels, read from a dimension resource and applied in limitDialogHeight.
     */
    private int maxHeight;
    private View dialogView;
    private View emptyView;
    private RecyclerView fundList;
    private FundAccountAdapter adapter;
    /**
     * When true, setFunds without an explicit fund restores a selection if nothing is selected
     * yet.
     */
    private boolean autoSelect = true;

    private FundAccountSelectListener selectListener;

    public void setAutoSelect(boolean autoSelect) {
        this.autoSelect = autoSelect;
    }

    public void setAddItemVisible(boolean show) {
        // The adapter is not refreshed here, so the change shows at the next refresh. Calling this
        // before setFunds also changes setFunds' empty-list check and the search range in
        // selectFund.
        adapter.setShowAddItem(show);
    }

    public boolean selectFund(FundAccount account) {
        try {
            if (account == null) {
                adapter.setSelectedPosition(-1);
                return false;
            } else {
                // The trailing add row is left out of the search. For example, 3 funds with the
                // add row gives an item count of 4, so only positions 0 to 2 are compared by fund
                // id.
                int size = adapter.showAddItem ? adapter.getItemCount() - 1 : adapter.getItemCount();
                for (int i = 0; i < size; i++) {
                    FundAccount tmp = adapter.getFunds().get(i);
                    if (tmp.getFundId().equals(account.getFundId())) {
                        adapter.setSelectedPosition(i);
                        return true;
                    }
                }
            }
            // When no id matches, the selection is cleared to -1.
            adapter.setSelectedPosition(-1);
            return false;
        } finally {
            // The finally block notifies the listener on every return path, including a null
            // account or no match, in which case it passes null.
            if (selectListener != null) {
                selectListener.onFundSelected(adapter.getSelectedFund());
            }
        }
    }

    /**
     * Same search and selection as selectFund, but the listener is not called.
     */
    public boolean selectFundQuietly(FundAccount account) {
        if (account == null) {
            adapter.setSelectedPosition(-1);
            return false;
        } else {
            int size = adapter.showAddItem ? adapter.getItemCount() - 1 : adapter.getItemCount();
            for (int i = 0; i < size; i++) {
                FundAccount tmp = adapter.getFunds().get(i);
                if (tmp.getFundId().equals(account.getFundId())) {
                    adapter.setSelectedPosition(i);
                    return true;
                }
            }
        }
        adapter.setSelectedPosition(-1);
        return false;
    }

    /**
     * There is no range check. A position that is not a fund, such as -1 or the add row, makes
     * getSelectedFund return null, and the listener receives null. Unlike a tap, nothing is saved
     * to preferences.
     */
    public void selectPosition(int pos) {
        adapter.setSelectedPosition(pos);
        if (selectListener != null) {
            selectListener.onFundSelected(adapter.getSelectedFund());
        }
    }

    public int getSelectedIndex() {
        return adapter.getSelectedPosition();
    }

    /**
     * Moves the selection and tells the listener, like a pick from the list.
     */
    public void setSelectedIndex(int index) {
        selectPosition(index);
    }

    public int getFundCount() {
        return adapter.getFunds().size();
    }

    public FundAccount getSelectedFund() {
        return adapter.getSelectedFund();
    }

    @Override
    public void show() {
        super.show();
        // The cap is applied after showing, so the view has been laid out when the posted check
        // runs.
        limitDialogHeight();
    }

    private void openAddFundPage() {
        Context context = getContext();
        context.startActivity(FundAccountTypeActivity.newIntent(context, null));
    }

    /**
     * Used only for taps on rows. Besides notifying the listener, it stores the chosen fund id
     * under the key that setFunds reads back.
     */
    private void selectAndNotify(int pos) {
        adapter.setSelectedPosition(pos);
        FundAccount selectedFund = adapter.getSelectedFund();
        if (selectListener != null) {
            selectListener.onFundSelected(selectedFund);
        }
        if (selectedFund != null) {
            Utility2.saveString(getContext(), "SP_KEY_LAST_CHOOSE_FUND_ID", selectedFund.getFundId());
        }
    }

    public FundAccountDialog(Context context, FundAccountSelectListener listener) {
        super(context);
        setContentView(R.layout.view_fund_account_dialog);
        maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_dialog_max_height);
        selectListener = listener;
        findViewById(R.id.close).setOnClickListener(this);
        final TextView fundAddView = (TextView) findViewById(R.id.fund_add);
        // The icon loads asynchronously and is placed as the left compound drawable when it
        // arrives.
        Utility2.loadDrawableAsync(context, R.drawable.ic_add)
                .subscribe(new Consumer<Drawable>() {
                    @Override
                    public void accept(Drawable drawable) throws Exception {
                        fundAddView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    }
                });
        fundAddView.setOnClickListener(this);
        fundList = (RecyclerView) findViewById(R.id.fund_list);
        dialogView = findViewById(R.id.dialog_view);
        // The empty view is the same view as the add button, so an empty list shows the add entry.
        emptyView = fundAddView;

        fundList.setLayoutManager(new LinearLayoutManager(context));
        adapter = new FundAccountAdapter(context, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the add row enabled, its last position opens the add-fund page instead of
                // selecting anything. The sheet closes in every case.
                if (adapter.showAddItem) {
                    if (position == adapter.getItemCount() - 1) {
                        openAddFundPage();
                    } else {
                        selectAndNotify(position);
                    }
                } else {
                    selectAndNotify(position);
                }
                dismiss();
            }
        });

        fundList.setAdapter(adapter);
        fundList.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // The divider colour is read from the current skin on every draw, so skin changes
                // apply without rebuilding the list.
                this.paint.setColor(SkinManager.getInstance().getCurrentSkin().getColor("skin_color_divider"));
                for (int i = 0, size = parent.getChildCount(); i < size; i++) {
                    View child = parent.getChildAt(i);
                    // One line is drawn along the top of each visible row, across the width inside
                    // the list padding.
                    c.drawLine(parent.getPaddingLeft(), child.getTop(), parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
                }
            }
        });
    }

    private void limitDialogHeight() {
        // Posting defers the check until after layout, so getHeight reflects the measured size.
        // The height is only ever reduced. For example, a measured 900 px with a 600 px cap
        // becomes 600.
        dialogView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = FundAccountDialog.this.dialogView.getLayoutParams();
                if (FundAccountDialog.this.dialogView.getHeight() > maxHeight) {
                    lp.height = maxHeight;
                    FundAccountDialog.this.dialogView.setLayoutParams(lp);
                }
            }
        });
    }

    public void setFunds(List<FundAccount> funds, FundAccount selectedFund) {
        // The empty view replaces the list only when the add row is enabled. The adapter then
        // keeps its previous funds. Without the add row, an empty list is shown as empty.
        if ((funds == null || funds.size() == 0) && adapter.showAddItem) {
            fundList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            fundList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.setFunds(funds);
            // An explicit fund wins. Auto-selection happens only when there is no current
            // selection, so a refresh keeps an existing choice.
            if (selectedFund != null) {
                selectFund(selectedFund);
            } else if (autoSelect && adapter.getSelectedPosition() == -1) {
                String lastSelectFundId = Utility2.getString(getContext(), "SP_KEY_LAST_CHOOSE_FUND_ID");
                if (TextUtils.isEmpty(lastSelectFundId) && funds != null && !funds.isEmpty()) {
                    // With no saved id, the first fund is used when there is one.
                    lastSelectFundId = funds.get(0).getFundId();
                }
                // The new account carries only the id for matching. If the saved id is not in the
                // list, or no id is available, the selection becomes -1 and the listener receives
                // null.
                selectFund(new FundAccount(lastSelectFundId));
            }
            limitDialogHeight();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;

            case R.id.fund_add:
                openAddFundPage();
                // The add tap is reported as the same event name to two analytics services.
                Analytics.trackEvent(getContext(), "addRecord_add_fund_account", "记一笔-添加资金账户");
                StatHelper.onEvent(JZApp.getAppContext(), "addRecord_add_fund_account", null);
                break;
        }
    }

    /**
     * Holds its own copy of the funds. selectedPos of -1 means nothing is selected. When
     * showAddItem is true, one extra row of view type 1 follows the funds.
     */
    private static class FundAccountAdapter extends RecyclerView.Adapter {

        private List<FundAccount> funds = new ArrayList<>();
        private Context context;
        private AdapterView.OnItemClickListener itemClickListener;
        private int selectedPos = -1;
        private boolean showAddItem = true;

        public FundAccountAdapter(Context context, AdapterView.OnItemClickListener listener) {
            this.context = context;
            itemClickListener = listener;
        }

        public void setFunds(List<FundAccount> list) {
            // The caller's list is copied, so later changes to it do not reach the adapter until
            // setFunds is called again.
            funds.clear();
            if (list != null) {
                funds.addAll(list);
            }
            notifyDataSetChanged();
        }

        public void setShowAddItem(boolean showAddItem) {
            this.showAddItem = showAddItem;
        }

        public List<FundAccount> getFunds() {
            return funds;
        }

        public void setSelectedPosition(int selectedPos) {
            this.selectedPos = selectedPos;
            // A full refresh is used so the old check mark is hidden and the new one shown.
            notifyDataSetChanged();
        }

        public int getSelectedPosition() {
            return selectedPos;
        }

        public FundAccount getSelectedFund() {
            // The bounds check makes -1, the add row and stale positions all return null.
            if (selectedPos >= 0 && selectedPos < funds.size()) {
                return funds.get(selectedPos);
            } else {
                return null;
            }
        }

        public FundAccountHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_fund_account_picker, parent, false);
            final FundAccountHolder holder = new FundAccountHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read at click time, so it stays correct after the list
                        // changes. The parent argument is always null.
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
            return holder;
        }

        @Override
        public int getItemCount() {
            // For example, 3 funds with the add row gives 4 items. Without it, 3.
            return showAddItem ? funds.size() + 1 : funds.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (showAddItem && position >= funds.size()) {
                return 1;
            } else {
                return 0;
            }
        }

        public void bindHolder(FundAccountHolder holder, int position) {
            if (showAddItem) {
                // Holders are reused, so each branch sets every view's visibility both ways.
                // Otherwise a recycled row could keep the other row type's views.
                if (getItemViewType(position) == 1) {
                    holder.addNameView.setVisibility(View.VISIBLE);
                    holder.addLogoView.setVisibility(View.VISIBLE);
                    holder.nameText.setVisibility(View.GONE);
                    holder.checkIcon.setVisibility(View.GONE);
                    holder.logoView.setVisibility(View.GONE);
                } else {
                    holder.addNameView.setVisibility(View.GONE);
                    holder.addLogoView.setVisibility(View.GONE);
                    FundAccount fund = funds.get(position);
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.logoView.setVisibility(View.VISIBLE);
                    holder.nameText.setText(fund.getAccountName());
                    // With the add row, only the start colour is used. Without it, the code falls
                    // back to getColor when the start colour is null.
                    holder.logoView.setImageState(new JZImageView.ImageStateBuilder().setIcon(fund.getIcon()).setColor(fund.getStartColor()));
                    holder.checkIcon.setVisibility(position == selectedPos ? View.VISIBLE : View.GONE);
                }
            } else {
                holder.addNameView.setVisibility(View.GONE);
                holder.addLogoView.setVisibility(View.GONE);
                FundAccount fund = funds.get(position);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.logoView.setVisibility(View.VISIBLE);
                holder.nameText.setText(fund.getAccountName());
                holder.logoView.setImageState(new JZImageView.ImageStateBuilder().setIcon(fund.getIcon()).setColor(fund.getStartColor() == null ? fund.getColor() : fund.getStartColor()));
                holder.checkIcon.setVisibility(position == selectedPos ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates FundAccountHolder
            // instances.
            bindHolder((FundAccountHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        static class FundAccountHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            JZImageView logoView;
            ImageView checkIcon;
            View addNameView;
            JZImageView addLogoView;

            public FundAccountHolder(View itemView) {
                super(itemView);
                addNameView = itemView.findViewById(R.id.fund_add_name);
                nameText = (TextView) itemView.findViewById(R.id.fund_name);
                checkIcon = (ImageView) itemView.findViewById(R.id.fund_check);
                logoView = (JZImageView) itemView.findViewById(R.id.fund_logo);
                addLogoView = (JZImageView) itemView.findViewById(R.id.add_logo);
            }
        }

    }

}
