/*
 * Keeps a list of items for a RecyclerView and wires in an ItemTouchHelper. The helper's
 * SimpleItemTouchHelperCallback is given this adapter, so drag moves and swipe dismissals edit the
 * list and notify the view. The helper is attached straight away by the RecyclerView constructor,
 * or on the first onAttachedToRecyclerView when the adapter is built from a Context. The
 * recyclerView field records whether that has happened. Row holders derive from DragItemHolder,
 * which rebinds its row when a touch gesture ends.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.helper.ItemTouchHelperAdapter;
import android.support.v7.helper.ItemTouchHelperViewHolder;
import android.support.v7.helper.SimpleItemTouchHelperCallback;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * 具有拖动或侧滑删除功能的Adapter
 */
public abstract class BaseDragAdapter<T, VH extends BaseDragAdapter.DragItemHolder> extends
        RecyclerView.Adapter<VH> implements ItemTouchHelperAdapter {
    /**
     * Subclasses read and bind from this list directly; every change goes through the methods
     * below so notifications match the list.
     */
    protected final List<T> items = new LinkedList<>();
    protected RecyclerView recyclerView;
    private SimpleItemTouchHelperCallback touchCallback;
    private ItemTouchHelper touchHelper;
    private Context context;

    public BaseDragAdapter(RecyclerView recyclerView) {
        this.context = recyclerView.getContext();
        touchCallback = new SimpleItemTouchHelperCallback(this);
        touchHelper = new ItemTouchHelper(touchCallback);
        // Attaching here sets recyclerView as well, so onAttachedToRecyclerView later skips a
        // second attach.
        touchHelper.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * 没有现成的 RecyclerView 时使用：拖动辅助在适配器挂到 RecyclerView 时再挂上
     */
    public BaseDragAdapter(Context context) {
        this.context = context;
        touchCallback = new SimpleItemTouchHelperCallback(this);
        touchHelper = new ItemTouchHelper(touchCallback);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only the first attachment wires the helper. An adapter built with a RecyclerView already
        // has the field set, so this branch is skipped for it.
        if (this.recyclerView == null) {
            this.recyclerView = recyclerView;
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

    /**
     * With append true, the new items go after the old ones and only that range is announced: 5
     * items plus 3 new notifies an insertion of 3 at position 5. Otherwise the list is replaced
     * and fully redrawn. A null list with append false leaves the adapter empty.
     */
    public void setItems(List<T> newItems, boolean append) {
        // The size is read before any clear, so the insertion start is the old end of the list.
        int oldSize = items.size();
        if (!append) {
            items.clear();
        }
        if (newItems != null) {
            items.addAll(newItems);
            if (append) {
                notifyItemRangeInserted(oldSize, newItems.size());
            } else {
                notifyDataSetChanged();
            }
        } else {
            notifyDataSetChanged();

        }
    }

    public Context getContext() {
        return context;
    }

    public ItemTouchHelper getTouchHelper() {
        return touchHelper;
    }

    public List<T> getItems() {
        return items;
    }

    public SimpleItemTouchHelperCallback getTouchCallback() {
        return touchCallback;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Both positions are clamped to 0..size-1, so a move reported past either end lands on the
        // nearest valid slot: with 4 items, a move from 2 to 7 becomes 2 to 3.
        int max = items.size() - 1;
        fromPosition = Math.max(0, Math.min(max, fromPosition));
        toPosition = Math.max(0, Math.min(max, toPosition));
        // Removing and then inserting at the target shifts the rows in between by one, which
        // matches the single notifyItemMoved.
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    public static class DragItemHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder {
        protected BaseDragAdapter adapter;

        public DragItemHolder(BaseDragAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
            // A negative position means the holder no longer maps to a row, as after a dismissal,
            // so no rebind is requested then.
            if (getAdapterPosition() >= 0) {
                adapter.notifyItemChanged(getAdapterPosition());
            }
        }
    }

}
