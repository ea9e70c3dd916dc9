/*
 * Attaches a footer to a ListView that asks a listener for more rows, either when scrolling nears
 * the end or when the footer is tapped. The hasMore and loading flags gate the scroll trigger. The
 * caller reports each finished load through setHasMore, which clears loading and shows or hides
 * the footer's content.
 */
package com.lormevio.accounting.util;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.lormevio.accounting.R;

public class LoadMoreFooter {

    public interface LoadMoreListener {
        boolean onLoadMore();
    }

    private FrameLayout footerView;
    private LoadMoreListener loadMoreListener;
    boolean hasMore = false;
    boolean loading = false;

    public LoadMoreFooter(@NonNull ListView listView, @NonNull LoadMoreListener listener) {
        super();

        footerView = new FrameLayout(listView.getContext());
        loadMoreListener = listener;
        listView.addFooterView(footerView);
        // This replaces any scroll listener already set on the list.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (hasMore && !loading) {
                    // Fires when the last visible position reaches the final two items. With 20
                    // items, first 12 and 7 visible gives 19 > 18 and triggers, while first 10
                    // gives 17 and does not. Because the listener's result is stored, a true
                    // return suppresses further calls until setHasMore.
                    if ((firstVisibleItem + visibleItemCount) > (totalItemCount - 2)) {
                        loading = loadMoreListener.onLoadMore();
                    }
                }
            }
        });

        View footer = LayoutInflater.from(listView.getContext()).inflate(R.layout.load_more_footer, footerView, false);
        footerView.addView(footer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps ignore hasMore and loading and discard the listener's result.
                loadMoreListener.onLoadMore();
            }
        });
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        loading = false;
        footerView.getChildAt(0).setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }
}
