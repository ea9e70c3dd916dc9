/*
 * Shows one ad as a clickable row with an icon, a title and an arrow, and hides itself when there
 * is no usable ad. bind uses only the first element of the list, fills the views, applies the
 * service theme and installs a click listener. That listener tracks the click under the placement
 * and then hands the ad to AdClicker. onMeasure gives the row a fixed height when its parent does
 * not set one.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdListData;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdListItemView extends LinearLayout implements AdBindable<AdListData> {

    private ImageView icon;
    private TextView text;
    private JZImageView arrow;
    private Context context;
    private String placement;

    public AdListItemView(Context context) {
        super(context);
        initViews(context);
    }

    public AdListItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdListItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The background first comes from the current skin config, and applyServiceTheme may later
     * replace it with the resource drawable.
     */
    private void initViews(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setBackgroundDrawable(SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_view_selector"));
        LayoutInflater.from(context).inflate(R.layout.ad_list_item_view, this, true);
        icon = findViewById(R.id.ad_list_icon);
        text = findViewById(R.id.ad_list_text);
        arrow = findViewById(R.id.ad_list_arrow);
    }

    @Override
    public void bind(List<AdListData> data, final String placement) {
        this.placement = placement;
        // A null or empty list, or an unavailable first ad, hides the row; later entries are never
        // looked at.
        if (data == null || data.size() == 0) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        final AdListData ad = data.get(0);
        if (!ad.isAvailable()) {
            setVisibility(GONE);
            return;
        }
        if (!TextUtils.isEmpty(ad.getIconUrl())) {
            // Only a non-empty icon URL starts a load, tagged with this view; otherwise the icon
            // keeps whatever it showed before.
            Picasso.with(getContext()).load(AppUtils.formatUrl(ad.getIconUrl())).tag(this).into(icon);
        }
        text.setText(ad.getTitle());
        applyServiceTheme();
        // The listener is replaced on each bind, so a click always reports the ad from the latest
        // bind.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(getContext(), placement, "列表项广告", "url", ad.getUrl());
                AdClicker.handleClick(getContext(), ad);
            }
        });
    }

    /**
     * A parent spec of AT_MOST or UNSPECIFIED is swapped for an exact 55dp, while an EXACTLY spec
     * from the parent is kept as given.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //保证高度一定有值
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                        ? MeasureSpec.makeMeasureSpec(AppUtils.dip2px(getContext(), 55), MeasureSpec.EXACTLY)
                        : heightMeasureSpec);
    }

    /**
     * 如果广告位为服务页,跟随皮肤模式进行更新
     */
    private void applyServiceTheme() {
        // TextUtils.equals accepts a null placement, which simply skips the theming.
        if (TextUtils.equals(placement, "service")) {
            int textColor = ContextCompat.getColor(context, R.color.text_primary);
            int arrowColor = ContextCompat.getColor(context, R.color.text_second);
            text.setTextColor(textColor);
            arrow.setImageColor(arrowColor);
            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
    }
}
