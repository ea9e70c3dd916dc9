/*
 * Shows wishes as draggable cards whose image, saved amount, target and status come from WishData,
 * with drag reordering on and swipe off. Dragging goes through onItemMove, which flags a real
 * change. When the dragged card is released, onItemClear renumbers every wish from 1 in the
 * current list order and saves those orders in the background. Taps open the detail screen, and
 * the save button opens the deposit screen for wishes still in progress.
 */
package com.lormevio.accounting.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.WishDetailActivity;
import com.lormevio.accounting.jz.WishRecordActivity;
import com.lormevio.accounting.jz.WishSaveMoneyActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.WishProgressView;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;

public class WishAdapter extends BaseDragAdapter<WishData, WishAdapter.WishViewHolder> {

    /**
     * Always two decimals, e.g. 12.5 becomes "12.50".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");

    public WishAdapter(RecyclerView recyclerView) {
        super(recyclerView);
        // Only drag reordering is used; swiping a card away is turned off.
        getTouchCallback().setSwipeEnable(false);
    }

    @Override
    public WishViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createWishHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(WishViewHolder holder, int position) {
        bindWish(holder, position);
    }

    /**
     * Set by any move to a different index and read when the drag ends to decide whether orders
     * are saved.
     */
    private boolean orderChanged;

    @Override
    public boolean onItemMove(int from, int to) {
        // A target index at or past the end is refused, so a card cannot be dropped beyond the
        // last item.
        if (to >= getItems().size()) {
            return false;
        }
        // Dropping a card back where it started does not count as a change.
        if (to != from)
            orderChanged = true;
        return super.onItemMove(from, to);
    }

    public WishViewHolder createWishHolder(ViewGroup parent, int viewType) {
        View wishView = LayoutInflater.from(getContext()).inflate(R.layout.view_wish_list_item, parent, false);
        return new WishViewHolder(this, wishView);
    }


    public void bindWish(WishViewHolder holder, int position) {
        WishData wishData = getItems().get(position);
        final Wish wish = wishData.getWish();
        final double existMoney = wishData.getSavedMoney();
        final String imageName = wish.getWishImage();
        // Names starting with "wish_image" are drawables bundled with the app; any other name is
        // loaded from the server.
        if (isLocalImage(imageName)) {
            holder.wishImage.setImageDrawable(Utility2.getDrawableByName(getContext(), imageName));
        } else {
            final ImageView wishImageView = holder.wishImage;
            // If the network image fails to load, a locally stored copy is tried, with a
            // default image as the fallback.
            Picasso.with(getContext())
                    .load(AppConfig.getHttpDomain() + "/image/sync/wish/" + wish.getWishImage())
                    .into(wishImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            Picasso.with(getContext()).load(ImageUtils.getLocalImage(getContext(), imageName))
                                    .placeholder(R.drawable.wish_image_def)
                                    .into(wishImageView);
                        }
                    });
        }
        holder.wishName.setText(wish.getWishName());

        // Progress is saved over target, capped at 1: 150 saved toward a target of 100 gives 1.5,
        // which is shown as full.
        float progress = (float) (existMoney / wish.getWishMoney());
        if (progress > 1f) {
            progress = 1;
        }
        holder.progressView.setProgress(progress);
        holder.progressView.showComplete();
        holder.savedText.setText(String.format("已存入：%s", amountFormat.format(existMoney)));
        holder.targetText.setText(String.format("目标金额：%s", amountFormat.format(wish.getWishMoney())));
        // Status 0 means in progress and gets the save button; any other status shows a text
        // instead.
        if (wish.getStatus() == 0) {
            holder.saveButton.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.GONE);
            holder.saveButton.setBackgroundDrawable(Utility2.createSolidRoundRect(getContext(),
                    R.color.skin_color_text_third, 12));
        } else {
            holder.saveButton.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
            // For an ended wish the amounts are compared exactly: equal is completed, more is
            // over-completed, less is terminated.
            if (existMoney >= wish.getWishMoney()) {
                holder.statusText.setText(existMoney == wish.getWishMoney() ? "已完成" : "超额完成");
            } else {
                holder.statusText.setText("已终止");
            }
        }
        // Listeners are set on every bind because views are recycled, and the captured wish and
        // amount must belong to the current row.
        holder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is checked again at click time, so the button does nothing for an
                // ended wish.
                if (wish.getStatus() == 0) {
                    // A null charge and true match how WishChargeAdapter.editCharge passes an
                    // existing charge and a deposit flag, here with the record screen's class name
                    // as the caller.
                    Intent saveIntent = WishSaveMoneyActivity.createIntent(getContext(),
                            wish, existMoney, null, true, WishRecordActivity.class.getName());
                    getContext().startActivity(saveIntent);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = WishDetailActivity.newIntent(getContext(), wish, existMoney,
                        false, false);
                getContext().startActivity(intent);
            }
        });
    }

    private boolean isLocalImage(String imageName) {
        return imageName.startsWith("wish_image");
    }

    public class WishViewHolder extends DragItemHolder {

        private ImageView wishImage;
        private TextView wishName;
        private TextView saveButton;
        private TextView statusText;
        private WishProgressView progressView;
        private TextView savedText;
        private TextView targetText;

        public WishViewHolder(BaseDragAdapter adapter, View view) {
            super(adapter, view);
            wishImage = (ImageView) view.findViewById(R.id.wish_image);
            wishName = (TextView) view.findViewById(R.id.wish_name);
            saveButton = (TextView) view.findViewById(R.id.save_money);
            statusText = (TextView) view.findViewById(R.id.wish_status);
            progressView = (WishProgressView) view.findViewById(R.id.wish_progress);
            savedText = (TextView) view.findViewById(R.id.exist_money);
            targetText = (TextView) view.findViewById(R.id.target_money);
        }

        @Override
        public void onItemSelected() {
            // The dragged card is enlarged by 10% until it is released.
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            super.onItemClear();
            // Orders run from 1 upward in on-screen order, e.g. the top card gets 1 and the third
            // gets 3.
            if (orderChanged) {
                List<Wish> wishes = new ArrayList<>(getItems().size());
                int order = 1;
                for (WishData data : getItems()) {
                    Wish wish = data.getWish();
                    wish.setOrder(order);
                    wishes.add(wish);
                    order++;
                }
                saveOrder(wishes);
            }
        }

        private void saveOrder(List<Wish> wishes) {
            // The save is composed with JZApp.getSingleIoTransformer() and only logs the number of
            // changed rows.
            DaoManager2.getInstance().getWishDao().saveWishOrder(JZApp.getAppContext(), wishes)
                    .compose(JZApp.getSingleIoTransformer())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            handleResult(integer);
                        }

                        public void handleResult(Integer count) throws Exception {
                            logger.debug("saveWishOrder ok, change count %d", count);
                        }
                    });
        }
    }

    /**
     * Declared after the inner class, but it is still set when the adapter is built, before
     * saveOrder can use it.
     */
    private Logger logger = new Logger();

    public void setWishes(List<WishData> wishes, boolean append) {
        setItems(wishes, append);
    }
}
