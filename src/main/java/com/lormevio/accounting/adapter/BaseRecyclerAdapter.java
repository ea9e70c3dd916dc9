/*
 * Gives RecyclerView adapters a shared item list, a context for subclasses to set, item-click and
 * data-load listener hooks, and paging state. Subclasses bind rows themselves and may override the
 * loading and footer hooks, which do nothing here.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.data.PageInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T,VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter{


    /**
     * Exposed by getItems as the live list, so outside changes need a notify call.
     */
    protected List<T> items = new ArrayList<>();

    protected Context context;

    /**
     * Clears first, so a null or empty list leaves the adapter empty and still calls
     * notifyDataSetChanged.
     */
    public void replaceItems(List list){
        items.clear();
        addItems(list);
        if(list == null || list.isEmpty()){
            notifyDataSetChanged();
        }
    }

    /**
     * A null or empty list is ignored without notification. That is why replaceItems notifies on
     * its own in that case.
     */
    public void addItems(List list){
        if(list != null && !list.isEmpty()){
            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<T> getItems(){
        return  items;
    }

    protected OnItemClickListener<T> onItemClickListener;

    protected DataLoadListener dataLoadListener;

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public void setDataLoadListener(DataLoadListener listener) {
        this.dataLoadListener = listener;
    }

    /**
     * Tells the click listener about the row at position, if both exist.
     */
    protected void dispatchItemClick(int position) {
        // The bounds check drops clicks for positions outside the current list, such as a row that
        // was just removed.
        if (onItemClickListener != null && position >= 0 && position < items.size()) {
            onItemClickListener.onItemClick(items.get(position), position);
        }
    }

    private PageInfo pageInfo;

    /**
     * 分页信息，PagingRecyclerView 加载下一页时读取并增加页码
     */
    public PageInfo getPageInfo() {
        // Created lazily, so every caller shares the same PageInfo until the adapter is discarded.
        if (pageInfo == null) {
            pageInfo = new PageInfo();
        }
        return pageInfo;
    }

    /**
     * Always false here. Subclasses that load pages report their own state.
     */
    public boolean isLoading() {
        return false;
    }

    /**
     * 数据行之后的页脚行数
     */
    public int getFooterCount() {
        return 0;
    }

    /**
     * Does nothing here. It is a hook for subclasses that fetch more pages.
     */
    public void startLoadMore() {
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    public interface DataLoadListener {
        void onDataLoaded(List items);
    }

}
