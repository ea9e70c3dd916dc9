/*
 * Shows publicity ads as a vertical list under a shared theme title. The title view is always
 * child 0 and survives every rebind. setData removes the other rows, sorts the ads by order and
 * binds the title from the first ad. It then adds one image or text row per ad, and each row's
 * click goes to AdClicker.handleClick.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdPublicityData;
import com.lormevio.accounting.util.AppConfig;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

/**
 * 宣传图广告：主题标题下按顺序排列的宣传图，图片缺失时显示文字。
 */
public class AdPublicityView extends LinearLayout implements AdBindable<AdPublicityData> {

    /**
     * Created once in the constructor and kept as child 0.
     */
    private AdThemeTitle themeTitle;

    public AdPublicityView(Context context) {
        this(context, null);
    }

    public AdPublicityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        themeTitle = new AdThemeTitle(context);
        addView(themeTitle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void setData(List<AdPublicityData> ads, final String source) {
        // Removes everything after the title, so a rebind never duplicates rows. When only the
        // title is present, this removes zero views.
        removeViews(1, getChildCount() - 1);
        if (ads == null || ads.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // Sorts the caller's own list in place by ascending order. The ad with the lowest order
        // supplies the theme title.
        Collections.sort(ads);
        themeTitle.bind(ads.get(0), source);
        // 12 dp in pixels, for example 36 px at density 3. Rows get this padding on the sides and
        // half of it on top and bottom.
        int padding = (int) (getResources().getDisplayMetrics().density * 12);
        for (final AdPublicityData ad : ads) {
            View child;
            if (!TextUtils.isEmpty(ad.getImageUrl())) {
                ImageView image = new ImageView(getContext());
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Adds the server domain in front of a relative image path.
                String url = ad.getImageUrl().startsWith("http") ? ad.getImageUrl() : AppConfig.getDomain() + ad.getImageUrl();
                Picasso.with(getContext()).load(url).into(image);
                child = image;
            } else {
                TextView text = new TextView(getContext());
                // Text rows show the description, or the title when the description is empty.
                text.setText(TextUtils.isEmpty(ad.getDesc()) ? ad.getTitle() : ad.getDesc());
                child = text;
            }
            child.setPadding(padding, padding / 2, padding, padding / 2);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the raw image url, not the one with the domain added.
                    AdClicker.handleClick(getContext(), ad, ad.getTitle(), ad.getImageUrl());
                }
            });
            addView(child, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }
}
