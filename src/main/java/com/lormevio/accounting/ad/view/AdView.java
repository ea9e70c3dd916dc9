/*
 * Turns a server-side ad position into a scrollable column of ad widgets. The constructor reads
 * the XML attributes, builds one vertical container and hides the view. loadAd fetches item groups
 * for adPos through AdClicker.loadAds, then hands them to showAds. showAds builds one typed view
 * per group with createAdView, binds it and appends it on the main thread, with dividers between
 * groups. One Disposable field holds whichever pipeline is current, and loadAd, showAds and
 * detaching each dispose it, so a newer request replaces an older one. The loaded and showAd flags
 * decide whether attaching or setShowAd triggers a fetch, while onMeasure caps the height and
 * onInterceptTouchEvent claims vertical drags.
 */
package com.lormevio.accounting.ad.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Flowable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.AdType;
import com.lormevio.accounting.ad.model.AdActivityItem;
import com.lormevio.accounting.ad.model.AdBannerData;
import com.lormevio.accounting.ad.model.AdBcmsData;
import com.lormevio.accounting.ad.model.AdBlockData;
import com.lormevio.accounting.ad.model.AdCard;
import com.lormevio.accounting.ad.model.AdCheckData;
import com.lormevio.accounting.ad.model.AdData;
import com.lormevio.accounting.ad.model.AdGridData;
import com.lormevio.accounting.ad.model.AdItem;
import com.lormevio.accounting.ad.model.AdItem2;
import com.lormevio.accounting.ad.model.AdListData;
import com.lormevio.accounting.ad.model.AdNoticeData;
import com.lormevio.accounting.ad.model.AdPublicityData;
import com.lormevio.accounting.ad.model.AdScratchData;
import com.lormevio.accounting.ad.model.AdTextLinkData;
import com.lormevio.accounting.ad.model.AdXzbData;
import com.lormevio.accounting.ad.adview.AdActivityView;
import com.lormevio.accounting.ad.adview.AdBannerView;
import com.lormevio.accounting.ad.adview.AdBcmsView;
import com.lormevio.accounting.ad.adview.AdBlockView;
import com.lormevio.accounting.ad.adview.AdCheckView;
import com.lormevio.accounting.ad.adview.AdGridView;
import com.lormevio.accounting.ad.adview.AdHScrollView;
import com.lormevio.accounting.ad.adview.AdListItemView;
import com.lormevio.accounting.ad.adview.AdNoticeView;
import com.lormevio.accounting.ad.adview.AdPublicityView;
import com.lormevio.accounting.ad.adview.AdScratchView;
import com.lormevio.accounting.ad.adview.AdTextLinkView;
import com.lormevio.accounting.ad.adview.AdTopicView;
import com.lormevio.accounting.ad.adview.AdXzbView;
import com.lormevio.accounting.ad.adview.AdYouDaoBatchView;
import com.lormevio.accounting.ad.adview.AdYouDaoView;
import com.lormevio.accounting.event.AdEmptyEvent;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.jz.JZApp;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends NestedScrollView {

    /**
     * Holds every ad view and divider, and is the single direct child that NestedScrollView
     * permits, so content must go here rather than into this view.
     */
    public LinearLayout container;
    /**
     * Gravity for the container when it is shorter than this view; onMeasure swaps it for START
     * once the content fills the height.
     */
    private int gravity;
    private boolean autoLoad = true;
    private String adPos;
    /**
     * Becomes true when any load result arrives, even an empty one, so attaching again does not
     * refetch.
     */
    private boolean loaded = false;
    /**
     * The one active Rx pipeline, either the fetch or the render; it is disposed before being
     * replaced and when the view detaches.
     */
    private Disposable subscription;
    private Context context;
    /**
     * Height cap in pixels; 0, the attribute default, means no cap.
     */
    private int maxHeight;
    private boolean showAd = true;
    /**
     * Key/value pairs appended to every ad of each group that showAds binds later; views already
     * shown are not updated.
     */
    private Map<String, String> extraParams = new HashMap<>(4);
    /**
     * -1 until the first ACTION_DOWN records a pointer to track.
     */
    private int activePointerId = -1;
    private int lastTouchX;
    private int lastTouchY;
    private int touchSlop;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Values are read by index within R.styleable.AdView: 0 position, 1 auto load, 2 gravity,
        // 3 max height. The order of that styleable's attributes must match these indices.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdView, defStyleAttr, 0);
        adPos = typedArray.getString(0);
        autoLoad = typedArray.getBoolean(1, true);
        maxHeight = typedArray.getDimensionPixelSize(3, 0);
        // Maps the enum-like attribute: 0 gives START, 2 gives BOTTOM, and 1, any other value or a
        // missing attribute give CENTER_VERTICAL.
        int g = typedArray.getInt(2, 1);
        if (g == 0) {
            gravity = Gravity.START;
        } else if (g == 1) {
            gravity = Gravity.CENTER_VERTICAL;
        } else if (g == 2) {
            gravity = Gravity.BOTTOM;
        } else {
            gravity = Gravity.CENTER_VERTICAL;
        }
        typedArray.recycle();
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Stays hidden until showAds has something to display; in the layout editor it stays
        // visible so the preview shows content.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdPos(String adPos, boolean load) {
        // Setting the same position again does nothing, so no reload happens. A load also runs
        // only when the view is currently attached to a window.
        if (!TextUtils.equals(this.adPos, adPos)) {
            this.adPos = adPos;
            // A new empty position is still stored, but it never starts a load.
            if (load && !TextUtils.isEmpty(adPos)) {
                if (getWindowToken() != null) {
                    loadAd();
                }
            }
        }
    }

    /**
     * Takes effect only for groups bound by a later showAds call.
     */
    public void putExtra(String key, String value) {
        this.extraParams.put(key, value);
    }

    public void putExtras(Map<String, String> extras) {
        this.extraParams.putAll(extras);
    }

    public String getAdPos() {
        return adPos;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loads at most once through attaching: after any result sets loaded, later attaches do
        // nothing, and setShowAd is the route to a refetch.
        if (autoLoad && !loaded && showAd && !TextUtils.isEmpty(adPos)) {
            loadAd();
        }
    }

    public void loadAd() {
        if (TextUtils.isEmpty(adPos) || isInEditMode()) {
            return;
        }
        // Cancels an in-flight fetch or render so an older response cannot overwrite the newer
        // one.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        subscription = AdClicker.loadAds(adPos)
                .compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Result<List<AdItem2>>>() {
                    @Override
                    public void accept(Result<List<AdItem2>> result) throws Exception {
                        // Set before the empty check, so an empty response also counts as loaded
                        // and is not retried on reattach.
                        loaded = true;
                        if (!result.isPresent()) {
                            setVisibility(GONE);
                            return;
                        }
                        showAds(result.get(), adPos);
                    }
                });
    }

    /**
     * Takes over mostly vertical drags so they scroll this view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean hasScrolled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = ev.getPointerId(0);
                // Adding 0.5 before the int cast rounds the coordinate to the nearest pixel
                // instead of truncating it.
                int x = (int) (ev.getX() + 0.5f);
                lastTouchX = x;
                int y = (int) (ev.getY() + 0.5f);
                lastTouchY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                final int index = ev.findPointerIndex(activePointerId);
                // If the tracked pointer is not in this event, findPointerIndex gives -1 and the
                // event is not intercepted; the superclass is not consulted.
                if (index < 0) {
                    return false;
                }

                final int x2 = (int) (ev.getX(index) + 0.5f);
                final int y2 = (int) (ev.getY(index) + 0.5f);
                // Deltas are per event, not accumulated since the down, so each single move must
                // show the slope on its own.
                int dx = lastTouchX - x2;
                int dy = lastTouchY - y2;
                lastTouchX = x2;
                lastTouchY = y2;

                // Intercepts only a near-pure vertical step: with a slop of 8, dx=3 and dy=20
                // intercepts, while dx=10 and dy=20 does not and falls through to the superclass
                // check.
                if (Math.abs(dx) < touchSlop && Math.abs(dy) > touchSlop) {
                    hasScrolled = true;
                }
                break;
            // A new finger becomes the tracked pointer, so deltas are measured from its own start
            // point.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int pointerIndex = ev.getActionIndex();
                activePointerId = ev.getPointerId(pointerIndex);
                lastTouchX = (int) (ev.getX(pointerIndex) + 0.5f);
                lastTouchY = (int) (ev.getY(pointerIndex) + 0.5f);
            }
            break;
        }
        // When the vertical-drag rule did not fire, NestedScrollView's own interception logic
        // still decides.
        if (!hasScrolled && !super.onInterceptTouchEvent(ev)) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
        // Turning ads on refetches if nothing has loaded or the container is empty; otherwise it
        // only reveals existing content. Turning them off only hides the view and neither cancels
        // the pipeline nor clears views.
        if (showAd) {
            if (!loaded || container.getChildCount() == 0) {
                loadAd();
            } else {
                setVisibility(VISIBLE);
            }
        } else {
            setVisibility(GONE);
        }
    }

    public void showAds(final List<AdItem2> result, final String adPos2) {
        // An empty result or hidden ads posts AdEmptyEvent and leaves any current views in place.
        if (result == null || result.size() == 0 || !showAd) {
            JZApp.getEBus().post(new AdEmptyEvent());
            return;
        }
        adPos = adPos2;
        loaded = true;
        container.removeAllViews();
        setVisibility(VISIBLE);
        // This also disposes the fetch subscription whose callback called showAds, which has
        // already delivered its value.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        subscription = Flowable.fromIterable(result)
                .filter(new Predicate<AdItem2>() {
                    @Override
                    public boolean test(AdItem2 adItem2) throws Exception {
                        // Drops groups with no type, which would make the switch in createAdView
                        // throw, and groups with a null or empty ad list.
                        if (adItem2.getAdType() == null || adItem2.getAdList() == null || (adItem2.getAdList().size() <= 0)) {
                            return false;
                        }
                        return true;
                    }
                })
                .map(new Function<AdItem2, Result<AdViewItem>>() {
                    @Override
                    public Result<AdViewItem> apply(AdItem2 adItem2) throws Exception {
                        AdViewItem viewItem = AdView.createAdView(context, adItem2);
                        if (adItem2.getAdType() == AdType.BANNER) {
                            viewItem.setBannerShowType(adItem2.getShowCount());
                        }
                        // createAdView can return null, for an empty YOUDAO group or an unmatched
                        // type, so wrapping it lets the subscriber skip those groups.
                        return Result.ofNullable(viewItem);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.single())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnComplete(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // drop the trailing divider after the last ad view
                        if (container.getChildCount() > 0) {
                            // Every group adds a view plus a divider, so three groups leave six
                            // children; removing the last one leaves five, with dividers only
                            // between groups.
                            container.removeViewAt(container.getChildCount() - 1);
                        }
                        // Posted on completion as well, even when ads were shown.
                        JZApp.getEBus().post(new AdEmptyEvent());
                    }
                })
                .subscribe(new Consumer<Result<AdViewItem>>() {
                    @Override
                    public void accept(Result<AdViewItem> viewItemResult) throws Exception {
                        if (!viewItemResult.isPresent()) {
                            return;
                        }
                        final AdViewItem viewItem = viewItemResult.get();
                        // If ads were turned off mid-stream, each remaining item clears the
                        // container and is not added.
                        if (!showAd) {
                            container.removeAllViews();
                            return;
                        }
                        if (extraParams != null && extraParams.size() > 0) {
                            if (viewItem.ads != null && viewItem.ads.size() > 0) {
                                for (Object item : viewItem.ads) {
                                    ((AdItem) item).appendExtraParams(extraParams);
                                }
                                // Orders the ads in place by getSortOrder() ascending. The subtraction
                                // assumes the values are small enough that the difference does not
                                // overflow. Sorting happens only when extra params are present.
                                Collections.sort(viewItem.ads, new Comparator<AdItem>() {
                                    @Override
                                    public int compare(AdItem o1, AdItem o2) {
                                        return o1.getSortOrder() - o2.getSortOrder();
                                    }
                                });
                            }
                        }
                        if (viewItem.view instanceof AdBannerView) {
                            ((AdBannerView) viewItem.view).setBannerShowType(viewItem.bannerShowType);
                        }
                        // Binds the parsed ads to the view under the position passed in, before
                        // the view goes into the container.
                        viewItem.view.setData(viewItem.ads, adPos2);
                        container.addView((View) viewItem.view);
                        container.addView(createDivider());
                    }
                });
    }

    private View createDivider() {
        // Full-width, 8dp-tall spacer in color_def_bg, placed after each ad group.
        View v = new View(context);
        v.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.color_def_bg));
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 8.0F)));
        return v;
    }

    /**
     * Picks the widget for the group's type and parses the raw ads into that widget's model class.
     * The type must be non-null, because switching on a null enum throws NullPointerException, and
     * types with no case give null.
     */
    public static AdViewItem createAdView(Context context, AdItem2 item) {
        switch (item.getAdType()) {
            case H_SCROLL:
                return new AdViewItem(new AdHScrollView(context), item.parseAds(AdCard.class));
            case SCRATCH:
                return new AdViewItem(new AdScratchView(context), item.parseAds(AdScratchData.class));
            case NOTICE:
                return new AdViewItem(new AdNoticeView(context), item.parseAds(AdNoticeData.class));
            case BANNER:
                return new AdViewItem(new AdBannerView(context), item.parseAds(AdBannerData.class));
            case CHECK:
                return new AdViewItem(new AdCheckView(context), item.parseAds(AdCheckData.class));
            case LIST:
                return new AdViewItem(new AdListItemView(context), item.parseAds(AdListData.class));
            case BLOCK:
                return new AdViewItem(new AdBlockView(context), item.parseAds(AdBlockData.class));
            case LINK:
                return new AdViewItem(new AdTextLinkView(context), item.parseAds(AdTextLinkData.class));
            case GRID:
                return new AdViewItem(new AdGridView(context), item.parseAds(AdGridData.class));
            case PUBLICITY:
                return new AdViewItem(new AdPublicityView(context), item.parseAds(AdPublicityData.class));
            case BCMS:
                return new AdViewItem(new AdBcmsView(context), item.parseAds(AdBcmsData.class));
            case XZB:
                return new AdViewItem(new AdXzbView(context), item.parseAds(AdXzbData.class));
            case YOUDAO:
                List<AdData> games = item.parseAds(AdData.class);
                // YOUDAO has three outcomes: no items gives null, one item gives a single view
                // built for that item's own ad type, and several give the batch view.
                if (games.size() == 0) {
                    return null;
                }
                if (games.size() == 1) {
                    return new AdViewItem(new AdYouDaoView(context, games.get(0).getAdType()), games);
                } else {
                    return new AdViewItem(new AdYouDaoBatchView(context), games);
                }
            case ACTIVITY:
                return new AdViewItem(new AdActivityView(context), item.parseAds(AdActivityItem.class));
            // ACTIVITY and TOPIC parse the same model class and differ only in the view that
            // displays it.
            case TOPIC:
                return new AdViewItem(new AdTopicView(context), item.parseAds(AdActivityItem.class));
        }
        return null;
    }

    /**
     * Pairs a widget with the list it is bound to; showAds may sort that list in place before
     * binding.
     */
    public static class AdViewItem<T extends AdItem> {
        public final AdBindable<T> view;
        public final List<T> ads;
        public int extraCount;
        public AdType adType;
        /**
         * Copied from the group's show count for BANNER groups, then pushed to the AdBannerView
         * just before binding.
         */
        public int bannerShowType;

        AdViewItem(AdBindable<T> view, List<T> ads) {
            this.view = view;
            this.ads = ads;
        }

        public void setBannerShowType(int type) {
            bannerShowType = type;
        }

        public void setBannerShowType2(int type) {
            bannerShowType = type;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measures once unconstrained, and if the result exceeds the cap, measures again with an
        // EXACTLY spec so children lay out within maxHeight.
        if (maxHeight > 0 && getMeasuredHeight() > maxHeight) {
            setMeasuredDimension(getMeasuredWidth(), maxHeight);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        }
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Content as tall as the view or taller is pinned to the top so it scrolls from the start.
        // Shorter content uses the configured gravity, so a 200px container in a 300px view with
        // CENTER_VERTICAL sits centred. The layout pass that follows measure reads this value.
        if (container.getMeasuredHeight() >= getMeasuredHeight()) {
            p.gravity = Gravity.START;
        } else {
            p.gravity = gravity;
        }
    }

    public void addContentView(View child) {
        // addView throws IllegalStateException for a child that already has a parent, so the child
        // is detached from its old one first.
        if (child.getParent() != null) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        container.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending fetch or render. If it stopped before any result arrived, loaded stays
        // false and the next attach with autoLoad fetches again.
        if (subscription != null) {
            subscription.dispose();
        }
        super.onDetachedFromWindow();
    }
}
