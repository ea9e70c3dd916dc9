/*
 * Lets the user pick either one bill type or every bill type of one kind (income or expense), and
 * returns the choice as a string extra. A caller launches it with createIntent. onCreate then
 * reads the kind and the current id, builds the list, and loads the current user's types for the
 * active account book. The activity keeps selectState and selectedBillId for the select-all
 * toggle, while BillTypeAdapter holds its own copy that row taps update. onBackPressed merges the
 * two and sends the result. The list ends with an add row that opens AddUserBillTypeActivity, and
 * that screen's result is appended to the list.
 */
package com.lormevio.accounting.jz;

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
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

public class FundBillTypeSelActivity extends BaseActivity {

    /**
     * Request code for the add-type screen; onActivityResult handles only results that carry this
     * code.
     */
    public static final int REQUEST_ADD_BILL_TYPE = 0x13;
    /**
     * ALL_OUT and ALL_IN are sent in place of a bill id to mean every expense or every income
     * type; BT_NULL marks that nothing is selected and blocks returning.
     */
    public static final String ALL_OUT = "allout";
    public static final String ALL_IN = "allin";
    public static final String EXTRA_BT_TYPE = "PARAM_BT_TYPE";
    public static final String EXTRA_BT_ID = "PARAM_BT_ID";
    public static final String BT_NULL = "btnull";
    /**
     * Selection modes shared by the activity and the adapter: every row checked, no row checked,
     * or only the row whose id matches selectedBillId.
     */
    public static final int STATE_ALL_SELECTED = 0x10;
    public static final int STATE_NONE_SELECTED = 0x11;
    public static final int STATE_ONE_SELECTED = 0x12;
    private View rootView;
    private int billKind;
    private String selectedBillId;
    private BillTypeAdapter typeAdapter;
    /**
     * Set in parseIntent from the launch id, then toggled by the select-all button.
     */
    private int selectState = STATE_ONE_SELECTED;

    /**
     * billKind 0 means income and any other value means expense; billId should be a bill type id,
     * ALL_IN or ALL_OUT, because an empty one makes parseIntent close the screen.
     */
    public static Intent createIntent(Context context, int billKind, String billId) {
        Intent intent = new Intent(context, FundBillTypeSelActivity.class);
        intent.putExtra(EXTRA_BT_TYPE, billKind);
        intent.putExtra(EXTRA_BT_ID, billId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_bill_type_sel);
        // parseIntent has to run first because initViews and loadBillTypes both read billKind,
        // selectState and selectedBillId.
        parseIntent(getIntent());
        initViews();
        loadBillTypes();
    }

    private void parseIntent(Intent intent) {
        // A missing kind extra defaults to 0 and is treated as income; any non-zero value, such as
        // 2, is folded to 1.
        int type = intent.getIntExtra(EXTRA_BT_TYPE, 0);
        // 0 为收入类型，1 为支出类型
        billKind = type != 0 ? 1 : 0;
        selectedBillId = intent.getStringExtra(EXTRA_BT_ID);
        if (TextUtils.isEmpty(selectedBillId)) {
            showToast("数据异常");
            finish();
            return;
        }
        // Only the two all-ids start in select-all mode; any other id, BT_NULL included, starts in
        // single mode.
        selectState = selectedBillId.equals(ALL_IN) || selectedBillId.equals(ALL_OUT) ?
                STATE_ALL_SELECTED : STATE_ONE_SELECTED;
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        setSupportActionBar((Toolbar) ViewFinder.find(rootView, R.id.toolbar));
        RecyclerView billTypeList = (RecyclerView) ViewFinder.find(rootView, R.id.bill_type_list);
        billTypeList.setLayoutManager(new LinearLayoutManager(this));
        billTypeList.setHasFixedSize(true);
        typeAdapter = new BillTypeAdapter(this, billKind);
        billTypeList.setAdapter(typeAdapter);
        final TextView selectTypeView = (TextView) ViewFinder.find(rootView, R.id.select_type);
        // The label tells what the next tap will do: "取消全选" while all are selected, "全选"
        // otherwise.
        selectTypeView.setText(selectState == STATE_ALL_SELECTED ? "取消全选" : "全选");
        selectTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle rule: all goes to none and sets the id to BT_NULL; none or single goes to
                // all, so with billKind 0 the id becomes ALL_IN.
                if (selectState == STATE_ALL_SELECTED) {
                    //取消全选
                    selectTypeView.setText("全选");
                    selectState = STATE_NONE_SELECTED;
                    selectedBillId = BT_NULL;
                } else {
                    selectTypeView.setText("取消全选");
                    selectState = STATE_ALL_SELECTED;
                    selectedBillId = billKind == 0 ? ALL_IN : ALL_OUT;
                }
                //更新适配器
                typeAdapter.setSelectState(selectState, selectedBillId);
            }
        });
    }

    private void loadBillTypes() {
        User user = JZApp.getCurrentUser();
        // Types are fetched per user, account book and kind, and the result is delivered through
        // JZApp.workerSThreadChange.
        String booksId = user.getUserExtra().getAccountBook().getBooksId();
        addDisposable(DataManager.getInstance().getUserBillTypeService()
                .getBillTypes(this, user.getUserId(), booksId, billKind)
                .compose(JZApp.workerSThreadChange()).
                subscribe(new Consumer<List<UserBillType>>() {
                    @Override
                    public void accept(List<UserBillType> userBillTypes) throws Exception {
                        onBillTypesLoaded(userBillTypes);
                    }

                    public void onBillTypesLoaded(List<UserBillType> billTypes) {
                        // Setting the list first and then the selection hands the activity's
                        // starting state to the adapter, whose own id is null until this point.
                        typeAdapter.setBillTypes(billTypes);
                        typeAdapter.setSelectState(selectState, selectedBillId);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadError(throwable);
                    }

                    // On failure the list keeps only the add row, because the adapter's item count
                    // is its type count plus one.
                    public void onLoadError(Throwable throwable) {
                        log.d("loanUserBill failed ->", throwable);
                        showToast("读取类型失败！");
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // This reads the adapter's id, and the activity field only while the adapter has none yet.
        // A tap on a single row updates only the adapter, so the two can differ.
        String billId = typeAdapter.getSelectedBillId();
        if (billId == null) {
            billId = selectedBillId;
        }
        // BT_NULL comes from clearing all with the toggle or from the launch id; the screen stays
        // open until something is chosen.
        if (BT_NULL.equals(billId)) {
            showToast("至少选择一个类型哦");
            return;
        }
        // The result carries one bill id, or ALL_IN or ALL_OUT, under EXTRA_BT_ID.
        Intent data = new Intent();
        data.putExtra(EXTRA_BT_ID, billId);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_BILL_TYPE && resultCode == RESULT_OK) {
            // The new type is read from the "RESULT_USER_BILL" extra; addBillType ignores a null
            // one.
            UserBillType billType = data.getParcelableExtra("RESULT_USER_BILL");
            typeAdapter.addBillType(billType);
        }
    }

    /**
     * Holds the loaded types plus one trailing add row, along with its own selectState and
     * selectedBillId, which stay unset until setSelectState or a row tap fills them.
     */
    private static class BillTypeAdapter extends RecyclerView.Adapter {

        public static final int VIEW_TYPE_ITEM = 0;
        public static final int VIEW_TYPE_ADD = 1;
        List<UserBillType> billTypes = new ArrayList<>();
        FundBillTypeSelActivity activity;
        int billKind;
        int selectState;
        String selectedBillId;

        public BillTypeAdapter(FundBillTypeSelActivity context, int billKind) {
            this.activity = context;
            this.billKind = billKind;
        }

        /**
         * In single mode the new type becomes the selected one. For example, with 3 types it lands
         * at index 3 and the add row moves to index 4. In all or none mode the selection is left
         * as it is.
         */
        public void addBillType(UserBillType billType) {
            if (billType == null) {
                return;
            }
            billTypes.add(billType);
            if (selectState == STATE_ONE_SELECTED) {
                setSelectState(selectState, billType.getBillId());
                notifyItemInserted(billTypes.size() - 1);
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * Replaces the current contents with the given list; a null list leaves the old rows in
         * place.
         */
        public void setBillTypes(List<UserBillType> billTypes) {
            if (billTypes == null) {
                return;
            }
            if (this.billTypes.size() > 0) {
                this.billTypes.clear();
            }
            this.billTypes.addAll(billTypes);
            notifyDataSetChanged();
        }

        /**
         * An empty or null id is ignored, so in that case the state stays unchanged as well.
         */
        public void setSelectState(int state, String selectedId) {
            if(TextUtils.isEmpty(selectedId)){
                return;
            }
            this.selectState = state;
            this.selectedBillId = selectedId;
            notifyDataSetChanged();
        }

        public String getSelectedBillId() {
            return selectedBillId;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the add row, even with no types: with 0 types, position
            // 0 is the add row.
            return position == getItemCount() - 1 ? VIEW_TYPE_ADD : VIEW_TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return billTypes.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((BillTypeViewHolder) holder, position);
        }

        /**
         * viewType is fixed per holder, so the click listener decides at creation whether the row
         * adds a type or selects one.
         */
        public BillTypeViewHolder createItemViewHolder(final ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.from(activity).inflate(R.layout.list_bill_type_item,
                    parent, false);
            final BillTypeViewHolder holder = new BillTypeViewHolder(itemView);
            holder.selectOkView.setVisibility(viewType == VIEW_TYPE_ADD ? View.GONE : View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewType == VIEW_TYPE_ADD) {
                        //添加类型
                        activity.startActivityForResult(
                                AddUserBillTypeActivity.createIntent(activity,
                                        billKind), REQUEST_ADD_BILL_TYPE);
                    } else {
                        // Taps on type rows do nothing while all are selected. From none or single
                        // mode, a tap selects that row and returns at once through onBackPressed,
                        // which then reads this adapter id.
                        if (selectState != STATE_ALL_SELECTED) {
                            // The holder's current position is read at tap time because rows can
                            // move after creation; a negative value means the holder is no longer
                            // in the adapter.
                            int pos = holder.getAdapterPosition();
                            if (pos < 0 || pos > billTypes.size()) {
                                return;
                            }
                            selectState = STATE_ONE_SELECTED;
                            selectedBillId = billTypes.get(pos).getBillId();
                            notifyDataSetChanged();
                            activity.onBackPressed();
                        }
                    }
                }
            });
            return holder;
        }

        public void bindItemViewHolder(BillTypeViewHolder holder, int position) {
            // The position comes from the holder and is compared with the last index to detect the
            // add row.
            int pos = holder.getAdapterPosition();
            if (pos == getItemCount() - 1) {
                //这一栏是添加按钮
                holder.typeIcon.setImageResource(R.drawable.ic_add);
                holder.typeIcon.setImageColor(AppUtils.getColor(activity,
                        R.color.skin_color_text_second));
            } else {
                UserBillType billType = billTypes.get(pos);
                holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                        .icon(billType.getIcon()).color(billType.getColor()));
                holder.typeName.setText(billType.getName());
                // Rows are recycled, so every branch sets the check mark's visibility.
                if (selectState == STATE_ALL_SELECTED) {
                    //显示全部控件
                    holder.selectOkView.setVisibility(View.VISIBLE);
                } else if (selectState == STATE_NONE_SELECTED) {
                    //隐藏全部控件
                    holder.selectOkView.setVisibility(View.GONE);
                } else {
                    // In single mode only the row whose id equals selectedBillId shows the check.
                    holder.selectOkView.setVisibility(selectedBillId.
                            equals(billType.getBillId()) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Used for both type rows and the add row, since they share list_bill_type_item.
     */
    static class BillTypeViewHolder extends RecyclerView.ViewHolder {

        JZImageView typeIcon;
        TextView typeName;
        ImageView selectOkView;

        public BillTypeViewHolder(View itemView) {
            super(itemView);
            typeIcon = itemView.findViewById(R.id.type_icon);
            typeName = itemView.findViewById(R.id.type_name);
            selectOkView = itemView.findViewById(R.id.select_ok);
        }
    }

}
