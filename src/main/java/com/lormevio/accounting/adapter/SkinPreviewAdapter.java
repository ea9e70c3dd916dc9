/*
 * Displays a skin's preview images as list items, one ImageView per SkinDetailData.Images entry.
 * Each bind first shows a placeholder, then loads the image URL through Picasso with rounded
 * corners inside an RxJava Observable. Its subscription goes into a shared CompositeDisposable, so
 * clearDisposables can stop pending loads. When a bitmap arrives, the item is resized to keep the
 * bitmap's aspect ratio at the view's current height. setImages replaces the array and refreshes
 * the whole list.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class SkinPreviewAdapter extends RecyclerView.Adapter<SkinPreviewAdapter.PreviewViewHolder> {

    private Context context;
    /**
     * Pixel radius for the rounded-corner transformation, computed once from 10.0f by
     * Utility2.dpToPx.
     */
    private int cornerRadius;
    private SkinDetailData.Images[] images;
    /**
     * Holds every image-load subscription made in onBindViewHolder; disposing it keeps pending
     * loads from touching views.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public SkinPreviewAdapter(Context context) {
        this.context = context;
        this.cornerRadius = Utility2.dpToPx(context, 10.0f);
    }

    public void setImages(SkinDetailData.Images[] images) {
        this.images = images;
        notifyDataSetChanged();
    }

    public void clearDisposables() {
        disposables.dispose();
    }

    @Override
    public PreviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_skin_detail_preview, parent, false);
        return new PreviewViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null array counts as zero items, so the adapter can be attached before setImages is
        // called.
        return images == null ? 0 : images.length;
    }

    @Override
    public void onBindViewHolder(final PreviewViewHolder holder, final int position) {
        final String url = images[position].getImgUrl();
        // Reset on every bind because a recycled holder can still show an earlier bitmap with
        // FIT_XY scaling.
        holder.image.setImageResource(R.drawable.bg_skin_image_placeholder);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The subscription is added to disposables so clearDisposables can cancel it if the load
        // is still running.
        disposables.add(Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> e) throws Exception {
                try {
                    // Picasso's get() loads synchronously on the subscribing thread and returns
                    // the already transformed bitmap; Observable.create also passes exceptions
                    // thrown from subscribe to the error consumer.
                    e.onNext(Picasso.with(context).load(Uri.parse(url)).transform(new PicassoTransformations.RoundedCornerTransformation(cornerRadius))
                            .get());
                    e.onComplete();
                } catch (IOException ex) {
                    e.onError(ex);
                }
            }
        }).compose(JZApp.getObservableTransformer()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) throws Exception {
                // skip if the holder was recycled for another position meanwhile
                if (holder.getAdapterPosition() == position) {
                    // keep the bitmap's aspect ratio at the view's height
                    int w = bitmap.getWidth() * holder.image.getHeight() / bitmap.getHeight();
                    // Example: a 400x200 bitmap in a view 150 px high gives w = 400 * 150 / 200 =
                    // 300 px; integer division drops any fraction.
                    ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.width = w;
                        holder.image.setLayoutParams(layoutParams);
                    }
                    // FIT_XY does not distort here because the width was just set to match the
                    // bitmap's ratio.
                    holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                    holder.image.setImageBitmap(bitmap);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // the placeholder stays when the image fails to load
            }
        }));
    }

    static class PreviewViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            // The root view of list_skin_detail_preview must itself be an ImageView, or this cast
            // fails.
            this.image = (ImageView) itemView;
        }
    }
}
