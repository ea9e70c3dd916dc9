/*
 * Backs a paged RecyclerView list in which the data rows are followed by one footer row whose text
 * reflects the load state. Callers reset with init, mark a request with startLoadMore, then hand
 * the page to setData or report a failure through setLoadStatus. setData decides whether this was
 * the last page from the page size kept in the shared PageInfo. The footer exists only while there
 * is at least one data row, so an empty list shows nothing.
 */
package com.lormevio.accounting.ui.recyclerview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.adapter.RecyclerViewHolder;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.PageInfo;

import java.util.List;

/**
 * 分页列表的适配器：数据行之后有一行页脚（加载中 / 加载失败 / 没有更多了），
 * 配合 PagingRecyclerView 在滚到底时加载下一页。子类给出行布局和绑定。
 */
public abstract class PagingAdapter<T> extends BaseRecyclerAdapter<T, RecyclerViewHolder> {

    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_FAILED = -1;

    /**
     * Chosen so it cannot clash with the data row type, which is always 0.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final PageInfo pageInfo = new PageInfo();
    private PageData<T> pageData;
    /**
     * loadStatus and loadMessage feed footerText, and isLoading reads loadStatus to tell whether a
     * request is in flight.
     */
    private int loadStatus = STATUS_NORMAL;
    private String loadMessage;

    public PagingAdapter(Context context) {
        this.context = context;
    }

    /**
     * 回到第一页的初始状态。
     */
    public void init() {
        items.clear();
        pageInfo.setPage(1);
        pageInfo.setLastPage(false);
        pageData = new PageData<T>();
        loadStatus = STATUS_NORMAL;
        loadMessage = null;
        notifyDataSetChanged();
    }

    public abstract int getLayoutId(int viewType);

    public abstract void onBind(RecyclerViewHolder holder, T item, int position);

    /**
     * 局部刷新（notifyItemChanged 带 payload）时调用，默认整行重新绑定。
     */
    public void onBindPayload(RecyclerViewHolder holder, T item, int position) {
        onBind(holder, item, position);
    }

    public PageData<T> getPageData() {
        return pageData;
    }

    public void setPageData(PageData<T> pageData) {
        this.pageData = pageData;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public boolean isLoading() {
        return loadStatus == STATUS_LOADING;
    }

    public void startLoadMore() {
        setLoadStatus(STATUS_LOADING, null);
    }

    /**
     * @param append true 时接在后面，false 时替换
     */
    public void setData(List<T> list, boolean append) {
        if (!append) {
            items.clear();
        }
        if (list != null) {
            items.addAll(list);
        }
        // A short page marks the end: if the page size is 20, a list of 15 sets last page, a list
        // of 20 does not, and null always does.
        pageInfo.setLastPage(list == null || list.size() < pageInfo.getPageSize());
        loadStatus = STATUS_NORMAL;
        loadMessage = null;
        // Full refresh because rows and the footer may have appeared, vanished or moved.
        notifyDataSetChanged();
    }

    /**
     * @param status  STATUS_NORMAL / STATUS_LOADING / STATUS_FAILED
     * @param message 页脚显示的文字，null 时用默认文字
     */
    public void setLoadStatus(int status, String message) {
        loadStatus = status;
        loadMessage = message;
        // Without data rows there is no footer and nothing to redraw; otherwise the footer sits at
        // index items.size().
        if (getFooterCount() > 0) {
            notifyItemChanged(items.size());
        }
    }

    public int getFooterCount() {
        return items.isEmpty() ? 0 : 1;
    }

    private String footerText() {
        // A caller's message overrides every state; after that come loading, then failed, then the
        // last-page or more-to-load text.
        if (loadMessage != null) {
            return loadMessage;
        }
        if (loadStatus == STATUS_LOADING) {
            return "加载中...";
        }
        if (loadStatus == STATUS_FAILED) {
            return "加载失败";
        }
        return pageInfo.isLastPage() ? "没有更多了" : "上拉加载更多";
    }

    @Override
    public int getItemCount() {
        return items.size() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Every data row reports type 0, so getLayoutId is always called with 0.
        return position >= items.size() ? TYPE_FOOTER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            footer.setGravity(Gravity.CENTER);
            footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            footer.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.skin_color_text_third));
            // 44dp in pixels, truncated to int: at density 2.75 this gives 121.
            int height = (int) (44 * parent.getResources().getDisplayMetrics().density);
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            return new RecyclerViewHolder(footer);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null payload list means a full bind through onBind.
        bind(holder, position, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bind(holder, position, payloads);
    }

    private void bind(RecyclerView.ViewHolder holder, final int position, List payloads) {
        // Positions at or past the data size can only be the footer, whose holder wraps the bare
        // TextView built in onCreateViewHolder.
        if (position >= items.size()) {
            ((TextView) holder.itemView).setText(footerText());
            return;
        }
        RecyclerViewHolder viewHolder = (RecyclerViewHolder) holder;
        T item = items.get(position);
        // A non-empty payload list means a partial update; an empty list falls back to a full
        // bind.
        if (payloads != null && !payloads.isEmpty()) {
            onBindPayload(viewHolder, item, position);
        } else {
            onBind(viewHolder, item, position);
        }
        // The listener is replaced on every bind and reports the position it was bound with.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchItemClick(position);
            }
        });
    }
}
