/*
 * Base for RecyclerView adapters that keeps the Context and an internal list of items, and
 * supplies the item count. Subclasses create and bind the rows; setData replaces the whole list,
 * and addData appends with a ranged insert notification.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView 适配器基类：持有 Context 和数据列表，子类负责创建和绑定行
 */
public abstract class BaseRecyclerAdapter2<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<T> data = new ArrayList<>();

    public BaseRecyclerAdapter2(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the internal list itself, so changes made through it are not announced to the
     * RecyclerView.
     */
    public List<T> getData() {
        return data;
    }

    /**
     * 替换全部数据，null 时清空
     */
    public void setData(List<T> list) {
        data.clear();
        if (list != null) {
            data.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored; otherwise, for example, 5 items added after 10 are announced
     * as an insertion at positions 10 to 14.
     */
    public void addData(List<T> list) {
        if (list != null && !list.isEmpty()) {
            int start = data.size();
            data.addAll(list);
            notifyItemRangeInserted(start, list.size());
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
