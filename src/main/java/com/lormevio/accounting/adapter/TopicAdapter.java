/*
 * Lists followed topics through PagingAdapter's paging. When a load leaves the list empty, the
 * footer is replaced by a single "暂无话题" row. setData sets that flag after the superclass stores
 * the items, then reports the items to dataLoadListener. disableEmptyView turns the row off for
 * pages that show their own empty state. updatePage passes a page result to both the adapter and
 * its page info.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.PageData;
import com.lormevio.accounting.data.Topic;
import com.lormevio.accounting.ui.recyclerview.PagingAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 话题列表（我关注的话题），分页加载；没有话题时默认显示一行"暂无话题"
 */
public class TopicAdapter extends PagingAdapter<Topic> {

    /**
     * On by default; only disableEmptyView turns it off.
     */
    private boolean emptyViewEnabled = true;
    /**
     * Recomputed on every setData from the items then held.
     */
    private boolean showEmpty;

    public TopicAdapter(Context context) {
        super(context);
        init();
    }

    /**
     * 不显示列表自带的空视图，由页面自己处理
     */
    public void disableEmptyView() {
        // showEmpty is cleared as well, so an empty row already shown disappears on this redraw.
        emptyViewEnabled = false;
        showEmpty = false;
        notifyDataSetChanged();
    }

    public void updatePage(PageData<Topic> pageData) {
        setPageData(pageData);
        getPageInfo().update(pageData);
    }

    @Override
    public void setData(List<Topic> list, boolean append) {
        super.setData(list, append);
        // Example: an empty result with the empty view enabled sets showEmpty, so getFooterCount
        // returns 1 and the load status text becomes "暂无话题". A later non-empty result clears the
        // flag again.
        showEmpty = emptyViewEnabled && getItems().isEmpty();
        if (showEmpty) {
            setLoadStatus(STATUS_NORMAL, "暂无话题");
        }
        // The listener receives getItems() after the superclass update, not just the list passed
        // in.
        if (dataLoadListener != null) {
            dataLoadListener.onDataLoaded(getItems());
        }
    }

    public void setLoadError(int status, String message) {
        setLoadStatus(status, message);
    }

    @Override
    public int getFooterCount() {
        // The single empty row takes the place of the superclass footer count only while showEmpty
        // is set.
        return showEmpty ? 1 : super.getFooterCount();
    }

    @Override
    public int getLayoutId(int viewType) {
        return R.layout.item_topic;
    }

    @Override
    public void onBind(RecyclerViewHolder holder, Topic topic, int position) {
        holder.setText(R.id.topic_title, topic.getTitle());
        holder.setText(R.id.topic_content, topic.getContent());
        // For example, 12 followers and 3 comments show "12 关注 · 3 评论".
        holder.setText(R.id.topic_counts, topic.getAttentionCount() + " 关注 · " + topic.getCommentCount() + " 评论");
        ImageView image = holder.getView(R.id.topic_image);
        // Visibility is set in both branches so a recycled holder does not keep another topic's
        // image state.
        if (TextUtils.isEmpty(topic.getImageUrl())) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(topic.getImageUrl()).into(image);
        }
    }
}
