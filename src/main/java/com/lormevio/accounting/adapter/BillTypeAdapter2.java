/*
 * Shows a list of bill types in a RecyclerView with two kinds of selection: a single highlighted
 * position in selectedPosition, drawn as a tinted icon, and a set of ticked items in selectedItems
 * that is used once select mode is on. setBillTypes fills the list. A click toggles a tick in
 * select mode and is passed on to the listener when one is set. onBindViewHolder reads both
 * selection states and the skin colors to choose each row's icon tint, tick image and name
 * visibility. A long press enters select mode only after setMultiSelectEnabled(true).
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.ChargeTypeSelectedEvent;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillTypeAdapter2 extends RecyclerView.Adapter<BillTypeAdapter2.BillTypeViewHolder> {

    private List<UserBillType> billTypes = new ArrayList<>();
    private Context context;
    private int selectedPosition = 0;
    private AdapterView.OnItemClickListener itemClickListener;
    private boolean hideSelection = false;
    private boolean multiSelectEnabled = false;
    private boolean selectMode = false;
    /**
     * -1 means no color has been set; it is only used for the highlighted row while hideSelection
     * is on.
     */
    private int selectedColor = -1;
    /**
     * Gray for icons without their own color and for every non-highlighted icon while
     * hideSelection is on; refreshSkinColor can replace it.
     */
    private int defaultColor = 0xff959595;

    /**
     * Ticks made in select mode; membership follows UserBillType's equals and hashCode, and
     * setBillTypes clears it.
     */
    private Set<UserBillType> selectedItems = new HashSet<>();

    public BillTypeAdapter2(Context context, AdapterView.OnItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public void refreshSkinColor() {
        int color = SkinManager.getInstance().getResourceManager().getColor("skin_color_text_second");
        // The skin returns -1 when it has no such color, and then the current default stays.
        if (color != -1)
            defaultColor = color;
    }

    public int getSelectedIndex() {
        return selectedPosition;
    }

    /**
     * Returns null when the stored index is out of range, such as -1 or an index left over after
     * the list shrank.
     */
    public UserBillType getSelectedType() {
        if (selectedPosition >= 0 && selectedPosition < billTypes.size()) {
            return billTypes.get(selectedPosition);
        }
        return null;
    }

    public void setBillTypes(List<UserBillType> billTypes) {
        // Ticks are dropped with the old list, but selectedPosition is kept as a plain index into
        // the new one.
        this.billTypes.clear();
        selectedItems.clear();
        if (billTypes != null) {
            this.billTypes.addAll(billTypes);
        }
        notifyDataSetChanged();
    }

    public void replaceBillType(UserBillType billType) {
        String billId = billType.getBillId();
        int count = billTypes.size();
        for (int i = 0; i < count; i++) {
            if (billId.equals(billTypes.get(i).getBillId())) {
                // Inserting at i and removing i + 1 puts the new object in place of the old one;
                // only the first row with the same bill id is replaced, and nothing changes if
                // none matches.
                billTypes.add(i, billType);
                billTypes.remove(i + 1);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void removeBillTypes(Collection<UserBillType> billTypes) {
        this.billTypes.removeAll(billTypes);
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean select) {
        if (!select) {
            selectedItems.clear();
        }
        selectMode = select;
        // Every row is rebound so the tick images appear or disappear.
        notifyItemRangeChanged(0, billTypes.size());
    }

    public boolean isMultiSelectActive() {
        return multiSelectEnabled && selectMode;
    }

    /**
     * Resets selectMode without rebinding rows or clearing selectedItems.
     */
    public void setMultiSelectEnabled(boolean multiSelectEnabled) {
        this.multiSelectEnabled = multiSelectEnabled;
        selectMode = false;
    }

    public void setSelectedIndex(int selectedIndex) {
        // The old highlighted row is redrawn before the index moves so its tint goes away; an
        // out-of-range value such as -1 is stored without a redraw, leaving no row highlighted.
        if (this.selectedPosition >= 0 && this.selectedPosition < billTypes.size()) {
            notifyItemChanged(this.selectedPosition);
        }
        this.selectedPosition = selectedIndex;
        if (selectedPosition >= 0 && selectedPosition < billTypes.size())
            notifyItemChanged(selectedPosition);
    }

    public void selectBillType(UserBillType billType) {
        // If no bill id matches, the loop ends with index equal to the list size, so the selection
        // is out of range and getSelectedType returns null.
        int index = 0;
        for (UserBillType type : billTypes) {
            if (type.getBillId().equals(billType.getBillId())) {
                break;
            }
            ++index;
        }

        setSelectedIndex(index);
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        if (selectedPosition >= 0 && selectedPosition < billTypes.size())
            notifyItemChanged(selectedPosition);
    }

    public void setHideSelection(boolean hide) {
        hideSelection = hide;
        if (selectedPosition >= 0 && selectedPosition < billTypes.size())
            notifyItemChanged(selectedPosition);
    }

    /**
     * Returns the adapter's own set, so the caller's changes show up as ticks on the next rebind.
     */
    public Set<UserBillType> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public BillTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_add_user_bill, parent, false);
        final BillTypeViewHolder holder = new BillTypeViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode) {
                    UserBillType billType = billTypes.get(holder.getAdapterPosition());
                    // remove returns false when the item was not ticked, so this toggles
                    // membership.
                    if (!selectedItems.remove(billType)) {
                        selectedItems.add(billType);
                    }
                    notifyItemChanged(holder.getAdapterPosition());
                }
                if (itemClickListener != null) {
                    // The parent passed is null; in select mode the tick has already been toggled
                    // when the listener runs.
                    itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                }
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the press so the normal click does not also fire; the
                // pressed item becomes the only tick.
                if (multiSelectEnabled && !selectMode) {
                    setSelectMode(true);
                    selectedItems.clear();
                    selectedItems.add(billTypes.get(holder.getAdapterPosition()));
                    JZApp.getSettings().post(new ChargeTypeSelectedEvent());
                    return true;
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BillTypeViewHolder holder, int position) {
        UserBillType billType = billTypes.get(position);
        holder.nameView.setText(billType.getName());
        if (selectMode) {
            Drawable unselectedDrawable = SkinManager.getInstance().getResourceManager().getDrawable("skin_pick_nor");
            Drawable selectedDrawable = SkinManager.getInstance().getResourceManager().getDrawable("skin_pick_sel");
            // Skin drawables come first, and the bundled resources are the fallback when the skin
            // has none.
            if (unselectedDrawable == null) {
                unselectedDrawable = ContextCompat.getDrawable(context, R.drawable.skin_pick_nor);
            }
            if (selectedDrawable == null) {
                selectedDrawable = ContextCompat.getDrawable(context, R.drawable.skin_pick_sel);
            }
            holder.selectView.setVisibility(View.VISIBLE);
            if (selectedItems.contains(billType)) {
                holder.selectView.setImageDrawable(selectedDrawable);
            } else {
                holder.selectView.setImageDrawable(unselectedDrawable);
            }
        } else {
            holder.selectView.setVisibility(View.GONE);
        }

        int iconColor;
        // A color string such as "#FF8800" is parsed into an ARGB int; an empty one falls back to
        // defaultColor.
        if (TextUtils.isEmpty(billType.getColor())) {
            iconColor = defaultColor;
        } else {
            iconColor = Color.parseColor(billType.getColor());
        }
        JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder()
                .setImageName(billType.getIcon());

        //非多选模式，而且是选中项，需要设置变色
        if (!selectMode && selectedPosition == position) {
            // With hideSelection on, the highlight uses selectedColor instead of the item's own
            // color.
            builder.setSelectedColor(hideSelection ? selectedColor : iconColor);
        } else if (hideSelection) {
            builder.setImageColor(defaultColor);
        } else if (!TextUtils.isEmpty(billType.getColor())) {
            builder.setImageColor(iconColor);
        }
        // A recycled view still holds the previous row's image state, so it is reset before the
        // new one is applied.
        holder.iconView.resetState();
        holder.iconView.setImageState(builder);
        // hideSelection hides every name label, not only the selected one.
        holder.nameView.setVisibility(hideSelection ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return billTypes.size();
    }

    static class BillTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView selectView;
        TextView nameView;
        JZImageView iconView;

        public BillTypeViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.type_name);
            iconView = (JZImageView) itemView.findViewById(R.id.type_image);
            selectView = (ImageView) itemView.findViewById(R.id.type_sel);
        }
    }
}
