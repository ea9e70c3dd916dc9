/*
 * Builds the header row shown above an ad: a title, an optional "more" label with an arrow, and a
 * label strip. Each constructor runs initViews, which inflates the child layout and looks up its
 * views. Later, bind(item, source) sets the text, visibility, colours and click action from the
 * item's theme fields. setAd and bindTitle only forward to bind. The source picks the "service"
 * colour set and is sent along with click tracking.
 */
package com.lormevio.accounting.ad.adview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdItem;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.SkinManager;

public class AdThemeTitle extends LinearLayout {

    private TextView titleView, moreView;
    private JZImageView arrowView;
    private View labelView;
    private String source;
    /**
     * Kept so bind can look up colour resources.
     */
    private Context context;

    public AdThemeTitle(Context context) {
        super(context);
        initViews(context);
    }

    public AdThemeTitle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AdThemeTitle(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdThemeTitle(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * If the parent's height mode is AT_MOST or UNSPECIFIED, the height becomes an exact 55dp,
     * converted to pixels by AppUtils.dpToPx. The row then keeps one height inside wrap_content
     * lists. An EXACTLY height from the parent is left unchanged.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // fixed 55dp height unless the parent demands an exact one
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    AppUtils.dpToPx(getContext(), 55.0F),
                    MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initViews(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // When the source is "service", bind replaces this skin background with the resource
        // drawable.
        setBackgroundDrawable(SkinManager.getInstance().getSkinConfig().getDrawable("skin_bg_view_selector"));
        // Inflating with attachToRoot set to true places the layout's views inside this row, which
        // is why the findViewById calls below find them on this view.
        LayoutInflater.from(getContext()).inflate(R.layout.ad_theme_title, this, true);
        titleView = (TextView) findViewById(R.id.content_title);
        moreView = (TextView) findViewById(R.id.content_more);
        arrowView = (JZImageView) findViewById(R.id.content_arrow);
        labelView = findViewById(R.id.label);
    }

    public void bind(final AdItem item, final String source) {
        this.source = source;
        // A hidden theme returns before the text, colours or click listener are touched, so those
        // stay as the previous bind left them.
        if (!item.isShowTheme()) {
            setVisibility(View.GONE);
            return;
        }
        String title = item.getThemeTitle();
        String url = item.getThemeLink();
        titleView.setText(title);
        // Colours are set only for the "service" source. Other sources keep whatever colours the
        // view already has.
        if (TextUtils.equals(source,"service")) {
            int pColor = ContextCompat.getColor(context, R.color.text_primary),
                    sColor = ContextCompat.getColor(context, R.color.text_second),
                    tColor = ContextCompat.getColor(context, R.color.text_third);
            titleView.setTextColor(pColor);
            moreView.setTextColor(sColor);
            arrowView.setImageColor(sColor);
            labelView.setBackgroundColor(tColor);
            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
        // Rows are recycled, so both branches set visibility and the listener explicitly. With a
        // link, the row is visible and clickable and shows "more" and the arrow. Without a link
        // and with an empty title, the whole row is hidden.
        if (!TextUtils.isEmpty(url)) {
            moreView.setVisibility(View.VISIBLE);
            arrowView.setVisibility(View.VISIBLE);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is tracked with the item's own url before AdClicker handles the
                    // theme click.
                    EventTracker.trackClick(getContext(),source,"广告主题","url",item.getUrl());
                    AdClicker.onThemeClick(getContext(), item);
                }
            });
            setVisibility(View.VISIBLE);
        } else {
            moreView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            setOnClickListener(null);
            if (TextUtils.isEmpty(title)) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
            }
        }
    }

    public void setAd(AdItem item, String source) {
        bind(item, source);
    }

    public void bindTitle(AdItem item, String source) {
        bind(item, source);
    }
}
