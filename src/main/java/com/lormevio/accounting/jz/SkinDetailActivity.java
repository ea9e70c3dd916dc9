/*
 * Shows one skin passed in by Intent, with its thumbnail, name, size, description and a horizontal
 * strip of preview images. A single action button changes with the skin's state: it shows an
 * in-use label, a download label or an enable label. A download starts after network checks, and
 * on mobile data only after a confirmation dialog. DownloadService progress events, filtered by
 * URL, drive a progress bar, and a state 1 event marks the skin as downloaded and applies it at
 * once. Applying a skin either resets to the default skin (id 0) or loads the saved file through
 * SkinManager, and then finishes the screen. The inUse field is computed in onCreate and again in
 * refreshSkinState, and refreshButtons and refreshStatusText read it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinDetailAdapter;
import com.lormevio.accounting.adapter.SkinPreviewAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.model.Ping;
import com.lormevio.accounting.ui.CHProgressBar;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.skin.loader.SkinManager;
import com.skin.loader.listener.SkinLoaderListener;
import com.squareup.picasso.Picasso;

import java.io.File;

import junit.framework.Assert;

public class SkinDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Key used by newIntent to store the skin; onCreate throws if the extra is missing.
	 */
	static final String EXTRA_SKIN_DETAIL_DATA = "PARAM_SKIN_DETAIL_DATA";

	private SkinDetailData skinData;
	private boolean inUse;
	private SkinPreviewAdapter previewAdapter;
	private View rootView;

	/**
	 * Rejects null arguments up front instead of building an Intent that onCreate would later
	 * reject.
	 */
	public static Intent newIntent(Context context, SkinDetailData sdd) {
		if (context == null || sdd == null) {
			throw new IllegalArgumentException("context or sdd is null!");
		}
		Intent it = new Intent(context, SkinDetailActivity.class);
		it.putExtra(EXTRA_SKIN_DETAIL_DATA, sdd);
		return it;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skin_detail);
        skinData = getIntent().getParcelableExtra(EXTRA_SKIN_DETAIL_DATA);
		if (null == skinData) {
			throw new IllegalArgumentException("未传入 " + EXTRA_SKIN_DETAIL_DATA + " 参数");
		}
		// Must run before refreshButtons, which reads inUse. isSkinInUse also fills an empty save
		// position, which refreshButtons and startDownload pass to new File.
		inUse = isSkinInUse();
		initViews();
		bindSkin(skinData);
		refreshButtons();
		observeDownloadProgress();
	}

	@Override
	protected boolean usesSkinBackground() {
		return false;
	}

	@Override
	protected boolean hasSkinToolbar() {
		return false;
	}

	@Override
	protected boolean isStatusBarDark() {
		return true;
    }

	@Override
	protected void onDestroy() {
		// The Picasso tag here is the class object, matching the tag set in bindSkin.
		if (null != previewAdapter) {
			previewAdapter.clearDisposables();
		}
		Picasso.with(this).cancelTag(SkinDetailActivity.class);
		super.onDestroy();
	}

	private void observeDownloadProgress() {
		addDisposable(JZApp.getSettings().ofType(DownloadService.DownloadProgress.class).subscribe(new Consumer<DownloadService.DownloadProgress>() {
			@Override
			public void accept(DownloadService.DownloadProgress obj) {
				// Progress for other URLs is ignored. State 0 shows the progress value. State 1
				// marks the skin downloaded, restores the button and applies the skin. States 2
				// and 3 only restore the button, and with false the progress value is not used.
				if (skinData.getUrl().equals(obj.task.getUrl())) {
					switch (obj.state) {
						case 0:
							updateDownloadProgress(true, obj.progress);
							break;
						case 1:
							skinData.setHasDownload(true);
							updateDownloadProgress(false, 1f);
							applySkin();
							break;
						case 2:
						case 3:
							updateDownloadProgress(false, obj.progress);
							break;
						default:
							break;
					}
				}
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) {
				// progress stream errors are ignored
			}
		}));
	}

	/**
	 * Returns whether this skin is the active one. For id 0 that means no
	 * custom skin is in use; otherwise the save path must equal the skin manager's current path.
	 */
	private boolean isSkinInUse() {
		// When the save position is empty, it is derived as the skin directory plus
		// DownloadService.buildFileName(url) and stored on skinData, so later calls and
		// startDownload use the same path. Skin 0 while a custom skin is active falls through to
		// the path comparison.
		if (null == skinData) {
			return false;
		} else {
			SkinManager sm = SkinManager.getInstance();

			if (skinData.getId() == 0 && !sm.isUsingCustomSkin()) {
				return true;
			}
			String path = skinData.getSavePos();
			if (TextUtils.isEmpty(path)) {
				String fileName = DownloadService.buildFileName(skinData.getUrl());
				File skinDir = SkinHelper.getSkinSaveDir(this);
				path = new File(skinDir, fileName).getAbsolutePath();
				skinData.setSavePos(path);
			}

			return path.equals(sm.getSkinPath());
		}
	}

	/**
	 * A true flag shows the progress bar and hides the button. A progress of 0 or more makes the
	 * bar determinate with that value, and a negative one, such as the -1 from startDownload,
	 * makes it spin. A false flag ignores progress and shows the button, labelled by whether the
	 * skin is downloaded.
	 */
	private void updateDownloadProgress(boolean indeterminate, float progress) {
		View root = rootView;
		TextView download = (TextView) ViewFinder.findViewCached(root, R.id.skin_download);
		CHProgressBar bar = (CHProgressBar) ViewFinder.findViewCached(root, R.id.skin_progress);
		if (indeterminate) {
			if (progress >= 0) {
				download.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				bar.setProgress(progress);
				bar.setIndeterminate(false);
			} else {
				download.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				bar.setIndeterminate(true);
			}
		} else if (skinData.isHasDownload()) {
			download.setVisibility(View.VISIBLE);
			bar.setVisibility(View.GONE);
			download.setText("启用");
			refreshStatusText();
		} else {
			download.setVisibility(View.VISIBLE);
			bar.setVisibility(View.GONE);
			download.setText("下载");
		}
	}


	/**
	 * Sets rootView, which every ViewFinder lookup in bindSkin and refreshButtons depends on, so
	 * it has to run before them.
	 */
	private void initViews() {
		rootView = findViewById(R.id.rootView);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// setup image samples
		RecyclerView rv = (RecyclerView) findViewById(R.id.skin_preview_images);
		Assert.assertNotNull(rv);

		rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		previewAdapter = new SkinPreviewAdapter(this);
		previewAdapter.setImages(skinData.getImages());
		rv.setAdapter(previewAdapter);

		// Only left and right offsets are set, so two adjacent previews sit 10dp apart in the
		// horizontal strip.
		final int spacing = Utility2.dpToPx(this, 5f);

		rv.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				outRect.left = spacing;
				outRect.right = spacing;
			}
		});
		findViewById(R.id.skin_progress).setOnClickListener(this);
		findViewById(R.id.skin_download).setOnClickListener(this);
	}

	@Override
	public void refreshSkinState(boolean skinInterface) {
		// inUse is updated before the base refresh and refreshButtons, so both see the new skin
		// state.
		inUse = isSkinInUse();
		super.refreshSkinState(skinInterface);
		refreshButtons();
	}

	private void refreshButtons() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		final TextView downLoad = (TextView) ViewFinder.findViewCached(rootView, R.id.skin_download);
        // An in-use skin disables both the button and the progress bar. Skin 0 is never labelled
        // for download, since the file check applies only to other ids.
        if (inUse) {
            // this skin is used.
            downLoad.setText("使用中");
            downLoad.setEnabled(false);
			ViewFinder.findViewCached(rootView, R.id.skin_progress).setEnabled(false);
		} else if (skinData.getId() != 0 && !new File(skinData.getSavePos()).exists()) {
			// not downloaded
			downLoad.setText("下载");
		} else {
			downLoad.setText("启用");
		}
		refreshStatusText();
    }

	private void refreshStatusText() {
		TextView statusText = (TextView) ViewFinder.findViewCached(rootView, R.id.skin_status);

		if (inUse) {
			statusText.setText("使用中");
		} else if(skinData.isHasDownload()) {
			statusText.setText("已下载");
		} else {
			statusText.setText("免费");
		}
	}

	public void bindSkin(SkinDetailData skinInfo) {
        ImageView ivSkin = (ImageView) ViewFinder.findViewCached(rootView, R.id.skin_preview);
		// The thumbnail gets 10dp rounded corners and the class tag, so onDestroy can cancel a
		// load that is still pending.
		int cornerRadius = Utility2.dpToPx(this, 10f);
        Picasso.with(this).load(Uri.parse(skinInfo.getThumbUrl()))
				.placeholder(R.drawable.bg_skin_image_placeholder)
				.fit()
                .tag(SkinDetailActivity.class)
				.transform(new PicassoTransformations.RoundedCornerTransformation(cornerRadius))
				.into(ivSkin);

        ((TextView) ViewFinder.findViewCached(rootView, R.id.skin_name)).setText(skinInfo.getName());
        ((TextView) ViewFinder.findViewCached(rootView, R.id.skin_size)).setText(skinInfo.getSize());
		((TextView) ViewFinder.findViewCached(rootView, R.id.skin_desc)).setText(skinInfo.getDesc());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.skin_download:
				// A downloaded skin is applied straight away. Otherwise, no network gives a toast,
				// mobile data asks first, and Wi-Fi starts the download directly.
				if (skinData.isHasDownload()) {
					applySkin();
				} else {
					if (Utility2.isNetworkAvailable(this)) {
						if (!Utility2.isWifiConnected(this)) {
							showMobileDataDialog(skinData);
						} else {
							startDownload();
						}
					} else {
						showToastDebounced("请检查网络连接...");
					}
				}
				break;
			case R.id.skin_progress:
				// A click on the progress bar hands the URL to DownloadService.claimTask and puts
				// the button back.
				DownloadService.claimTask(skinData.getUrl());
				updateDownloadProgress(false, 0f);
				break;
		}
	}

	private void showMobileDataDialog(SkinDetailData skinInfo) {
		final Dialog d = new Dialog(this, R.style.dialog2);
		d.setContentView(R.layout.view_bg_downloadskin_dialog);
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = d.getWindow().getAttributes();
		// The dialog takes 80% of the display width, for example 864 px on a 1080 px wide screen.
		lp.width = (int) (display.getWidth() * 0.8);
		d.getWindow().setAttributes(lp);
		View container = d.findViewById(R.id.container);
		GradientDrawable drawable = new GradientDrawable();
		int white = ContextCompat.getColor(this, R.color.white);
		drawable.setColor(white);
		// GradientDrawable corner radii are in pixels, so this is 20 px whatever the screen
		// density.
		drawable.setCornerRadius(20);
		container.setBackgroundDrawable(drawable);

		TextView t = (TextView) d.findViewById(R.id.dialog_title);
		String s = String.format("您现在处于非WIFI网络状态，该皮肤将耗费%s流量，是否下载?", String.valueOf(skinInfo.getSize()));
		t.setText(s);

		d.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		d.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDownload();
				d.dismiss();
			}
		});
		d.show();
	}

	private void startDownload() {
		// The destination directory is taken from the save position, so the downloaded file
		// (named by DownloadService.buildFileName) is the one that applySkin() loads. The file
		// name set here is only the notification title.
		File dest = new File(skinData.getSavePos());
		DownloadService.DownloadRequest request = new DownloadService.DownloadRequest(skinData.getUrl())
				.setDestDir(dest.getParentFile())
				.setFileName(skinData.getName() + "皮肤")
				.setShowNotification(true);
		DownloadService.enqueueDownload(this, request);
		// The bar spins until the first state 0 progress event arrives for this URL.
		updateDownloadProgress(true, -1f);
	}

	/**
	 * The skin-open event is sent even when the skin is not downloaded, in which case nothing else
	 * happens. Skin 0 resets SkinManager and finishes at once. Other skins load from the save
	 * position, and on completion a Ping is posted and the screen finishes.
	 */
	private void applySkin() {
		SkinDetailAdapter.sendSkinOpenEvent(skinData);
		if (skinData.isHasDownload()) {
			if (skinData.getId() == 0) {
				SkinManager.getInstance().reset();
				refreshStatusText();
				finish();
			} else {
				SkinManager.getInstance().apply(skinData.getSavePos(), new SkinLoaderListener() {
					@Override
					public void onSuccess() {

					}

					@Override
					public void onError(Exception e) {
						Toast.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
						logger.d("apply skin failed!", e);
					}

					@Override
					public void onCompleted() {
						JZApp.getSettings().post(new Ping());
						finish();
					}
				});
			}
		}
	}
}
