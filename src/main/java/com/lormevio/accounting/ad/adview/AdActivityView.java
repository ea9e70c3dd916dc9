/*
 * Shows a vertical list of activity promotions, each row with a theme title, a picture, a title,
 * up to four participant avatars, a participant count and a status line. setData sorts the items
 * by their order value and hands them to the inner adapter. The adapter binds the static content,
 * then asks the network API for each activity's participation state, and the response fills the
 * avatars, count and status. When the window regains focus every row is notified with a payload,
 * so only that state is fetched again. Detaching cancels the adapter's tagged image loads and
 * disposes the latest state request.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.AdClicker;
import com.lormevio.accounting.ad.model.AdActivityItem;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.net.data.ParticipateData;
import com.lormevio.accounting.ui.SpaceItemDecoration;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Implements AdBindable, so callers feed it a list plus a source string; the source also picks the
 * row styling in the adapter.
 */
public class AdActivityView extends RecyclerView implements AdBindable<AdActivityItem> {

    private ParticipantAdapter adapter;
    /**
     * Holds only the most recent participation-state request, because each loadParticipantState
     * call overwrites it; onDetachedFromWindow disposes whatever it holds.
     */
    private Disposable subscription;
    private String source;

    public AdActivityView(Context context) {
        super(context);
        initView(context);
    }

    public AdActivityView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AdActivityView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Every constructor runs this, so each instance gets a vertical layout, a divider decoration
     * and an adapter whose page type starts as "service" until setData replaces it.
     */
    private void initView(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        // With nested scrolling off, the list does not dispatch nested scroll events to an
        // enclosing scrolling parent.
        setNestedScrollingEnabled(false);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(context, R.color.divider));
        // A 1-pixel-high shape in the divider color; it is handed to SpaceItemDecoration together
        // with a 14dp spacing to separate the rows.
        drawable.setSize(1073741824, 1);
        addItemDecoration(new SpaceItemDecoration(drawable, AppUtils.dpToPx(context, 14.0F)));

        adapter = new ParticipantAdapter(context, "service");
        setAdapter(adapter);
    }

    /**
     * Null or empty data hides the view without clearing the adapter, so earlier rows stay in it
     * but are not visible. Otherwise the caller's own list is sorted in place, ascending by
     * getOrder (orders 3, 1, 2 become 1, 2, 3), and then copied into the adapter.
     */
    @Override
    public void setData(List<AdActivityItem> data, String source) {
        this.source = source;
        // The page type is set before any rebind, so rows bound afterwards take their colors from
        // the new source.
        adapter.pageType = source;
        if (data == null || data.isEmpty()) {
            setVisibility(GONE);
        } else {
            Collections.sort(data, new Comparator<AdActivityItem>() {
                @Override
                public int compare(AdActivityItem adapter, AdActivityItem t1) {
                    return adapter.getOrder() - t1.getOrder();
                }
            });
            setVisibility(VISIBLE);
            adapter.setItems(data);
        }
    }

    /**
     * Passing a non-empty payload routes each row through the partial path of
     * bindHolderWithPayloads. That path only refetches participation state and leaves the picture
     * and title alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus && adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                adapter.notifyItemChanged(i, 0);
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    protected void onDetachedFromWindow() {
        // bindHolder tags its image requests with the adapter, so this cancels the pending loads
        // for every row.
        Picasso.with(getContext()).cancelTag(adapter);
        if (subscription != null) {
            // Disposing stops the pending response from writing into views after the list has left
            // the window.
            subscription.dispose();
            subscription = null;
        }
        super.onDetachedFromWindow();
    }

    private class ParticipantAdapter extends RecyclerView.Adapter<ParticipantViewHolder> {

        /**
         * The adapter keeps its own copy; setItems replaces the contents of this list rather than
         * holding on to the caller's list.
         */
        private List<AdActivityItem> items = new ArrayList<>();
        private Context context;
        private String pageType;

        public ParticipantAdapter(Context context, String pageType) {
            this.context = context;
            this.pageType = pageType;
        }

        public void setItems(List<AdActivityItem> items) {
            // Null or empty input is ignored, and the current rows stay.
            if (items != null && items.size() > 0) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position, @NonNull List<Object> payloads) {
            bindHolderWithPayloads(holder, position, payloads);
        }

        /**
         * The click listener is attached once per holder and reads the position at click time,
         * because recycling rebinds the holder to different rows.
         */
        @NonNull
        public ParticipantViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.ad_activity_view, parent, false);
            final ParticipantViewHolder holder = new ParticipantViewHolder(view);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    // getAdapterPosition returns -1 while the holder has no bound row, and the
                    // upper bound guards against a list that changed after binding.
                    if (position < 0 || position >= items.size()) {
                        return;
                    }

                    AdActivityItem item = items.get(position);

                    String protocol = item.getUrl();
                    // An item without a URL does nothing on click.
                    if (TextUtils.isEmpty(protocol)) {
                        return;
                    }

                    // A URL starting with "jz" is parsed into an intent by AppUtils and started
                    // directly. Any other URL goes to AdClicker together with the item's title and
                    // image URL.
                    if (protocol.startsWith("jz")) {
                        // 内置协议
                        Intent target = AppUtils.getProtocolIntent(context, Uri.parse(protocol));
                        context.startActivity(target);
                    } else {
                        // 外部协议
                        AdClicker.handleClick(context, item, item.getTitle(), item.getImageUrl());
                    }
                }
            });
            return holder;
        }

        /**
         * Full bind: the passed position is replaced by the holder's adapter position before the
         * item is read.
         */
        public void bindHolder(@NonNull final ParticipantViewHolder holder, int position) {
            position = holder.getAdapterPosition();
            AdActivityItem item = items.get(position);
            holder.themeTitle.bind(item, pageType);
            // Tagging with this adapter lets onDetachedFromWindow cancel the load through the same
            // tag.
            Picasso.with(context).load(AppUtils.getFullUrl(item.getImageUrl()))
                    .placeholder(R.drawable.bg_img_palce_holder)
                    .tag(this).fit().into(holder.image);
            holder.title.setText(item.getTitle());

            // The participation views are filled later by the asynchronous response, not during
            // this bind.
            loadParticipantState(holder, item);

            // Only the "service" page type recolors these texts; other page types keep whatever
            // colors the layout or an earlier bind gave them.
            if (TextUtils.equals(pageType, "service")) {
                holder.title.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                holder.count.setTextColor(ContextCompat.getColor(context, R.color.text_second));
                holder.status.setTextColor(ContextCompat.getColor(context, R.color.text_other));
            }
        }

        public void bindHolderWithPayloads(@NonNull ParticipantViewHolder holder, int position, @NonNull List<Object> payloads) {
            // An empty payload list is a normal bind request. A non-empty one comes from
            // onWindowFocusChanged and refreshes only the participation state.
            if (payloads.isEmpty()) {
                bindHolder(holder, position);
                return;
            }

            AdActivityItem item = items.get(position);
            loadParticipantState(holder, item);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Requests the state for the item's id, with JZApp's thread transformer applied before
         * subscribing; the success callback writes into the given holder's views.
         */
        private void loadParticipantState(final ParticipantViewHolder holder, AdActivityItem item) {
            subscription = JZApp.getJzNetApi().getActivityParticipateState(item.getId())
                    .compose(JZApp.workerSIOThreadChange())
                    .subscribe(new Consumer<NetResponse<ParticipateData>>() {
                        @Override
                        public void accept(NetResponse<ParticipateData> response) throws Exception {
                            if (response.isSuccess()) {
                                // The four avatar slots in display order; the last one is the
                                // "more" slot.
                                List<CircleImageView> images = new ArrayList<CircleImageView>() {{
                                    add(holder.imageOne);
                                    add(holder.imageTwo);
                                    add(holder.imageThree);
                                    add(holder.imageMore);
                                }};
                                ParticipateData data = response.getData();
                                List<String> avatars = data.getAvatars();
                                int count = data.getCount();
                                // The larger of the avatar list size and the reported count
                                // decides how many slots appear, so either value alone can reveal
                                // slots.
                                int actualCount = Math.max(avatars.size(), count);
                                images.get(0).setVisibility(actualCount > 0 ? VISIBLE : GONE);
                                images.get(1).setVisibility(actualCount > 1 ? VISIBLE : GONE);
                                images.get(2).setVisibility(actualCount > 2 ? VISIBLE : GONE);
                                // The fourth slot uses the same condition as the third, so it
                                // shows whenever there are more than two participants; for
                                // example, actualCount 3 shows all four slots.
                                images.get(3).setVisibility(actualCount > 2 ? VISIBLE : GONE);

                                // The loop runs at least once, because actualCount is never
                                // negative. Pictures load only into the first three slots (i <
                                // images.size() - 1), and the fourth keeps its layout image. With
                                // 2 avatars and count 5, slots 0 and 1 load avatar URLs, slot 2
                                // gets the default icon and slot 3 loads nothing.
                                for (int i = 0; i <= actualCount && i < images.size(); i++) {
                                    if (actualCount > 0 && i < images.size() - 1) {
                                        // If the count is larger than the avatar list, the
                                        // remaining slots get the default avatar icon; an avatar
                                        // that fails to load falls back to the same icon.
                                        if (i < avatars.size()) {
                                            Picasso.with(context)
                                                    .load(AppUtils.getFullUrl(avatars.get(i)))
                                                    .error(R.drawable.ic_touxiang)
                                                    .into(images.get(i));
                                        } else {
                                            Picasso.with(context).load(R.drawable.ic_touxiang).into(images.get(i));
                                        }
                                    }

                                    // The text uses the reported count, not actualCount, and it is
                                    // rewritten together with the status on every pass of the
                                    // loop.
                                    holder.count.setText(String.format(Locale.getDefault(), "%d人正在参与活动", count));
                                    // States 0 to 3 mean not started, registration open, in
                                    // progress and ended; any other value leaves the previous
                                    // status text in place.
                                    switch (data.getState()) {
                                        case 0:
                                            holder.status.setText("活动未开始");
                                            break;
                                        case 1:
                                            holder.status.setText("活动报名中");
                                            break;
                                        case 2:
                                            holder.status.setText("活动进行中");
                                            break;
                                        case 3:
                                            holder.status.setText("活动已结束");
                                            break;
                                    }
                                }
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // A failed request is only logged, and the row keeps whatever
                            // participation content it already showed.
                            new Logger().d("getActivityParticipateState failed->", throwable);
                        }
                    });
        }
    }

    /**
     * Looks up each row view once, so binds and the state response write to cached references.
     */
    private static class ParticipantViewHolder extends ViewHolder {
        AdThemeTitle themeTitle;
        ImageView image;
        TextView title;
        CircleImageView imageOne;
        CircleImageView imageTwo;
        CircleImageView imageThree;
        CircleImageView imageMore;
        TextView count;
        TextView status;

        public ParticipantViewHolder(View itemView) {
            super(itemView);
            themeTitle = (AdThemeTitle) itemView.findViewById(R.id.theme_title);
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            imageOne = (CircleImageView) itemView.findViewById(R.id.image_one);
            imageTwo = (CircleImageView) itemView.findViewById(R.id.image_two);
            imageThree = (CircleImageView) itemView.findViewById(R.id.image_three);
            imageMore = (CircleImageView) itemView.findViewById(R.id.image_more);
            count = (TextView) itemView.findViewById(R.id.count);
            status = (TextView) itemView.findViewById(R.id.status);
        }
    }
}
