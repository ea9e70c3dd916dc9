/*
 * Shows an image file named in the launching intent and lets the user send it to one of four share
 * channels. The preview is built in a Runnable posted to the ImageView. That Runnable also stores
 * the path in filePath, which every share builder later reads. onClick turns a button into a
 * channel number, and shareToChannel either builds a payload for ShareSdk or starts the Weixin
 * client directly. Results from ShareSdk come back through onActivityResult, which shows a toast
 * and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.ToastUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.youyu.yysharelib.ShareSdk;

import java.io.File;
import java.util.UUID;

public class SharePreviewActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_FILE_PATH = "PARAM_FILE_PATH";

    /**
     * filePath must name a local image file, because the preview decodes it and every share
     * channel reads it.
     */
    public static Intent createIntent(Context context, String filePath) {
        Intent intent = new Intent(context, SharePreviewActivity.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        return intent;
    }

    /**
     * Stays null until the posted preview Runnable has run, because only that Runnable reads it
     * from the intent.
     */
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_preview);
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.share_weibo).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_pengyouquan).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
        final ImageView imageView = (ImageView) findViewById(R.id.share_preview);
        // Posting defers the work until after layout; before layout getWidth returns 0, which
        // would make the scale 0.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                int width = imageView.getWidth();
                int height = imageView.getHeight();
                filePath = getIntent().getStringExtra(EXTRA_FILE_PATH);
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                // The scale is taken from the widths alone, so the image fills the view width and
                // keeps its aspect ratio; the height is then cropped to fit below.
                float scale = width * 1.0f / bitmap.getWidth();

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                // At most the top (height / scale) source rows are kept, so the scaled result does
                // not exceed the view height. Example: a view of 1080x1500 and a 720-wide image give
                // scale 1.5, so 1000 source rows are kept. If the image is shorter than that,
                // all of its rows are kept.
                Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), Math.min(bitmap.getHeight(), (int) (height / scale)), matrix, false);

                // The source is no longer needed once the scaled copy exists. It is kept when
                // createBitmap returned the source itself.
                if (resizedBitmap != bitmap) {
                    bitmap.recycle();
                }

                imageView.setImageBitmap(resizedBitmap);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Maps each button to a channel code: Weixin chat 0, timeline 1, Weibo 2, QQ 3. Any other
        // view id is ignored.
        switch (v.getId()) {
            case R.id.share_weibo:
                shareToChannel(2);
                break;
            case R.id.share_weixin:
                shareToChannel(0);
                break;
            case R.id.share_pengyouquan:
                shareToChannel(1);
                break;
            case R.id.share_qq:
                shareToChannel(3);
                break;
            default:
                break;
        }
    }

    /**
     * Channels 1 to 3 go through ShareSdk, so their results return via onActivityResult. Channel 0
     * launches the client with startActivity, so no result comes back for it.
     */
    private void shareToChannel(int channel) {
        switch (channel) {
            case 0:
                shareImageToWeixin(filePath, false);
                break;
            case 1:
                WXMediaMessage message = buildWeixinMessage();
                ShareSdk.shareToWeixin(this, message, true);
                break;
            case 2:
                BaseRequest request = buildWeiboRequest();
                ShareSdk.shareToWeibo(this, request);
                break;
            case 3:
                Bundle bundle = buildQqBundle();
                ShareSdk.shareToQQ(this, bundle);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareSdk decodes the result, and the status picks the toast: 0 for success, 2 for error,
        // 1 for cancel. Any other status is only logged.
        ShareSdk.handleActivityResult(requestCode, resultCode, data, new ShareSdk.ShareCallback() {
            @Override
            public void onShareResult(int channel, int status) {

                if (status == 0) {
                    ToastUtils.makeText(getContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (status == 2) {
                    ToastUtils.makeText(getContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (status == 1) {
                    ToastUtils.makeText(getContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    logger.d("share", "???????");
                }

                // Runs for every status, including cancel, so the preview closes once any share
                // reports back.
                finish();
            }
        });
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void shareImageToWeixin(String imgPath, boolean isShareToQuan) {

        // The installed-client check comes first; without the client the method shows a toast and
        // returns before building any URI or intent.
        IWXAPI msgApi = WXAPIFactory.createWXAPI(getApplicationContext(), "未配置", false);
        boolean isWxInstall = msgApi.isWXAppInstalled();
        if (!isWxInstall) {
            ToastUtils.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uri;
        String packageName = getString(R.string.provider_authority);
        // From API 24 up, the file goes through FileProvider with the authority from
        // provider_authority. If getUriForFile throws (for example, for a path outside the
        // provider's configured roots), the code falls back to a plain file URI, which older
        // versions always use.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            try {
                uri = FileProvider.getUriForFile(this, packageName, new File(imgPath));
            } catch (Throwable e) {
                uri = Uri.fromFile(new File(imgPath));
            }
        } else {
            uri = Uri.fromFile(new File(imgPath));
        }
        Intent shareIntent = new Intent();
        ComponentName comp;
        // The flag picks the client's timeline screen or its chat screen, so the intent is
        // explicit and targets that one component.
        if (isShareToQuan) {
            comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        } else {
            comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        }

        shareIntent.setComponent(comp);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The MIME type is always image/jpeg, whatever format the file actually has.
        shareIntent.setType("image/jpeg");

        startActivity(Intent.createChooser(shareIntent, "分享图片"));
    }

    /**
     * Only the file path is set, so the SDK loads the image from disk; no title or thumbnail is
     * added here.
     */
    private WXMediaMessage buildWeixinMessage() {
        WXImageObject weixinImage = new WXImageObject();
        weixinImage.setImagePath(filePath);

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = weixinImage;
        return message;
    }

    private BaseRequest buildWeiboRequest() {
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(JZApp.getAppContext(), "未配置");
        mWeiboShareAPI.registerApp();
        //如果微博客户端版本支持sdk分享,使用SendMultiMessageToWeiboRequest方式
        if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351) {

            // Newer clients get a multi-message request; the image goes either as a path or as a
            // decoded bitmap.
            WeiboMultiMessage message = new WeiboMultiMessage();

            ImageObject imageObject = new ImageObject();
            // The path is sent unless AppUtils.shouldShareBitmap is true and the device runs API
            // 23 or later; only then is the file decoded into a bitmap.
            if (!AppUtils.shouldShareBitmap(this) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
                imageObject.imagePath = filePath;
            } else {
                //图片超过10MB时按比例缩小
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                int maxSize = 10 * 1024 * 1024;
                if (bitmap.getByteCount() > maxSize) {
                    // Byte count grows with area, so the square root of the size ratio is applied
                    // to each side. Example: a 4000x3000 bitmap at 4 bytes per pixel is 48,000,000
                    // bytes. The ratio to 10,485,760 is about 4.58, giving a scale of about 2.14
                    // and a size of 1869x1402, which is about 10.48 MB and within the limit.
                    double scale = Math.sqrt((bitmap.getByteCount() * 1.0) / (maxSize));
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), true);
                }
                imageObject.setImageObject(bitmap);
            }
            message.imageObject = imageObject;

            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.multiMessage = message;
            // The transaction id is a random UUID with its dashes removed, leaving 32 hex
            // characters.
            request.transaction = UUID.randomUUID().toString().replace("-", "");
            return request;
        } else {    //否则使用WeiboMessage方式
            ImageObject imageObject = new ImageObject();
            imageObject.imagePath = filePath;
            imageObject.description = getContext().getResources().getString(R.string.app_name);

            WeiboMessage weiboMessage = new WeiboMessage();
            weiboMessage.mediaObject = imageObject;

            SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
            // The legacy request uses the current time in milliseconds as its transaction id and
            // sends the app name as the image description.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.message = weiboMessage;
            return request;
        }
    }


    private Bundle buildQqBundle() {
        final Bundle params = new Bundle();

        // The bundle carries the local image path, a request type and the app name, and
        // ShareSdk.shareToQQ receives it as built.
        params.putString("imageLocalUrl", filePath);
        params.putInt("req_type", 5);
        params.putString("appName", getContext().getResources().getString(R.string.app_name));
        return params;
    }

}
