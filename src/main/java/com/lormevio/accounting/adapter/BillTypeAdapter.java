/*
 * Drives a RecyclerView grid in one of two modes, fixed by the constructor. The one-argument
 * constructor shows UserBillType items followed by an add cell. Taps in that mode toggle a
 * multi-selection held in both selectedBillIds and selectedPositions; selectByIds loads it from an
 * id string and getSelectedIdsText writes it back as a comma-joined list or the "all" tag. The
 * two-argument constructor sets userBillMode and shows UserBill templates, with one highlighted
 * selectedPosition or, in manage mode, a selectedBills set, and forwards every tap to the given
 * listener. getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder each branch on
 * userBillMode first.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.BillTypeEditEvent;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class BillTypeAdapter extends RecyclerView.Adapter<BillTypeAdapter.BillTypeViewHolder> {


    /**
     * Holds the icon, name and selection-mark views of one cell. The lookups happen once per
     * inflated cell and are reused on every rebind.
     */
    class BillTypeViewHolder extends RecyclerView.ViewHolder {

        JZImageView icon;
        TextView name;
        ImageView selectIcon;
        public BillTypeViewHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.type_icon);
            name = (TextView) itemView.findViewById(R.id.type_name);
            selectIcon = (ImageView) itemView.findViewById(R.id.select_ok);
        }
    }

    /**
     * View types for bill-type mode: every row is TYPE_NORMAL except the trailing add cell.
     * User-bill mode uses only TYPE_NORMAL.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ADD = 1;

    private static final String ALL_TAG = "all";

    /**
     * Bill-type mode data and selection. selectedBillIds keeps ids in insertion order, which
     * getSelectedIdsText preserves, and selectedPositions holds the matching row indexes that
     * drive the check marks.
     */
    private List<UserBillType> billTypes = new ArrayList<>();
    private List<String> selectedBillIds = new LinkedList<>();
    private Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Field initializers run top to bottom. This field must stay above secondaryTextColor, which
     * reads it, and that field must stay above iconColor, which copies it.
     */
    private SkinConfig skinTheme = SkinManager.getInstance().getSkinConfig();

    //字体颜色
    int secondaryTextColor =  skinTheme.getColor("skin_color_text_second");

    private Context context;



    /**
     * Bill-type mode constructor: userBillMode stays false, so the add cell and id-based selection
     * apply.
     */
    public BillTypeAdapter(Context context) {
        this.context = context;
    }

    // 类别模板（UserBill）网格：单选，或管理模式下多选
    private boolean userBillMode;
    /**
     * Receives every tap in user-bill mode, with a null parent view and the row position passed as
     * both position and id.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    private final List<UserBill> userBills = new ArrayList<>();
    private final Set<UserBill> selectedBills = new LinkedHashSet<>();
    private int selectedPosition = -1;
    /**
     * Colour of the selected template's icon. Unselected icons always use secondaryTextColor.
     */
    private int iconColor = secondaryTextColor;
    private boolean manageMode;
    /**
     * While this is false, setManageMode can never turn manage mode on.
     */
    private boolean manageEnabled = true;
    private boolean createMode;
    private boolean selectMode = true;
    private boolean editMode;

    /**
     * User-bill mode constructor.
     */
    public BillTypeAdapter(Context context, AdapterView.OnItemClickListener itemClickListener) {
        this.context = context;
        this.userBillMode = true;
        this.itemClickListener = itemClickListener;
    }

    /**
     * A null list leaves the grid empty. Selected bills missing from the new list (by equals) are
     * dropped. selectedPosition is kept as an index while it is still in range and cleared to -1
     * otherwise; for example, position 4 among 5 bills, replaced by 3 bills, becomes -1.
     */
    public void setData(List<UserBill> bills) {
        userBills.clear();
        if (bills != null) {
            userBills.addAll(bills);
        }
        selectedBills.retainAll(userBills);
        if (selectedPosition >= userBills.size()) {
            selectedPosition = -1;
        }
        notifyDataSetChanged();
    }

    public void clear() {
        userBills.clear();
        selectedBills.clear();
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * The selected bill is captured before removal so its new index can be found: with [A,B,C,D]
     * and C selected, removing A moves the selection to index 1. If the selected bill itself was
     * removed, the old index stays while it is in range; otherwise it falls back to 0, or to -1
     * when the list is now empty.
     */
    public void removeItems(Collection<UserBill> bills) {
        UserBill selected = getSelectedBill();
        userBills.removeAll(bills);
        selectedBills.removeAll(bills);
        if (userBills.contains(selected)) {
            selectedPosition = userBills.indexOf(selected);
        } else if (selectedPosition >= userBills.size()) {
            selectedPosition = userBills.isEmpty() ? -1 : 0;
        }
        notifyDataSetChanged();
    }

    /**
     * Any index outside the current list, including -1, clears the single selection. A full rebind
     * is used because both the old and the new highlighted cell change.
     */
    public void selectItem(int position) {
        selectedPosition = position >= 0 && position < userBills.size() ? position : -1;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectItem(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void resetSelection() {
        selectedPosition = -1;
        selectedBills.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns null when nothing is selected or the stored index no longer fits the list.
     */
    public UserBill getSelectedBill() {
        return selectedPosition >= 0 && selectedPosition < userBills.size() ? userBills.get(selectedPosition) : null;
    }

    public UserBill getSelectedUserBill() {
        return getSelectedBill();
    }

    /**
     * Returns the live set, so changes made by the caller show up as check marks on the next bind.
     */
    public Set<UserBill> getSelectedBills() {
        return selectedBills;
    }

    /**
     * A bill not in the list (by equals) is matched by its category instead. A null bill clears
     * the selection, unless the list holds a null entry.
     */
    public void selectUserBill(UserBill bill) {
        int index = userBills.indexOf(bill);
        if (index < 0 && bill != null) {
            selectBillType(bill.getBillType());
        } else {
            selectItem(index);
        }
    }

    /**
     * 选中同一类别（id 相同，没有时按图标）的模板，找不到时选第一个
     */
    public void selectBillType(BillType billType) {
        // The id pass covers the whole list before the icon pass starts, so an id match anywhere
        // beats an earlier icon match.
        int index = -1;
        if (billType != null) {
            for (int i = 0; i < userBills.size() && index < 0; i++) {
                BillType t = userBills.get(i).getBillType();
                if (t != null && TextUtils.equals(t.getId(), billType.getId())) {
                    index = i;
                }
            }
            for (int i = 0; i < userBills.size() && index < 0; i++) {
                BillType t = userBills.get(i).getBillType();
                if (t != null && TextUtils.equals(t.getIcon(), billType.getIcon())) {
                    index = i;
                }
            }
        }
        // A null category or no match selects the first template; an empty list gives -1.
        selectItem(index < 0 && !userBills.isEmpty() ? 0 : index);
    }

    public void setSelectedBillType(BillType billType) {
        selectBillType(billType);
    }

    /**
     * Only the selected cell is redrawn, since it is the only cell that uses iconColor.
     */
    public void setIconColor(int color) {
        this.iconColor = color;
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
    }

    public void setColor(int color) {
        setIconColor(color);
    }

    public boolean isManageMode() {
        return manageMode;
    }

    /**
     * The effective mode is the request ANDed with manageEnabled. The checked set is emptied and
     * the grid rebound only when that effective mode actually changes.
     */
    public void setManageMode(boolean manageMode) {
        boolean mode = manageMode && manageEnabled;
        if (this.manageMode != mode) {
            this.manageMode = mode;
            selectedBills.clear();
            notifyDataSetChanged();
        }
    }

    public void setManageEnabled(boolean manageEnabled) {
        this.manageEnabled = manageEnabled;
        if (!manageEnabled) {
            setManageMode(false);
        }
    }

    public void setCreateMode(boolean createMode) {
        this.createMode = createMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Edit mode is stored and also drives manage mode through setManageMode.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        setManageMode(editMode);
    }

    /**
     * getAdapterPosition is -1 while the cell is being laid out or removed, and such taps are
     * dropped. In manage mode, when not in create mode, the tap toggles the bill in selectedBills.
     * selectedPosition is never changed here, so the listener must call selectItem if it wants a
     * single selection.
     */
    private void onUserBillClick(BillTypeViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position < 0 || position >= userBills.size()) {
            return;
        }
        if (manageMode && !createMode) {
            UserBill bill = userBills.get(position);
            if (!selectedBills.remove(bill)) {
                selectedBills.add(bill);
            }
            notifyItemChanged(position);
        }
        if (itemClickListener != null) {
            itemClickListener.onItemClick(null, holder.itemView, position, position);
        }
    }

    private void bindUserBill(BillTypeViewHolder holder, int position) {
        UserBill bill = userBills.get(position);
        BillType type = bill.getBillType();
        // The highlight shows only in select mode and outside manage mode; in manage mode the
        // check mark takes its place.
        boolean selected = selectMode && !manageMode && position == selectedPosition;
        if (type != null) {
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(type.getIcon())
                    .setColor(selected ? iconColor : secondaryTextColor));
            holder.name.setText(type.getName());
        }
        // Visibility is set in both branches because a recycled cell keeps its previous state.
        if (manageMode) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.selectIcon.setImageResource(selectedBills.contains(bill) ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A null or empty list is ignored, and the current types stay on screen. Otherwise the list is
     * replaced wholesale and both selection collections are left as they are.
     */
    public void setBillTypes(List<UserBillType> billTypes) {
        if(billTypes == null || billTypes.size() == 0) {
            return;
        }
        if(this.billTypes.size() > 0) {
            this.billTypes.clear();
        }
        this.billTypes.addAll(billTypes);
        notifyDataSetChanged();
    }

    /**
     * A newly added type starts selected: its index and its id join both selection collections.
     */
    public void addBillType(UserBillType billType) {
        if(billType != null) {
            this.billTypes.add(billType);
            selectedPositions.add(billTypes.indexOf(billType));
            selectedBillIds.add(billType.getBillId());
            // The first type also brings in the add cell after it.
            notifyItemRangeInserted(billTypes.size() - 1, billTypes.size() == 1 ? 2 : 1);
        }
    }

    /**
     * Rebuilds both selection collections from scratch. An empty string leaves only -1 in
     * selectedPositions, which no row matches, and "all" selects every row. Otherwise each
     * comma-separated id selects the rows whose bill id equals it: "a,c" over types a, b, c
     * selects rows 0 and 2.
     */
    public void selectByIds(String ids) {
        if(selectedPositions.size() > 0) {
            selectedPositions.clear();
        }
        if(selectedBillIds.size() > 0) {
            selectedBillIds.clear();
        }
        if(TextUtils.isEmpty(ids)) {
            selectedPositions.add(-1);
        } else {
            if(ids.equals(ALL_TAG)) {
                for(int i=0;i<billTypes.size();++i) {
                    selectedPositions.add(i);
                    selectedBillIds.add(billTypes.get(i).getBillId());
                }
            } else {
                String[] billIds = ids.split(",");
                for(int i=0;i<billTypes.size();++i) {
                    for(int j=0;j<billIds.length;++j) {
                        if(billTypes.get(i).getBillId().equals(billIds[j])) {
                            selectedPositions.add(i);
                            selectedBillIds.add(billTypes.get(i).getBillId());
                        }
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public String getSelectedIdsText() {
        // Selecting every type is reported as the single "all" tag; the stored selection stays as
        // it is. An empty selection is not "all", even with no types.
        if(selectedBillIds.size() > 0 && selectedBillIds.size()  == billTypes.size()) {
           return ALL_TAG;
        } else if(selectedBillIds.size() == 0) {
            return null;
        } else {
            // Joins the ids with commas and no trailing comma: ["a","b"] gives "a,b".
            String ids = "";
            for(int i=0;i<selectedBillIds.size();++i) {
                if(i < selectedBillIds.size()-1) {
                    ids += selectedBillIds.get(i) + ",";
                } else {
                    ids += selectedBillIds.get(i);
                }
            }
            return ids;
        }
    }

    @Override
    public BillTypeViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final BillTypeViewHolder holder = new BillTypeViewHolder(inflater.inflate(R.layout.list_bill_type_item,parent,false));

        // In user-bill mode taps go to onUserBillClick, and the check mark is left for
        // bindUserBill to set.
        if (userBillMode) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUserBillClick(holder);
                }
            });
            return holder;
        }
        // RecyclerView reuses a holder only for rows of the same view type, so the viewType
        // captured here stays correct for every later bind.
        holder.selectIcon.setVisibility(viewType == TYPE_ADD ? View.GONE : View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add cell needs context to be an Activity, because it is cast to start the
                // add screen for a result with request code 1.
                if(viewType == TYPE_ADD) {
                    Intent intent = AddUserBillTypeActivity.createIntent(context, 1);
                    ((Activity) context).startActivityForResult(intent, 1);
                } else {
                    // Toggles the tapped type in both selection collections together, so the two
                    // stay in step.
                    int position = holder.getAdapterPosition();
                    if(position >= 0 && position <= billTypes.size()) {
                        String id = billTypes.get(position).getBillId();
                        if (selectedBillIds.contains(id)) {
                            selectedBillIds.remove(id);
                            selectedPositions.remove(position);
                        } else {
                            selectedBillIds.add(id);
                            selectedPositions.add(position);
                        }

                        notifyItemChanged(position);

                        // tell listeners whether every bill type is now selected
                        if (selectedPositions.size() == billTypes.size()) {
                            JZApp.getSettings().post(new BillTypeEditEvent(true));
                        } else {
                            JZApp.getSettings().post(new BillTypeEditEvent(false));
                        }
                    }
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(BillTypeViewHolder holder, int position) {
        if (userBillMode) {
            bindUserBill(holder, position);
            return;
        }
        // The last position is the add cell. It gets the add icon in the secondary colour, with no
        // name and no mark.
        int truePos = holder.getAdapterPosition();
        if(truePos == getItemCount()-1) {
            holder.icon.setImageResource(R.drawable.ic_add);
            holder.icon.setImageColor(secondaryTextColor);
        } else {
            UserBillType billType = billTypes.get(truePos);
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().setIcon(billType.getIcon()).setColor(billType.getColor()));
            holder.name.setText(billType.getName());
            holder.selectIcon.setImageResource(selectedPositions.contains(truePos) ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        }
    }

    @Override
    public int getItemCount() {
        if (userBillMode) {
            return userBills.size();
        }
        // The add cell appears only once at least one type exists: 0 types give 0 rows, and 3
        // types give 4.
        return billTypes.size() == 0 ? 0 : billTypes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (userBillMode) {
            return TYPE_NORMAL;
        }
        return position == getItemCount()-1 ? TYPE_ADD : TYPE_NORMAL;
    }


}
