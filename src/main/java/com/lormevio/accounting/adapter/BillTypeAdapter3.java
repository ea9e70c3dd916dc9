/*
 * Shows grouped bill types as one flat list. Each map entry, in insertion order, gives a header
 * row when headers are on, followed by one row per type. No position table is kept; every lookup
 * walks the map again. With group A of 3 and group B of 2, the rows are: A header at 0, A items at
 * 1 to 3, B header at 4, B items at 5 and 6. The selection is one flat position, drawn as a stroke
 * around that icon, and a tap posts a BillTypeEvent on the JZApp.getSettings() bus before
 * selecting the type. On a GridLayoutManager, headers span a full row.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.event.BillTypeEvent;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Utility2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillTypeAdapter3 extends RecyclerView.Adapter<BillTypeAdapter3.TitleViewHolder> {

	private static final int TYPE_TITLE = 0;
	private static final int TYPE_BILL = 1;
	private Map<String, List<UserBillType>> groupedTypes = new LinkedHashMap<>();
	/**
	 * Stored for getSelectedGroup only; nothing in this adapter reads it.
	 */
	private int selectedGroup;
	/**
	 * A flat row index with headers included, or RecyclerView.NO_POSITION.
	 */
	private int selectedPosition;
	private boolean showGroupHeaders = true;

	private RecyclerView recyclerView;
	private Context context;

	public BillTypeAdapter3(RecyclerView recyclerView) {
		super();
		context = recyclerView.getContext();
		this.recyclerView = recyclerView;
	}

	/**
	 * A null map is ignored. Otherwise the entries are copied into the adapter's own map, but the
	 * lists inside stay shared with the caller.
	 */
	public void setGroupedTypes(Map<String, List<UserBillType>> groupedTypes, int selectedGroup) {
		if (groupedTypes != null) {
			this.selectedGroup = selectedGroup;
			this.groupedTypes.clear();
			this.groupedTypes.putAll(groupedTypes);
			notifyDataSetChanged();
		}
	}

	public int getSelectedGroup() {
		return selectedGroup;
	}

	/**
	 * Returns the flat position of the first type whose icon equals the given one, or NO_POSITION
	 * for an empty or unknown icon; e.g. with headers on, the first type of group B above is 5.
	 */
	public int selectByIcon(String icon) {
		int oldPos = selectedPosition;
		try {
			if (TextUtils.isEmpty(icon)) {
				return (selectedPosition = RecyclerView.NO_POSITION);
			}

			int i = 0;
			Iterator<Map.Entry<String, List<UserBillType>>> iterator = groupedTypes.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<UserBillType>> entry = iterator.next();
				if (showGroupHeaders) {
					i++;
				}
				for (UserBillType type : entry.getValue()) {
					if (icon.equals(type.getIcon())) {
						return (selectedPosition = i);
					}
					i++;
				}
			}
			return (selectedPosition = RecyclerView.NO_POSITION);
		} finally {
			// The finally block runs after the return value has been stored in selectedPosition,
			// so both the old and the new row are redrawn whichever return was taken.
			if (oldPos >= 0 && oldPos < getItemCount()) {
				notifyItemChanged(oldPos);
			}
			if (selectedPosition >= 0) {
				notifyItemChanged(selectedPosition);
			}
		}
	}

	// returns the header position of the group holding the given position
	public int findGroupOf(int position) {
		// E.g. 4 for 5 and 0 for 2 in the layout above. With headers off there are no headers, and
		// the position comes back as is.
		if (showGroupHeaders) {
			int index = 0;
			Iterator<Map.Entry<String, List<UserBillType>>> it = groupedTypes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<UserBillType>> entry = it.next();
				if (index + 1 + entry.getValue().size() > position) {// 找到子项了
					return index;
				}
				index += entry.getValue().size() + 1;
			}
		}
		return position;
	}

	public UserBillType resetSelection() {
		int oldPos = selectedPosition;
		// Selects the first row after the first header (1), or the first row (0) with headers off.
		// The returned type is null when that row holds no type, e.g. for an empty map.
		selectedPosition = (showGroupHeaders ? 1 : 0);
		if (oldPos >= 0 && oldPos < getItemCount()) {
			notifyItemChanged(oldPos);
		}
		if (selectedPosition >= 0) {
			notifyItemChanged(selectedPosition);
		}
		return getBillTypeAt(selectedPosition);
	}

	public String getSelectedIcon() {
		if (selectedPosition >= 0 && selectedPosition < getItemCount()) {
			UserBillType type = getBillTypeAt(selectedPosition);
			return type != null ? type.getIcon() : null;
		} else {
			return null;
		}
	}

	/**
	 * Returns a key only when pos is exactly a header row, e.g. "B" for 4; an item row, or headers
	 * off, gives null.
	 */
	public String getGroupName(int pos) {
		if (showGroupHeaders) {
			int index = 0;
			Iterator<Map.Entry<String, List<UserBillType>>> iterator = groupedTypes.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<UserBillType>> entry = iterator.next();
				if (index == pos) {
					return entry.getKey();
				}
				index += entry.getValue().size() + 1;
				if (index > pos) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Adds each group's rows to index until index passes position; the type is then at size -
	 * (index - position) in that group. E.g. for 5: after A index is 4, after B it is 7, and 2 -
	 * (7 - 5) gives item 0 of B. Header rows give null, whether they are met as the end of one
	 * group's range or the start of the next.
	 */
	public UserBillType getBillTypeAt(int position) {
		int index = 0;
		Iterator<Map.Entry<String, List<UserBillType>>> iterator = groupedTypes.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<UserBillType>> entry = iterator.next();
			index += (showGroupHeaders ? 1 : 0) + entry.getValue().size();
			if (index > position || (showGroupHeaders && index == position)) {
				if (!showGroupHeaders || (index != position && position > index - entry.getValue().size() - 1)) {
					return entry.getValue().get(entry.getValue().size() - (index - position));
				} else {
					return null;
				}
			}
		}
		return null;
	}

	public void setShowGroupHeaders(boolean showGroupHeaders) {
		this.showGroupHeaders = showGroupHeaders;
		// Headers change the span sizes, so the lookup is rebuilt. configureSpanSize also
		// refreshes all rows, but only on a GridLayoutManager.
		configureSpanSize(recyclerView);
	}

	public boolean isShowGroupHeaders() {
		return showGroupHeaders;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		configureSpanSize(recyclerView);
	}

	/**
	 * A header gets all spanCount cells of its row; a type gets one cell.
	 */
	private void configureSpanSize(RecyclerView recyclerView) {
		if (recyclerView.getLayoutManager() == null)
			return;
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					int type = getItemViewType(position);
					return type == TYPE_TITLE ? layoutManager.getSpanCount() : 1;
				}
			});
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// With headers off, every row is a type. With headers on, index steps to each next header
		// position (4, then 7 above); a position equal to it is a header, a smaller one is a type,
		// and a walk that ends with neither throws.
		if (!showGroupHeaders)
			return TYPE_BILL;

		if (position == 0) {
			return TYPE_TITLE;
		}

		int index = 0;
		Iterator<Map.Entry<String, List<UserBillType>>> iterator = groupedTypes.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<UserBillType>> entry = iterator.next();
			index += entry.getValue().size() + 1;
			if (index == position) {
				return TYPE_TITLE;
			} else if (index > position) {
				return TYPE_BILL;
			}
		}

		throw new IllegalArgumentException(String.format(Locale.getDefault(), "position can't be big than getItemCount()! pos=%d, count=%d", position, getItemCount()));
	}

	@Override
	public TitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		TitleViewHolder holder = null;
		// Only the type and header view types exist, so holder stays null for any other viewType.
		if (viewType == TYPE_BILL) {
			View view = LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_bills, parent, false);
			final BillViewHolder billHolder = new BillViewHolder(view);
			holder = billHolder;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition returns NO_POSITION while the adapter is changing, and
					// such taps are dropped.
					int pos = billHolder.getAdapterPosition();
					if (pos >= 0) {
						UserBillType item = getBillTypeAt(pos);
						JZApp.getSettings().post(new BillTypeEvent(item));
						selectByIcon(item.getIcon());
					}
				}
			});
		} else if (viewType == TYPE_TITLE) {
			holder = new TitleViewHolder(LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_title, parent, false));
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(TitleViewHolder holder, int position) {
		int viewType = getItemViewType(position);
		if (viewType == TYPE_TITLE) {
			// the title layout's root view is the TextView itself
			TextView itemView = (TextView) holder.itemView;
			String name = getGroupName(position);
			// Header text is the group name inside 【】 brackets.
			itemView.setText(String.format(Locale.getDefault(), "【%s】", name));
		} else {
			final UserBillType item = getBillTypeAt(position);
			BillViewHolder billHolder = (BillViewHolder) holder;
			if (item != null) {
				billHolder.nameView.setText(item.getName());
				billHolder.iconView.setImageName(item.getIcon(), item.getColor());
				// Holders are recycled, so the stroke is cleared on every unselected row, not only
				// set on the selected one.
				if (position == selectedPosition) {
					billHolder.iconView.setStroke(Utility2.parseColorSafe(item.getColor()));
				} else {
					billHolder.iconView.clearStroke();
				}
			}
		}
	}

	@Override
	public int getItemCount() {
		// One row per type, plus one header per group when headers are on: 5 + 2 = 7 in the
		// example.
		int count = 0;
		Iterator<Map.Entry<String, List<UserBillType>>> iterator = groupedTypes.entrySet().iterator();
		while (iterator.hasNext()) {
			count += iterator.next().getValue().size();
		}
		if (showGroupHeaders)
			return (count + groupedTypes.size());
		else
			return count;
	}

	/**
	 * Extends TitleViewHolder so both row kinds fit the adapter's single holder type.
	 */
	static class BillViewHolder extends TitleViewHolder {

		JZImageView iconView;
		TextView nameView;

		BillViewHolder(View itemView) {
			super(itemView);
			iconView = (JZImageView) itemView.findViewById(R.id.category_img);
			nameView = (TextView) itemView.findViewById(R.id.category_name);
		}
	}

	static class TitleViewHolder extends RecyclerView.ViewHolder {
		TitleViewHolder(View itemView) {
			super(itemView);
		}
	}
}
