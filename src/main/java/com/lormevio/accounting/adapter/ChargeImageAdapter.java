/*
 * Shows the photo grid for an expense charge. When the charge is not yet done, an extra last cell
 * is added that asks the listener to add a photo. setData replaces the images and the done flag
 * together. Binding branches on whether a position falls past the image list, and a tapped photo
 * is reported by its current adapter position.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserImages;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 报销流水的照片网格；未报销完的流水最后一格为"添加照片"
 */
public class ChargeImageAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    public interface ImageActionListener {
        void onImageClick(int position);

        void onAddPhotoClick();
    }

    private final Context context;
    private final ImageActionListener listener;
    private final List<UserImages> images = new ArrayList<>();
    /**
     * When true, the trailing add cell is dropped, so no photo can be added.
     */
    private boolean done;

    public ChargeImageAdapter(Context context, ImageActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @param done 已报销完成时不能再添加照片
     */
    public void setData(List<UserImages> list, boolean done) {
        images.clear();
        if (list != null) {
            images.addAll(list);
        }
        this.done = done;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // For example, three images that are not done give four cells, and position 3 is the add
        // cell.
        return images.size() + (done ? 0 : 1);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(context).inflate(R.layout.item_charge_image, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
        ImageView image = holder.getView(R.id.charge_image);
        // Both branches set the visibility of both views, because a recycled cell may have been
        // the add cell or a photo cell before.
        if (position >= images.size()) {
            image.setVisibility(View.GONE);
            holder.setVisibility(R.id.charge_image_add, View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onAddPhotoClick();
                }
            });
            return;
        }
        holder.setVisibility(R.id.charge_image_add, View.GONE);
        image.setVisibility(View.VISIBLE);
        String url = images.get(position).getImageUrl();
        if (!TextUtils.isEmpty(url)) {
            // Strings with these scheme prefixes load as URIs; anything else is treated as a local
            // file path.
            if (url.startsWith("http") || url.startsWith("content:") || url.startsWith("file:")) {
                Picasso.with(context).load(Uri.parse(url)).into(image);
            } else {
                // An empty URL skips loading entirely, so no file lookup is tried for a blank
                // path.
                Picasso.with(context).load(new File(url)).into(image);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens and checked against the list, so a
                // click during removal, or with NO_POSITION (-1), is ignored.
                int pos = holder.getAdapterPosition();
                if (listener != null && pos >= 0 && pos < images.size()) listener.onImageClick(pos);
            }
        });
    }
}
