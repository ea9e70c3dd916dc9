/*
 * A ViewHolder that caches child lookups by id in a SparseArray, so each id found is searched in
 * the item view only once. setText and setVisibility quietly skip ids the layout does not have.
 */
package com.lormevio.accounting.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * 通用 ViewHolder，按 id 缓存查找过的子控件
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public RecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A missing id is not cached, so it is searched again on every call and returns null. The cast
     * is unchecked, so asking for the wrong view type fails with ClassCastException where the
     * result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            if (view != null) {
                views.put(id, view);
            }
        }
        return (T) view;
    }

    public void setText(int id, CharSequence text) {
        // The result is assigned to a TextView, so an id that names some other kind of view throws
        // here.
        TextView textView = getView(id);
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setVisibility(int id, int visibility) {
        View view = getView(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
