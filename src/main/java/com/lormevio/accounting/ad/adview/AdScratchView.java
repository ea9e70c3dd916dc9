/*
 * Binds the first AdScratchData of a list to a scratch-card ad under a ScratchView mask. The ad is
 * shown either as a remote image or as a text card with a title, an amount and a button. Whether a
 * card has been scratched is stored in the "jzad" SharedPreferences under adPos plus "_" plus the
 * ad id, so a finished card stays revealed across rebinds. Clicks on the image or the button log
 * an ad event and pass the ad to AdClicker. Image requests are tagged with this view and cancelled
 * when it detaches.
 */
package com.lormevio.accounting.ad.adview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdScratchData;
import com.lormevio.accounting.ad.view.ScratchView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.utils.ToastUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class AdScratchView extends FrameLayout implements AdBindable<AdScratchData> {
    private Context context;
    private AdScratchData ad;
    private String adPos;

    private ImageView styleImage;
    private View contentView;
    private TextView titleView;
    private TextView moneyView;
    private TextView buttonView;
    private ScratchView scratchMask;

    public AdScratchView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public AdScratchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdScratchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AdScratchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(getContext()).inflate(R.layout.ad_scratch_view, this, true);
        styleImage = findViewById(R.id.scratch_style_image);
        contentView = findViewById(R.id.scratch_style_content);
        titleView = findViewById(R.id.content_title);
        moneyView = findViewById(R.id.content_money);
        buttonView = findViewById(R.id.content_button);
        scratchMask = findViewById(R.id.scratch_mask);
        // Each show method replaces the listener on the view it uses. This web-page listener
        // therefore remains only on the view the bound mode leaves alone.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad == null || TextUtils.isEmpty(ad.getUrl())) {
                    return;
                }
                AppUtils.openWebPage(getContext(), ad.getName(), AppUtils.formatUrl(ad.getUrl()));
            }
        };
        styleImage.setOnClickListener(clickListener);
        buttonView.setOnClickListener(clickListener);
    }

    @Override
    public void setData(List<AdScratchData> ads, String adPos) {
        // adPos is stored before the checks because the scratch key and the theme read it.
        this.adPos = adPos;
        if (ads == null || ads.size() == 0) {
            setVisibility(GONE);
            return;
        }
        // Only the first element is used, and the rest of the list is ignored.
        ad = ads.get(0);
        if (!ad.isShow()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        // A non-empty image URL selects image mode. Otherwise the text fields are shown.
        if (!TextUtils.isEmpty(ad.getImageUrl())) {
            showImageAd();
        } else {
            showTextAd();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Picasso.with(getContext()).cancelTag(this);
        super.onDetachedFromWindow();
    }

    private void setupScratch() {
        final SharedPreferences preferences = getContext().getSharedPreferences("jzad", Context.MODE_PRIVATE);
        // The key includes the position, so the same ad shown at two positions is tracked
        // separately. For example, position "service" and id 12 give "service_12".
        final String key = this.adPos + "_" + ad.getId();
        boolean finished = preferences.getBoolean(key, false);
        if (finished) {
            // An already scratched card shows its mask as finished and gets no listener, so
            // nothing is saved again.
            scratchMask.setHasFinishScratch(true);
        } else {
            scratchMask.setCanScratch(true);
            scratchMask.setScratchOkListener(new ScratchView.ScratchListener() {
                @Override
                public void onScratchOk() {
                    // Saved with apply, so the write happens in the background.
                    preferences.edit().putBoolean(key, true).apply();
                }
            });
        }
    }

    private void showImageAd() {
        styleImage.setVisibility(VISIBLE);
        contentView.setVisibility(GONE);
        // Clears the background that text mode sets, in case the view was previously bound to a
        // text ad.
        contentView.setBackgroundResource(0);
        scratchMask.setContentText(ad.getScratchText());
        setupScratch();
        if (!TextUtils.isEmpty(ad.getImageUrl())) {
            Picasso.with(getContext())
                    .load(Uri.parse(AppUtils.getFullImageUrl(ad.getImageUrl())))
                    .tag(this)
                    .fit()
                    .into(styleImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Scratching is enabled again once the image has loaded.
                            scratchMask.setCanScratch(true);
                        }

                        @Override
                        public void onError() {
                            // A failed load only shows a toast, and the mask stays over the empty
                            // image.
                            ToastUtils.makeText(getContext().getApplicationContext(), "加载失败！", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        // Replaces the web-page listener from init on the image.
        styleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onAdEvent(getContext(), adPos, "刮刮乐广告", "url", ad.getUrl());
                AdClicker.onAdClick(getContext(), ad);
            }
        });
    }

    private void showTextAd() {
        styleImage.setVisibility(GONE);
        contentView.setVisibility(VISIBLE);
        scratchMask.setContentText(ad.getScratchText());
        contentView.setBackgroundResource(R.drawable.bg_scratch_background);
        setupScratch();
        titleView.setText(ad.getTitle());
        moneyView.setText(ad.getMoney());
        buttonView.setText(ad.getButtonText());
        buttonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onAdEvent(getContext(), adPos, "刮刮乐广告", "url", ad.getUrl());
                AdClicker.onAdClick(getContext(), ad);
            }
        });
        // Only text mode applies the theme, because image mode has no text colors to change.
        applyTheme();
    }

    private void applyTheme() {
        // Only the "service" position changes the title and amount colors and the background.
        // Other positions keep the layout's defaults.
        if (TextUtils.equals(adPos, "service")) {
            int primary = ContextCompat.getColor(context, R.color.text_primary);
            int second = ContextCompat.getColor(context, R.color.text_second);
            int third = ContextCompat.getColor(context, R.color.text_third);
            titleView.setTextColor(primary);
            moneyView.setTextColor(second);
            setBackgroundResource(R.drawable.skin_bg_view_selector);
        }
    }
}
