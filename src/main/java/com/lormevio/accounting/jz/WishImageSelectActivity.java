/*
 * Lets the user pick a wish picture, either from a grid of bundled images or from the photo album,
 * and returns the choice to the caller as a drawable name or a file path under
 * EXTRA_IMAGE_PATH_OR_NAME. Grid taps do not call the activity directly. Instead, the adapter
 * posts a CodeLabel on the app-wide event stream, and the activity's subscription acts on it: code
 * 0 starts the album flow, and code 1 returns the name at once. The album flow runs in order
 * through the permission check, the gallery, a copy into the cache, a crop, and the crop result.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.model.CodeLabel;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.io.File;

public class WishImageSelectActivity extends BaseActivity {

    /**
     * Matched in onRequestPermissionsResult so this request is told apart from those passed on to
     * the base class.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 0;
    /**
     * Result key whose value is either a bundled image name or a file path.
     */
    public static final String EXTRA_IMAGE_PATH_OR_NAME = "PARAM_IMAGE_PATH_OR_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_image_select);

        initViews();

        // Code 0 comes from the first grid cell; code 1 comes from every other cell, with the
        // image name as the label.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof CodeLabel) {
                    CodeLabel codeLabel = (CodeLabel) o;
                    if (codeLabel.code == 0) { // load from album
                        openGalleryWithPermission();
                    } else if (codeLabel.code == 1) {  // load by name
                        finishWithImagePath(codeLabel.label);
                    }
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RecyclerView imageList = (RecyclerView) findViewById(R.id.image_list);
        // Two columns.
        imageList.setLayoutManager(new GridLayoutManager(this, 2));
        final int horizontalSpacing = Utility2.dpToPx(this, 10);
        final int verticalSpacing = Utility2.dpToPx(this, 8);
        // Each cell gets 10dp on both sides and 8dp above and below, so neighbouring cells sit
        // 20dp apart horizontally and 16dp vertically.
        imageList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = horizontalSpacing;
                outRect.top = verticalSpacing;
                outRect.right = horizontalSpacing;
                outRect.bottom = verticalSpacing;
            }
        });
        imageList.setAdapter(new WishImageAdapter(this));
    }

    /**
     * Opens the gallery after making sure read storage is granted on API 23
     * and above. Below API 23, install-time permission is enough.
     */
    private void openGalleryWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                // If the user has denied before, an explanation dialog comes first, and the
                // request starts only from its confirm button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    new CommonAlertDialog(this)
                            .setMessage("请授予读取存储卡权限，不然无法读取相册图片")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Write access is asked together with read; only the first
                                    // result, for read, is checked when the answer arrives.
                                    ActivityCompat.requestPermissions(WishImageSelectActivity.this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
                                }
                            })
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
                }

            } else {
                ImageUtils.openGallery(this);
            }
        } else {
            ImageUtils.openGallery(this);
        }
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, WishImageSelectActivity.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // An empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageUtils.openGallery(this);
            } else {
                // A denial does not ask again here. The next album tap starts the request anew.
                showToast("请授予读取存储卡权限，不然无法读取相册图片");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fixed crop target in external storage. It is used as the crop output and also as the
        // fallback when the crop returns no data URI.
        final File file = new File(Environment.getExternalStorageDirectory(), "wish_image_croped.jpg");
        // 529: picture picked from the album, 530: crop finished
        if (requestCode == 529 && resultCode == Activity.RESULT_OK) {
            ImageUtils.parseCropResult(this, requestCode, resultCode, data)
                    .compose(JZApp.getObservableTransformer())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onCropResult((OptionalValue<String>) o);
                        }

                        public void onCropResult(OptionalValue<String> picPath) throws Exception {
                            // An absent path stays empty, which skips the crop entirely.
                            String tempPath = "";

                            if (picPath.isPresent()) {
                                tempPath = picPath.get();
                            }

                            if (!TextUtils.isEmpty(tempPath)) {
                                // GIFs are refused by file extension, compared case-insensitively.
                                if (new File(tempPath).getName().toLowerCase().endsWith(".gif")) {
                                    showToast("不能选择gif图片哦");
                                } else {
                                    // The crop output spans the full window width and a third of
                                    // its height, e.g. a 1080×1920 window gives 1080×640.
                                    int outputX = getWindow().getDecorView().getWidth();
                                    int outputY = getWindow().getDecorView().getHeight() / 3;
                                    // The picked file is first copied into the app's external
                                    // cache, and that copy is what gets cropped.
                                    String copyFileName = getExternalCacheDir() + File.separator + "camera/copyalbumimg.jpg";
                                    Utility2.copyFile(tempPath, copyFileName);
                                    ImageUtils.cropImage(WishImageSelectActivity.this, ImageUtils.toUri(asContext(), new File(copyFileName)), ImageUtils.toUri(asContext(), file), outputX, outputY);
                                }
                            }
                        }
                    });
        } else if (requestCode == 530 && resultCode == Activity.RESULT_OK) {
            // The returned data URI's path is preferred. Without one, the fixed crop file is used
            // if it exists; if neither exists, a toast asks the user to retry.
            if (data != null || file.exists()) {
                if (data != null && data.getData() != null) {
                    finishWithImagePath(data.getData().getPath());
                } else {
                    finishWithImagePath(file.getPath());
                }
            } else {
                showToast("裁剪出错,请重试");
            }
        }
    }

    /**
     * Hands the path or name back with RESULT_OK and closes the picker.
     */
    private void finishWithImagePath(String path) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_IMAGE_PATH_OR_NAME, path);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Row count follows the name array, while pictures come from the id array; position 0 is the
     * album entry.
     */
    static class WishImageAdapter extends RecyclerView.Adapter {

        private Context context;
        /**
         * Indexed by position, so the name array must not have more entries than these six ids.
         */
        private int[] imageResIds = {R.drawable.wish_image_def, R.drawable.wish_image_def_one,
                R.drawable.wish_image_def_two, R.drawable.wish_image_def_three, R.drawable.wish_image_def_four,
                R.drawable.wish_image_def_five};
        private int imageSize;

        WishImageAdapter(Context context) {
            this.context = context;
            // Corner radius for the rounded-corner transform, 25dp converted to pixels.
            imageSize = Utility2.dpToPx(context, 25);
            imageNames = this.context.getResources().getStringArray(R.array.defWishImageName);

            notifyDataSetChanged();
        }

        private String[] imageNames;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((WishImageViewHolder) holder, position);
        }

        public WishImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.view_wish_image_list_item, parent, false);
            return new WishImageViewHolder(itemView);
        }

        public void bindItem(WishImageViewHolder holder, final int position) {
            // The adapter position at bind time is captured and used by the click handler below.
            final int eventPosition = holder.getAdapterPosition();
            // Only the first cell shows the add icon, over the default picture.
            holder.addIcon.setVisibility(eventPosition == 0 ? View.VISIBLE : View.GONE);

            (eventPosition == 0 ? Picasso.with(context).load(R.drawable.wish_image_def) : Picasso.with(context).load(imageResIds[eventPosition]))
                    .transform(new PicassoTransformations.RoundedCornerTransformation(imageSize))
                    .into(holder.image);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (eventPosition == 0) {
                        JZApp.getSettings().post(new CodeLabel(0, ""));
                    } else {
                        // Positions from 1 upward send the name at the same index.
                        JZApp.getSettings().post(new CodeLabel(1, imageNames[eventPosition]));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return imageNames.length;
        }

        static class WishImageViewHolder extends RecyclerView.ViewHolder {
            ImageView image;
            JZImageView addIcon;

            WishImageViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
                addIcon = (JZImageView) itemView.findViewById(R.id.add_image);
            }
        }
    }

}
