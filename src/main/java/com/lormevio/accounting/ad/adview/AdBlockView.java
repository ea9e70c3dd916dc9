/*
 * Shows image-only ad tiles in a two-column grid under a theme title. setData stores the style,
 * sorts the list by ascending order value, binds the first item to the title and hands the list to
 * BlockAdapter; null or empty data hides the view and clears the adapter. Each tile loads its
 * image with Picasso. After a successful load it resizes the tile's height to keep the image's
 * aspect ratio at the tile's width. A tap logs the URL and opens the ad through AdClicker, and
 * detaching the view cancels loads tagged with the adapter.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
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
import com.lormevio.accounting.ad.model.AdBlockData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdBlockView extends LinearLayout implements AdBindable<AdBlockData> {
    private AdThemeTitle titleView;
    private BlockAdapter adapter;

    public AdBlockView(Context context) {
        super(context);
        init(context);
    }

    public AdBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdBlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates ad_recycle_list into this vertical layout and wires its RecyclerView with a
     * two-span grid, a spacing decoration and the adapter.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ad_recycle_list, this, true);
        titleView = (AdThemeTitle) findViewById(R.id.ad_theme_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ad_list);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        // A 10 dp gap, converted to pixels once and captured by the decoration below.
        final int spacing = AppUtils.dpToPx(context, 10);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Odd positions are in the right column: a half gap inside and a full gap at the
                // outer edge. Even positions mirror that. With 10 dp the centre gap is 5 + 5 = 10
                // dp, equal to each outer edge, and every tile also gets a full gap below.
                int position = recyclerView.getChildAdapterPosition(view);
                if (position % 2 != 0) {
                    outRect.left = spacing / 2;
                    outRect.right = spacing;
                } else {
                    outRect.left = spacing;
                    outRect.right = spacing / 2;
                }
                outRect.bottom = spacing;
            }
        });
        adapter = new BlockAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setData(List<AdBlockData> data, String style) {
        adapter.setStyle(style);
        if (data == null || data.size() == 0) {
            setVisibility(GONE);
            // Clearing the adapter drops the old tiles, so they cannot reappear if the view is
            // shown again later.
            adapter.setItems(null);
        } else {
            Collections.sort(data, new Comparator<AdBlockData>() {
                @Override
                public int compare(AdBlockData o, AdBlockData o2) {
                    return compareItems(o, o2);
                }

                public int compareItems(AdBlockData a, AdBlockData b) {
                    return a.getOrder() - b.getOrder();
                }
            });
            setVisibility(VISIBLE);
            // The title comes from the first item after sorting, which is the one with the lowest
            // order value.
            titleView.setAd(data.get(0), style);
            adapter.setItems(data);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }

    private static class BlockViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        BlockViewHolder(View itemView) {
            super(itemView);
            // The root of the inflated ad_block_item is cast directly to ImageView, so that
            // layout's root must be an ImageView.
            image = (ImageView) itemView;
        }
    }

    private static class BlockAdapter extends RecyclerView.Adapter<BlockViewHolder> {
        private String style;
        private List<AdBlockData> items = new ArrayList<>(4);
        private Context context;

        BlockAdapter(Context context) {
            this.context = context;
        }

        void setStyle(String style) {
            this.style = style;
        }

        /**
         * Always clears first, so null leaves an empty grid. The entries are added to the
         * adapter's own list, so later edits to the caller's list do not reach the adapter.
         */
        void setItems(List<AdBlockData> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public BlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(context).inflate(R.layout.ad_block_item, parent, false);
            final BlockViewHolder holder = new BlockViewHolder(itemView);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (position >= 0 && position < items.size()) {
                        AdBlockData data = items.get(position);
                        // Logs with a null category, then opens the ad with its title and no image
                        // URL.
                        EventTracker.logEvent(context, style, null, "url", data.getUrl());
                        AdClicker.onAdClick(context, data, data.getTitle(), null);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final BlockViewHolder holder, int position) {
            AdBlockData data = items.get(position);
            // Items with an empty image URL start no image load.
            if (!TextUtils.isEmpty(data.getImageUrl())) {
                Picasso.with(context).load(AppUtils.toImageUrl(data.getImageUrl()))
                        .tag(this).into(holder.image, new Callback() {
                    @Override
                    public void onSuccess() {
                        fitImageHeight(holder.image);
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }

        /**
         * Sets the height to intrinsicHeight / intrinsicWidth × view width; for example, a 400×200
         * image in a 300 px wide tile gets 150 px. If the view is not measured yet (width 0), the
         * same computation is posted to run after layout.
         */
        private void fitImageHeight(ImageView imageView) {
            Drawable dr = imageView.getDrawable();
            if (dr == null)
                return;
            if (imageView.getWidth() > 0) {
                int height = (int) ((float) dr.getIntrinsicHeight() / dr.getIntrinsicWidth() * imageView
                        .getWidth());
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                // Only a positive height that differs from the current one sets new params, so
                // repeated binds do not request layout again.
                if (params.height != height && height > 0) {
                    params.height = height;
                    imageView.setLayoutParams(params);
                }
            } else {
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the drawable again, because it may have changed or been cleared
                        // before the posted task runs.
                        Drawable dr = imageView.getDrawable();
                        if (dr == null)
                            return;
                        int height = (int) ((float) dr.getIntrinsicHeight() / dr.getIntrinsicWidth() * imageView
                                .getWidth());
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        if (params.height != height && height > 0) {
                            params.height = height;
                            imageView.setLayoutParams(params);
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
}
