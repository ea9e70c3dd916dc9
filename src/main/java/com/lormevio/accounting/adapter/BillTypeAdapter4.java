/*
 * Shows the bill types as selectable rows followed by one extra "add" row, which is always in the
 * last position. The adapter keeps a single selected index. Tapping a normal row calls select,
 * which matches by bill id and redraws the old and new rows so only one check mark shows. Tapping
 * the add row starts AddUserBillTypeActivity for a result, so the context passed in must be an
 * Activity. A caller can then append the created type with addItem and mark it with select.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.List;

public class BillTypeAdapter4 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type of the trailing add row; TYPE_NORMAL marks every bill type row.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_NORMAL = 1;

    private Context context;
    private List<UserBillType> billTypes = new ArrayList<>();
    /**
     * Index into billTypes of the checked row, or -1 for none. It starts at 0, so the first row
     * shows as selected once data arrives, until select or setSelectedPosition changes it.
     */
    private int selectedPosition;
    /**
     * Passed through unchanged to AddUserBillTypeActivity when the add row is tapped.
     */
    private int mode;

    public BillTypeAdapter4(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Replaces the whole list and redraws; a null list is ignored and leaves the current items.
     * The selected index is kept as is, so afterward it may point at a different type or past the
     * end.
     */
    public void setData(List<UserBillType> data) {
        if (data != null) {
            if (billTypes.size() > 0) {
                billTypes.clear();
            }
            billTypes.addAll(data);
            notifyDataSetChanged();
        }

    }

    public void addItem(UserBillType item) {
        if (item != null) {
            billTypes.add(item);
            // The new item takes the position the add row held, and the add row moves one further
            // down, so inserting at size - 1 keeps the rows in step.
            notifyItemInserted(billTypes.size() - 1);
        }
    }

    /**
     * Returns null when nothing is selected (-1) or when the index no longer fits the list.
     */
    public UserBillType getSelected() {
        if (selectedPosition >= 0 && selectedPosition < billTypes.size()) {
            return billTypes.get(selectedPosition);
        }
        return null;
    }

    /**
     * Compares by bill id rather than by object, so a fresh copy of a stored type still matches.
     * With no match the selection is cleared to -1 and false is returned.
     */
    public boolean select(UserBillType type) {

        boolean contain = false;

        for (int i = 0; i < billTypes.size(); i++) {
            UserBillType mType = billTypes.get(i);
            if (mType.getBillId().equals(type.getBillId())) {
                setSelectedPosition(i);
                contain = true;
                break;
            }
        }

        if (!contain) {
            setSelectedPosition(-1);
        }

        return contain;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Both the new row and the previous row are redrawn so the check mark moves; a value of -1 on
     * either side skips that notify.
     */
    public void setSelectedPosition(int selectedPosition) {
        int lastSelected = this.selectedPosition;
        this.selectedPosition = selectedPosition;
        if (this.selectedPosition >= 0) {
            notifyItemChanged(this.selectedPosition);
        }
        if (lastSelected >= 0) {
            notifyItemChanged(lastSelected);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the data, for the add row; an empty list still shows just the add row.
        return billTypes.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == getItemCount() - 1 ? TYPE_ADD : TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_NORMAL) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_charge_category_normal, parent, false);
            viewHolder = new BillTypeViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_charge_category_add, parent, false);
            viewHolder = new AddTypeViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == getItemCount() - 1) {
            AddTypeViewHolder addTypeViewHolder = (AddTypeViewHolder) holder;
            addTypeViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The books id is taken from the first bill type. With no data loaded, it is
                    // null. The value 53 is the request code the activity receives in its
                    // result.
                    String booksId = billTypes.isEmpty() ? null : billTypes.get(0).getBooksId();
                    ((Activity) context).startActivityForResult(AddUserBillTypeActivity.createIntentWithBooks(context, mode, booksId), 53);
                }
            });
        } else {
            final BillTypeViewHolder viewHolder = (BillTypeViewHolder) holder;
            // INVISIBLE rather than GONE keeps the check mark's space in the layout whether the
            // row is checked or not.
            viewHolder.checkView.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
            final UserBillType mType = billTypes.get(position);
            viewHolder.iconView.setImageState(new JZImageView.ImageStateBuilder().icon(mType.getIcon()).color(mType.getColor()));
            viewHolder.nameView.setText(mType.getName());

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is captured at bind time, and select finds its current index by
                    // bill id.
                    select(mType);
                }
            });
        }
    }

    static class BillTypeViewHolder extends RecyclerView.ViewHolder {

        JZImageView iconView;
        TextView nameView;
        ImageView checkView;

        public BillTypeViewHolder(View itemView) {
            super(itemView);
            iconView = (JZImageView) itemView.findViewById(R.id.type_icon);
            nameView = (TextView) itemView.findViewById(R.id.type_name);
            checkView = (ImageView) itemView.findViewById(R.id.type_ok);
        }
    }

    static class AddTypeViewHolder extends RecyclerView.ViewHolder {

        public AddTypeViewHolder(View itemView) {
            super(itemView);
        }
    }
}
