/*
 * Lists downloaded skins for management, with list positions mapping directly to the skins list
 * and no header cell. Each row shows a masked preview, name, size, a "current" label when the skin
 * is in use, and a delete control. Deleting cancels the skin's download task, restores the default
 * skin if the deleted one is in use, removes the row, and posts a SkinSelection event carrying the
 * removed skin.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.model.SkinSelection;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SkinHelper;
import com.lormevio.accounting.utils.ImageTransformations;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.loader.SkinManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SkinManageAdapter extends RecyclerView.Adapter {

    /**
     * Tag on every preview request, so Picasso can pause or cancel this list's image loads as a
     * group.
     */
    public static final String TAG = "SkinManageAdapter";
    private Logger logger = new Logger();

    private Context context;
    /**
     * Public and mutable. Any outside change needs a matching notify call so the RecyclerView
     * stays consistent with getItemCount.
     */
    public List<SkinDetailData> skins = new ArrayList<>();
    private final int cornerRadius;

    /**
     * A null argument just empties the list; every row is redrawn either way.
     */
    public void setSkins(List<SkinDetailData> skins) {
        this.skins.clear();
        if (skins != null) {
            this.skins.addAll(skins);
        }
        notifyDataSetChanged();
    }

    public SkinManageAdapter(Context context) {
        this.context = context;
        this.cornerRadius = Utility2.dpToPx(this.context, 5.0F);
    }

    public SkinManageViewHolder createSkinManageViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_skin_manage, parent, false);
        final SkinManageViewHolder holder = new SkinManageViewHolder(view);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The range check rejects NO_POSITION (-1), e.g. a tap during a removal animation,
                // and logs it instead.
                int position = holder.getAdapterPosition();
                if (position >= 0 && position < skins.size()) {
                    SkinDetailData skin = skins.get(position);

                    // The task uses the skin's URL and the same save directory SkinDetailAdapter
                    // downloads into, and is passed to cancelDownload.
                    DownloadService.DownloadTask downloadTask = new DownloadService.DownloadTask(skin.getUrl());
                    downloadTask.setDestDir(SkinHelper.getSkinSaveDir(context));
                    DownloadService.cancelDownload(context.getApplicationContext(), downloadTask);

                    // Same in-use test as binding. If the deleted skin is the active one, the
                    // default skin is restored before the row goes away.
                    boolean enabled = false;
                    SkinManager manager = SkinManager.getInstance();
                    if (skin.isHasDownload()) {
                        if (!manager.isExternalSkin() && skin.getId() == 0) {
                            enabled = true;
                        } else if (manager.isExternalSkin() && skin.getSavePos().equals(manager.getSkinPath())) {
                            enabled = true;
                        }
                    }

                    if (enabled) {
                        SkinManager.getInstance().restoreDefaultSkin();
                    }

                    // The list is changed before notifyItemRemoved, so getItemCount already
                    // matches when RecyclerView handles the removal.
                    skins.remove(position);
                    notifyItemRemoved(position);

                    JZApp.getSettings().post(new SkinSelection(skin));//皮肤信息有变化，通知更新

                } else {
                    logger.d("error adapter position");
                }
            }
        });
        return holder;
    }

    public void bindSkinManageViewHolder(SkinManageViewHolder holder, int position) {
        SkinDetailData skin = skins.get(position);
        holder.skinName.setText(skin.getName());
        holder.skinSize.setText(skin.getSize());

        Picasso.with(context)
                .load(Uri.parse(skin.getImgUrl()))
                .placeholder(R.drawable.bg_skin_image_placeholder)
                .fit()
                .tag(TAG)
                .transform(new ImageTransformations.RoundedCornerTransformation(cornerRadius))
                .into(holder.previewImage);

        // A new mask is built on each bind: black at alpha 76 of 255, about 30%, with the same
        // corner radius as the preview.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(cornerRadius);
        drawable.setColor(Color.BLACK);
        drawable.setAlpha(76);
        holder.maskImage.setImageDrawable(drawable);

        // A downloaded skin is current when no external skin is loaded and its id is 0, or when an
        // external skin is loaded and its save path equals the loaded skin path.
        boolean enabled = false;
        SkinManager manager = SkinManager.getInstance();
        if (skin.isHasDownload()) {
            if (!manager.isExternalSkin() && skin.getId() == 0) {
                enabled = true;
            } else if (manager.isExternalSkin() && skin.getSavePos().equals(manager.getSkinPath())) {
                enabled = true;
            }
        }

        if (enabled) {
            holder.currentLabel.setVisibility(View.VISIBLE);
        } else {
            holder.currentLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSkinManageViewHolder((SkinManageViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSkinManageViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return skins.size();
    }

    static class SkinManageViewHolder extends RecyclerView.ViewHolder {

        ImageView previewImage;
        ImageView currentLabel;
        TextView skinName;
        TextView skinSize;
        View deleteButton;
        ImageView maskImage;

        public SkinManageViewHolder(View view) {
            super(view);
            previewImage = (ImageView)view.findViewById(R.id.preview_image);
            currentLabel = (ImageView)view.findViewById(R.id.label_current);
            skinName = (TextView)view.findViewById(R.id.skin_name);
            skinSize = (TextView)view.findViewById(R.id.skin_size);
            deleteButton = view.findViewById(R.id.skin_delete);
            maskImage = (ImageView)view.findViewById(R.id.image_mask);
        }
    }
}
