/*
 * Shows topic ads as a vertical list. Each row has a theme header, an image, a title and summary,
 * and comment, like and share controls. bindAds sorts the items and hands them to TopicAdapter,
 * which binds each row and fetches that topic's counts from the network on every full bind. Count
 * refreshes go through change payloads: regaining window focus and finishing a like request both
 * send payload 0, which reloads only the counts. The adapter's topicExtras map links loadCounts to
 * the share button by caching each topic's share url. Image loads are tagged with the adapter and
 * cancelled when the view is detached.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdActivityItem;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.TopicDetailActivity;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.net.data.TopicCounts;
import com.lormevio.accounting.ui.SpaceItemDecoration;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdTopicView extends RecyclerView implements AdBindable<AdActivityItem> {

    private String source;
    /**
     * Also serves as the Picasso tag for this list's image loads.
     */
    private TopicAdapter adapter;

    public AdTopicView(Context context) {
        super(context);
        initView(context);
    }

    public AdTopicView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdTopicView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        // With nested scrolling off, the list moves with its enclosing scroll container instead of
        // scrolling on its own.
        setNestedScrollingEnabled(false);
        GradientDrawable dividerDrawable = new GradientDrawable();
        dividerDrawable.setColor(ContextCompat.getColor(context, R.color.divider));
        dividerDrawable.setSize(1073741824, 1);
        // The divider is one pixel high and is passed to SpaceItemDecoration together with a 14dp
        // spacing.
        SpaceItemDecoration decoration = new SpaceItemDecoration(dividerDrawable, AppUtils.dpToPx(context, 14.0F));
        addItemDecoration(decoration);
        // The adapter starts with the "service" source; bindAds overwrites it with the caller's
        // source.
        adapter = new TopicAdapter(context, "service");
        setAdapter(adapter);
    }

    @Override
    public void bindAds(List<AdActivityItem> ads, String source) {
        this.source = source;
        adapter.source = source;
        // For an empty list the view is only hidden. setItems would ignore such a list anyway, so
        // the previous rows stay in the adapter.
        if (ads == null || ads.isEmpty()) {
            setVisibility(GONE);
        } else {
            // Sorts the caller's list in place, in ascending sortOrder. For orders 3 and 1,
            // compare(3, 1) returns 2, which is positive, so the item with order 1 comes first.
            Collections.sort(ads, new Comparator<AdActivityItem>() {
                @Override
                public int compare(AdActivityItem lhs, AdActivityItem rhs) {
                    return lhs.getSortOrder() - rhs.getSortOrder();
                }
            });
            setVisibility(VISIBLE);
            adapter.setItems(ads);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // A non-null payload sends each row through the payload bind, so every time the window
        // regains focus only the counts are fetched again.
        if (hasWindowFocus && adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                adapter.notifyItemChanged(i, 0);
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the image requests that onBindViewHolder tagged with this adapter.
        Picasso.with(getContext()).cancelTag((Object) adapter);
        super.onDetachedFromWindow();
    }

    private static class TopicViewHolder extends ViewHolder {

        AdThemeTitle themeTitle;
        ImageView image;
        TextView mainTitle, subHead;
        ImageView likeImage, commentImage, shareButton;
        TextView likeCount,  commentCount;
        LinearLayout commentLayout, likeLayout;

        private TopicViewHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            image = (ImageView) itemView.findViewById(R.id.image);
            mainTitle = (TextView) itemView.findViewById(R.id.main_title);
            subHead = (TextView) itemView.findViewById(R.id.sub_head);
            commentImage = (ImageView) itemView.findViewById(R.id.comment_image);
            commentCount = (TextView) itemView.findViewById(R.id.comment_count);
            likeImage = (ImageView) itemView.findViewById(R.id.like_image);
            likeCount = (TextView) itemView.findViewById(R.id.like_count);
            commentLayout = (LinearLayout) itemView.findViewById(R.id.comment_layout);
            likeLayout = (LinearLayout) itemView.findViewById( R.id.like_layout);
            shareButton = (ImageView) itemView.findViewById(R.id.share);
        }
    }

    private static class TopicAdapter extends Adapter<TopicViewHolder> {

        private Context context;
        private String source;
        private List<AdActivityItem> items = new ArrayList<>();
        /**
         * Maps topic id to share url. loadCounts fills it and the share button reads it. A topic
         * whose counts never loaded has no entry, so the lookup returns null.
         */
        private Map<String, String> topicExtras = new HashMap<>();

        public TopicAdapter(Context context,String source) {
            this.context = context;
            this.source = source;
        }

        /**
         * Null or empty input is ignored and the current rows are kept. Otherwise the items are
         * copied into this list and the whole list is redrawn.
         */
        public void setItems(List<AdActivityItem> items) {
            if (items != null && !items.isEmpty()) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        public List<AdActivityItem> getItems() {
            return items;
        }

        @NonNull
        @Override
        public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ad_topic_view, parent, false);
            final TopicViewHolder holder = new TopicViewHolder(itemView);
            // Listeners are attached once per holder. Each one reads the position at click time,
            // because the holder may since have been rebound. getAdapterPosition can return -1
            // while an update is pending, hence the range checks.
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position < items.size()) {
                        AdActivityItem item = items.get(position);
                        String jumpAddress = item.getUrl();
                        if (TextUtils.isEmpty(jumpAddress)) {
                            return;
                        }
                        // An address starting with "jz" opens through AppUtils.getUriIntent. Any
                        // other address goes to AdClicker.onAdClick along with the topic title and
                        // image.
                        if (jumpAddress.startsWith("jz")) {
                            Intent intent = AppUtils.getUriIntent(context, Uri.parse(jumpAddress));
                            context.startActivity(intent);
                        } else {
                            AdClicker.onAdClick(context, item, item.getTopicTitle(), item.getTopicImage());
                        }
                    }
                }
            });
            holder.likeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user who is not registered is sent to the login screen, and no like
                    // request is made.
                    if (!JZApp.getCurrentUser().isUserRegistered()) {
                        context.startActivity(LoginsActivity.getStartIntent(context, false));
                    } else {
                        int position = holder.getAdapterPosition();
                        if (position < 0 || position >= items.size()) {
                            return;
                        }
                        String topicId = items.get(position).getTopicId();
                        // Stays unclickable until toggleLike gets a reply, so this row has at most
                        // one like request in flight.
                        holder.likeLayout.setClickable(false);
                        toggleLike(topicId, holder, position);
                    }
                }
            });
            holder.commentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position < 0 || position >= items.size()) {
                        return;
                    }
                    AdActivityItem item = items.get(position);
                    context.startActivity(TopicDetailActivity.createIntent(context, item.getTopicId()));
                }
            });
            holder.shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position < 0 || position >= items.size()) {
                        return;
                    }
                    final AdActivityItem item = items.get(position);
                    // The share url comes from topicExtras and is null until loadCounts has
                    // succeeded for this topic.
                    final ShareDialog shareDlg = new ShareDialog(BaseActivity.getTopActivity(),
                            item.getTopicTitle(),
                            item.getTopicSummary(),
                            topicExtras.get(item.getTopicId()),
                            item.getTopicImage());
                    // The dialog is prepared, then shown on the top activity. Choosing any share
                    // target dismisses it.
                    shareDlg.prepareShare();
                    shareDlg.showShare(BaseActivity.getTopActivity());
                    shareDlg.setOnShareListener(new ShareDialog.OnShareListener() {
                        @Override
                        public void onShare(int target) {
                            shareDlg.dismiss();
                        }
                    });
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
            // Reads the adapter position instead of the position argument. If it is out of range
            // the method returns and the row keeps its old contents.
            int pos = holder.getAdapterPosition();
            if (pos < 0 || pos >= items.size()) {
                return;
            }
            AdActivityItem item = items.get(pos);
            holder.themeTitle.bind(item, source);
            // Tagged with this adapter so onDetachedFromWindow can cancel the request.
            Picasso.with(context).load(AppUtils.fixImageUrl(item.getTopicImage())).placeholder(R.drawable.bg_img_palce_holder)
                    .tag((Object)this).fit().into(holder.image);
            holder.mainTitle.setText(item.getTopicTitle());
            holder.subHead.setText(item.getTopicSummary());
            // The share button is hidden when AppConfig.HIDE_SHARE is set.
            holder.shareButton.setVisibility(AppConfig.HIDE_SHARE ? GONE : VISIBLE);
            // Counts are fetched again on every full bind.
            loadCounts(holder, item);
            if (TextUtils.equals(source,"service")) {
                holder.mainTitle.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                holder.subHead.setTextColor(ContextCompat.getColor(context, R.color.text_second));
                holder.commentCount.setTextColor(ContextCompat.getColor(context, R.color.text_second));
                holder.likeCount.setTextColor(ContextCompat.getColor(context, R.color.text_second));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TopicViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list triggers the full bind. Any payload, such as the 0 sent after
            // a focus change or a like, reloads only the counts and leaves the image and text
            // alone.
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
            } else {
                AdActivityItem item = items.get(position);
                loadCounts(holder, item);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Fetches the comment count, like count, liked flag and share url for one topic, then
         * writes them into the row once the reply arrives.
         */
        private void loadCounts(final TopicViewHolder holder, final AdActivityItem item) {
            // The row is tagged with its topic, so a late reply for a topic it no longer shows is
            // not written into it.
            holder.likeImage.setTag(R.id.like_image, item.getTopicId());
            JZApp.getJzNetApi().getTopicCounts(item.getTopicId())
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new SingleObserver<NetResponse<TopicCounts>>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onSuccess(NetResponse<TopicCounts> response) {
                            // These default labels remain when the response is unsuccessful or a
                            // count is zero. For example, a comment count of 0 keeps the default
                            // label, while 12 shows "12".
                            String formatCmtCount = "评论", formatLikeCount = "关注";
                            boolean hasLiked = false;
                            if (response.isSuccess()) {
                                TopicCounts counts = response.getResult();
                                if (counts.getCommentCount() > 0) {
                                    formatCmtCount = String.valueOf(counts.getCommentCount());
                                }
                                if (counts.getLikeCount() > 0) {
                                    formatLikeCount = String.valueOf(counts.getLikeCount());
                                }
                                hasLiked = counts.isLiked();
                                // The share url is cached before the tag check, so it is stored
                                // even if the row has moved on to another topic.
                                topicExtras.put(item.getTopicId(), counts.getShareUrl());
                            }
                            if (!TextUtils.equals(item.getTopicId(), (String) holder.likeImage.getTag(R.id.like_image))) return;
                            holder.commentCount.setText(formatCmtCount);
                            holder.likeCount.setText(formatLikeCount);
                            holder.likeImage.setImageResource(hasLiked ? R.drawable.ic_heart_sel : R.drawable.ic_heart_nor);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the row is reset to the default labels and empty heart,
                            // but only if it still shows this topic. The error is then logged.
                            if (!TextUtils.equals(item.getTopicId(), (String) holder.likeImage.getTag(R.id.like_image))) return;
                            holder.commentCount.setText("评论");
                            holder.likeCount.setText("关注");
                            holder.likeImage.setImageResource(R.drawable.ic_heart_nor);
                            new Logger().d("getTopicCounts failed->", e);
                        }
                    });
        }

        /**
         * Does not change the like icon itself. Success and failure both send payload 0 for the
         * position captured at tap time, so loadCounts fetches the liked state and counts again.
         * The row is then made clickable again.
         */
        private void toggleLike(String topicId, final TopicViewHolder holder, final int position) {
            JZApp.getJzNetApi().likeTopic(topicId).compose(JZApp.workerSIOThreadChange())
                    .subscribe(new SingleObserver<NetResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onSuccess(NetResponse response) {
                            notifyItemChanged(position, 0);
                            holder.likeLayout.setClickable(true);
                        }

                        @Override
                        public void onError(Throwable e) {
                            notifyItemChanged(position, 0);
                            holder.likeLayout.setClickable(true);
                        }
                    });
        }
    }

}
