/*
 * Shows a vertical list of loan-style ad cards bound from AdBcmsData, with nested scrolling turned
 * off. setData stores the style on the adapter, sorts the list by ascending order value and hands
 * it to BcmsAdapter, or hides the whole view when there is nothing to show. For each card the
 * adapter fills the text and icon, hides empty parts, sizes the card tall or short by whether a
 * name is shown, and recolours text for the "service" style. A tap opens the ad through AdClicker
 * and logs it. Icon loads are tagged with the adapter, so detaching the view cancels them.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Typeface;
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

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdBcmsData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 贷款广告 View
 */

public class AdBcmsView extends RecyclerView implements AdBindable<AdBcmsData> {
    /**
     * Card heights in dp. TALL_HEIGHT is used when the name row is visible and SHORT_HEIGHT
     * otherwise; dpToPx converts them to pixels at bind time.
     */
    public static final int SHORT_HEIGHT = 90;
    public static final int TALL_HEIGHT = 120;

    /**
     * Created once in init and reused by every setData call. The same instance is the Picasso tag
     * that onDetachedFromWindow cancels.
     */
    private BcmsAdapter adapter;

    /**
     * Caches every child view of one ad_bcms_view row, so binding does no view lookups; each field
     * is found once in the constructor.
     */
    static class BcmsViewHolder extends RecyclerView.ViewHolder {
        AdThemeTitle titleView; //主题名称
        LinearLayout contentLayout;
        ImageView icon;
        LinearLayout adLayout;
        TextView nameView; //广告名称
        TextView numView;
        TextView numExplainView;
        LinearLayout opiTopBelowLayout;
        LinearLayout opiLeftRightLayout;
        TextView opiTopView;
        TextView opiBelowView;
        TextView opiLeftView;
        TextView opiRightView;
        TextView buttonView;

        public BcmsViewHolder(View itemView) {
            super(itemView);
            titleView = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.content);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            adLayout = (LinearLayout) itemView.findViewById(R.id.ad_layout);
            nameView = (TextView) itemView.findViewById(R.id.name);
            numView = (TextView) itemView.findViewById(R.id.num);
            numExplainView = (TextView) itemView.findViewById(R.id.num_explain);
            opiTopBelowLayout = (LinearLayout) itemView.findViewById(R.id.opi_top_below_layout);
            opiLeftRightLayout = (LinearLayout) itemView.findViewById(R.id.opi_left_right_layout);
            opiTopView = (TextView) itemView.findViewById(R.id.opi_top);
            opiBelowView = (TextView) itemView.findViewById(R.id.opi_below);
            opiLeftView = (TextView) itemView.findViewById(R.id.opi_left);
            opiRightView = (TextView) itemView.findViewById(R.id.opi_right);
            buttonView = (TextView) itemView.findViewById(R.id.btn);
        }
    }

    /**
     * Keeps its own copy of the ad list plus the current style. AdBcmsView.setData writes style
     * directly, so a new style takes effect on the next bind.
     */
    static class BcmsAdapter extends RecyclerView.Adapter<BcmsViewHolder> {
        private List<AdBcmsData> items = new ArrayList<>();
        private Context context;
        private String style;

        BcmsAdapter(Context context, String style) {
            this.context = context;
            this.style = style;
        }

        /**
         * Replaces the items only when data has at least one entry. Null or empty input keeps the
         * previous list and sends no notification; the caller hides the view in that case.
         */
        private void setItems(List<AdBcmsData> data) {
            if (data != null && !data.isEmpty()) {
                items.clear();
                items.addAll(data);
                notifyDataSetChanged();
            }
        }

        @Override
        public BcmsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ad_bcms_view, parent, false);
            final BcmsViewHolder holder = new BcmsViewHolder(itemView);
            // The listener is attached once per holder, not on every bind, so it reads the
            // holder's current position at click time.
            holder.contentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    // getAdapterPosition returns NO_POSITION (-1) while a change is pending, and
                    // the list may have shrunk since binding, so both bounds are checked before
                    // indexing.
                    if (position >= 0 && position < items.size()) {
                        AdBcmsData adBcmsData = items.get(position);
                        // Passes numExplain and the icon URL as the extra click arguments. The
                        // logged event carries the current style and the ad's target URL.
                        AdClicker.onAdClick(context, adBcmsData, adBcmsData.getNumExplain(), adBcmsData.getIconUrl());
                        EventTracker.logEvent(context, style, "贷款广告", "url", adBcmsData.getUrl());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(BcmsViewHolder holder, int position) {
            AdBcmsData adBcmsData = items.get(position);
            holder.titleView.setAd(adBcmsData, style);
            // Both the placeholder and the error image are ic_image_holder. Tagging the request
            // with the adapter lets onDetachedFromWindow cancel all pending loads at once.
            Picasso.with(context).load(AppUtils.toImageUrl(adBcmsData.getIconUrl())).placeholder(R.drawable.ic_image_holder).error(R.drawable.ic_image_holder).tag(this).into(holder.icon);
            holder.nameView.setText(adBcmsData.getName());
            holder.numView.setText(adBcmsData.getNum());
            holder.numExplainView.setText(adBcmsData.getNumExplain());
            holder.opiTopView.setText(adBcmsData.getOpiTop());
            holder.opiBelowView.setText(adBcmsData.getOpiBelow());
            holder.opiLeftView.setText(adBcmsData.getOpiLeft());
            holder.opiRightView.setText(adBcmsData.getOpiRight());
            holder.buttonView.setText(adBcmsData.getButtonText());
            // The highlight flag picks the primary or secondary colour for the top line. "service"
            // uses fixed resource colours, and every other style, null included, uses skin
            // colours.
            if (TextUtils.equals(style, "service")) {
                holder.opiTopView.setTextColor(ContextCompat.getColor(context, adBcmsData.isHighlight() ? R.color.text_primary : R.color.text_second));
            } else {
                holder.opiTopView.setTextColor(AppUtils.getSkinColor(context, adBcmsData.isHighlight() ? R.color.skin_color_text_primary : R.color.skin_color_text_second));
            }
            // Reapplying the current typeface with BOLD or NORMAL resets a recycled row that was
            // bold for an earlier item.
            holder.opiTopView.setTypeface(holder.opiTopView.getTypeface(), adBcmsData.isHighlight() ? Typeface.BOLD : Typeface.NORMAL);

            //设置判断条件
            holder.icon.setVisibility(TextUtils.isEmpty(adBcmsData.getIconUrl()) ? GONE : VISIBLE);
            // Each optional part is hidden when its text is empty. These visibilities must be set
            // before the height and margin steps below, which read them.
            holder.nameView.setVisibility(TextUtils.isEmpty(adBcmsData.getName()) ? GONE : VISIBLE);
            holder.buttonView.setVisibility(TextUtils.isEmpty(adBcmsData.getButtonText()) ? GONE : VISIBLE);

            // A two-line group stays visible if either line has text. For example, an empty top
            // line with a non-empty lower line still shows the group.
            if (TextUtils.isEmpty(adBcmsData.getOpiTop()) && TextUtils.isEmpty(adBcmsData.getOpiBelow())) {
                holder.opiTopBelowLayout.setVisibility(GONE);
            } else {
                holder.opiTopBelowLayout.setVisibility(VISIBLE);
            }

            if (TextUtils.isEmpty(adBcmsData.getOpiLeft()) && TextUtils.isEmpty(adBcmsData.getOpiRight())) {
                holder.opiLeftRightLayout.setVisibility(GONE);
            } else {
                holder.opiLeftRightLayout.setVisibility(VISIBLE);
            }
            LinearLayout.LayoutParams contentLayoutLayoutParams = (LinearLayout.LayoutParams) holder.contentLayout.getLayoutParams();
            // With a name the card is 120 dp tall, otherwise 90 dp. The params are assigned on
            // every bind so recycled rows never keep an old height.
            if (holder.nameView.getVisibility() == VISIBLE) {
                contentLayoutLayoutParams.height = AppUtils.dpToPx(context, TALL_HEIGHT);
            } else {
                contentLayoutLayoutParams.height = AppUtils.dpToPx(context, SHORT_HEIGHT);
            }
            holder.contentLayout.setLayoutParams(contentLayoutLayoutParams);

            LinearLayout.LayoutParams adLayoutLayoutParams = (LinearLayout.LayoutParams) holder.adLayout.getLayoutParams();
            // Without an icon the text block starts 15 dp from the edge; with an icon it starts 10
            // dp from the icon.
            if (holder.icon.getVisibility() == GONE) {
                adLayoutLayoutParams.leftMargin = AppUtils.dpToPx(context, 15);
            } else {
                adLayoutLayoutParams.leftMargin = AppUtils.dpToPx(context, 10);
            }
            holder.adLayout.setLayoutParams(adLayoutLayoutParams);

            // Applied on every bind, after the content is set. It only changes anything when style
            // is "service".
            applyStyle(holder);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * For "service", sets fixed text colours on the name, number, explanation and lower line
         * and gives the card a selector background. Other styles keep the layout's own values.
         */
        private void applyStyle(BcmsViewHolder holder) {
            if (TextUtils.equals(style, "service")) {
                int primaryColor = ContextCompat.getColor(context, R.color.text_primary);
                int secondColor = ContextCompat.getColor(context, R.color.text_second);
                int thirdColor = ContextCompat.getColor(context, R.color.text_third);
                holder.nameView.setTextColor(primaryColor);
                holder.numView.setTextColor(thirdColor);
                holder.numExplainView.setTextColor(secondColor);
                holder.opiBelowView.setTextColor(secondColor);
                holder.contentLayout.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
        }
    }

    public AdBcmsView(Context context) {
        super(context);
        init(context);
    }

    public AdBcmsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdBcmsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors. The adapter defaults to the "service" style until setData
     * supplies one.
     */
    private void init(Context context) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        setNestedScrollingEnabled(false);
        adapter = new BcmsAdapter(context, "service");
        setAdapter(adapter);
    }

    private String style;

    @Override
    public void setData(List<AdBcmsData> data, String style) {
        this.style = style;
        adapter.style = style;
        // Null or empty data hides the view. The adapter keeps its old items, because setItems
        // ignores empty input.
        if (data == null || data.isEmpty()) {
            setVisibility(GONE);
        } else {
            // Sorts the caller's list in place, ascending by getOrder. For example, orders 3, 1, 2
            // are displayed as 1, 2, 3.
            Collections.sort(data, new Comparator<AdBcmsData>() {
                @Override
                public int compare(AdBcmsData o, AdBcmsData o2) {
                    return compareItems(o, o2);
                }

                public int compareItems(AdBcmsData a, AdBcmsData b) {
                    return a.getOrder() - b.getOrder();
                }
            });
            setVisibility(VISIBLE);
            adapter.setItems(data);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the Picasso requests tagged with the adapter, so loads still in flight are not
        // delivered into detached rows.
        Picasso.with(getContext()).cancelTag(adapter);
        super.onDetachedFromWindow();
    }
}
