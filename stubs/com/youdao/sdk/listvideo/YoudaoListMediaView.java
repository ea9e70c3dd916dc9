/*
 * Stand-in for the Youdao ads SDK (com.youdao.sdk), which can't be had here.
 */
package com.youdao.sdk.listvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.sdk.other.aa;
import com.youdao.sdk.video.NativeVideoAd;

/**
 * The in-list place of a video ad: shows a play mark while it holds a video; a tap opens
 * {@link YouDaoListVideoActivity}.
 */
public class YoudaoListMediaView extends View {

    private NativeVideoAd videoAd;
    private Drawable playMark;

    public YoudaoListMediaView(Context context) {
        super(context);
        init();
    }

    public YoudaoListMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public YoudaoListMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoAd != null) {
                    getContext().startActivity(YouDaoListVideoActivity.createIntent(getContext(), videoAd.getVideoUrl()));
                }
            }
        });
    }

    public void setVideoAd(NativeVideoAd videoAd) {
        this.videoAd = videoAd;
        setVisibility(videoAd == null ? GONE : VISIBLE);
        invalidate();
    }

    public NativeVideoAd getVideoAd() {
        return videoAd;
    }

    public void stop() {
        videoAd = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (videoAd == null) {
            return;
        }
        canvas.drawColor(Color.BLACK);
        if (playMark == null) {
            playMark = aa.VIDEO_PLAY.decodeImage(getContext());
        }
        int w = playMark.getIntrinsicWidth();
        int h = playMark.getIntrinsicHeight();
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        playMark.setBounds(left, top, left + w, top + h);
        playMark.draw(canvas);
    }
}
