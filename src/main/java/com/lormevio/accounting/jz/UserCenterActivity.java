/*
 * Lets the signed-in user edit a display name and a signature of at most 20 characters, and
 * replace the avatar image. Every refresh reads the user fresh from JZApp.loadCurrentUser(). A
 * UserSelectionState posted on the JZApp settings bus clears the cached icon and redraws the
 * screen. Replacing the avatar runs in a fixed order: storage-permission check, a chooser dialog,
 * album pick or camera capture, a crop into a fixed temp file, a multipart upload, then a local
 * database update. Every save goes through saveUser, which writes via DaoManager2, announces the
 * change on the same bus and closes the activity.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.UploadHeadImgResult;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.OptionalValue;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Ties the storage-permission request made in pickAvatarImage to its answer in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private View rootView;
    /**
     * Built on the first showImageChooser call and reused afterwards, so the two chooser buttons
     * are wired to this listener only once.
     */
    private Dialog chooserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        initViews();
        showUserInfo();

        // Fires for every posted UserSelectionState, including the ones this activity posts itself
        // after saving or uploading. Each one reloads the user from JZApp before redrawing.
        // Registering through addDisposable ties the subscription to the activity's disposables.
        addDisposable(JZApp.getSettings().toObservable(UserSelectionState.class)
                // 更换头像之后,更新头像
                .subscribe(new Consumer<UserSelectionState>() {
                    @Override
                    public void accept(UserSelectionState userSelectionState) throws Exception {
                        User user = JZApp.loadCurrentUser();
                        Uri fileUri = Uri.parse(Utility2.toStaticUrl(user.getIcon()));
                        // Dropping Picasso's cached entry for the icon URL means the next load of
                        // that URL is fetched again rather than served the previous bitmap.
                        Picasso.with(getApplicationContext()).invalidate(fileUri);// 清除缓存
                        showUserInfo();
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 取消回调
        Picasso.with(this).cancelTag(this.getClass());
    }

    private void initViews() {
        // rootView is the lookup root for every ViewFinder.findViewCached call in this class, so
        // it must be assigned before showUserInfo or any click handler runs.
        rootView = findViewById(R.id.user_center);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewFinder.findViewCached(rootView, R.id.user_image).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.signature_container).setOnClickListener(this);
        ViewFinder.findViewCached(rootView, R.id.save_user_info).setOnClickListener(this);

        final EditText selfSignature = ViewFinder.findViewCached(rootView, R.id.self_signature);
        final TextView leftLen = ViewFinder.findViewCached(rootView, R.id.self_signature_left_len);
        // Enforces the 20-character signature limit and keeps the remaining-count label in step
        // with the field.
        selfSignature.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 签名最多20个字
                int editLen = s.length() ;
                // Example: 15 characters typed gives 20 - 15 = 5 shown in the label.
                int textLen = 20 - editLen;
                // Over the limit, the tail is cut off. The delete edits the Editable and fires
                // afterTextChanged again, now with length 20, and that second pass writes "0".
                // Pasting 25 characters therefore deletes 5 on the first pass and shows 0 on the
                // second.
                if (editLen > 20) {
                    s.delete(20, s.length());
                } else {
                    leftLen.setText(String.valueOf(textLen));
                }

            }
        });

    }

    /**
     * A field is filled only when the stored value is non-empty, so an empty stored name or
     * signature leaves the field's current text untouched. After filling, the cursor is placed at
     * the end of the inserted text.
     */
    private void showUserInfo() {
        // 姓名
        final EditText realName = ViewFinder.findViewCached(rootView, R.id.real_name);
        final EditText signature = ViewFinder.findViewCached(rootView, R.id.self_signature);
        User user = JZApp.loadCurrentUser();
        if (!TextUtils.isEmpty(user.getRealName())) {
            // Only the displayed name goes through stripInvalidChars. saveUserInfo compares the
            // field against the unstripped stored name, so a name that loses characters here
            // counts as changed when saved.
            realName.setText(Utility2.stripInvalidChars(user.getRealName()));
            realName.setSelection(realName.length());
        }
        // 个性标签
        if (!TextUtils.isEmpty(user.getUserSignature())) {
            final String userSignature = user.getUserSignature();
            signature.setText(userSignature);
            signature.setSelection(userSignature.length());
        }

        loadAvatar(user);
    }

    /**
     * Maps the user's tree-day count to a rank label. The ranges 0–7, 8–30, 31–50, 51–100,
     * 101–180, 181–300, 301–450 and 451–599 each get their own label. Any other value, negative or
     * 600 and above, falls to the final else. Example: 45 days matches the 31–50 branch.
     */
    private void refreshTreeRank() {

        int treeDays = JZApp.loadCurrentUser().getUserExtra().getTreeDays();
        final TextView treeRank = ViewFinder.findViewCached(rootView, R.id.tree_rank);
        String rank;
        if (treeDays >= 0 && treeDays <= 7) {
            rank = "种子";
        } else if (treeDays >= 8 && treeDays <= 30) {
            rank = "树苗";
        } else if (treeDays >= 31 && treeDays <= 50) {
            rank = "小树";
        } else if (treeDays >= 51 && treeDays <= 100) {
            rank = "壮树";
        } else if (treeDays >= 101 && treeDays <= 180) {
            rank = "大树";
        } else if (treeDays >= 181 && treeDays <= 300) {
            rank = "银树";
        } else if (treeDays >= 301 && treeDays <= 450) {
            rank = "金树";
        } else if (treeDays >= 451 && treeDays <= 599) {
            rank = "钻石树";
        } else {
            rank = "皇冠树";
        }
        treeRank.setText(rank);
    }

    /**
     * The chooser dialog's two buttons also report here, which is why from_album and take_picture
     * sit beside this screen's own ids. Both close the chooser after starting the capture.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_image:
                pickAvatarImage();
                break;
            case R.id.signature_container:
                EditText signature = ViewFinder.findViewCached(rootView, R.id.self_signature);
                signature.requestFocus();
                Utility2.showKeyboardDelayed(signature);
                break;
            case R.id.save_user_info:
                saveUserInfo();
                break;
            case R.id.from_album:
                ImageUtils.pickFromAlbum(this);
                hideImageChooser();
                break;
            case R.id.take_picture:
                ImageUtils.takePicture(this);
                hideImageChooser();
                break;
            default:
                break;
        }
    }

    /**
     * 修改当前User，update数据库
     */
    private void saveUserInfo() {
        // Only fields whose text differs from the stored user are written; with no difference
        // nothing is saved and the screen just closes. TextUtils.equals treats two nulls as equal,
        // but an empty field against a null stored value counts as a change.
        boolean hasChange = false;
        final TextView realName = ViewFinder.findViewCached(rootView, R.id.real_name);
        final TextView signature = ViewFinder.findViewCached(rootView, R.id.self_signature);
        final User user = JZApp.loadCurrentUser();
        if (!TextUtils.equals(signature.getText().toString(), user.getUserSignature())) {
            user.setUserSignature(signature.getText().toString());
            hasChange = true;
        }
        if (!TextUtils.equals(realName.getText().toString(), user.getRealName())) {
            user.setRealName(realName.getText().toString());
            hasChange = true;
        }
        if (hasChange) {
            // The activity closes only once the database update reports back, through saveUser's
            // callback, so the screen stays open while the write runs.
            saveUser(user);
        } else {
            finish();
        }
    }

    /**
     * Both paths set the default drawable first, so a blank icon, a slow load or a failed load all
     * leave a placeholder visible. A non-empty icon is then fetched as a circle-cropped bitmap
     * through an Observable.
     */
    private void loadAvatar(final User user) {
        final JZImageView avatar = ViewFinder.findViewCached(rootView, R.id.user_image);

        if (TextUtils.isEmpty(user.getIcon())) {
            avatar.setImageResource(R.drawable.ic_touxiang);
        } else {
            final String iconUrl = Utility2.toStaticUrl(user.getIcon());
            avatar.setImageResource(R.drawable.ic_touxiang);
            Observable<Bitmap> observableIO = Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> observableEmitter) {
                    // Picasso's get() loads synchronously and throws IOException on failure. The
                    // IOException is forwarded as onError, where it is only logged and the
                    // placeholder stays.
                    try {
                        // 启用缓存
                        observableEmitter.onNext(Picasso.with(getApplicationContext())
                                .load(Uri.parse(iconUrl))
                                .transform(new PicassoTransformations.CircleTransformation())
                                .tag(getClass()).get());
                        observableEmitter.onComplete();
                    } catch (IOException e) {
                        observableEmitter.onError(e);
                    }
                }
            });
            addDisposable(observableIO.compose(JZApp.getObservableTransformer())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            avatar.setImageBitmap(bitmap);
                            // The stroke colour is applied only after a bitmap has actually
                            // arrived, so the placeholder never gets the border.
                            avatar.setStroke(ContextCompat.getColor(getApplicationContext(),
                                    R.color.headline));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            logger.d("load userImage failed!", throwable);
                        }
                    }));
        }
    }

    private void pickAvatarImage() {
        // Runtime permission checks run only above API 22; on older versions the chooser opens
        // straight away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int checkCallPhonePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                // When no rationale is due, the request is sent and the method returns, so the
                // chooser opens later from onRequestPermissionsResult if access is granted. When a
                // rationale is due, a toast explains the need and the request is sent again.
                // Control then falls through to showImageChooser without waiting for the answer.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    // 请求权限
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                    return;
                } else {
                    Toast.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                }
            }
        }
        this.showImageChooser();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, which an interrupted request can produce, is
                // handled the same as a denial: only the toast is shown.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    this.showImageChooser();
                } else {
                    Toast.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showImageChooser() {
        if (chooserDialog == null) {
            Dialog _dialog = new Dialog(this, R.style.dialog2);
            _dialog.setContentView(R.layout.view_head_image_chooser);
            Display mDisplay = getWindowManager().getDefaultDisplay();
            Window window = _dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // The dialog is 80% of the display width; on a 1080-pixel-wide display, (int)(1080
                // * 0.8) gives 864.
                lp.width = (int) (mDisplay.getWidth() * 0.8);
                window.setAttributes(lp);
            }
            _dialog.findViewById(R.id.from_album).setOnClickListener(this);
            _dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            chooserDialog = _dialog;
        }
        // The check stops a second show() call on a dialog that is already visible.
        if (!chooserDialog.isShowing()) {
            chooserDialog.show();
        }
    }

    private void hideImageChooser() {
        if (chooserDialog != null && chooserDialog.isShowing()) {
            chooserDialog.dismiss();
        }
    }

    /**
     * 调用系统裁剪照片接口，裁剪的图片保存到cropFile中
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // The crop output is always this one file in the external storage root, so each crop
        // overwrites the previous one. uploadAvatar reads the result back from the same path.
        final File cropFile = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        // 529: 相册选图, 528: 拍照
        if (requestCode == 529 || requestCode == 528) {
            // handleImageResult turns the capture result into an optional source path. An absent
            // or empty path means no crop is started.
            Observable<OptionalValue<String>> observable = ImageUtils.handleImageResult(this, requestCode, resultCode, data);
            addDisposable(observable.compose(JZApp.getObservableTransformer())
                    .subscribe(new Consumer<OptionalValue<String>>() {
                        @Override
                        public void accept(OptionalValue<String> sourceImgFileParhOptional) throws Exception {
                            String sourceImgFileParh = "";
                            if (sourceImgFileParhOptional.isPresent()) {
                                sourceImgFileParh = sourceImgFileParhOptional.get();
                            }
                            if (!TextUtils.isEmpty(sourceImgFileParh)) {
                                if (requestCode == 529) {
                                    // An album image is first copied into the app's external
                                    // cache, and the crop reads that copy. A camera image is
                                    // cropped from the path it was saved to.
                                    String filePath = getExternalCacheDir() + File.separator + "camera/copyalbumimg.jpg";
                                    Utility2.copyFile(sourceImgFileParh, filePath);
                                    ImageUtils.startCrop(UserCenterActivity.this,
                                            ImageUtils.getUriForFile(asContext(), new File(filePath)),
                                            ImageUtils.getUriForFile(asContext(), cropFile));
                                } else {
                                    File _file = new File(sourceImgFileParh);
                                    ImageUtils.startCrop(UserCenterActivity.this,
                                            ImageUtils.getUriForFile(asContext(), _file),
                                            ImageUtils.getUriForFile(asContext(), cropFile));
                                }
                            }

                        }
                    }));
        }

        // The crop result is handled only on RESULT_OK, so a cancelled crop does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 530: // 裁剪完成
                    if (data != null) {
                        // The image is read from cropFile, not from data; a non-null data is taken
                        // only as the sign that cropping finished.
                        uploadAvatar(cropFile.getAbsolutePath());
                    } else {
                        showToastDebounced("裁剪出错,请重试");
                    }
                    break;
            }
        }
    }


    /**
     * 选择裁剪图后，将裁剪图提交到后台，更新用户信息
     */

    private void uploadAvatar(final String file_name) {
        // File.length() returns 0 both for an empty file and for one that does not exist, so
        // either case stops here with a toast.
        final File pic = new File(file_name);
        if (pic.length() == 0) {
            Toast.makeText(this, "获取图片失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        final JZImageView imageview = ViewFinder.findViewCached(rootView, R.id.user_image);

        Uri fileUri = ImageUtils.getUriForFile(asContext(), pic);
        // The local crop is shown at once as a preview. Invalidating it and using
        // MemoryPolicy.NO_CACHE keep Picasso from showing an earlier crop written to the same
        // path.
        Picasso.with(asContext()).invalidate(fileUri);// 清除缓存
        Picasso.with(asContext())
                .load(fileUri)
                .tag(this.getClass())
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .placeholder(R.drawable.ic_touxiang)
                .transform(new PicassoTransformations.CircleTransformation())
                .fit()
                .into(imageview);
        Toast.makeText(getApplicationContext(), "上传图片中，头像需要一会才能生效，请耐心等待...", Toast.LENGTH_LONG).show();
        final User user = JZApp.loadCurrentUser();
        // The multipart form has two parts: "icon" carries the JPEG bytes under file_name as its
        // filename, and "cuserid" carries the user id.
        MultipartBody.Part imgPart = MultipartBody.Part.createFormData("icon", file_name, RequestBody.create(MediaType.parse("image/jpeg"), pic));
        MultipartBody.Part cuserId = MultipartBody.Part.createFormData("cuserid", user.getUserId());
        showProgressDialog();

        JZApp.getApiService().uploadUserIcon(imgPart, cuserId)
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(new Consumer<ApiResponse<UploadHeadImgResult>>() {
                    @Override
                    public void accept(ApiResponse<UploadHeadImgResult> resultApiResponse) throws Exception {
                        // On success, the server's icon value replaces the user's icon, the temp
                        // crop is deleted, and the user is saved, which also closes the screen.
                        // The post here and the one inside saveUser each trigger the onCreate
                        // subscriber. Both branches dismiss the progress dialog.
                        if (resultApiResponse.isSuccess()) {
                            user.setIcon(resultApiResponse.getResult().getIcon());
                            if (getApplicationContext() != null) {
                                pic.delete();
                                saveUser(user);
                                JZApp.getSettings().post(new UserSelectionState(user));
                            }
                        } else {
                            logger.d("send userImage failed!" + resultApiResponse);
                        }
                        dismissProgressDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("send userImage failed!", throwable);
                        showToastDebounced("上传头像失败！" + throwable.getMessage());
                        dismissProgressDialog();
                    }
                });
    }


    /**
     * Runs the database update on JZApp's network scheduler. The callback posts the changed user
     * on the settings bus and then closes the activity.
     */
    private void saveUser(final User user) {
        DaoManager2.getInstance().getUserService().updateUser(getApplicationContext(), user)
                .subscribeOn(JZApp.getNetworkScheduler())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        // 通知用户信息变更
                        JZApp.getSettings().post(new UserSelectionState(user));
                        finish();
                    }

                });
    }

}
