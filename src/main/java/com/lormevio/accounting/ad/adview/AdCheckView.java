/*
 * Shows one check-style ad card with content, description, memo and a button. setData uses only
 * the first item. It hides the view when the list is empty or that item is disabled. Otherwise it
 * fills the texts, applies the "service" styling and binds a button click that logs the URL and
 * opens the ad. onMeasure forces a fixed 273 dp height unless the parent already supplies an exact
 * one.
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
import com.lormevio.accounting.ad.model.AdCheckData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.skin.core.SkinManager;

import java.util.List;

/**
 *  支票广告控件
 */
public class AdCheckView extends LinearLayout implements AdBindable<AdCheckData> {

    /**
     * Kept from init for the colour lookups in applyStyle.
     */
    private Context context;
    private TextView contentView;
    private TextView descView;
    private TextView memoView;
    private TextView buttonView;
    private String style;

    public AdCheckView(Context context) {
        super(context);
        init(context);
    }

    public AdCheckView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdCheckView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context=context;
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The background is looked up by name from the skin manager, so it follows the current
        // skin. applyStyle replaces it for the "service" style.
        setBackgroundDrawable(SkinManager.getInstance().getResourceManager().getDrawable("skin_color_bg_white"));
        LayoutInflater.from(context).inflate(R.layout.ad_check_view, this, true);
        contentView = (TextView) findViewById(R.id.ad_check_content);
        descView = (TextView) findViewById(R.id.ad_check_desc);
        memoView = (TextView) findViewById(R.id.ad_check_memo);
        buttonView = (TextView) findViewById(R.id.ad_check_button);
    }

    @Override
    public void setData(List<AdCheckData> datas, String style) {
        this.style=style;
        if (datas == null || datas.size() == 0) {
            setVisibility(GONE);
        } else {
            // Only the first item is shown; any further items in the list are ignored.
            final AdCheckData data = datas.get(0);
            if (!data.isEnabled()) {
                setVisibility(GONE);
                return;
            }
            setVisibility(VISIBLE);
            contentView.setText(data.getContent());
            descView.setText(data.getDesc());
            memoView.setText(data.getMemo());
            buttonView.setText(data.getButtonText());
            applyStyle();
            // A new listener is set on each call and captures this call's item, so a click opens
            // the most recently bound ad.
            buttonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.logEvent(getContext(), style, "支票广告", "url", data.getUrl());
                    AdClicker.openAd(getContext(), data);
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an AT_MOST or UNSPECIFIED height the card is measured at exactly 273 dp. An EXACTLY
        // spec from the parent is passed through unchanged.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY ?
                        MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(getContext(), 273), MeasureSpec.EXACTLY) : heightMeasureSpec);
    }

    private void applyStyle(){
        // For "service", sets the memo colour, a solid selector on the button and a selector
        // background on the whole card, replacing the skin background set in init.
        if(TextUtils.equals(style, "service")){
            int primaryColor = ContextCompat.getColor(context, R.color.text_primary);
            int secondColor= ContextCompat.getColor(context, R.color.text_second);
            int thirdColor= ContextCompat.getColor(context, R.color.text_third);
            memoView.setTextColor(secondColor);
            buttonView.setBackgroundResource(R.drawable.skin_btn_solid_selector);
            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
    }
}
