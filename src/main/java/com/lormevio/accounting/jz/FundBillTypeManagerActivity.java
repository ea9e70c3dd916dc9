/*
 * Shows the current user's fund bill types in an expandable list, with one group per fund account,
 * and lets the user delete them in an edit mode. onCreate builds the views, then loadBillTypes
 * fetches the fund bill types and attaches each one's user bill type. It groups the results by
 * fund id into three structures that it hands to the adapter: the account list and two maps of
 * index-aligned lists. Any FundBillEvent on the app bus reruns the load. The edit button flips a
 * shared state into the adapter, which shows delete icons, and a delete updates the adapter's
 * lists in place after the service confirms it.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.FundBillEvent;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.FundBillType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.utils.ToastUtils;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for clicks on the toolbar's manager button, which is the only id that onClick handles.
 */
public class FundBillTypeManagerActivity extends BaseActivity implements View.OnClickListener {

    private View rootView;
    private TextView booksNameView;
    private View emptyView;

    private FundBillTypeAdapter adapter;
    private ExpandableListView listView;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_EDITING = 1;

    /**
     * Holds STATE_NORMAL or STATE_EDITING, and toggleEditMode copies it into the adapter after
     * each change.
     */
    private int editState = STATE_NORMAL;

    public static Intent newIntent(Context context) {

        return new Intent(context, FundBillTypeManagerActivity.class);
    }

    /**
     * initViews must run before loadBillTypes, because the load's subscriber writes to listView,
     * emptyView, booksNameView and adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_bill_type_manager);
        initViews();
        loadBillTypes();

        // Every FundBillEvent triggers a full reload rather than a partial update, and
        // addDisposable holds the subscription.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object message) throws Exception {

                if (message instanceof FundBillEvent) {
                    loadBillTypes();
                }
            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.root_view);
        Toolbar toolbar = (Toolbar) ViewFinder.find(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);

        View btnManager = ViewFinder.find(rootView, R.id.manager);
        btnManager.setOnClickListener(this);
        booksNameView = (TextView) ViewFinder.find(rootView, R.id.books_name);
        User user = JZApp.getCurrentUser();
        // Assumes the current user, its extra data and its account book are all non-null.
        booksNameView.setText(user.getUserExtra().getAccountBook().getName());

        emptyView = ViewFinder.find(rootView, R.id.empty_list);
        listView = (ExpandableListView) ViewFinder.find(rootView, R.id.fund_bt_list);
        adapter = new FundBillTypeAdapter(this);
        listView.setAdapter(adapter);
        // The skin selector is applied only if the skin config provides it, and otherwise the list
        // keeps its default selector.
        Drawable selector = com.skin.core.SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_transparent_view_selector");
        if (selector != null) {
            listView.setSelector(selector);
        }
        listView.setDivider(null);
    }

    /**
     * Loads the fund bill types for the current user and books type on a worker thread, then
     * rebuilds the grouped data on the thread that workerSThreadChange switches to. An empty
     * result shows the empty view and hides the list and the book name.
     */
    private void loadBillTypes() {

        final User user = JZApp.getCurrentUser();
        String booksId = user.getBooksType().getBooksId();
        DataManager.getInstance()
                .getFundBillTypeService()
                .getFundBillTypes(this, user.getUserId(), booksId)
                .toFlowable()
                .flatMap(new Function<List<FundBillType>, Flowable<FundBillType>>() {

                    @Override
                    public Flowable<FundBillType> apply(@io.reactivex.annotations.NonNull List<FundBillType> fundBillTypes) throws Exception {
                        // Flattens the list into single items so that each one can be filtered and
                        // looked up on its own.
                        return Flowable.fromIterable(fundBillTypes);
                    }
                }).filter(new Predicate<FundBillType>() {
            @Override
            public boolean test(FundBillType fundBillType) throws Exception {
                // Drops items whose fund account has operation type 2, and the grouping loop below
                // checks the same condition again.
                return fundBillType.getFundAccount().getOperationType() != 2;
            }
        }).flatMap(new Function<FundBillType, Flowable<BillTypeItem>>() {
            @Override
            public Flowable<BillTypeItem> apply(@io.reactivex.annotations.NonNull final FundBillType fundBillType) throws Exception {
                // flatMap does not keep the input order if these lookups complete asynchronously,
                // so group and child order follow arrival order.
                return DataManager.getInstance()
                        .getUserBillTypeService()
                        .getUserBillType(getContext(), fundBillType.getUserId(), fundBillType.getBillId(), fundBillType.getBooksId())
                        .toFlowable()
                        .zipWith(Single.just(fundBillType).toFlowable(), new io.reactivex.functions.BiFunction<Result<UserBillType>, FundBillType, BillTypeItem>() {
                            @Override
                            public BillTypeItem apply(@io.reactivex.annotations.NonNull Result<UserBillType> userBillTypeResult, @io.reactivex.annotations.NonNull FundBillType fundBillType) throws Exception {
                                // orNull leaves userBillType null when no user bill type was
                                // found.
                                return new BillTypeItem(fundBillType, userBillTypeResult.orNull());
                            }
                        });
            }
        }).filter(new Predicate<BillTypeItem>() {
            @Override
            public boolean test(BillTypeItem billTypeItem) throws Exception {
                // Keeps the "allin" and "allout" pseudo types even without a user bill type, and
                // drops any other type whose user bill type is missing.
                return billTypeItem.fundBillType.getBillId().equals("allin") || billTypeItem.fundBillType.getBillId().equals("allout") || billTypeItem.userBillType != null;//过滤不存在的收支类别
            }
        }).toList().compose(JZApp.workerSThreadChange()).subscribe(new Consumer<List<BillTypeItem>>() {
            @Override
            public void accept(List<BillTypeItem> items) throws Exception {

                // items is built by toList, so it is empty rather than null when nothing passes
                // the filters.
                if (items.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    booksNameView.setVisibility(View.VISIBLE);
                    List<FundAccount> fundAccounts = new ArrayList<>();
                    Map<String, List<FundBillType>> fundBillTypes = new HashMap<>();
                    Map<String, List<UserBillType>> userBillTypes = new HashMap<>();
                    for (BillTypeItem item : items) {
                        FundAccount fundAccount = item.fundBillType.getFundAccount();
                        if (fundAccount.getOperationType() == 2) {
                            continue;
                        }
                        // Deduplicates accounts by fund id with a linear scan and keeps the first
                        // FundAccount instance seen. The order of first appearance becomes the
                        // group order.
                        if (fundAccounts.size() > 0) {
                            boolean isContains = false;
                            for (FundAccount fundAccount1 : fundAccounts) {
                                if (fundAccount1.getFundId().equals(fundAccount.getFundId())) {
                                    isContains = true;
                                    break;
                                }
                            }
                            if (!isContains) {
                                fundAccounts.add(fundAccount);
                            }
                        } else {
                            fundAccounts.add(fundAccount);
                        }

                        List<FundBillType> billTypes;

                        // The isEmpty branch does the same as the containsKey check: a list is
                        // created the first time a fund id is seen.
                        if (fundBillTypes.isEmpty()) {
                            billTypes = new ArrayList<>();
                            fundBillTypes.put(fundAccount.getFundId(), billTypes);
                        } else {
                            if (!fundBillTypes.containsKey(fundAccount.getFundId())) {
                                billTypes = new ArrayList<>();
                                fundBillTypes.put(fundAccount.getFundId(), billTypes);
                            } else {
                                billTypes = fundBillTypes.get(fundAccount.getFundId());
                            }
                        }
                        // Both maps are appended in the same iteration, so index i in a fund's
                        // bill type list matches index i in its user bill type list. For example,
                        // fund F with items allin and food gives fundBillTypes[F]=[allin, food]
                        // and userBillTypes[F]=[null, food].
                        billTypes.add(item.fundBillType);

                        List<UserBillType> userBillTs;
                        if (userBillTypes.isEmpty()) {
                            userBillTs = new ArrayList<>();
                            userBillTypes.put(fundAccount.getFundId(), userBillTs);
                        } else {
                            if (!userBillTypes.containsKey(fundAccount.getFundId())) {
                                userBillTs = new ArrayList<>();
                                userBillTypes.put(fundAccount.getFundId(), userBillTs);
                            } else {
                                userBillTs = userBillTypes.get(fundAccount.getFundId());
                            }
                        }
                        userBillTs.add(item.userBillType);
                    }
                    // updateData copies the map entries, but the list objects inside are the same
                    // ones built here.
                    adapter.updateData(fundAccounts, userBillTypes, fundBillTypes);
                    int groups = adapter.getGroupCount();
                    if (groups > 0) {
                        // Only the first group starts expanded, and entering edit mode expands the
                        // rest.
                        listView.expandGroup(0);
                    }
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    booksNameView.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.manager) {
            toggleEditMode();
            // The event is logged after the mode flips, on every press in both directions.
            EventTracker.onEvent(getContext(),"edit_fund_bill_type","默认账户的收支账户管理—编辑");
        }
    }

    /**
     * Flips between the two states and sets the button label to "完成" while editing or "编辑"
     * otherwise. Entering edit mode expands every group so that all delete icons can be seen, but
     * leaving it does not collapse them.
     */
    private void toggleEditMode() {
        TextView btnManager = (TextView) ViewFinder.find(rootView, R.id.manager);
        if (editState == STATE_NORMAL) {
            editState = STATE_EDITING;
            btnManager.setText("完成");
        } else {
            editState = STATE_NORMAL;
            btnManager.setText("编辑");
        }
        adapter.setEditMode(editState);
        if (editState == STATE_EDITING) {
            expandAllGroups();
        }
    }

    /**
     * Expands only the groups that are not already expanded.
     */
    private void expandAllGroups() {
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {

            if (!listView.isGroupExpanded(i)) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * Group i is fundAccounts.get(i), and its children are the fundBillTypes list stored under
     * that account's fund id. The userBillTypes list under the same key runs parallel to it index
     * by index.
     */
    private static class FundBillTypeAdapter extends BaseExpandableListAdapter {

        private List<FundAccount> fundAccounts = new ArrayList<>();
        private Map<String, List<UserBillType>> userBillTypes = new HashMap<>();
        private Map<String, List<FundBillType>> fundBillTypes = new HashMap<>();
        private FundBillTypeManagerActivity activity;
        /**
         * getChildView compares this with 0, which is STATE_NORMAL, so any other value shows the
         * delete icons.
         */
        private int editMode = STATE_NORMAL;

        public FundBillTypeAdapter(FundBillTypeManagerActivity activity) {
            this.activity = activity;
        }

        /**
         * If any argument is null, the current data is left untouched; otherwise all three
         * structures are replaced and the list is refreshed.
         */
        public void updateData(List<FundAccount> fundAccounts, Map<String, List<UserBillType>> userBillTypes, Map<String, List<FundBillType>> fundBillTypes) {
            if (fundAccounts == null || userBillTypes == null || fundBillTypes == null) {
                return;
            }
            this.fundAccounts.clear();
            this.userBillTypes.clear();
            this.fundBillTypes.clear();

            this.fundAccounts.addAll(fundAccounts);
            this.userBillTypes.putAll(userBillTypes);
            this.fundBillTypes.putAll(fundBillTypes);
            notifyDataSetChanged();
        }

        public void setEditMode(int editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            // Counts the map entries rather than fundAccounts. The two sizes agree because
            // loadBillTypes adds both for each new fund id and a delete removes both together.
            return fundBillTypes.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            FundAccount fundAccount = fundAccounts.get(groupPosition);
            List<FundBillType> billTypes = fundBillTypes.get(fundAccount.getFundId());
            return billTypes == null ? 0 : billTypes.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return fundAccounts.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            FundAccount fundAccount = fundAccounts.get(groupPosition);
            // Throws if the fund id has no list, so a group's children must exist for every
            // account in fundAccounts.
            return fundBillTypes.get(fundAccount.getFundId()).get(childPosition);

        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group g gets id g*100 and its child c gets g*100+c+1, so group 2 is 200 and its
            // first child is 201. Ids stay distinct from the next group's only while a group has
            // at most 99 children.
            return groupPosition * 100;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return groupPosition * 100 + childPosition + 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, and positions shift when a delete removes entries.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_fund_bill_type_group, parent, false);
            }

            FundAccount fundAccount = fundAccounts.get(groupPosition);
            TextView fundNameView = (TextView) convertView.findViewById(R.id.fund_name);
            ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
            View lineBottom = convertView.findViewById(R.id.line_bottom);
            View lineTop = convertView.findViewById(R.id.line_top);
            // Labels the group with the account name followed by "默认分类".
            fundNameView.setText(String.format("%s默认分类", fundAccount.getAccountName()));
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.list_fund_bill_type_child, parent, false);
            }

            JZImageView billIconView = (JZImageView) convertView.findViewById(R.id.bt_icon);
            TextView btNameView = (TextView) convertView.findViewById(R.id.bt_name);

            FundAccount fundAccount = fundAccounts.get(groupPosition);

            final String fundId = fundAccount.getFundId();

            final FundBillType fundBillType = fundBillTypes.get(fundId).get(childPosition);

            // The allin and allout pseudo types have no user bill type, so they use a fixed icon
            // and name. Padding is set in every branch because a recycled convertView may come
            // from a different branch.
            if (fundBillType.getBillId().equals("allin")) {//所有收入
                billIconView.reset();
                billIconView.setPadding(0, 0, 0, 0);
                billIconView.setImageState(new JZImageView.ImageStateBuilder()
                        .icon("bt_all_shouru").tintColor(AppUtils.getColor(activity, R.color.skin_color_text_second)));
                btNameView.setText("所有收入类别");
            } else if (fundBillType.getBillId().equals("allout")) {//所有支出
                billIconView.reset();
                billIconView.setPadding(0, 0, 0, 0);
                billIconView.setImageState(new JZImageView.ImageStateBuilder()
                        .icon("bt_all_zhichu").tintColor(AppUtils.getColor(activity, R.color.skin_color_text_second)));
                btNameView.setText("所有支出类别");
            } else {
                UserBillType userBillType = userBillTypes.get(fundId).get(childPosition);
                int padding = AppUtils.dip2px(activity, 3.0F);
                billIconView.setPadding(padding, padding, padding, padding);
                billIconView.setImageState(new JZImageView.ImageStateBuilder().icon(userBillType.getIcon())
                        .color(userBillType.getColor()));
                // Appends "收入" when the type is 0 and "支出" for any other type.
                btNameView.setText(userBillType.getName().concat(userBillType.getType() == 0 ? "收入" : "支出"));
            }

            View bottomLine = convertView.findViewById(R.id.line_bottom);
            // Hides the divider under the last child of the group.
            bottomLine.setVisibility(childPosition == fundBillTypes.get(fundId).size() - 1 ? View.GONE : View.VISIBLE);

            ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
            deleteIcon.setVisibility(editMode == 0 ? View.GONE : View.VISIBLE);
            // The lists are looked up by fundId when the click happens, but childPosition is the
            // value captured when the row was bound.
            deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<FundBillType> fundBillTypeList = fundBillTypes.get(fundId);
                    List<UserBillType> userBillTypeList = userBillTypes.get(fundId);
                    FundAccount fundAccount = fundAccounts.get(groupPosition);
                    FundBillType fundBillType = fundBillTypeList.get(childPosition);
                    UserBillType userBillType = userBillTypeList.get(childPosition);
                    deleteFundBillType(fundAccount, fundBillTypeList, userBillTypeList, fundBillType, userBillType);
                }
            });

            // Tapping a row opens SetupFundBillTypeActivity with a null first argument and the
            // fund bill type at that position.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<FundBillType> fundBillTypeList = fundBillTypes.get(fundId);
                    FundBillType fundBillType = fundBillTypeList.get(childPosition);
                    activity.startActivity(SetupFundBillTypeActivity.newIntent(activity, null, fundBillType));
                }
            });

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returns false for every child, so row taps are handled by the row's own click
            // listener instead.
            return false;
        }

        /**
         * Changes local data only after the service reports a count above 0. The index comes from
         * indexOf, which uses equals, and the same index is removed from both parallel lists to
         * keep them aligned. An emptied group loses its account and both map entries. When no
         * accounts are left, edit mode is exited and the empty view is shown.
         */
        private void deleteFundBillType(final FundAccount fundAccount, final List<FundBillType> fundBillTypeList, final List<UserBillType>
                userBillTypeList, final FundBillType fundBillType, final UserBillType userBillType) {
            DataManager.getInstance().getFundBillTypeService().deleteFundBillType(activity, fundBillType).compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            if (integer > 0) {
                                int index = fundBillTypeList.indexOf(fundBillType);
                                if (index >= 0) {
                                    fundBillTypeList.remove(index);
                                    userBillTypeList.remove(index);
                                }

                                if (fundBillTypeList.size() == 0) {
                                    // remove uses equals, and the account passed in is the
                                    // instance taken from fundAccounts at click time.
                                    fundAccounts.remove(fundAccount);
                                    fundBillTypes.remove(fundAccount.getFundId());
                                    userBillTypes.remove(fundAccount.getFundId());
                                }

                                notifyDataSetChanged();
                                //fundAccounts 为空时退出编辑并显示空布局
                                if (fundAccounts.size() == 0) {
                                    activity.toggleEditMode();
                                    activity.listView.setVisibility(View.GONE);
                                    activity.booksNameView.setVisibility(View.GONE);
                                    activity.emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On failure, shows "删除失败", logs the error and leaves the local lists
                            // unchanged.
                            ToastUtils.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                            Logger logger = new Logger();
                            logger.d("deleteFundBillType failed->", throwable);
                        }
                    });
        }
    }

    /**
     * Pairs a fund bill type with its looked-up user bill type, which is null only for the allin
     * and allout entries that pass the filter.
     */
    static class BillTypeItem {

        public BillTypeItem(FundBillType fundBillType, UserBillType userBillType) {
            this.fundBillType = fundBillType;
            this.userBillType = userBillType;
        }

        FundBillType fundBillType;
        UserBillType userBillType;
    }
}
