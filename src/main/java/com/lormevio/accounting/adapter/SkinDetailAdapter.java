/*
 * Lists downloadable skins behind a fixed first cell that opens the custom-background picker, so
 * adapter position p shows skins[p-1]. Each skin row shows a preview and size, plus one of three
 * states: in use, ready to enable, or downloadable, with a progress bar while that row's download
 * runs. Download updates come in through setDownloadProgress/onDownloadProgress. These match the
 * task URL to a skin and update the shared downloadingPosition and downloadProgress fields. They
 * then either push progress straight into the bound holder or rebind the row. Enabling a skin
 * restores the default or loads the saved skin file, posts a Ping event on success, and reports
 * the opening to the server.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.model.Ping;
import com.lormevio.accounting.jz.AccountFragment;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SkinDetailActivity;
import com.lormevio.accounting.jz.SkinHelper;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.ui.CHProgressBar;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.utils.ImageTransformations;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.loader.SkinManager;
import com.skin.loader.listener.SkinLoaderListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤详情Adapter
 */

public class SkinDetailAdapter extends RecyclerView.Adapter {

    /**
     * Must be an Activity when the mobile-data dialog is shown, because showMobileDataDialog casts
     * it.
     */
    private Context context;
    /**
     * Adapter position (not list index) of the row whose download is in progress, or -1 when none.
     * Written by onDownloadProgress and read by binding and by the progress bar's click handler.
     */
    private int downloadingPosition = -1;
    /**
     * Latest progress value for downloadingPosition; reset to 0 when that download finishes or
     * stops.
     */
    private float downloadProgress = 0.0f;
    /**
     * Holder most recently bound at downloadingPosition. While it still sits at that position,
     * progress ticks update its bar directly instead of rebinding the row on every tick.
     */
    private SkinViewHolder pendingHolder;
    private List<SkinDetailData> skins = new ArrayList<>();
    /**
     * 5dp converted to pixels once, used to round the preview corners.
     */
    private final int cornerRadius;

    /**
     * A null argument just empties the list. The header cell remains, and every row is redrawn.
     */
    public void setSkins(List<SkinDetailData> skins) {
        this.skins.clear();
        if (skins != null) {
            this.skins.addAll(skins);
        }
        notifyDataSetChanged();
    }

    /**
     * 某个皮肤在别处被删除后，列表里的该皮肤改为未下载
     */
    public void setSkins(SkinDetailData removedSkin) {
        resetSkinState(removedSkin);
    }

    public void setDownloadProgress(DownloadService.DownloadProgress progress) {
        onDownloadProgress(progress);
    }

    /**
     * Only the first skin with a matching id is changed and its row rebound; null or no match
     * changes nothing.
     */
    public void resetSkinState(SkinDetailData skin) {
        if (skin != null) {
            for (int i = 0; i < skins.size(); i++) {
                SkinDetailData skinData = skins.get(i);
                if (skinData.getId() == skin.getId()) {
                    skinData.setHasDownload(false);
                    // i is a list index; the skin's row is one further down (after the custom
                    // background cell).
                    notifyItemChanged(i + 1);
                    return;
                }
            }
        }
    }

    /**
     * Counts downloaded skins, skipping id 0, which this adapter treats as the built-in default
     * (enabling it calls restoreDefaultSkin). For example, id 0 downloaded, id 5 downloaded and id
     * 7 not downloaded gives 1.
     */
    public int countEnabledSkins() {
        int count = 0;
        for (SkinDetailData skin : skins) {
            if (skin.getId() == 0) {
                continue;
            }
            if (skin.isHasDownload()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only the first skin whose URL equals the task URL is affected, and an unknown URL does
     * nothing. State 0 records progress. State 1 marks the skin downloaded. States 2 and 3 mark it
     * not downloaded. The last three also clear the downloading row and progress.
     */
    public void onDownloadProgress(DownloadService.DownloadProgress downloadProgress) {
        for (int i = 0, size = skins.size(); i < size; i++) {
            SkinDetailData skin = skins.get(i);
            if (downloadProgress.task.getUrl().equals(skin.getUrl())) {
                switch (downloadProgress.state) {
                    case 0:
                        // Saves the adapter position, i + 1, which the bind code compares against.
                        this.downloadingPosition = i + 1;
                        this.downloadProgress = downloadProgress.progress;
                        break;
                    case 1:
                        skin.setHasDownload(true);
                        this.downloadingPosition = -1;
                        this.downloadProgress = 0.0f;
                        break;
                    case 2:
                    case 3:
                        skin.setHasDownload(false);
                        this.downloadingPosition = -1;
                        this.downloadProgress = 0.0f;
                        break;
                }

                // For state 0, if the pending holder still shows row i+1, only its bar is updated.
                // In every other case (a finished state, or the holder recycled elsewhere) the row
                // is rebound so its buttons match the new state.
                if (downloadProgress.state == 0
                        && pendingHolder != null && pendingHolder.getAdapterPosition() == (i + 1)) {
                    refreshProgress(pendingHolder);
                } else {
                    notifyItemChanged(i + 1);
                }
                return;
            }
        }
    }

    public SkinDetailAdapter(Context context) {
        this.context = context;
        cornerRadius = Utility2.dpToPx(this.context, 5.0F);
    }

    public SkinViewHolder createSkinViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_skin_data, parent, false);
        final SkinViewHolder holder = new SkinViewHolder(view);
        // Posted so the preview has been laid out and has a real width. Its height is then set to
        // width times the fixed ratio, e.g. width 100 gives height 163.
        view.post(new Runnable() {
            @Override
            public void run() {
                int width = holder.previewImage.getWidth();
                int height = holder.previewImage.getHeight();
                int newHeight = (int)(width * 1.6318182f);
                if (height != newHeight) {
                    holder.previewImage.getLayoutParams().height = newHeight;
                }
            }
        });

        // Acts only while this row is the downloading one. It hands the skin's URL to
        // DownloadService.claimTask and rebinds the row. The range check skips the header cell and
        // NO_POSITION (-1).
        holder.progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (downloadingPosition == position) {
                    // Subtracts one from the adapter position to skip the custom-background cell.
                    if (position > 0 && position <= skins.size()) {
                        SkinDetailData skinData = skins.get(position - 1);
                        DownloadService.claimTask(skinData.getUrl());
                        Analytics.trackEvent(JZApp.getAppContext(), "skin_download_pause", "皮肤下载暂停");
                        notifyItemChanged(position);
                    }
                }
            }
        });

        // Position 0 opens MainActivity on the account fragment with the image-selector flag set.
        // Positions 1..size open SkinDetailActivity for skins[p-1]. Anything else, such as -1
        // during a removal, is ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == 0) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("fragment", AccountFragment.class.getName());
                    intent.putExtra("show_image_selector", true);
                    context.startActivity(intent);

                    Analytics.trackEvent(JZApp.getAppContext(), "more_define_bg", "更多-添加自定义背景");
                } else if (position > 0 && position <= skins.size()) {
                    Analytics.trackEvent(JZApp.getAppContext(), "skin_detail", "皮肤详情");
                    Intent intent = SkinDetailActivity.newIntent(context, skins.get(position - 1));
                    context.startActivity(intent);
                }
            }
        });
        return holder;
    }

    @Override
    public int getItemCount() {
        // The extra row is the custom-background cell at position 0.
        return skins.size() + 1;
    }

    public void bindSkinViewHolder(final SkinViewHolder holder, int position) {
        // The header cell hides the size and enable area and shows a fixed image and label.
        if (position == 0) {
            holder.enableMsg.setVisibility(View.GONE);
            holder.skinSize.setVisibility(View.GONE);
            holder.addCustomBg.setVisibility(View.VISIBLE);
            Picasso.with(context).load(R.drawable.bg_add_custom_bg)
                    .fit()
                    .transform(new ImageTransformations.RoundedCornerTransformation(cornerRadius))
                    .into(holder.previewImage);
            holder.skinName.setText("自定义背景");
        } else {
            holder.enableMsg.setVisibility(View.VISIBLE);
            holder.skinSize.setVisibility(View.VISIBLE);
            holder.addCustomBg.setVisibility(View.GONE);

            final SkinDetailData skin = skins.get(position - 1);
            holder.skinName.setText(skin.getName());
            holder.skinSize.setText(skin.getSize());
            // The default skin (id 0) hides its size but keeps the space, since the view is
            // INVISIBLE rather than GONE.
            holder.skinSize.setVisibility(skin.getId() == 0 ? View.INVISIBLE : View.VISIBLE);

            Picasso.with(context).load(Uri.parse(skin.getImgUrl())).placeholder(R.drawable.bg_skin_image_placeholder)
                    .fit()
                    .transform(new ImageTransformations.RoundedCornerTransformation(cornerRadius))
                    .into(holder.previewImage);

            SkinManager manager = SkinManager.getInstance();

            // A downloaded skin is in use in two cases. Either no external skin is loaded and its
            // id is 0, or an external skin is loaded and its save path equals the loaded skin
            // path. For example, with an external skin loaded from path P, the row whose savePos
            // is P shows "使用中". getSavePos must be non-null in the second case, since equals is
            // called on it.
            boolean enabled = false;
            if (skin.isHasDownload()) {
                if (!manager.isExternalSkin() && skin.getId() == 0) {
                    enabled = true;
                } else if (manager.isExternalSkin() && skin.getSavePos().equals(manager.getSkinPath())) {
                    enabled = true;
                }
            }

            if (skin.isHasDownload()) {
                if (enabled) {
                    holder.skinStatus.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusButton.setVisibility(View.GONE);
                    holder.skinStatus.setText("使用中");
                } else {
                    holder.skinStatus.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusButton.setVisibility(View.VISIBLE);
                    holder.statusButton.setText("启用");
                    // Set again on every bind, capturing this row's skin. The default restores the
                    // built-in skin; any other skin loads from its saved file. Both then report
                    // the opening.
                    holder.statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (skin.getId() == 0) {
                                SkinManager.getInstance().restoreDefaultSkin();//切换到默认皮肤
                                JZApp.getSettings().post(new Ping());
                            } else {
                                applySkin(skin.getSavePos());
                            }
                            sendSkinOpenEvent(skin);
                        }
                    });
                }
            } else {
                // A not-downloaded row that is the active download registers itself as
                // pendingHolder and shows a determinate bar at the stored progress.
                if (position == downloadingPosition) {
                    pendingHolder = holder;
                    holder.skinStatus.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.statusButton.setVisibility(View.GONE);
                    holder.progressBar.setIndeterminate(false);
                    holder.progressBar.setProgress(downloadProgress);
                } else {
                    holder.skinStatus.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.statusButton.setVisibility(View.VISIBLE);
                    holder.statusButton.setText("下载");
                    holder.statusButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //提示是否wifi状态下下载，非wifi状态提示用户当前用户状态并下载该皮肤将会消耗xx流量
                            if(Utility2.isNetworkAvailable(context)) { // 网络可用时才下载
                                // Looks up the skin by the holder's current adapter position at
                                // click time rather than using the skin captured at bind.
                                int position = holder.getAdapterPosition();
                                SkinDetailData skin = skins.get(position - 1);
                                // Off Wi-Fi the user must confirm first; on Wi-Fi the download
                                // starts at once.
                                if (!Utility2.isWifiConnected(context)) {
                                    showMobileDataDialog(holder, skin);
                                } else {
                                    startDownload(holder, skin);
                                }
                            }
                            else {
                                Toast.makeText(context.getApplicationContext(), "请检查网络连接...", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * The dialog is 80% of the display width, e.g. 864px on a 1080px-wide display. Confirm starts
     * the download and then dismisses; cancel only dismisses.
     */
    private void showMobileDataDialog(final SkinViewHolder holder, final SkinDetailData skin) {
        final Dialog dialog = new Dialog(context, R.style.dialog2);
        dialog.setContentView(R.layout.view_bg_downloadskin_dialog);
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(lp);
        View container = dialog.findViewById(R.id.container);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(context, R.color.white));
        gradientDrawable.setCornerRadius(20.0f);
        container.setBackgroundDrawable(gradientDrawable);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_title);
        tvMsg.setText(String.format("您现在处于非WIFI网络状态，该皮肤将耗费%s流量，是否下载?", String.valueOf(skin.getSize())));
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, skin);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Enqueues a notified download into the skin save directory, with a file name built from the
     * skin name. The bar turns indeterminate at once. The first state-0 update for this URL sets
     * downloadingPosition and rebinds the row, which switches it to determinate progress.
     */
    private void startDownload(SkinViewHolder holder, SkinDetailData skin) {
        DownloadService.DownloadTask downloadTask = new DownloadService.DownloadTask(skin.getUrl())
                .setShowNotification(true)
                .setFileName(skin.getName() + "皮肤");
        downloadTask.setDestDir(SkinHelper.getSkinSaveDir(context));
        DownloadService.enqueueDownload(context, downloadTask);

        Analytics.trackEventWithValue(JZApp.getAppContext(), "download_skin_value", "下载皮肤", "url", skin.getName());

        holder.progressBar.setVisibility(View.VISIBLE);
        holder.statusButton.setVisibility(View.GONE);
        holder.progressBar.setIndeterminate(true);
    }

    /**
     * The result arrives through the listener. Success posts a Ping, as restoring the default
     * does. Failure shows a toast and logs the exception.
     */
    private void applySkin(String path) {
        SkinManager.getInstance().loadSkin(path, new SkinLoaderListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                JZApp.getSettings().post(new Ping());
            }

            @Override
            public void onFailed(Exception e) {
                Toast.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                new Logger().d("apply skin failed!", e);
            }
        });
    }

    /**
     * Static, so it needs no adapter instance. The report is subscribed on the io scheduler with
     * no observeOn, so both callbacks run off the main thread. A non-success response and an error
     * are both only logged.
     */
    public static void sendSkinOpenEvent(SkinDetailData skin) {
        Analytics.trackEventWithValue(JZApp.getAppContext(), "open_skin_value", "下载皮肤", "url", skin.getName());
        JZApp.getApiService()
                .reportSkinOpen(JZApp.loadCurrentUser().getUserId(), skin.getId())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public void accept(Object data) throws Exception {
                        checkOpenResult((ApiResponse)data);
                    }

                    public void checkOpenResult(ApiResponse response) throws Exception {
                        if (!response.isSuccess()) {
                            new Logger().d("send skin open event failed!" + response);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        new Logger().d("send skin open event failed!" + throwable);
                    }
                });
    }

    /**
     * Changes only the bar's value; its visibility and determinate mode were set when the row was
     * bound.
     */
    private void refreshProgress(SkinViewHolder holder) {
        holder.progressBar.setProgress(downloadProgress);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSkinViewHolder((SkinViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSkinViewHolder(parent, viewType);
    }

    static class SkinViewHolder extends RecyclerView.ViewHolder {

        ImageView previewImage;
        TextView skinName;
        TextView skinSize;
        TextView skinStatus;
        TextView statusButton;
        CHProgressBar progressBar;
        JZImageView addCustomBg;
        FrameLayout enableMsg;

        public SkinViewHolder(View view) {
            super(view);
            skinName = (TextView)view.findViewById(R.id.skin_name);
            previewImage = (ImageView)view.findViewById(R.id.preview_image);
            skinSize = (TextView)view.findViewById(R.id.skin_size);
            skinStatus = (TextView)view.findViewById(R.id.skin_status);
            statusButton = (TextView)view.findViewById(R.id.skin_status_btn);
            progressBar = (CHProgressBar)view.findViewById(R.id.skin_progress);
            addCustomBg = (JZImageView)view.findViewById(R.id.add_custom_bg);
            enableMsg = (FrameLayout)view.findViewById(R.id.enable_msg);
        }
    }

}
