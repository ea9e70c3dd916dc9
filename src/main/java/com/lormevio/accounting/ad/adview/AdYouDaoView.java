/*
 * Shows one native ad from the YouDao SDK inside a ConstraintLayout that stays hidden until an ad
 * actually loads. The ad style comes from the constructor or, when -1 is passed, from the
 * AdYouDaoView styleable attribute, and it picks which layout is inflated. The two video styles
 * wait to inflate until a response arrives. bind starts an SDK request for the first AdData's id,
 * and the load callback feeds bindResponse, which fills the views and records the impression. The
 * click listener forwards clicks to the SDK and to AdClicker, and detaching stops any video and
 * destroys the held response.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdData;
import com.youdao.sdk.listvideo.YouDaoListVideoActivity;
import com.youdao.sdk.listvideo.YoudaoListMediaView;
import com.youdao.sdk.nativeads.NativeErrorCode;
import com.youdao.sdk.nativeads.NativeResponse;
import com.youdao.sdk.nativeads.RequestParameters;
import com.youdao.sdk.nativeads.YouDaoNative;
import com.youdao.sdk.other.aa;
import com.youdao.sdk.video.NativeVideoAd;

import java.util.EnumSet;
import java.util.List;

public class AdYouDaoView extends ConstraintLayout implements AdBindable<AdData>{
    /**
     * Style code: 1 small image, 2 three images, 3 big video, 4 small video, and any other value
     * the big image layout.
     */
    @AdData.AdType
    private int adType;
    private TextView titleView;
    private TextView companyView;
    private ImageView imageView;
    private ImageView imageView2;
    private ImageView imageView3;
    /**
     * Response from the last successful load; it stays null until then, so clicks and openVideo do
     * nothing before an ad arrives.
     */
    private NativeResponse nativeResponse;
    private YoudaoListMediaView videoView;
    private ImageView videoCoverView;
    private ImageView videoCoverSmallView;
    /**
     * Placement given to bind, reported along with each click.
     */
    private String placementId;

    public AdYouDaoView(Context context) {
        // Uses style 0, the big image layout, without reading XML attributes.
        this(context, 0);
    }

    public AdYouDaoView(Context context, @AdData.AdType int adType) {
        super(context);
        init(context, null, adType);
    }

    public AdYouDaoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdYouDaoView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes -1 so that init reads the style from the XML attributes.
        this(context, attrs, defStyleAttr, -1);
    }

    public AdYouDaoView(Context context, AttributeSet attrs, int defStyleAttr, @AdData.AdType int adType) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, adType);
    }

    public void init(Context context, AttributeSet attrs, @AdData.AdType int adType) {
        // -1 means no style was given, so the first attribute of the AdYouDaoView styleable is
        // read, defaulting to 0.
        if (adType == -1) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdYouDaoView, 0, 0);
            adType = ta.getInteger(0, 0);
            ta.recycle();
        }
        this.adType = adType;
        // Hidden until onNativeLoad makes it visible, so an empty id or a failed load takes no
        // space.
        setVisibility(GONE);
        // video layouts are inflated once a response is bound
        if (adType != 3 && adType != 4) {
            initViews();
        }
    }

    private void initViews() {
        int resId;
        switch (adType) {
            case 1:
                resId = R.layout.ad_youdao_small_image;
                break;
            case 2:
                resId = R.layout.ad_youdao_three_image;
                break;
            case 3:
                resId = R.layout.ad_youdao_big_video;
                break;
            case 4:
                resId = R.layout.ad_youdao_small_video;
                break;
            default:
                resId = R.layout.ad_youdao_big_image;
                break;
        }
        // Attaches the layout to this view; findViewById leaves a field null for any id the chosen
        // layout lacks, which is why the default branch of bindResponse checks imageView.
        LayoutInflater.from(getContext()).inflate(resId, this, true);
        titleView = findViewById(R.id.ad_youdao_title);
        companyView = findViewById(R.id.ad_youdao_company);
        imageView = findViewById(R.id.ad_youdao_image);
        imageView2 = findViewById(R.id.ad_youdao_image2);
        imageView3 = findViewById(R.id.ad_youdao_image3);
        videoView = findViewById(R.id.ad_youdao_video);
        videoCoverView = findViewById(R.id.ad_youdao_video_cover);
        videoCoverSmallView = findViewById(R.id.ad_youdao_video_cover_s);
        // The listener is set only here, so the video styles become clickable only after
        // bindResponse has inflated them.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeResponse != null) {
                    // The SDK handles the click first, then the click is logged, and style 4 also
                    // opens the full-screen player.
                    nativeResponse.handleClick(v);
                    AdClicker.recordClick(getContext(), placementId, nativeResponse.getAdUnitId());
                    if (adType == 4) {
                        openVideo();
                    }
                }
            }
        });
    }

    @Override
    public void bind(List<AdData> list, String placementId) {
        this.placementId = placementId;
        // Only the first element is used, and the list must not be empty.
        AdData data = list.get(0);
        if (TextUtils.isEmpty(data.getAdId())) {
            setVisibility(GONE);
            return;
        }
        // Assets asked of the SDK: title, main image, text and call-to-action text.
        final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.MAIN_IMAGE, RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
        RequestParameters requestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
        new YouDaoNative(getContext(), data.getAdId(), new YouDaoNative.YouDaoNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeResponse nativeResponse) {
                // Any exception while filling the views hides the ad instead of escaping into the
                // SDK callback.
                try {
                    setVisibility(VISIBLE);
                    bindResponse(nativeResponse);
                } catch (Exception e) {
                    Log.e("---", "show youdao ad failed!", e);
                    setVisibility(GONE);
                }
            }

            @Override
            public void onNativeFail(NativeErrorCode nativeErrorCode) {
                Log.e("---", "load youdao ad failed!->code=" + nativeErrorCode.getCode() + ", desc=" + nativeErrorCode.toString());
                setVisibility(GONE);
            }
        }).makeRequest(requestParameters);
    }

    private void bindResponse(NativeResponse response) {
        // A null title view means no layout is inflated yet, which is the case for styles 3 and 4.
        if (titleView == null) {
            initViews();
        }
        nativeResponse = response;
        titleView.setText(response.getTitle());
        // The company line shows the appName extra, or an empty string when the response has no
        // extras.
        String appName = response.getExtras() == null ? "" : (String) response.getExtras().get("appName");
        companyView.setText(appName);
        switch (adType) {
            case 2:
                // three image style
                response.loadMainImage(imageView);
                // The second and third pictures come from named extras of the response.
                response.loadExtrasImage("mainimage2", imageView2);
                response.loadExtrasImage("mainimage3", imageView3);
                break;
            case 3:
                NativeVideoAd nativeVideoAd = response.getVideoAd();
                // The big video style hands the response's video ad to the media view.
                videoView.setVideoAd(nativeVideoAd);
                break;
            case 4:
                // The small video style shows a cover image from the extras; the video itself
                // opens in a separate activity on click.
                response.loadExtrasImage("coverimage", videoCoverView);
                videoCoverSmallView.setImageDrawable(aa.VIDEO_PLAY.decodeImage(getContext()));
                break;
            default:
                // one image style
                if (imageView != null)
                    response.loadMainImage(imageView);
                break;
        }
        // The impression is recorded only after the views are filled, with this view as the shown
        // ad.
        response.recordImpression(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both checks are needed because a load may never have completed, leaving the response
        // null and, for non-video layouts, the media view too.
        if (videoView != null) {
            videoView.stop();
        }
        if (nativeResponse != null) {
            nativeResponse.destroy();
        }
        super.onDetachedFromWindow();
    }

    public void openVideo() {
        if (adType == 4 && nativeResponse != null) {
            NativeVideoAd nativeVideoAd = nativeResponse.getVideoAd();
            // The video is cached through the SDK before the player activity is launched.
            nativeResponse.putVideoCache();
            Intent intent = new Intent(getContext(), YouDaoListVideoActivity.class);
            intent.putExtra("videourl", nativeVideoAd.getVideoUrl());
            // creativeid is the creative id with the response time appended as a string.
            intent.putExtra("creativeid", nativeVideoAd.getNativeResponse().getCreativeId()
                    + nativeVideoAd.getNativeResponse().getTime());
            intent.putExtra("URL", nativeVideoAd.getClkUrl());
            intent.putExtra("mediaview_fullscreen", true);
            getContext().startActivity(intent);
        }
    }
}
