/*
 * Holds an adapter's rows in its own LinkedList and gives subclasses the context and inflater used
 * to build views. Subclasses implement only getView and read rows through getItems, which returns
 * the live list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    private List<T> items = new LinkedList<>();

    private Context context;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    /**
     * When clearAndAppend is false the rows are replaced, and when true they are appended. A null
     * list changes nothing and sends no notification.
     */
    public void setItems(List<T> items, boolean clearAndAppend) {
        if (items != null) {
            if (!clearAndAppend) {
                this.items.clear();
            }
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // LinkedList.get walks the list, so each lookup costs time linear in the position.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable when rows are inserted or removed.
        return position;
    }

    public LayoutInflater getInflater() {
        return LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    public List<T> getItems() {
        return items;
    }
}
