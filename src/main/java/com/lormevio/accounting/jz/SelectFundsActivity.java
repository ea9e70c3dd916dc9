/*
 * Lets the user pick one or more fund accounts from a vertical list and returns the picks to the
 * caller. The selection lives in a static list. onCreate fills it from the intent or starts it
 * empty, the item-click and select-all handlers change it, and the static nested adapter reads it
 * in bindData to draw each check mark. Every change to the list is followed by a notify call on
 * the adapter and by updateSelectAllText, which keeps the header label in step. Accounts are
 * loaded once after the views exist, and onDestroy clears the static list.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.SingleObserver;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.RecyclerViewHolder;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectFundsActivity extends BaseActivity implements View.OnClickListener {

    public static final String PARAM_SEL_FUNDS = "PARAM_SEL_FUNDS";

    /**
     * Static so the static FundAccountAdapter can read it without a reference to the activity. It
     * is non-null only between onCreate and onDestroy, so bindData depends on running inside that
     * span.
     */
    private static ArrayList<FundAccount> selectedFunds;

    private View rootView;
    private FundAccountAdapter fundAdapter;

    public static Intent getStartIntent(Context context, ArrayList<FundAccount> selectedFunds) {
        Intent intent = new Intent(context, SelectFundsActivity.class);
        intent.putExtra(PARAM_SEL_FUNDS, selectedFunds);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_funds);
        // A missing extra gives an empty list, so the later size checks, contains calls and result
        // intent never see null.
        selectedFunds = (ArrayList<FundAccount>) getIntent().getSerializableExtra(PARAM_SEL_FUNDS);
        if (selectedFunds == null) {
            selectedFunds = new ArrayList<>();
        }
        // The list must exist before initViews and loadFunds, because binding rows and updating
        // the label both read it.
        initViews();
        loadFunds();
    }

    /**
     * On success the loaded accounts replace the adapter's items. On failure the error is logged
     * and the list keeps its previous items. The subscription is registered through addDisposable
     * in onSubscribe.
     */
    private void loadFunds() {
        DataManager.getInstance().getFundAccountService().getUserAllFundAccounts(this, JZApp.getCurrentUserId())
                .compose(JZApp.<List<FundAccount>>workerSThreadChange())
                .subscribe(new SingleObserver<List<FundAccount>>() {
                    @Override
                    public void onSuccess(List<FundAccount> fundAccounts) {
                        fundAdapter.replaceItems(fundAccounts);
                        updateSelectAllText();
                    }

                    @Override
                    public void onError(Throwable t) {
                        logger.d("getUserAllFundAccounts failed ", t);
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable disposable) { addDisposable(disposable); }
                });
    }

    private void updateSelectAllText() {
        TextView tvAll = ViewFinder.find(rootView, R.id.sel_all_nor);
        // The label compares counts only. With 4 accounts loaded and 4 selected it shows the
        // deselect text, and with 3 of 4 it shows the select-all text. Selected entries that are
        // not among the loaded items still count toward the size.
        if (selectedFunds.size() == fundAdapter.getItems().size()) {
            tvAll.setText("取消");
        } else {
            tvAll.setText("全选");
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.rootview);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ViewFinder.find(rootView, R.id.sel_all_nor).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.btn_next).setOnClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_funds);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only a bottom offset of 11.5dp is added, which gives the gap below every row, including
        // the last.
        final int dividerHeight = AppUtils.dip2px(this, 11.5f);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = dividerHeight;
            }
        });
        fundAdapter = new FundAccountAdapter(this);
        fundAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<FundAccount>() {
            @Override
            public void onItemClick(FundAccount fundAccount, int position) {
                // contains and remove match by FundAccount.equals, so accounts passed in through
                // the intent count as selected only when they equal the loaded objects.
                boolean selected = selectedFunds.contains(fundAccount);
                if (selected) {
                    selectedFunds.remove(fundAccount);
                } else {
                    selectedFunds.add(fundAccount);
                }
                // Rebinding just the tapped row is enough, because bindData reads the selection
                // list to show or hide the check mark.
                fundAdapter.notifyItemChanged(position);
                updateSelectAllText();
            }
        });
        recyclerView.setAdapter(fundAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // With nothing selected the activity stays open and shows a toast.
                if (selectedFunds.size() == 0) {
                    showToast("请至少选择一个账户");
                } else {
                    Intent result = new Intent();
                    // The static list itself goes into the result intent, under the same key used
                    // for input.
                    result.putExtra(PARAM_SEL_FUNDS, selectedFunds);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
                break;
            case R.id.sel_all_nor:
                // When the counts match, the tap clears every selection. Otherwise the selection
                // is replaced by exactly the loaded items, which drops entries that were not
                // loaded. notifyDataSetChanged then redraws every check mark.
                if (selectedFunds.size() == fundAdapter.getItems().size()) {
                    selectedFunds.clear();
                } else {
                    selectedFunds.clear();
                    selectedFunds.addAll(fundAdapter.getItems());
                }
                updateSelectAllText();
                fundAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the static list ends the span in which bindData can run.
        selectedFunds = null;
        super.onDestroy();
    }

    /**
     * Static nested adapter that inflates each row from item_select_funds and passes taps to
     * dispatchItemClick; the selection state comes from the activity's static list.
     */
    private static class FundAccountAdapter extends BaseRecyclerAdapter<FundAccount, RecyclerViewHolder> {
        public FundAccountAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            return new RecyclerViewHolder(android.view.LayoutInflater.from(context).inflate(getItemLayoutId(viewType), parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindData((RecyclerViewHolder) holder, items.get(position), position);
            // The listener is set on each bind and reads getAdapterPosition at tap time, so the
            // reported position matches the row's current place even if items moved after binding.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchItemClick(holder.getAdapterPosition());
                }
            });
        }

        public int getItemLayoutId(int viewType) {
            return R.layout.item_select_funds;
        }

        public void bindData(RecyclerViewHolder viewHolder, FundAccount data, int position) {
            try {
                // Start and end colours fall back to the single colour when missing. If parsing
                // either one throws, for example on a null or malformed colour string, the catch
                // block draws a fixed two-colour gradient instead, with the same 10dp corners and
                // no stroke.
                String firstColor = data.getStartColor() == null ? data.getColor() : data.getStartColor();
                String secondColor = data.getEndColor() == null ? data.getColor() : data.getEndColor();
                int first = Color.parseColor(firstColor);
                int second = Color.parseColor(secondColor);
                GradientBackgroundDrawable gradientDrawable = new GradientBackgroundDrawable(context, first, second);
                gradientDrawable.setCornerRadius(AppUtils.dip2px(context, 10f));
                gradientDrawable.setStrokeWidth(0);
                viewHolder.itemView.setBackgroundDrawable(gradientDrawable);
            } catch (Exception e) {
                GradientBackgroundDrawable gradientDrawable = new GradientBackgroundDrawable(context, 0xFFFC6EAC, 0xFFFB94BE);
                gradientDrawable.setCornerRadius(AppUtils.dip2px(context, 10f));
                gradientDrawable.setStrokeWidth(0);
                viewHolder.itemView.setBackgroundDrawable(gradientDrawable);
            }
            viewHolder.setText(R.id.tv_name, data.getAccountName());
            // The check mark follows the shared selection list, so a row's checked state changes
            // only by changing that list and notifying the adapter.
            boolean selected = selectedFunds.contains(data);
            viewHolder.setVisibility(R.id.iv_check, selected ? View.VISIBLE : View.GONE);
        }
    }
}
