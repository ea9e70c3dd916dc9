/*
 * Pages looping banner images in a ViewPager. With more than one banner it reports a nearly
 * endless page count and wraps positions back onto the list. Each page loads its image in the
 * background through Picasso and, when tapped, logs an analytics event and opens either a native
 * jump URI or a web page through WebActivity. Login is asked for first when the banner needs it.
 * Banner count changes and image-load failures are passed to the caller's BannerListener.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginsActivity;
import com.lormevio.accounting.jz.WebActivity;
import com.lormevio.accounting.net.data.BannersData;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

public class LoopBannerAdapter extends PagerAdapter {

    private Context context;
    private List<BannersData.LoopBanner> banners = new ArrayList<>();
    private Logger logger = new Logger();
    private final BannerListener callback;

    public LoopBannerAdapter(Context context, BannerListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE lets the pager scroll endlessly when there are two or more banners.
        // With one or zero banners the real size is used, so zero pages means instantiateItem
        // never divides by zero.
        return banners.size() > 1 ? Integer.MAX_VALUE : banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so new banners
        // replace old views.
        return POSITION_NONE;
    }

    public void setBanners(List<BannersData.LoopBanner> banners) {
        // Copies into the adapter's own list; null leaves it empty. The listener gets the new
        // count before the pager is notified.
        this.banners.clear();
        if (banners != null) {
            this.banners.addAll(banners);
        }
        callback.onBannersChanged(this.banners.size());
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = (ImageView) LayoutInflater.from(context).inflate(R.layout.list_banner_item, container, false);
        // Wraps the virtual page onto a real banner; with 3 banners, page 7 shows banner 1.
        position %= banners.size();
        final BannersData.LoopBanner banner = banners.get(position);
        loadBannerImage(view, banner);
        container.addView(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.trackEventWithValue(JZApp.getAppContext(), "mine_banner_value", "点击广告", "url", banner.getTarget());
                LoopBannerAdapter.this.openBanner(banner);
            }
        });
        return view;
    }

    private void openBanner(BannersData.LoopBanner item) {
        try {
            Uri uri;
            if (item.isTargetTypeOne()) {
                String target = item.getTarget();
                // Targets not starting with "jz" are treated as paths and appended to the fixed
                // native base URI, so "/bill" becomes that base plus "/bill".
                uri = Uri.parse(target.startsWith("jz") ? target : "jz://com.geren.jz" + target);
                if (!TextUtils.equals(uri.getHost(), "com.geren.jz")) {
                    logger.d("open native uri invalidate host->%s  try force start activity", uri.toString());
                    // A native URI with any other host has its authority rewritten, so it still
                    // resolves inside the app.
                    uri = uri.buildUpon().authority("com.geren.jz").build();
                }
            } else {
                // Relative web targets get AppConfig's domain in front. The URL and the display
                // title are passed to WebActivity through a jump URI.
                String target = item.getTarget().startsWith("http") ?
                        item.getTarget() : AppConfig.getDomain() + item.getTarget();
                Map<String, String> options = new HashMap<>(2);
                options.put("WEBPAGE_URL", target);
                options.put("WEBPAGE_TITLE", item.getDisplayTitle());
                uri = Utility2.buildJumpUri(WebActivity.class, options);
            }
            //判断是否需要登录
            if (item.isLogin() && !JZApp.loadCurrentUser().isUserRegistered()) {
                // Sends an unregistered user to login with the target URI, so the banner opens
                // after login.
                Intent intent = LoginsActivity.createUriIntent(context, uri);
                context.startActivity(intent);
            } else {
                context.startActivity(Utility2.parseJumpIntent(context, uri));
            }

        } catch (Exception e) {
            // Any failure while building or starting the intent is logged, so a bad banner target
            // does nothing instead of crashing.
            logger.d("open native uri failed!->LoopBanner=" + item, e);
        }
    }

    private void loadBannerImage(ImageView view, final BannersData.LoopBanner item) {
        // The weak reference lets the page's ImageView be collected while its image is still
        // loading.
        final WeakReference<ImageView> reference = new WeakReference<>(view);
        ((Observable) null).create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                try {
                    int width = context.getResources().getDisplayMetrics().widthPixels;
                    // The image is resized to the full screen width by 91dp and center-cropped to
                    // fill the banner area.
                    int height = Utility2.dpToPx(context, 91.0F);
                    // Picasso's get() blocks until the bitmap is ready, so it runs inside the
                    // Observable scheduled by JZApp's IO transformer.
                    e.onNext(Picasso.with(context).load(Utility2.toApiUrl(item.getImage()))
                            .resize(width, height).centerCrop().get());
                    e.onComplete();
                } catch (IOException er) {
                    e.onError(er);
                }
            }
        }).compose(JZApp.<Bitmap>getObservableIoTransformer()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) throws Exception {
                ImageView imageView = reference.get();
                // The bitmap is set only if the view still exists and is attached, so pages
                // already destroyed by the pager are skipped.
                if (imageView != null && imageView.getParent() != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                new Logger().d("获取轮播图失败", throwable);
                // Each failed page load calls onBannerLoadFailed, so the listener may hear about
                // it several times.
                callback.onBannerLoadFailed();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object returned by instantiateItem is the page view itself, matching
        // isViewFromObject.
        container.removeView((View) object);
    }

    public interface BannerListener {
        void onBannersChanged(int count);

        void onBannerLoadFailed();
    }
}
