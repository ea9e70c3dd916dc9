/*
 * Shows a vertical list of offer ads, one row per item, each with a theme header, a title with an
 * icon, an image, info and remark text, a value or button label, and a description. bindAds sorts
 * the items by sortOrder and gives the source to both this view and XzbAdapter. The adapter tags
 * its image loads with that source string, and onDetachedFromWindow cancels loads by the same tag.
 * Tapping a row's content passes the item to AdClicker and then records a click event with the
 * source.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdXzbData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdXzbView extends RecyclerView implements AdBindable<AdXzbData> {

    private String source;
    private XzbAdapter adapter;

    public AdXzbView(Context context) {
        super(context);
        initView(context);
    }

    public AdXzbView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdXzbView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        setNestedScrollingEnabled(false);
        // The adapter starts with the "service" source until bindAds sets the caller's source.
        adapter = new XzbAdapter(context, "service");
        setAdapter(adapter);
    }

    @Override
    public void bindAds(List<AdXzbData> ads, String source) {
        this.source = source;
        adapter.source = source;
        // An empty list hides the view. setItems ignores empty input, so the previous rows remain
        // in the adapter.
        if (ads == null || ads.isEmpty()) {
            setVisibility(GONE);
        } else {
            // Sorts the caller's list in place, in ascending sortOrder. For orders 5 and 2,
            // compare(5, 2) returns 3, so the item with order 2 comes first.
            Collections.sort(ads, new Comparator<AdXzbData>() {
                @Override
                public int compare(AdXzbData lhs, AdXzbData rhs) {
                    return lhs.getSortOrder() - rhs.getSortOrder();
                }
            });
            setVisibility(VISIBLE);
            adapter.setItems(ads);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // source stays null until the first bindAds call. After that it matches the adapter's
        // source, which is the tag on its image loads.
        if (source != null) {
            Picasso.with(getContext()).cancelTag((Object) source);
        }
        super.onDetachedFromWindow();
    }

    static class XzbViewHolder extends ViewHolder {

        AdThemeTitle themeTitle;
        LinearLayout content;
        FrameLayout titleLayout;
        TextView title, remark, describe, info, numButton;
        ImageView icon, image;

        public XzbViewHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            content = (LinearLayout) itemView.findViewById(R.id.content);
            titleLayout = (FrameLayout) itemView.findViewById(R.id.title_layout);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            image = (ImageView) itemView.findViewById(R.id.image);
            info = (TextView) itemView.findViewById(R.id.info);
            remark = (TextView) itemView.findViewById(R.id.remark);
            numButton = (TextView) itemView.findViewById(R.id.num_btn);
            describe = (TextView) itemView.findViewById(R.id.describe);
        }
    }

    static class XzbAdapter extends Adapter<XzbViewHolder> {

        private Context context;
        private String source;
        private List<AdXzbData> items = new ArrayList<>();

        public XzbAdapter(Context context, String source) {
            this.context = context;
            this.source = source;
        }

        public void setItems(List<AdXzbData> items) {
            if (items != null && !items.isEmpty()) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public XzbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ad_xzb_view, parent, false);
            XzbViewHolder holder = new XzbViewHolder(itemView);
            // Only the content area is clickable. The position is read at click time and
            // range-checked because the holder is reused.
            holder.content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos >= 0 && pos < items.size()) {
                        AdXzbData data = items.get(pos);
                        AdClicker.onAdClick(context, data, data.getImageUrl(), data.getInfo());
                        EventTracker.trackClick(context,source,"信用卡-证券-保险广告","url",data.getUrl());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(XzbViewHolder holder, int position) {

            // Uses the position argument directly to pick the item.
            AdXzbData data = items.get(position);
            holder.themeTitle.bind(data, source);
            holder.title.setText(data.getTitle());
            // The icon has no placeholder. The larger image shows ic_image_holder both while
            // loading and on error.
            Picasso.with(context).load(AppUtils.fixImageUrl(data.getIconUrl())).tag((Object)source).into(holder.icon);
            Picasso.with(context)
                    .load(AppUtils.fixImageUrl(data.getImageUrl()))
                    .placeholder(R.drawable.ic_image_holder)
                    .error(R.drawable.ic_image_holder)
                    .tag((Object) source)
                    .into(holder.image);
            holder.info.setText(data.getInfo());
            holder.remark.setText(data.getRemark());
            // With no button text, the label shows plain highlighted text: the template is "%s"
            // followed by the value suffix, so a suffix "days" gives "%sdays", which is passed
            // with the highlight value to AppUtils.formatHighlightText. Any background is removed
            // and the label is not clickable. With button text, the label becomes white text on
            // bg_ad_two and is clickable.
            if (TextUtils.isEmpty(data.getButtonText())) {
                String text = "%s" + data.getValueSuffix();
                holder.numButton.setTextColor(ContextCompat.getColor(context, R.color.text_second));
                holder.numButton.setText(AppUtils.formatHighlightText(context, text, data.getHighlightValue()));
                holder.numButton.setBackgroundDrawable(null);
                holder.numButton.setClickable(false);
            } else {
                holder.numButton.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.numButton.setText(data.getButtonText());
                holder.numButton.setBackgroundResource(R.drawable.bg_ad_two);
                holder.numButton.setClickable(true);
            }
            holder.describe.setText(data.getDescribe());
            // The title bar is hidden only when both the title and the icon url are empty.
            if (TextUtils.isEmpty(data.getTitle()) && TextUtils.isEmpty(data.getIconUrl())) {
                holder.titleLayout.setVisibility(GONE);
            } else {
                holder.titleLayout.setVisibility(VISIBLE);
            }
            applyTheme(holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Runs on every bind, but changes colours and the content background only for the
         * "service" source. Rows for other sources keep their existing styling.
         */
        private void applyTheme(XzbViewHolder holder) {
            if (TextUtils.equals(source, "service")) {
                int pColor = ContextCompat.getColor(context, R.color.text_primary),
                        sColor = ContextCompat.getColor(context, R.color.text_second),
                        tColor = ContextCompat.getColor(context, R.color.text_third);
                holder.title.setTextColor(pColor);
                holder.info.setTextColor(pColor);
                holder.remark.setTextColor(sColor);
                holder.describe.setTextColor(sColor);
                holder.content.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
        }
    }

}
