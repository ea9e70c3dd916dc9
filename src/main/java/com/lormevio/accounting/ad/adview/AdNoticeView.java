/*
 * Shows the first notice ad as a clickable row with an icon and its text, or hides itself when
 * there is nothing valid to show. bind checks the list, the content and availability in that
 * order. It then loads the icon, sets the text, applies service theming and installs a click
 * listener, which tracks the click under the placement before passing the ad to AdClicker.
 * onMeasure falls back to a fixed height when the parent leaves the height open.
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
import com.lormevio.accounting.ad.model.AdNoticeData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdNoticeView extends LinearLayout implements AdBindable<AdNoticeData> {

    private ImageView icon;
    private TextView text;
    private Context context;
    private String placement;

    public AdNoticeView(Context context) {
        super(context);
        initViews(context);
    }

    public AdNoticeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdNoticeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        setBackgroundDrawable(SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_view_selector"));
        LayoutInflater.from(context).inflate(R.layout.ad_notice_view, this, true);
        icon = findViewById(R.id.ad_notice_icon);
        text = findViewById(R.id.ad_notice_text);
    }

    @Override
    public void bind(List<AdNoticeData> data, final String placement) {
        this.placement = placement;
        // Each failed check hides the view, and the row is made visible only after all three pass,
        // so a notice with blank content never shows.
        if (data == null || data.size() == 0) {
            setVisibility(GONE);
            return;
        }
        final AdNoticeData ad = data.get(0);
        if (TextUtils.isEmpty(ad.getContent())) {
            setVisibility(GONE);
            return;
        }
        if (!ad.isAvailable()) {
            setVisibility(GONE);
            return;
        }
        if (!TextUtils.isEmpty(ad.getIconUrl())) {
            // fit() scales the image to the icon view's measured size, so the load waits until
            // that view has been measured.
            Picasso.with(getContext()).load(AppUtils.formatUrl(ad.getIconUrl())).tag(this).fit().into(icon);
        }
        text.setText(ad.getContent());
        applyServiceTheme();
        setVisibility(VISIBLE);
        // The listener captures the ad from this bind and replaces any earlier listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.trackEvent(getContext(), placement, "通知广告", "url", ad.getUrl());
                AdClicker.handleClick(getContext(), ad);
            }
        });
    }

    /**
     * Without an EXACTLY height from the parent, the row is measured at exactly 40dp; an exact
     * parent height is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //保证高度一定有值
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
                        ? MeasureSpec.makeMeasureSpec(AppUtils.dip2px(getContext(), 40), MeasureSpec.EXACTLY)
                        : heightMeasureSpec);
    }

    /**
     * 如果广告位为服务页,跟随皮肤模式进行更新
     */
    private void applyServiceTheme() {
        // Only the "service" placement changes anything, and a null placement counts as no match;
        // the text colour and resource background then override the skin-config background set in
        // initViews.
        if (TextUtils.equals(placement, "service")) {
            int textColor = ContextCompat.getColor(context, R.color.text_primary);
            int subTextColor = ContextCompat.getColor(context, R.color.text_second);
            int headerColor = ContextCompat.getColor(context, R.color.text_third);
            text.setTextColor(textColor);
            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
    }
}
