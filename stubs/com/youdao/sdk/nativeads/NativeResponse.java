/*
 * Stand-in for the Youdao ads SDK (com.youdao.sdk), which can't be had here.
 */
package com.youdao.sdk.nativeads;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.youdao.sdk.video.NativeVideoAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One loaded native ad. Only the SDK makes these (it never gets one here, see YouDaoNative).
 */
public class NativeResponse {

    private static final Set<String> videoCache = Collections.synchronizedSet(new HashSet<String>());

    private final String adUnitId;
    private final String title;
    private final String mainImageUrl;
    private final String clickUrl;
    private final String creativeId;
    private final long time;
    private final Map<String, Object> extras;
    private NativeVideoAd videoAd;
    private boolean impressionRecorded;
    private boolean destroyed;

    NativeResponse(String adUnitId, String title, String mainImageUrl, String clickUrl, String creativeId,
                   long time, Map<String, Object> extras, String videoUrl) {
        this.adUnitId = adUnitId;
        this.title = title;
        this.mainImageUrl = mainImageUrl;
        this.clickUrl = clickUrl;
        this.creativeId = creativeId;
        this.time = time;
        this.extras = extras == null ? new HashMap<String, Object>() : extras;
        this.videoAd = TextUtils.isEmpty(videoUrl) ? null : new NativeVideoAd(this, videoUrl, clickUrl);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public long getTime() {
        return time;
    }

    public NativeVideoAd getVideoAd() {
        return videoAd;
    }

    public void loadMainImage(ImageView imageView) {
        loadImage(mainImageUrl, imageView);
    }

    public void loadExtrasImage(String key, ImageView imageView) {
        Object url = extras.get(key);
        loadImage(url instanceof String ? (String) url : null, imageView);
    }

    /**
     * In this stub, recording an impression only sets the flag that isImpressionRecorded reads;
     * the Youdao SDK also reports the impression to its ad server.
     */
    public void recordImpression(View view) {
        impressionRecorded = true;
    }

    public boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    public void handleClick(View view) {
        if (destroyed || TextUtils.isEmpty(clickUrl) || view == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
            view.getContext().startActivity(intent);
        }
    }

    /**
     * Marks the video as wanted, so the video screen plays it without asking again.
     */
    public void putVideoCache() {
        if (videoAd != null) {
            videoCache.add(videoAd.getVideoUrl());
        }
    }

    public static boolean isVideoCached(String videoUrl) {
        return videoCache.contains(videoUrl);
    }

    public void destroy() {
        destroyed = true;
        videoAd = null;
    }

    // 只显示本地图片（file/content），不走网络
    private static void loadImage(String url, ImageView imageView) {
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())
                || "android.resource".equals(uri.getScheme())) {
            imageView.setImageURI(uri);
        }
    }
}
