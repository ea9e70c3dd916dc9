/*
 * Shows ad cells, each with an icon and a title, at most four per row, under a theme title.
 * setData stores the style, sorts by ascending order value, sets the column count to the item
 * count capped at 4, binds the first item to the title and passes the list to GridAdapter. Null or
 * empty data hides the view and clears the adapter. Each cell loads its image with Picasso, takes
 * the "service" text colour and background when that style is set, and on a tap logs the URL and
 * opens the ad. Detaching the view cancels image loads tagged with the adapter.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdGridData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdGridView extends LinearLayout implements AdBindable<AdGridData> {

    private AdThemeTitle titleView;
    //根据实际item个数重设SpanCount，最多4列
    private GridLayoutManager layoutManager;
    private GridAdapter adapter;

    public AdGridView(Context context) {
        super(context);
        init(context);
    }

    public AdGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ad_recycle_list, this, true);
        titleView = (AdThemeTitle) findViewById(R.id.ad_theme_title);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ad_list);
        layoutManager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off, so an enclosing scroll parent moves the grid along with the
        // page.
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new GridAdapter(context);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void setData(List<AdGridData> data, String style) {
        adapter.setStyle(style);
        if (data == null || data.size() == 0) {
            setVisibility(GONE);
            adapter.setItems(null);
        } else {
            Collections.sort(data, new Comparator<AdGridData>() {
                @Override
                public int compare(AdGridData o, AdGridData o2) {
                    return compareItems(o, o2);
                }

                public int compareItems(AdGridData a, AdGridData b) {
                    return a.getOrder() - b.getOrder();
                }
            });
            // For example, 3 items give 3 equal columns filling one row, and 6 items give 4
            // columns over two rows.
            layoutManager.setSpanCount(data.size() < 4 ? data.size() : 4);
            setVisibility(VISIBLE);
            // The title comes from the lowest-order item, the first after sorting.
            titleView.setAd(data.get(0), style);
            adapter.setItems(data);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }

    private static class GridViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView titleView;

        GridViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ad_grid_image);
            titleView = (TextView) itemView.findViewById(R.id.ad_grid_text);
        }
    }

    private static class GridAdapter extends RecyclerView.Adapter<GridViewHolder> {
        private List<AdGridData> items = new ArrayList<>(4);
        private Context context;
        private String style;

        GridAdapter(Context context) {
            this.context = context;
        }

        /**
         * Always clears and notifies, so null or empty input empties the grid.
         */
        void setItems(List<AdGridData> data) {
            this.items.clear();
            if (data != null && data.size()>0) {
                this.items.addAll(data);
            }
            this.notifyDataSetChanged();
        }

        void setStyle(String style) {
            this.style = style;
        }

        @Override
        public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ad_grid_item, parent, false);
            final GridViewHolder holder = new GridViewHolder(itemView);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // The position may be NO_POSITION (-1) during a pending change or past the end
                    // of a shrunken list, so it is range-checked before indexing.
                    if (position >= 0 && position < items.size()) {
                        AdGridData data = items.get(position);
                        EventTracker.logEvent(context, style, "宫格广告", "url", data.getUrl());
                        // Logs with the current style first, then opens the ad with its title and
                        // image URL as the extra arguments.
                        AdClicker.onAdClick(context, data, data.getTitle(), data.getImageUrl());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(GridViewHolder holder, int position) {
            AdGridData data = items.get(position);
            // Cells with an empty image URL start no load. Loads are tagged with the adapter so
            // they are cancelled on detach.
            if (!TextUtils.isEmpty(data.getImageUrl())) {
                Picasso.with(context).load(AppUtils.toImageUrl(data.getImageUrl())).tag(this).into(holder.image);
            }
            // The "service" colour and background are set on each bind; other styles keep the
            // layout's own values.
            if (TextUtils.equals(style, "service")) {
                int primaryColor = ContextCompat.getColor(context, R.color.text_primary);
                holder.titleView.setTextColor(primaryColor);
                holder.itemView.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
            holder.titleView.setText(data.getTitle());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
