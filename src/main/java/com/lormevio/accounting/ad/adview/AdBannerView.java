/*
 * Displays ad banners in one of two modes: a vertical list of every banner, or a horizontal,
 * page-snapping carousel with dot indicators that advances on a timer. setBannerShowType picks the
 * mode and must run before setData, because it installs the banner list's layout manager and tells
 * the adapter the mode. setData sorts the banners, builds a dot adapter sized to them and, in
 * carousel mode with two or more banners, starts at a high position and schedules automatic
 * scrolling. The timer, the scroll listener and the focus handling all share the carousel index
 * currentPosition, which the adapters map back to a banner with a modulo.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdBannerData;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AdBannerView extends FrameLayout implements AdBindable<AdBannerData> {

    /**
     * These are the two mode values, but setBannerShowType does not compare its input against
     * them; it only tests whether the input is positive.
     */
    public static final int SHOW_TYPE_SINGLE = 0x10;
    public static final int SHOW_TYPE_LOOP = 0x11;

    private RecyclerView bannerList;
    private RecyclerView dotList;

    private Context context;
    private BannerAdapter bannerAdapter;
    private DotAdapter dotAdapter;

    /**
     * The raw carousel position, which can grow far past the banner count; the banner and dot
     * adapters reduce it modulo the count.
     */
    private int currentPosition = 0;
    private int showType = SHOW_TYPE_SINGLE;
    /**
     * The auto-scroll subscription. It is created only in carousel mode with more than one banner,
     * and focus handling does nothing while it is null.
     */
    private Disposable timer;

    public AdBannerView(Context context) {
        super(context);
        initView(context);
    }

    public AdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout that holds the banner and dot lists; the banner list's layout manager is
     * not set here but in setBannerShowType.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.ad_banner_view, this, true);
        bannerList = (RecyclerView) findViewById(R.id.banner_list);
        dotList = (RecyclerView) findViewById(R.id.dot_list);

        bannerAdapter = new BannerAdapter(this.context);
        bannerList.setAdapter(bannerAdapter);
    }

    /**
     * Zero or a negative value selects SINGLE, and any positive value selects LOOP. The chosen
     * mode sets the layout direction, whether dots show, and how the adapter counts and maps
     * positions.
     */
    public void setBannerShowType(int showType) {
        this.showType = showType <= 0 ? SHOW_TYPE_SINGLE : SHOW_TYPE_LOOP;

        if (this.showType == SHOW_TYPE_LOOP) {
            bannerList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // The snap helper settles each scroll or fling on exactly one banner.
            PagerSnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(bannerList);

            dotList.setVisibility(VISIBLE);
            dotList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // Adds 5 pixels on each side of every dot.
            dotList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.left = 5;
                    outRect.right = 5;
                }
            });
            bannerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // When scrolling settles with exactly one banner visible, that position
                    // becomes currentPosition, so the timer continues from where the user left the
                    // carousel; the dots are then resynced.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int firstItem = ((LinearLayoutManager) bannerList.getLayoutManager()).findFirstVisibleItemPosition();
                        int lastItem = ((LinearLayoutManager) bannerList.getLayoutManager()).findLastVisibleItemPosition();
                        if (firstItem == lastItem && currentPosition != lastItem) {
                            currentPosition = lastItem;
                        }
                        if (dotList != null) {
                            dotAdapter.setSelectedIndex(currentPosition);
                        }
                    }
                }
            });
        } else {
            // Vertical list with no dots, so all banners are stacked.
            bannerList.setLayoutManager(new LinearLayoutManager(context));
            dotList.setVisibility(GONE);
        }

        bannerAdapter.setShowType(this.showType);
    }

    /**
     * A null or empty list hides the view, and because setItems ignores null the adapter keeps its
     * earlier banners. Otherwise the caller's list is sorted in place, ascending by getOrder.
     */
    @Override
    public void setData(List<AdBannerData> data, String source) {
        // The source is stored first, so the adapter records it even when the view ends up hidden;
        // it labels the click tracking events and selects the "service" colors.
        bannerAdapter.setSource(source);

        if (data == null || data.size() == 0) {
            setVisibility(GONE);
            bannerAdapter.setItems((List<AdBannerData>) null);
            return;
        } else {
            setVisibility(VISIBLE);
        }

        Collections.sort(data, new Comparator<AdBannerData>() {
            @Override
            public int compare(AdBannerData adapter, AdBannerData t1) {
                return adapter.getOrder() - t1.getOrder();
            }
        });

        // A new dot adapter is built on each call, with one dot per banner. Its count is at least
        // 1 here, and the modulo in setSelectedIndex needs that.
        dotAdapter = new DotAdapter(context, data.size());
        dotList.setAdapter(dotAdapter);

        bannerAdapter.setItems(data);

        // Starting at the banner count lands on the first banner (with 3 banners, position 3, and
        // 3 % 3 = 0) and leaves earlier positions to scroll back into.
        if (showType == SHOW_TYPE_LOOP && bannerAdapter.getDataCount() > 1) {
            currentPosition = bannerAdapter.getDataCount();
            bannerList.scrollToPosition(currentPosition);
            dotAdapter.setSelectedIndex(currentPosition);

            // Any earlier timer is stopped, so repeated setData calls do not run two timers.
            if (timer != null) {
                timer.dispose();
            }
            // Each tick increments currentPosition twice, once for the scroll target and once for
            // the dots. With 3 banners starting at 3, the list scrolls to 4 and the dot index
            // becomes 5 % 3 = 2. When that scroll settles, the listener sets currentPosition to
            // the visible 4 and the dots to 4 % 3 = 1.
            timer = createTimer().compose(JZApp.workerIOThreadChange())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            bannerList.smoothScrollToPosition(++currentPosition);
                            dotAdapter.setSelectedIndex(++currentPosition);
                        }
                    });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Pauses the carousel while the window lacks focus and resumes it when focus returns. A
        // disposed timer is replaced by a new one after jumping, without animation, back to
        // currentPosition. This also restarts a timer that onDetachedFromWindow disposed.
        if (timer != null) {
            if (hasWindowFocus && timer.isDisposed()) {
                bannerList.scrollToPosition(currentPosition);
                dotAdapter.setSelectedIndex(currentPosition);
                timer = createTimer().compose(JZApp.workerIOThreadChange())
                        .subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                bannerList.smoothScrollToPosition(++currentPosition);
                                dotAdapter.setSelectedIndex(++currentPosition);
                            }
                        });
            } else if (!timer.isDisposed()) {
                timer.dispose();
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    private Observable<Long> createTimer() {
        // The first tick comes after 2 seconds, then one every 4 seconds.
        return Observable.interval(2000L, 4000L, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Banner image loads are tagged with the banner adapter, so this cancels all of them that
        // are still pending.
        Picasso.with(getContext()).cancelTag(bannerAdapter);
        if (timer != null) {
            // The field is not cleared, so a later focus gain sees a disposed timer and starts a
            // new one.
            timer.dispose();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Serves both modes. In SINGLE each position is one banner; in LOOP, two or more banners make
     * the item count Integer.MAX_VALUE and every position is reduced modulo the banner count.
     */
    private static class BannerAdapter extends RecyclerView.Adapter {

        /**
         * TYPE_CUSTOM is chosen for a banner with no image URL, and TYPE_IMAGE for the rest.
         */
        private static final int TYPE_CUSTOM = 0;
        private static final int TYPE_IMAGE = 1;

        private List<AdBannerData> items = new ArrayList<>(4);
        private Context context;
        private String source;
        private int showType;

        BannerAdapter(Context context) {
            this.context = context;
        }

        void setSource(String source) {
            this.source = source;
        }

        void setShowType(int showType) {
            this.showType = showType;
        }

        /**
         * Null or empty input is ignored, and the current banners stay.
         */
        void setItems(List<AdBannerData> items) {
            if (items != null && !items.isEmpty()) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        public int getDataCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (showType == SHOW_TYPE_SINGLE) {
                return TextUtils.isEmpty(items.get(position).getImageUrl()) ? TYPE_CUSTOM : TYPE_IMAGE;
            } else {
                // In LOOP mode the raw position is reduced first, so with 3 banners position 7
                // uses banner 1.
                return TextUtils.isEmpty(items.get(position % items.size()).getImageUrl()) ? TYPE_CUSTOM : TYPE_IMAGE;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View view;
            RecyclerView.ViewHolder holder;
            RecyclerView.ViewHolder tempHolder;
            // The view type decides the layout, and through the captured viewType it also decides
            // which fields the click handler passes to AdClicker.
            if (viewType == TYPE_CUSTOM) {
                view = LayoutInflater.from(context).inflate(R.layout.ad_banner_custom, parent, false);
                holder = tempHolder = new CustomViewHolder(view);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.ad_banner_image, parent, false);
                holder = tempHolder = new ImageViewHolder(view);
            }

            final RecyclerView.ViewHolder finalHolder = holder;
            tempHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In Java, -1 % n stays -1, so an unbound holder's position still fails the
                    // bounds check after the modulo.
                    int position = finalHolder.getAdapterPosition();
                    if (showType == SHOW_TYPE_LOOP) {
                        position = position % items.size();
                    }
                    if (position < 0 || position >= items.size()) {
                        return;
                    }

                    AdBannerData item = items.get(position);

                    // Each click is tracked under the adapter's source with the banner's URL
                    // before it is handled.
                    EventTracker.trackEvent(context, source, "Banner广告", "url", item.getUrl());

                    // Custom banners pass their description and custom image URL; image banners
                    // pass their name and image URL.
                    if (viewType == TYPE_CUSTOM) {
                        AdClicker.handleClick(context, item, item.getDesc(), item.getCustomImageUrl());
                    } else {
                        AdClicker.handleClick(context, item, item.getName(), item.getImageUrl());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Reduces the raw position before both the view-type check and the bind, which matches
            // the mapping in getItemViewType.
            if (showType == SHOW_TYPE_LOOP) {
                position = position % items.size();
            }

            int viewType = getItemViewType(position);
            if (viewType == TYPE_CUSTOM) {
                bindCustom((CustomViewHolder) holder, position);
            } else {
                bindImage((ImageViewHolder) holder, position);
            }
        }

        private void bindCustom(CustomViewHolder holder, int position) {
            AdBannerData item = items.get(position);
            holder.themeTitle.bind(item, source);
            holder.title.setText(item.getTitle());

            // With no label URL, any load still running into the recycled label view is cancelled
            // and the view hidden, so an old label cannot appear. Otherwise the view is cleared
            // before the new load.
            if (TextUtils.isEmpty(item.getLabelUrl())) {
                Picasso.with(context).cancelRequest(holder.label);
                holder.label.setVisibility(GONE);
            } else {
                holder.label.setImageResource(0);
                holder.label.setVisibility(VISIBLE);
                Picasso.with(context).load(AppUtils.getFullUrl(item.getLabelUrl()))
                        .tag(this)
                        .into(holder.label);
            }

            Picasso.with(context)
                    .load(AppUtils.getFullUrl(item.getCustomImageUrl()))
                    .placeholder(R.drawable.ic_image_holder)
                    .tag(this)
                    .into(holder.image);
            holder.money.setText(item.getMoney());
            holder.moneyDesc.setText(item.getMoneyDesc());
            holder.desc.setText(item.getDesc());
            holder.memo.setText(item.getMemo());
            holder.moneyUnit.setText(item.getMoneyUnit());

            // Only the "service" source gets these colors and the selector background; other
            // sources keep the layout defaults.
            if (TextUtils.equals(source, "service")) {
                int color_text_primary = ContextCompat.getColor(context, R.color.text_primary);
                int color_text_second = ContextCompat.getColor(context, R.color.text_second);
                int color_text_third = ContextCompat.getColor(context, R.color.text_third);

                holder.title.setTextColor(color_text_primary);
                holder.money.setTextColor(color_text_third);
                holder.moneyUnit.setTextColor(color_text_primary);
                holder.moneyDesc.setTextColor(color_text_second);
                holder.desc.setTextColor(color_text_primary);
                holder.memo.setTextColor(color_text_second);

                holder.itemView.setBackgroundResource(R.drawable.skin_bg_view_selector);
            }
        }

        private void bindImage(final ImageViewHolder holder, int position) {
            AdBannerData item = items.get(position);
            holder.themeTitle.bind(item, source);

            // The divider separates stacked banners, so it shows only in SINGLE mode and never
            // above the first banner.
            holder.divider.setVisibility(showType != SHOW_TYPE_LOOP && position > 0 ? VISIBLE : GONE);

            if (!TextUtils.isEmpty(item.getImageUrl())) {
                // The carousel fits images to the view's fixed size. The list instead loads each
                // image at its natural size and then resizes the view to match the image's aspect
                // ratio.
                if (showType != SHOW_TYPE_SINGLE) {
                    Picasso.with(context).load(Uri.parse(AppUtils.getFullUrl(item.getImageUrl())))
                            .placeholder(R.drawable.bg_img_palce_holder)
                            .tag(this)
                            .fit()
                            .into(holder.bannerImage);
                } else {
                    Picasso.with(context).load(Uri.parse(AppUtils.getFullUrl(item.getImageUrl())))
                            .placeholder(R.drawable.bg_img_palce_holder)
                            .tag(this)
                            .into(holder.bannerImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    adjustHeight(holder.bannerImage);
                                }

                                @Override
                                public void onError() {

                                }
                            });
                }
            }
        }

        /**
         * Sets the view's height to its width times the image's height-to-width ratio; a 750 by
         * 300 image in a view 1080 pixels wide gives 300 / 750 * 1080 = 432. Unchanged or
         * non-positive heights are skipped, which avoids needless layout requests.
         */
        private void adjustHeight(final ImageView imageView) {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                return;
            }

            if (imageView.getWidth() > 0) {
                int height = (int) (drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth() * imageView.getWidth());
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                if (params.height != height && height > 0) {
                    params.height = height;
                    imageView.setLayoutParams(params);
                }

            } else {
                // The view has no width before its first layout, so the same calculation is posted
                // to run later, reading the drawable again.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable drawable = imageView.getDrawable();
                        if (drawable == null) {
                            return;
                        }
                        int height = (int) (drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth() * imageView.getWidth());
                        ViewGroup.LayoutParams params = imageView.getLayoutParams();
                        if (params.height != height && height > 0) {
                            params.height = height;
                            imageView.setLayoutParams(params);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Integer.MAX_VALUE lets the carousel scroll forward with practically no end. With 0
            // or 1 banner the real size is returned, so nothing loops.
            if (showType == SHOW_TYPE_SINGLE) {
                return items.size();
            } else {
                return items.size() < 2 ? items.size() : Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Caches the custom layout's views: the title, label, main image, and the money and text
     * fields.
     */
    private static class CustomViewHolder extends RecyclerView.ViewHolder {

        final AdThemeTitle themeTitle;
        final ImageView image;
        final ImageView label;
        final TextView title;
        final TextView money;
        final TextView moneyUnit;
        final TextView moneyDesc;
        final TextView desc;
        final TextView memo;

        CustomViewHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            title = (TextView) itemView.findViewById(R.id.banner_title);
            label = (ImageView) itemView.findViewById(R.id.banner_label);
            image = (ImageView) itemView.findViewById(R.id.banner_image);
            money = (TextView) itemView.findViewById(R.id.banner_money);
            moneyDesc = (TextView) itemView.findViewById(R.id.banner_money_desc);
            desc = (TextView) itemView.findViewById(R.id.banner_desc);
            memo = (TextView) itemView.findViewById(R.id.banner_memo);
            moneyUnit = (TextView) itemView.findViewById(R.id.banner_money_unit);
        }
    }

    /**
     * Caches the image layout's divider, theme title and banner image.
     */
    private static class ImageViewHolder extends RecyclerView.ViewHolder {

        final View divider;
        final AdThemeTitle themeTitle;
        final ImageView bannerImage;

        ImageViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.banner_divider);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            bannerImage = (ImageView) itemView.findViewById(R.id.banner_image);
        }
    }

    /**
     * One dot per banner; the selected dot gets a different background.
     */
    private static class DotAdapter extends RecyclerView.Adapter {

        private Context context;
        private int count;
        private int selected;

        public DotAdapter(Context context, int count) {
            this.context = context;
            this.count = count;
        }

        /**
         * Takes raw carousel positions and reduces them modulo count (position 5 with 3 dots
         * selects dot 2), then rebinds every dot.
         */
        public void setSelectedIndex(int selectedIndex) {
            selected = selectedIndex % count;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_ad_banner_dot, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView dotView = (ImageView) holder.itemView.findViewById(R.id.dot);
            // An adapter position is already below count, so the modulo leaves it unchanged.
            boolean isSelected = selected == holder.getAdapterPosition() % count;
            dotView.setBackgroundResource(isSelected ? R.drawable.bg_banner_dot_sel : R.drawable.bg_banner_dot_nor);
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }
}
