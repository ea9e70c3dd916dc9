/*
 * RecyclerView that asks for the next page of data when scrolling stops near the end of the list.
 * setAdapter accepts only a BaseRecyclerAdapter, whose page info, loading flag and footer count
 * steer a check made by a scroll listener registered at construction. When the check passes, the
 * listener starts the adapter's load, advances the page number and hands it to the
 * LoadMoreListener.
 */
package com.lormevio.accounting.ui.recyclerview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.lormevio.accounting.adapter.BaseRecyclerAdapter;
import com.lormevio.accounting.data.PageInfo;

public class PagingRecyclerView extends RecyclerView {

    private boolean loadMoreEnabled = true;
    private LoadMoreListener loadMoreListener;
    /**
     * When false, reaching the end while idle triggers nothing.
     */
    private boolean autoLoadMore = true;

    public PagingRecyclerView(Context context) {
        this(context, null);
    }

    public PagingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerScrollListener();
    }


    private void registerScrollListener() {
        addOnScrollListener(new PagingScrollListener());
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        checkAdapterType();
    }

    private void checkAdapterType() {
        Adapter adapter = getAdapter();
        // Any other adapter, null included, throws right after it has been set on the view.
        if (!(adapter instanceof BaseRecyclerAdapter)) {
            throw new IllegalStateException("adapter must be instance of PagingRecyclerAdapter");
        }
    }

    public void setAutoLoadMore(boolean autoLoadMore) {
        this.autoLoadMore = autoLoadMore;
    }

    public void setOnLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    private class PagingScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Every scroll state change throws unless the layout manager is a LinearLayoutManager,
            // since the end check uses its visible positions.
            if (!(layoutManager instanceof LinearLayoutManager)) {
                throw new RuntimeException("only support LinearLayoutManager");
            }

            LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
            switch (newState) {
                case SCROLL_STATE_IDLE:
                    BaseRecyclerAdapter adapter = (BaseRecyclerAdapter) getAdapter();
                    if (loadMoreEnabled) {
                        // Loading is skipped while the adapter reports the last page or a load
                        // already in progress.
                        if (autoLoadMore && !(adapter.getPageInfo().isLastPage() || adapter.isLoading())) {
                            int childCount = lm.getChildCount();
                            int lastItemIndex = lm.getItemCount() - adapter.getFooterCount();
                            int lastVisibleItemPosition = lm.findLastVisibleItemPosition();
                            // The end counts as reached when the last visible position is at least
                            // the item count minus twice the footer count; with 21 items and one
                            // footer, that is position 19 or later.
                            if (childCount > 0 && lastVisibleItemPosition >= lastItemIndex - adapter.getFooterCount()) {
                                // Without a listener nothing is started and the page number stays
                                // unchanged.
                                if (loadMoreListener != null) {
                                    adapter.startLoadMore();
                                    PageInfo pageInfo = adapter.getPageInfo();
                                    // The page is advanced before the callback, so onLoadMore
                                    // receives the incremented number, for example 2 after page 1.
                                    pageInfo.setPage(pageInfo.getPage() + 1);
                                    loadMoreListener.onLoadMore(pageInfo.getPage());
                                }
                            }
                        }
                    }

                    break;
            }
        }
    }

    public interface LoadMoreListener {
        void onLoadMore(int page);
    }
}
