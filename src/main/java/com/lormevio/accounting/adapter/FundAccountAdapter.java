/*
 * Shows fund accounts as coloured cards in a RecyclerView that can be reordered by dragging but
 * not swiped. setItems loads the AccountItem rows, and updateCardInfo caches CreditRepaymentEntry
 * data by account id. bindItem reads that cache to add limit and statement-day or repayment-day
 * text to type 3 and 16 cards. Tapping a card opens a screen chosen by the account's type. When a
 * dragged card is released, the view holder calls saveSortOrder, which writes the new order of all
 * accounts through the account DAO and, on success, posts a TransferEvent and schedules a sync.
 */
package com.lormevio.accounting.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AccountItem;
import com.lormevio.accounting.data.CreditRepaymentEntry;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.FixedFINProductListActivity;
import com.lormevio.accounting.jz.FundAccountDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedRecordActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.model.TransferEvent;
import com.lormevio.accounting.ui.CardBackgroundDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

public class FundAccountAdapter extends BaseDragAdapter<AccountItem, FundAccountAdapter.FundAccountViewHolder> implements ItemTouchHelperAdapter {

    /**
     * Holds credit card data keyed by fund account id; updateCardInfo fills it, and it is cleared
     * when the item list is replaced.
     */
    private HashMap<String, CreditRepaymentEntry> cardInfoById;


    @Override
    public FundAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(FundAccountViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public FundAccountAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        cardInfoById = new HashMap<>(2);
        // Only drag reordering is enabled; swipe-to-dismiss is off, which matches the empty
        // onItemDismiss.
        getTouchCallback().setSwipeEnable(false);
    }

    /**
     * Null is ignored. Replacing the list (isAdd false) also drops the cached card data, so
     * updateCardInfo must be called again for the new list; appending keeps it.
     */
    @Override
    public void setItems(List items, boolean isAdd) {
        if (items != null){
            if(!isAdd){
                this.items.clear();
                cardInfoById.clear();
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the entry under its fund account id, then refreshes only the row with that account
     * id, found by a linear search. If no row matches, the entry is kept and used when such a row
     * is bound.
     */
    public void updateCardInfo(CreditRepaymentEntry entry){
        String cardId = entry.getExtra().getFundAccount().getFundId();
        cardInfoById.put(cardId, entry);
        int pos = -1;
        for(int i=0, n=items.size(); i<n; i++){
            if (cardId.equals(items.get(i).getAccountId())){
                pos = i;
                break;
            }
        }
        if (pos >= 0){
            notifyItemChanged(pos);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Ids come from the account id's hashCode, so a row keeps its id while it is dragged to a new
     * position; positions past the end return the position itself.
     */
    @Override
    public long getItemId(int position) {
        return position < getItemCount() ?
                (long) items.get(position).getAccountId().hashCode() : position;
    }

    /**
     * Every card uses one layout, whatever the viewType.
     */
    public FundAccountViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.list_fund_account_left, parent, false);
        final FundAccountViewHolder fh = new FundAccountViewHolder(this, v);
        fh.itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        fh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time and can be -1 or out of range while the list
                // is changing, hence the range check.
                int position = fh.getAdapterPosition();
                if (position >= 0 && position < items.size()) {
                    String accountId = items.get(position).getAccountId();
                    String typeId = items.get(position).getTypeName();
                    // Types 10 and 11 open the loan record list, 17 opens the fixed product list,
                    // and every other type opens the account detail screen; type 3 also records an
                    // analytics event.
                    if ("10".equals(typeId) || "11".equals(typeId)){
                        Intent intent = LoanOwedRecordActivity.createIntent(getContext(), accountId);
                        getContext().startActivity(intent);
                    }else if ("17".equals(typeId)) {
                        Intent intent = FixedFINProductListActivity.createIntent(getContext(), accountId);
                        getContext().startActivity(intent);
                    } else {
                        Intent intent = FundAccountDetailActivity.createIntent(getContext(), accountId);
                        getContext().startActivity(intent);
                        if ("3".equals(typeId)){
                            Analytics.trackEvent(JZApp.getAppContext(), "credit_detail" ,"信用卡详情");
                        }
                    }
                }else {
                    new Logger().d("onClick with illegal adapter position !");
                }
            }
        });
        return fh;
    }

    public void bindItem(final FundAccountViewHolder holder, int position) {
        holder.container.postInvalidate();
        AccountItem fundAccount = items.get(position);
        // The memo line shows getIconName; for credit types it may be overwritten with the limit
        // text below.
        if (TextUtils.isEmpty(fundAccount.getIconName())){
            holder.memoView.setVisibility(View.GONE);
        } else {
            holder.memoView.setVisibility(View.VISIBLE);
            holder.memoView.setText(fundAccount.getIconName());
        }
        holder.nameView.setText(fundAccount.getAccountName());
        double fmoney = fundAccount.getAmount();
        // Balances under one cent either way are set to 0 before formatting, so -0.004 does not
        // show as a negative zero.
        if (Math.abs(fmoney) < 0.01) {
            fmoney = 0f;
        }
        holder.balanceView.setText(Utility2.formatMoney(fmoney, false, false));
        try {
            // A missing hex colour is replaced by getOwnerId; if either value fails in
            // Color.parseColor, the catch falls back to a fixed pair of colours.
            String textColor = fundAccount.getColorHex() == null ? fundAccount.getOwnerId() : fundAccount.getColorHex();
            String backgroundColor = fundAccount.getBgColorHex() == null ? fundAccount.getOwnerId() : fundAccount.getBgColorHex();
            int fromColor = Color.parseColor(textColor);
            int toColor = Color.parseColor(backgroundColor);
            holder.itemView.setBackgroundDrawable(new CardBackgroundDrawable(getContext(), fromColor, toColor));

        } catch (Exception e) {
            holder.itemView.setBackgroundDrawable(new CardBackgroundDrawable(getContext(), 0xFFFC6EAC, 0xFFFB94BE));
        }
        holder.iconView.setImageName(fundAccount.getRemark());

        // Types 3 and 16 get the credit card lines; all other types hide them.
        if ("3".equals(fundAccount.getTypeName()) || "16".equals(fundAccount.getTypeName())){

            if (!TextUtils.isEmpty(fundAccount.getIconName())){
                holder.creditMemoView.setText(fundAccount.getIconName());
                holder.creditMemoView.setVisibility(View.VISIBLE);
                holder.creditMemoDivider.setVisibility(View.VISIBLE);
            }else {
                holder.creditMemoView.setVisibility(View.GONE);
                holder.creditMemoDivider.setVisibility(View.GONE);
            }
            CreditRepaymentEntry entry = cardInfoById.get(fundAccount.getAccountId());
            // With no cached entry yet, the limit shows as 0.00 and the date line stays hidden
            // until updateCardInfo supplies data.
            if (entry == null){
                holder.memoView.setVisibility(View.VISIBLE);
                holder.memoView.setText(String.format("信用卡额度%.02f", 0f));
                holder.creditDateView.setVisibility(View.GONE);
            } else {
                // While getPeriod is below getTotalPeriods, the line counts the days to the
                // statement day from getPeriod, with 0 meaning today. Otherwise it counts the days
                // to the repayment day from getTotalPeriods, with 0 meaning today. So period 5
                // with total 20 shows 5 days to the statement day, and period 25 with total 10
                // shows 10 days to repayment.
                if (entry.getPeriod() < entry.getTotalPeriods()) {
                    holder.memoView.setVisibility(View.VISIBLE);
                    holder.creditDateView.setVisibility(View.VISIBLE);
                    holder.memoView.setText(String.format("信用卡额度%.02f", entry.getExtra().getQuota()));
                    if (entry.getPeriod() == 0){
                        holder.creditDateView.setText("今天是账单日");
                    } else {
                        holder.creditDateView.setText(String.format(Locale.getDefault(), "距账单日%d天", entry.getPeriod()));
                    }
                } else {
                    holder.creditDateView.setVisibility(View.VISIBLE);
                    holder.memoView.setVisibility(View.VISIBLE);
                    holder.memoView.setText(String.format("信用卡额度%.02f", entry.getExtra().getQuota()));
                    if (entry.getTotalPeriods() == 0){
                        holder.creditDateView.setText("今天是还款日");
                    } else {
                        holder.creditDateView.setText(String.format(Locale.getDefault(), "距还款日%d天", entry.getTotalPeriods()));
                    }
                }
            }
        } else {
            holder.creditDateView.setVisibility(View.GONE);
            holder.creditMemoView.setVisibility(View.GONE);
            holder.creditMemoDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the card's views and reacts to the start and end of a drag; it keeps its adapter so
     * the order can be saved when a drag ends.
     */
    public static class FundAccountViewHolder extends DragItemHolder {
        private FundAccountAdapter adapter2;
        TextView nameView;
        TextView memoView;
        TextView balanceView;
        JZImageView iconView;
        TextView creditDateView;
        TextView creditMemoView;
        View creditMemoDivider;
        ViewGroup container;

        public FundAccountViewHolder(FundAccountAdapter adapter, View v) {
            super(adapter, v);
            adapter2 = adapter;
            container = (ViewGroup) v.findViewById(R.id.container_view);
            nameView = (TextView) v.findViewById(R.id.account_name);
            memoView = (TextView) v.findViewById(R.id.account_memo);
            balanceView = (TextView) v.findViewById(R.id.account_left_money);
            iconView = (JZImageView) v.findViewById(R.id.fund_icon);
            creditDateView = (TextView) v.findViewById(R.id.credit_date);
            creditMemoDivider = v.findViewById(R.id.credit_memo_div);
            creditMemoView = (TextView) v.findViewById(R.id.credit_memo);
        }

        /**
         * Called when a drag starts: the card is enlarged by 5% and an analytics event is
         * recorded.
         */
        @Override
        public void onItemSelected() {
            Analytics.trackEvent(JZApp.getAppContext(), "fund_sort", "资金-排序");
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
        }

        /**
         * Called when the drag ends: the size is restored and the full order is saved, so each
         * call writes all accounts even if the card went back to its place.
         */
        @Override
        public void onItemClear() {
            itemView.setScaleX(1.0f);
            itemView.setScaleY(1.0f);
            adapter2.saveSortOrder();
            super.onItemClear();
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Log.d("onItemMove", String.format("from %d to %d", fromPosition, toPosition));
        if (toPosition < items.size()) {
            super.onItemMove(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    private boolean isLoanType(String type){
        return type.equals("10") || type.equals("11");
    }

    /**
     * Builds FundAccount objects that carry only the id, the current user and an order number
     * counting up from 1 in list order, so three cards get 1, 2, 3 from top to bottom.
     */
    public void saveSortOrder(){
        int order = 1;
        List<FundAccount> accounts = new ArrayList<>(items.size());
        for(AccountItem ai : items){
            FundAccount account = new FundAccount(ai.getAccountId());
            account.setUser(JZApp.loadCurrentUser());
            account.setOrder(order++);
            accounts.add(account);
        }

        saveAccounts(accounts);
    }

    /**
     * Saves asynchronously, and the DAO emits the changed count. On success the count is logged, a
     * TransferEvent is posted for listeners and a sync is scheduled. On failure only an error log
     * is written, and the list keeps its on-screen order.
     */
    private void saveAccounts(List<FundAccount> accounts){

        DaoManager2.getInstance().getAccountDao()
                .saveAccountOrder(JZApp.getAppContext(), accounts)
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The raw Consumer receives an Object, which is cast to the Integer change
                        // count.
                        onSaveOrderResult((Integer) o);
                    }
                    public void onSaveOrderResult(Integer cnt) throws Exception {
                        new Logger().logFormat("saveOrder ok, change count %d", cnt);
                        JZApp.getSettings().post(new TransferEvent());
                        JZApp.scheduleSync();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("saveOrder", "saveOrder failed", throwable);
                    }
                });
    }
}
