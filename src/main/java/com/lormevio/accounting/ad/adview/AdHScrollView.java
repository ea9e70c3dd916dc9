/*
 * Shows a titled row of ad images that scrolls sideways. bind sorts the cards by order, gives the
 * first card to the title view and hands the list to the private adapter. The adapter inflates one
 * ImageView per card and loads its image with Picasso. Once an image arrives, the view's width is
 * set to match the image's aspect ratio. Clicks are tracked under the source passed to bind and
 * then handed to AdClicker, and every load is tagged with the adapter so it can be cancelled when
 * the view leaves the window.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdCard;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdHScrollView extends LinearLayout implements AdBindable<AdCard> {

    private AdThemeTitle title;
    private ItemAdapter adapter;

    public AdHScrollView(Context context) {
        super(context);
        initViews(context);
    }

    public AdHScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdHScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Every constructor ends here, so title and adapter exist before bind can run; the layout's
     * children are attached directly to this vertically stacked view.
     */
    private void initViews(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ad_h_scroll_view, this, true);
        title = findViewById(R.id.ad_theme_title);

        RecyclerView recyclerView = findViewById(R.id.ad_h_scroll_list);
        // The offset is added on both sides of every item, so neighbouring images sit 10dp apart
        // and the outermost ones sit 5dp from the list edges.
        final int margin = AppUtils.dip2px(context, 5);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = margin;
                outRect.right = margin;
            }
        });
        adapter = new ItemAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The item layout's root is cast straight to ImageView, so that root has to be an ImageView or
     * creating a holder throws ClassCastException.
     */
    static private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView;
        }
    }

    static private class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private Context context;
        private List<AdCard> items = new ArrayList<>(5);
        private String source;

        ItemAdapter(Context context) {
            this.context = context;
        }

        /**
         * A null or empty list returns at once and leaves the current items unchanged; otherwise
         * the references are copied into the adapter's own list and everything is redrawn.
         */
        public void setItems(List<AdCard> items) {
            if (items == null || items.isEmpty()) {
                return;
            }
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        void setSource(String source) {
            this.source = source;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(context).inflate(R.layout.ad_h_scroll_item, parent, false);
            final ItemViewHolder holder = new ItemViewHolder(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time because holders are reused; it can be
                    // NO_POSITION (-1) while data is changing, which the bounds check filters out.
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < items.size()) {
                        AdCard card = items.get(pos);
                        EventTracker.trackEvent(context, source, "水平滚动广告", "url", card.getUrl());
                        AdClicker.handleClick(context, card);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            AdCard card = items.get(position);
            if (!TextUtils.isEmpty(card.getImageUrl())) {
                // The load is tagged with the adapter, which is what onDetachedFromWindow cancels;
                // a card without an image URL starts no load.
                Picasso.with(context).load(AppUtils.formatUrl(card.getImageUrl())).tag(this).into(holder.imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        fitImageWidth(holder.imageView);
                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }

        /**
         * The width becomes the view height times the drawable's width-to-height ratio; for
         * example, a 300x150 image in an 80px-high view gets 160px.
         */
        private void fitImageWidth(final ImageView imageView) {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                return;
            }
            if (imageView.getHeight() > 0) {
                //高度已知时按图片比例调整宽度
                int newWidth = (int) (drawable.getIntrinsicWidth() / (float) (drawable.getIntrinsicHeight())
                        * imageView.getHeight());
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                // Params change only when the width really differs and is positive, which avoids a
                // layout request on every rebind and skips a zero result from a zero height.
                if (lp.width != newWidth && newWidth > 0) {
                    lp.width = newWidth;
                    imageView.setLayoutParams(lp);
                }
            } else {
                //高度未知时延后到布局完成再处理
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The drawable is read again because the view may have received a
                        // different image before the posted task runs.
                        Drawable drawable = imageView.getDrawable();
                        if (drawable == null) {
                            return;
                        }
                        int newWidth = (int) (drawable.getIntrinsicWidth() / (float) (drawable.getIntrinsicHeight())
                                * imageView.getHeight());
                        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                        if (lp.width != newWidth && newWidth > 0) {
                            lp.width = newWidth;
                            imageView.setLayoutParams(lp);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    @Override
    public void bind(List<AdCard> items, String source) {
        adapter.setSource(source);
        // Null or empty input hides the whole view, and because setItems ignores null, the adapter
        // keeps its earlier cards.
        if (items == null || items.size() == 0) {
            adapter.setItems(null);
            setVisibility(GONE);
            return;
        }
        // The caller's list is sorted in place in ascending order: orders 3, 1, 2 become 1, 2, 3,
        // and the title is bound with the order-1 card.
        Collections.sort(items, new Comparator<AdCard>() {
            @Override
            public int compare(AdCard o1, AdCard o2) {
                return o1.getOrder() - o2.getOrder();
            }
        });
        setVisibility(VISIBLE);
        title.bindTitle(items.get(0), source);
        adapter.setItems(items);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending image requests tagged with the adapter so their callbacks no longer
        // resize item views.
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }
}
