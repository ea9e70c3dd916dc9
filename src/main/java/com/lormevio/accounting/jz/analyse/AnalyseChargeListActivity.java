/*
 * Shows the expenses of one organize type (1 to 3) within a date range. It loads all analyse
 * charges for the range and keeps only matching ones. When modifying is allowed, tapping a row
 * opens a type dialog. A successful change removes the row, refreshes the count and total, and
 * sets RESULT_OK so the caller knows to reload.
 */
package com.lormevio.accounting.jz.analyse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.dialog.BottomRadioDialog;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 某一整理类型（1 心动、2 可有可无、3 必要）下的支出列表。可整理时点一条可改它的类型，
 * 有改动时以 RESULT_OK 返回，整理页据此重新读取。
 */
public class AnalyseChargeListActivity extends BaseActivity {

    /**
     * Keys are private, so callers must build the intent through createIntent.
     */
    private static final String EXTRA_START_DATE = "PARAM_START_DATE";
    private static final String EXTRA_END_DATE = "PARAM_END_DATE";
    private static final String EXTRA_CAN_MODIFY = "PARAM_CAN_MODIFY";
    private static final String EXTRA_ORGANIZE_TYPE = "PARAM_ORGANIZE_TYPE";

    /**
     * 下标即整理类型，0 为未整理
     */
    private static final String[] TYPE_NAMES = {"未整理", "心动消费", "可有可无消费", "必要消费"};

    private String startDate;
    private String endDate;
    private boolean canModify;
    /**
     * Only 1 to 3 survive onCreate, so TYPE_NAMES[organizeType] is always a real type name
     * afterwards.
     */
    private int organizeType;
    private ChargeListAdapter adapter;
    private BottomRadioDialog typeDialog;
    /**
     * Set by onItemClick just before the dialog opens and read by the dialog's callback, which is
     * how the dialog knows which row it edits.
     */
    private ChargeItemData editingItem;

    public static Intent createIntent(Context context, String startDate, String endDate, boolean canModify, int organizeType) {
        Intent intent = new Intent(context, AnalyseChargeListActivity.class);
        intent.putExtra(EXTRA_START_DATE, startDate);
        intent.putExtra(EXTRA_END_DATE, endDate);
        intent.putExtra(EXTRA_CAN_MODIFY, canModify);
        intent.putExtra(EXTRA_ORGANIZE_TYPE, organizeType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyse_charge_list);
        startDate = getIntent().getStringExtra(EXTRA_START_DATE);
        endDate = getIntent().getStringExtra(EXTRA_END_DATE);
        // A missing flag means read-only.
        canModify = getIntent().getBooleanExtra(EXTRA_CAN_MODIFY, false);
        organizeType = getIntent().getIntExtra(EXTRA_ORGANIZE_TYPE, 0);
        // For example, a missing type (0) or 4 closes the screen. The check comes before
        // initViews, which indexes TYPE_NAMES with it.
        if (organizeType < 1 || organizeType >= TYPE_NAMES.length) {
            showToast("数据异常");
            finish();
            return;
        }
        initViews();
        loadCharges();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(TYPE_NAMES[organizeType]);
        RecyclerView list = (RecyclerView) findViewById(R.id.charge_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChargeListAdapter(this);
        list.setAdapter(adapter);
        findViewById(R.id.change_hint).setVisibility(canModify ? View.VISIBLE : View.GONE);

        // The dialog exists only when modifying is allowed. onItemClick returns early otherwise,
        // so typeDialog is never used while null.
        if (canModify) {
            typeDialog = new BottomRadioDialog(this, new BottomRadioDialog.OnItemSelectListener() {
                @Override
                public void onItemSelected(int position) {
                    changeOrganizeType(editingItem, position);
                }
            });
            typeDialog.setTitleText("修改为");
            // Items are TYPE_NAMES including "未整理", so a dialog position equals an organize type.
            // Choosing 0 moves the expense back to unorganized.
            typeDialog.setItems(Arrays.asList(TYPE_NAMES));
        }
    }

    private void loadCharges() {
        // 只读时只取已整理过的
        addDisposable(DataManager.getInstance().getChargeItemService()
                .getAnalyseCharges(this, JZApp.getCurrentUserId(), startDate, endDate, !canModify)
                .compose(JZApp.<List<ChargeItemData>>workerSThreadChange())
                .subscribe(new Consumer<List<ChargeItemData>>() {
                    @Override
                    public void accept(List<ChargeItemData> charges) throws Exception {
                        List<ChargeItemData> items = new ArrayList<>();
                        // Filters on the client. The list fetched for the whole range can hold
                        // other types, which are dropped here.
                        for (ChargeItemData charge : charges) {
                            if (charge.getOrganizeType() == organizeType) {
                                items.add(charge);
                            }
                        }
                        adapter.setItems(items);
                        // Runs after setItems, so the total and empty view reflect the filtered
                        // list.
                        updateSummary();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("load analyse charges failed ->", throwable);
                        showToast("读取数据失败！");
                    }
                }));
    }

    private void updateSummary() {
        List<ChargeItemData> items = adapter.getItems();
        // Sums the doubles directly. For example, items of 12.5 and 30 give "共2笔" with a total
        // formatted from 42.5.
        double total = 0;
        for (ChargeItemData item : items) {
            total += item.getMoney();
        }
        TextView summary = (TextView) findViewById(R.id.summary);
        summary.setText(String.format(Locale.getDefault(), "共%d笔，合计%s", items.size(),
                Utility2.formatMoney(total, false, true)));
        findViewById(R.id.empty_view).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onItemClick(ChargeItemData item) {
        if (!canModify) {
            return;
        }
        editingItem = item;
        // Preselects the row's current type in the dialog.
        typeDialog.selectItem(item.getOrganizeType());
        typeDialog.show();
    }

    private void changeOrganizeType(final ChargeItemData item, final int newType) {
        // A null item or picking the same type makes no database call.
        if (item == null || newType == item.getOrganizeType()) {
            return;
        }
        addDisposable(DataManager.getInstance().getUserChargeService()
                .updateOrganizeType(this, item.getChargeId(), newType)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        if (count > 0) {
                            // The in-memory item is updated before it is removed. removeItem finds
                            // it by indexOf, and this is the same object as in the list.
                            item.setOrganizeType(newType);
                            // 已不属于本类型，移出列表
                            adapter.removeItem(item);
                            updateSummary();
                            // Set on every successful change; repeated calls keep RESULT_OK.
                            setResult(RESULT_OK);
                            showToast("已改为" + TYPE_NAMES[newType]);
                        } else {
                            showToast("修改失败，账单可能已删除");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.d("updateOrganizeType failed ->", throwable);
                        showToast("修改失败！");
                    }
                }));
    }

    /**
     * Static, so it holds the activity explicitly for inflation and for routing clicks back to
     * onItemClick.
     */
    private static class ChargeListAdapter extends RecyclerView.Adapter<ChargeHolder> {

        private final AnalyseChargeListActivity activity;
        private final List<ChargeItemData> items = new ArrayList<>();
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        ChargeListAdapter(AnalyseChargeListActivity activity) {
            this.activity = activity;
        }

        /**
         * Copies into the adapter's own list, so later changes to the caller's list do not affect
         * it.
         */
        void setItems(List<ChargeItemData> list) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Returns the live list. updateSummary counts and sums exactly what is displayed.
         */
        List<ChargeItemData> getItems() {
            return items;
        }

        /**
         * Matching uses indexOf (equals). An item that is not found is ignored; otherwise only
         * that row is notified as removed.
         */
        void removeItem(ChargeItemData item) {
            int pos = items.indexOf(item);
            if (pos >= 0) {
                items.remove(pos);
                notifyItemRemoved(pos);
            }
        }

        @Override
        public ChargeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.list_analyse_charge_item, parent, false);
            final ChargeHolder holder = new ChargeHolder(itemView);
            // One listener per holder. The position is resolved at click time because rows shift
            // after removals, and -1 or a stale index is skipped.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < items.size()) {
                        activity.onItemClick(items.get(pos));
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ChargeHolder holder, int position) {
            ChargeItemData data = items.get(position);
            // The category color is used for both the image and its background.
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().imageName(data.getIcon())
                    .imageColor(data.getColor()).backgroundColor(data.getColor()));
            holder.name.setText(data.getName());
            holder.money.setText(Utility2.formatMoney(data.getMoney(), false, true));
            // A missing bill date shows an empty string instead of a formatted date.
            holder.date.setText(data.getBillDate() == null ? "" : dateFormat.format(data.getBillDate()));
            holder.memo.setText(data.getMemo());
            // The memo line is hidden when empty, so rows without a memo collapse.
            holder.memo.setVisibility(TextUtils.isEmpty(data.getMemo()) ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Child views are looked up once per holder and reused by every later bind.
     */
    static class ChargeHolder extends RecyclerView.ViewHolder {

        JZImageView icon;
        TextView name;
        TextView memo;
        TextView date;
        TextView money;

        ChargeHolder(View itemView) {
            super(itemView);
            icon = ViewFinder.find(itemView, R.id.charge_icon);
            name = ViewFinder.find(itemView, R.id.charge_name);
            memo = ViewFinder.find(itemView, R.id.charge_memo);
            date = ViewFinder.find(itemView, R.id.charge_date);
            money = ViewFinder.find(itemView, R.id.charge_money);
        }
    }
}
