/*
 * Lets the user write a comment of up to 1000 characters, attach images and post both as a
 * multipart form to the network API. Images come from the launching intent, an album picker or the
 * camera. All of them are kept in one list owned by the grid adapter, whose last cell is always an
 * add button. On publish, each image is downscaled and re-encoded into a private cache folder, and
 * the parts are sent through an Rx chain; on success the folder is emptied, events are posted and
 * the screen closes with result 1000. In punch mode a day-specific drawable is put first and shown
 * briefly by PunchImageActivity.
 */
package com.lormevio.accounting.jz;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.ChargeEvent;
import com.lormevio.accounting.event.RefreshEvent;
import com.lormevio.accounting.dialog.PictureTakerDialog;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.utils.Result;
import com.lormevio.accounting.utils.ScreenUtils;
import com.lormevio.accounting.util.StringUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.NetworkPolicy;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 发表评论页面
 */

public class PublishCommentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Keys for the launch intent; EXTRA_DAYS is read only in onCreate and no createIntent overload
     * sets it.
     */
    public static final String EXTRA_TOPIC_ID = "topicID";
    public static final String EXTRA_DAYS = "days";
    public static final String EXTRA_IMAGES = "PARAM_IMAGES";
    public static final String EXTRA_TITLE = "PARAM_TITLE";
    private static final String EXTRA_PUNCH = "PARAM_PUNCH";
    /**
     * Image cap, checked by the add cell and by addImage, and used to size the album picker's
     * selection limit.
     */
    private static final int MAX_IMAGE_COUNT = 9;
    /**
     * Request code for the album picker, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_ALBUM = 16;
    /**
     * Folder under getFilesDir() where copyImageToCache writes re-encoded images; it is emptied
     * and removed after a successful publish.
     */
    private static final String CACHE_DIR_NAME = "commentImgCache";
    /**
     * Set from EXTRA_PUNCH, forced on by a non-empty EXTRA_DAYS and turned off again if that value
     * cannot be parsed; it picks the default title and whether the first image is previewed.
     */
    private boolean punchMode;
    private TextView publishButton;
    private ImageGridAdapter imageAdapter;
    /**
     * Created on first use by showPictureDialog and reused after that.
     */
    private PictureTakerDialog pictureDialog;

    /**
     * Opens the screen with no initial images and punch mode off.
     */
    public static Intent createIntent(Context context, String topicID) {
        return createIntent(context, topicID, null);
    }

    public static Intent createIntent(Context context, String topicID, ArrayList<Uri> images) {
        return createIntent(context, topicID, images, false);
    }

    /**
     * A null image list is stored as a null extra, which onCreate treats as no images.
     */
    public static Intent createIntent(Context context, String topicID, ArrayList<Uri> images, boolean isPunch) {
        Intent intent = new Intent(context, PublishCommentActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, topicID);
        intent.putParcelableArrayListExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_PUNCH, isPunch);
        return intent;
    }

    /**
     * Same as the four-argument overload plus a title that replaces the default chosen in
     * initViews.
     */
    public static Intent createIntent(Context context, String topicID, String title, ArrayList<Uri> images, boolean isPunch) {
        Intent intent = new Intent(context, PublishCommentActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, topicID);
        intent.putParcelableArrayListExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_PUNCH, isPunch);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_comment);
        punchMode = getIntent().getBooleanExtra(EXTRA_PUNCH, false);
        // Images arrive as a Parcelable list, matching the ArrayList put by createIntent; a
        // missing extra gives null.
        List<Uri> images = getIntent().getParcelableArrayListExtra(EXTRA_IMAGES);
        final List<Uri> oImages = new ArrayList<>();
        if (images != null) {
            oImages.addAll(images);
        }

        // A numeric day string turns on punch mode and puts the drawable named punch_day plus that
        // number in front of any passed images; for example "3" looks up punch_day3.
        String days = getIntent().getStringExtra(EXTRA_DAYS);
        if (!TextUtils.isEmpty(days)) {
            // 记账打卡
            punchMode = true;
            try {
                int day = Integer.valueOf(days);
                int resId = getResources().getIdentifier("punch_day" + day, "drawable", getPackageName());
                oImages.add(0, AppUtils.getResourceUri(getActivityContext(), resId));
            } catch (Exception e) {
                // A non-numeric value such as "abc" makes Integer.valueOf throw, so punch mode is
                // turned off even if EXTRA_PUNCH was true.
                punchMode = false;
            }
        }

        // Must run before images are added, because it creates imageAdapter.
        initViews();

        if (oImages != null && oImages.size() > 0) {
            imageAdapter.addImages(oImages);
            if (punchMode) {
                //打卡——图片介绍
                final View anchor = findViewById(R.id.punch_anchor);
                // Posting to the anchor defers the launch until after the current layout pass, so
                // the shared-element transition has view bounds to start from; the preview shows
                // the first image, which is the punch drawable when days was given.
                anchor.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = PunchImageActivity.createIntent(getActivityContext(), oImages.get(0));
                        android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeSceneTransitionAnimation(
                                getActivityInstance(), anchor, getResources().getString(R.string.t_punch_img));
                        android.support.v4.app.ActivityCompat.startActivity(getActivityContext(), intent, options.toBundle()); // 跳转传入Bundle参数
                    }
                });
            }
        }
    }

    @Override
    public boolean shouldUseImmersiveMode() {
        // Immersive mode needs both the base class's consent and an API level above KitKat.
        return super.shouldUseImmersiveMode() && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    private void initViews() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (shouldUseImmersiveMode()) {
            // In immersive mode the toolbar would sit under the status bar, so it is padded down
            // by the status bar height.
            toolbar.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
        }
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // An empty or missing title falls back to a default chosen by punch mode.
        if (TextUtils.isEmpty(title)) {
            title = punchMode ? "发布动态" : "发表评论";
        }
        setTitle(title);
        final EditText commentView = (EditText) findViewById(R.id.comment);
        final TextView leftWordsView = (TextView) findViewById(R.id.left_words);
        commentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Deleting the excess inside afterTextChanged fires this watcher again, and that
                // second pass updates the counter; for example, pasting up to 1005 characters
                // trims the text to 1000 and shows "1000 / 1000".
                if (length > 1000) {
                    showToast("不能超过1000字哦~");
                    s.delete(1000, length);
                    return;
                }
                leftWordsView.setText(String.format("%s / 1000", length));
            }
        });

        final RecyclerView imageList = (RecyclerView) findViewById(R.id.img_list);
        // Five columns; the same span count goes to the adapter so it can size square cells.
        imageList.setLayoutManager(new GridLayoutManager(this, 5));
        final int imageSpacing = AppUtils.dip2px(this, 5f);
        imageList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                       RecyclerView.State state) {
                // Each cell gets spacing on its right and bottom only, with no top gap.
                outRect.right = imageSpacing;
                outRect.bottom = imageSpacing;
                outRect.top = 0;
            }
        });
        imageAdapter = new ImageGridAdapter(this, imageSpacing, 5);
        imageList.setAdapter(imageAdapter);

        publishButton = (TextView) findViewById(R.id.publish);
        publishButton.setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.skin_btn_solid_selector));
        publishButton.setOnClickListener(this);
    }

    private void publishComment() {
        // The button stays disabled until each path below re-enables it, including the early
        // returns and both Rx callbacks, which blocks double submits.
        publishButton.setEnabled(false);
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(R.string.network_not_connected);
            publishButton.setEnabled(true);
            return;
        }

        // The topic id comes straight from the launch intent; it and the comment text are sent as
        // form fields alongside the image parts.
        final MultipartBody.Part topicIdBody = MultipartBody.Part.createFormData("topicId", getIntent().getStringExtra(EXTRA_TOPIC_ID));
        String comment = ((EditText) findViewById(R.id.comment)).getText().toString();
        final MultipartBody.Part content = MultipartBody.Part.createFormData("content", comment);
        final List<MultipartBody.Part> images = new ArrayList<>();

        List<Uri> selectImages = imageAdapter.getImages();
        // Publishing needs either non-blank text or at least one image.
        if (StringUtils.isBlank(comment) && selectImages.isEmpty()) {
            showToast("说点什么吧～");
            publishButton.setEnabled(true);
            return;
        }

        // Each image is decoded, scaled and re-encoded into the cache folder here, on the thread
        // that called publishComment and before the loading indicator shows; an image whose
        // returned path is empty is left out of the upload.
        for (Uri uri : selectImages) {
            String compressPath = copyImageToCache(uri);
            if (TextUtils.isEmpty(compressPath)) continue;
            File compressFile = new File(compressPath);
            RequestBody reqBody = RequestBody.create(MediaType.parse("multipart/form-data"), compressFile);
            images.add(MultipartBody.Part.createFormData("imageFiles", compressFile.getName(), reqBody));
        }
        showLoading();
        addDisposable(Observable.create(new ObservableOnSubscribe<NetResponse>() {
            @Override
            public void subscribe(io.reactivex.ObservableEmitter<NetResponse> e) throws Exception {
                // The API's single result is awaited with blockingGet inside the Observable, so it
                // runs on whatever thread workerIOThreadChange subscribes on; an exception thrown
                // here reaches the Throwable consumer below.
                e.onNext(JZApp.getJzNetApi().publishComment(topicIdBody, content, images).blockingGet());
                e.onComplete();
            }
        }).compose(JZApp.workerIOThreadChange()).subscribe(new Consumer<NetResponse>() {
            @Override
            public void accept(NetResponse response) throws Exception {
                hideLoading();
                // A response that is not a success shows a failure message and enables the button
                // again.
                if (response.isSuccess()) {
                    // On success a ChargeEvent(0) and a RefreshEvent go out on the app event bus,
                    // the cache is cleared and the screen closes with result code 1000.
                    JZApp.getEBus().post(new ChargeEvent(0));
                    showToast("发表成功");
                    publishButton.setEnabled(true);
                    //  清空临时图片文件
                    File cacheDir = new File(getFilesDir(), CACHE_DIR_NAME);
                    // Files are deleted first because File.delete on a directory only succeeds
                    // when it is empty; listFiles gives null if the folder is missing.
                    File[] cachedFiles = cacheDir.listFiles();
                    if (cachedFiles != null) {
                        for (File cachedFile : cachedFiles) {
                            cachedFile.delete();
                        }
                    }
                    cacheDir.delete();
                    // 刷新我的评论列表
                    JZApp.getEBus().post(new RefreshEvent());
                    setResult(1000);
                    finish();
                } else {
                    showToast("发表失败");
                    publishButton.setEnabled(true);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Network failures and errors thrown in the Observable end up here.
                hideLoading();
                showToast("发表失败");
                publishButton.setEnabled(true);
                logger.d("publishComment failed->", throwable);
            }
        }));
    }

    private String copyImageToCache(Uri uri) {
        // A file-scheme Uri is written as JPEG and checked for rotation through its path; any
        // other scheme is written as PNG with no rotation.
        boolean isJpg = ContentResolver.SCHEME_FILE.equals(uri.getScheme());
        String fileName = "commentImgCache_" + System.currentTimeMillis() + (isJpg ? ".jpg" : ".png");
        File cacheDir = new File(getFilesDir(), CACHE_DIR_NAME);
        cacheDir.mkdirs();
        File outFile = new File(cacheDir, fileName);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            // The sample factor doubles until the longer side fits within 1920; for example,
            // 4000x3000 tests 4000, then 2000, then 1000, ending at factor 4. If the bounds could
            // not be read, the size is not positive and the factor stays 1.
            int size = Math.max(options.outWidth, options.outHeight);
            int shrinkFactor = 1;
            int maxSize = 1920;
            while (true) {
                int newSize = size / shrinkFactor;
                if (newSize <= maxSize) {
                    break;
                }
                shrinkFactor *= 2;
            }
            int degress = isJpg ? ImageUtils.getImageDegree(uri.getPath()) : 0;
            options.inSampleSize = shrinkFactor;
            options.inJustDecodeBounds = false;
            // The first decode used up the stream, so it is closed and reopened for the real
            // decode.
            AppUtils.closeQuietly((Closeable) inputStream);
            inputStream = getContentResolver().openInputStream(uri);
            Bitmap outBmp = BitmapFactory.decodeStream(inputStream, null, options);
            // A null bitmap returns null, and publishComment then skips this image.
            if (outBmp == null) {
                return null;
            }
            if (degress != 0) {
                Bitmap result = ImageUtils.rotateBitmap(degress, outBmp);
                // The original is recycled only when rotateBitmap returned a different bitmap, so
                // the bitmap kept is not a recycled one.
                if (result != outBmp) {
                    outBmp.recycle();
                }
                outBmp = result;
            }
            outputStream = new FileOutputStream(outFile);
            // Quality 60 applies to JPEG; PNG is lossless and ignores the quality value.
            outBmp.compress(isJpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                    60, outputStream);
            outBmp.recycle();
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            AppUtils.closeQuietly(outputStream);
            AppUtils.closeQuietly((Closeable) inputStream);
        }
        return outFile.getPath();
    }

    @Override
    protected boolean canSwipeBack() {
        return false;
    }

    private void dismissPictureDialog() {
        if (pictureDialog != null && pictureDialog.isShowing()) {
            pictureDialog.dismiss();
        }
    }

    /**
     * The dialog and its three click listeners are set up once; later calls only show it if
     * hidden. Its buttons route to onClick in this activity.
     */
    private void showPictureDialog() {
        if (pictureDialog == null) {
            pictureDialog = new PictureTakerDialog(this);
            pictureDialog.setContentView(R.layout.view_account_picture_taker);
            pictureDialog.findViewById(R.id.from_album).setOnClickListener(this);
            pictureDialog.findViewById(R.id.take_picture).setOnClickListener(this);
            pictureDialog.findViewById(R.id.cancel).setOnClickListener(this);
        }
        if (!pictureDialog.isShowing()) pictureDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.publish:
                publishComment();
                break;
            case R.id.from_album:
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                // max number of images to be selected
                int availableCount = MAX_IMAGE_COUNT - imageAdapter.getImages().size();
                intent.putExtra("selector_max_image_number", availableCount);
                // min size of image which will be shown
                intent.putExtra("selector_min_image_size", 10000);
                // show camera or not
                intent.putExtra("selector_show_camera", false);
                // start the selector
                startActivityForResult(intent, REQUEST_CODE_ALBUM);
                dismissPictureDialog();
                break;
            case R.id.take_picture:
                ImageUtils.takePhoto(this);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored.
        if (resultCode == RESULT_OK) {
            // 528: request code of the camera capture
            if (requestCode == 528) {
                addPickedImages(ImageUtils.handleCaptureResult(this, requestCode, resultCode, data));
            } else if (requestCode == REQUEST_CODE_ALBUM) {
                // The album picker returns file paths, which addSelectedImagePaths turns into file
                // Uris.
                ArrayList<String> paths = data.getStringArrayListExtra("selector_results");
                addSelectedImagePaths(paths);
            }
        }
    }

    private void addSelectedImagePaths(List<String> paths) {
        if (paths != null && !paths.isEmpty()) {
            List<Uri> uris = new ArrayList<>(paths.size());
            for (String path : paths) {
                uris.add(Uri.fromFile(new File(path)));
            }
            imageAdapter.addImages(uris);
        }
    }

    /**
     * handleCaptureResult may return null, meaning there is nothing to add; otherwise each emitted
     * path is added as a file Uri, empty paths are skipped and addImage drops anything past the
     * cap.
     */
    private void addPickedImages(@Nullable Observable<Result<String>> pickedImages) {
        if (pickedImages == null) return;
        addDisposable(pickedImages.compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer<Result<String>>() {
                    @Override
                    public void accept(Result<String> result) throws Exception {
                        String imagePath = result.getData();
                        if (!TextUtils.isEmpty(imagePath)) {
                            imageAdapter.addImage(Uri.fromFile(new File(imagePath)));
                        }
                    }
                }));
    }

    /**
     * Holds the views of one grid cell; which of them are visible depends on the cell type.
     */
    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView deleteButton;
        ImageView addButton;
        View deleteLayout;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            addButton = (ImageView) itemView.findViewById(R.id.add);
            deleteLayout = itemView.findViewById(R.id.delete_layout);
        }
    }

    /**
     * Owns the selected image list; getImages returns that same list, so publishing, the preview
     * screen and deletion all work on one list.
     */
    private class ImageGridAdapter extends RecyclerView.Adapter<ImageViewHolder> {

        private static final int TYPE_IMAGE = 0;
        private static final int TYPE_ADD = 1;

        private Context context;
        private List<Uri> images = new ArrayList<>();
        private int spacing;
        private int spanCount;
        /**
         * Side length in pixels of a cell, set by applyItemSize each time a holder is created and
         * used to size the Picasso loads.
         */
        private int itemHeight;

        private ImageGridAdapter(Context context, int spacing, int spanCount) {
            this.context = context;
            this.spacing = spacing;
            this.spanCount = spanCount;
        }

        public void addImage(Uri image) {
            int start = images.size();
            if (image == null || start >= MAX_IMAGE_COUNT) return;
            images.add(image);
            notifyItemInserted(start);
        }

        public void addImages(List<Uri> images) {
            int start = this.images.size();
            if (images == null || images.isEmpty() || start >= MAX_IMAGE_COUNT) return;
            this.images.addAll(images);
            notifyItemRangeInserted(start, images.size());
        }

        public List<Uri> getImages() {
            return images;
        }

        @Override
        public int getItemCount() {
            // One extra cell for the add button at the end; with no images it is the only cell.
            return images.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The cell after the last image is the add button; for example, with 2 images,
            // positions 0 and 1 are images and 2 is the add cell.
            if (images.isEmpty() || position == images.size()) {
                return TYPE_ADD;
            }
            return TYPE_IMAGE;
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_image_item, parent, false);
            applyItemSize(parent, view);
            final ImageViewHolder holder = new ImageViewHolder(view);
            // Listeners are attached once per holder by type; RecyclerView only rebinds a holder
            // to positions of its own view type, so they stay valid.
            if (viewType == TYPE_ADD) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The add cell stays visible at the cap and answers with a toast instead
                        // of opening the dialog.
                        if (images.size() >= MAX_IMAGE_COUNT) {
                            showToast("最多可添加9张图片哦~");
                            return;
                        }
                        showPictureDialog();
                    }
                });
            } else if (viewType == TYPE_IMAGE) {
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, since deletions shift cells after
                        // the holder was created.
                        int position = holder.getAdapterPosition();
                        startActivity(TopicPicActivity.createIntent(context, images, position));
                    }
                });
                holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        // NO_POSITION means the holder is not bound to a current position, so the
                        // tap is ignored.
                        if (position == RecyclerView.NO_POSITION) return;
                        notifyItemRemoved(position);
                        images.remove(position);
                    }
                });
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == TYPE_IMAGE) {
                holder.addButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteLayout.setVisibility(View.VISIBLE);
                // Images load with the network cache bypassed, scaled down to the cell size but
                // never up, with 4dp rounded corners.
                Picasso.with(context).load(images.get(position)).networkPolicy(NetworkPolicy.NO_CACHE)
                        .transform(new ImageTransforms.RoundedCornerTransform(AppUtils.dip2px(context, 4f)))
                        .resize(itemHeight, itemHeight).onlyScaleDown()
                        .into(holder.imageView);
            } else {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
                // The add cell shows its background image in the same imageView.
                holder.imageView.setImageResource(R.drawable.bg_add_comment_img);
            }

        }

        /**
         * Cells are made square from the parent's measured width: for example, 1080px wide, no
         * padding, 15px spacing and 5 columns give (1080 - 60) / 5 = 204px. Only the height is set
         * here; the width comes from the grid layout.
         */
        private void applyItemSize(ViewGroup root, View itemView) {
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)
                    itemView.getLayoutParams();
            int totalWidth = root.getPaddingLeft() + root.getPaddingRight() + spacing * (spanCount - 1);
            int width = root.getMeasuredWidth();
            int itemSize = (width - totalWidth) / spanCount;
            layoutParams.height = itemSize;
            itemView.setLayoutParams(layoutParams);
            itemHeight = layoutParams.height;
        }
    }
}
