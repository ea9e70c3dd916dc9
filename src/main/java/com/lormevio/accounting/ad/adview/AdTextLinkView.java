/*
 * Shows the first AdTextLinkData as a single clickable line of text with an arrow. The view hides
 * itself when the list is empty, when the item is marked not to be shown, or when its text is
 * empty. A click logs an ad event and passes the item to AdClicker. The height is fixed at 36 dp
 * unless the parent gives an exact height.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdTextLinkData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.manager.SkinManager;

import java.util.List;

public class AdTextLinkView extends LinearLayout implements AdBindable<AdTextLinkData> {
    private TextView linkText;
    private JZImageView arrow;
    private Context context;
    private String adPos;

    public AdTextLinkView(Context context) {
        super(context);
        init(context);
    }

    public AdTextLinkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdTextLinkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The skin-managed background is used everywhere except the "service" position, where
        // applyTheme replaces it.
        setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawableByName("skin_bg_transparent_view_selector"));
        LayoutInflater.from(context).inflate(R.layout.ad_text_link, this, true);
        linkText = findViewById(R.id.ad_link_text);
        arrow = findViewById(R.id.ad_link_arrow);
    }

    @Override
    public void setData(List<AdTextLinkData> ads, final String adPos) {
        // adPos is stored before the checks so that applyTheme and the click listener use it.
        this.adPos = adPos;
        if (ads == null || ads.size() == 0) {
            setVisibility(GONE);
            return;
        }
        final AdTextLinkData item = ads.get(0);
        if (!item.isShow()) {
            setVisibility(GONE);
            return;
        }
        // An item without text would leave an empty clickable row, so the view is hidden instead.
        if (TextUtils.isEmpty(item.getText())) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        linkText.setText(item.getText());
        applyTheme();
        // The listener is replaced on every bind and captures this bind's item.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onAdEvent(getContext(), adPos, "文本链接广告", "url", item.getUrl());
                AdClicker.onAdClick(getContext(), item);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = heightMeasureSpec;
        // An exact parent height is kept. Any other mode is forced to 36 dp, which is 108 px at a
        // density of 3.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = MeasureSpec.makeMeasureSpec(AppUtils.dip2px(getContext(), 36), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, height);
    }

    private void applyTheme() {
        // For "service", both the text and the arrow take the third text color on a fixed
        // background. Other positions keep the skin colors.
        if (TextUtils.equals(adPos, "service")) {
            int primary = ContextCompat.getColor(context, R.color.text_primary);
            int second = ContextCompat.getColor(context, R.color.text_second);
            int third = ContextCompat.getColor(context, R.color.text_third);
            linkText.setTextColor(third);
            arrow.setImageColor(third);
            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
    }
}
