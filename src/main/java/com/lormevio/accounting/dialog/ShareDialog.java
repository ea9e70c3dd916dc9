/*
 * Shows a bottom sheet with four share buttons and turns a tap into a share for WeChat chat,
 * WeChat Moments, Weibo or QQ. A constructor picks the content. An image path gives image mode, a
 * title, summary and link give webpage mode, and with neither the dialog shares fixed app text. A
 * click goes from onClick to shareToPlatform. That method builds the payload with
 * buildWeChatMessage, buildWeiboRequest or buildQqParams and passes it to ShareHelper along with
 * the Activity or Fragment stored by showFromActivity or showFromFragment. A host must be stored
 * before a click, and dismiss clears it.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.jz.JZApp;
import com.youyu.yysharelib.ShareHelper;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

public class ShareDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    /**
     * Host for ShareHelper calls, set by showFromActivity and cleared by dismiss; shareToPlatform
     * prefers it over fragment whenever it is set.
     */
    private Activity activity;
    /**
     * Host used only when activity is null, set by showFromFragment and cleared by dismiss.
     */
    private Fragment fragment;

    /**
     * Webpage-mode content, read at click time by all three builders; empty values stay empty
     * unless prepareShare fills them.
     */
    private String title;
    private String summary;
    private String targetUrl;
    /**
     * Local file path for image mode; a non-empty value also makes onClick record the
     * calendar-share analytics event.
     */
    private String imagePath;

    /**
     * The two flags are never both set by these constructors; the builders test imageMode first,
     * then webpageMode, and fall back to fixed app text when both are false.
     */
    private boolean imageMode = false;
    private boolean webpageMode;
    private Context context;
    /**
     * Read only by buildQqParams in webpage mode; when empty, the share_logo string resource is
     * sent instead.
     */
    private String imageUrl;
    private OnShareListener shareListener;

    public interface OnShareListener {
        /** target: 0 微信好友, 1 朋友圈, 2 微博, 3 QQ */
        void onShare(int target);
    }

    /**
     * Inflates the share layout and routes all four buttons to onClick; both mode flags stay false
     * here, so this form alone shares the default app text.
     */
    public ShareDialog(Context context) {

        super(context);
        this.context = context;
        setContentView(R.layout.view_share);
        findViewById(R.id.share_weibo).setOnClickListener(this);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_pengyouquan).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
    }

    /**
     * Sets webpage mode; missing values are filled only if the caller later runs prepareShare.
     */
    public ShareDialog(Context context, String title, String summary, String targetUrl) {

        this(context);
        this.title = title;
        this.summary = summary;
        this.targetUrl = targetUrl;
        webpageMode = true;
    }

    /**
     * The extra image URL affects only the QQ share; WeChat and Weibo use bundled images.
     */
    public ShareDialog(Context context, String title, String summary, String targetUrl, String imageUrl) {

        this(context, title, summary, targetUrl);
        this.imageUrl = imageUrl;
    }

    public void setOnShareListener(OnShareListener listener) {
        this.shareListener = listener;
    }

    /**
     * Fills what a webpage share is missing with the app's defaults, so no platform gets an
     * empty title, summary or link.
     */
    public void prepareShare() {
        // Image and default modes build their own fixed text, so only webpage mode is filled; call
        // this before a button is tapped, because the builders read the fields when the click
        // happens.
        if (!webpageMode) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            title = getDefaultTitle();
        }
        if (TextUtils.isEmpty(summary)) {
            summary = "财务管理第一步，从记录消费生活开始";
        }
        if (TextUtils.isEmpty(targetUrl)) {
            targetUrl = "http://app.example/note/d/";
        }
    }

    /**
     * Same as showFromActivity, kept under another name; show(Activity) below does the same.
     */
    public void showShare(Activity activity) {
        showFromActivity(activity);
    }

    public void show(Activity activity) {
        showFromActivity(activity);
    }

    /**
     * Sets image mode; the path is read as a local file by the WeChat intent, the QQ imageLocalUrl
     * key and the Weibo image object.
     */
    public ShareDialog(Context context, String image) {

        this(context);
        this.imagePath = image;
        imageMode = true;
    }

    @Override
    public void onClick(View v) {

        // Each case logs analytics only when imagePath is non-empty, starts the share, then tells
        // the listener the target code. The listener runs after the share call returns, even when
        // WeChat was not installed and only a toast was shown.
        switch (v.getId()) {
            case R.id.share_weixin:
                if (!TextUtils.isEmpty(imagePath)) {
                    Analytics.trackEvent(context, "calendar_share_Weixin", "日历分享_微信好友");
                }
                shareToPlatform(WX);
                if (shareListener != null) {
                    shareListener.onShare(WX);
                }
                break;
            case R.id.share_pengyouquan:
                if (!TextUtils.isEmpty(imagePath)) {
                    Analytics.trackEvent(context, "calendar_share_weixin_cycle", "日历分享_朋友圈");
                }
                shareToPlatform(WXF);
                if (shareListener != null) {
                    shareListener.onShare(WXF);
                }
                break;
            case R.id.share_qq:
                if (!TextUtils.isEmpty(imagePath)) {
                    Analytics.trackEvent(context, "calendar_share_QQ", "日历分享_QQ");
                }
                shareToPlatform(QQ);
                if (shareListener != null) {
                    shareListener.onShare(QQ);
                }
                break;
            case R.id.share_weibo:
                if (!TextUtils.isEmpty(imagePath)) {
                    Analytics.trackEvent(context, "calendar_share_weibo", "日历分享_微博");
                }
                shareToPlatform(WB);
                if (shareListener != null) {
                    shareListener.onShare(WB);
                }
                break;
        }
    }

    /**
     * Stores the host before calling super.show(), which skips this class's show() override, so
     * the dialog becomes visible with a host in place.
     */
    public void showFromActivity(Activity activity) {
        this.activity = activity;
        super.show();
    }

    public void showFromFragment(Fragment fragment) {
        this.fragment = fragment;
        super.show();
    }
    @Override
    public void dismiss() {
        // Drops both hosts so a closed dialog keeps no reference to them; the dialog must be shown
        // again through a host-setting method before it can share.
        activity = null;
        fragment = null;
        super.dismiss();
    }
    @Override
    public void show() {
        // The no-argument show is blocked because every share path needs a host; callers use
        // showFromActivity or showFromFragment.
        throw new RuntimeException("call Show(Activity)");
    }

    /**
     * Platform codes passed both to shareToPlatform and to OnShareListener.onShare, matching the
     * target numbers documented on that interface.
     */
    private static final int WX = 0;
    private static final int WXF = 1;
    private static final int WB = 2;
    private static final int QQ = 3;

    /**
     * For WeChat chat, image mode bypasses ShareHelper and sends the file by explicit intent. The
     * Moments case always uses buildWeChatMessage, which itself switches to an image object in
     * image mode. The Weibo case uses fragment whenever activity is null.
     */
    private void shareToPlatform(int platform) {
        switch (platform) {
            case WX:
                if (activity != null) {
                    if (imageMode) {
                        shareImageToWeChat(imagePath, false);
                    } else
                        ShareHelper.shareWeixin(activity, buildWeChatMessage(), false);
                } else if (fragment != null) {
                    if (imageMode) {
                        shareImageToWeChat(imagePath, false);
                    } else
                        ShareHelper.shareWeixin(fragment, buildWeChatMessage(), false);
                }
                break;
            case WXF:
                if (activity != null) {
                    ShareHelper.shareWeixin(activity, buildWeChatMessage()
                            , true);
                } else if (fragment != null) {
                    ShareHelper.shareWeixin(fragment, buildWeChatMessage(),
                            true);
                }
                break;
            case WB:
                if (activity != null) {
                    ShareHelper.shareWeibo(activity, buildWeiboRequest()
                    );
                } else {
                    ShareHelper.shareWeibo(fragment, buildWeiboRequest()
                    );
                }
                break;
            case QQ:
                if (activity != null) {
                    ShareHelper.shareQQ(activity, buildQqParams());
                } else if (fragment != null) {
                    ShareHelper.shareQQ(fragment, buildQqParams());
                }
                break;
        }
    }

    /**
     * Sends the image straight to the WeChat app with an ACTION_SEND intent aimed at one of its
     * share activities instead of the SDK; isFriendGroup picks the Moments activity over the chat
     * one.
     */
    private void shareImageToWeChat(String path, boolean isFriendGroup) {

        String WE_SHARE_FRIEND_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
//微信朋友圈页面的包名+Activity名
        String WE_SHARE_FRIEND_ACTIVITY_WEB = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
        String WX_APP_ID = "YOUR_WECHAT_APP_ID";
        //检测是否安装了微信客户端
        if (!WXAPIFactory.createWXAPI(context.getApplicationContext(), WX_APP_ID, false).isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(path);

        // The image travels as a file Uri in EXTRA_STREAM, typed image/jpeg below.
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent();
        ComponentName comp;
        if (isFriendGroup) {
            comp = new ComponentName("com.tencent.mm", WE_SHARE_FRIEND_ACTIVITY_WEB);
        } else {
            comp = new ComponentName("com.tencent.mm", WE_SHARE_FRIEND_ACTIVITY);
        }
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        //返回朋友圈的类型是图片类型
        intent.setType("image/jpeg");
        // Started from the dialog's context inside a chooser, not from the stored host.
        context.startActivity(Intent.createChooser(intent, "分享图片"));

    }

    /**
     * Builds the Bundle for ShareHelper.shareQQ. Image mode sends req_type 5 with the local path,
     * the other modes send req_type 1 with title, summary, link and image URL, and every branch
     * then adds appName.
     */
    private Bundle buildQqParams() {

        Bundle params = new Bundle();
        if (imageMode) {
            params.putString("imageLocalUrl", imagePath);
            params.putInt("req_type", 5);
        } else if (webpageMode) {
            params.putString("title", title);
            params.putString("summary", summary);
            params.putString("targetUrl", targetUrl);
            params.putString("imageUrl", TextUtils.isEmpty(imageUrl) ? getContext().getResources().getString(R.string.share_logo) : imageUrl);
            params.putInt("req_type", 1);
        } else {
            // Default mode uses the same fixed text and link that prepareShare would fill in, with
            // the share_logo resource as the image.
            params.putString("title", getDefaultTitle());
            params.putString("summary", "财务管理第一步，从记录消费生活开始");
            params.putString("targetUrl", "http://app.example/note/d/");
            params.putString("imageUrl", getContext().getResources().getString(R.string.share_logo));
            params.putInt("req_type", 1);
        }
        params.putString("appName", getContext().getResources().getString(R.string.app_name));
        return params;
    }

    /**
     * App name plus a fixed slogan, used by prepareShare and by the default-mode branches of the
     * QQ, WeChat and Weibo builders.
     */
    String getDefaultTitle() {

        return getContext().getResources().getString(R.string.app_name) + ",一种快速实现财务自由的方式~";
    }

    /**
     * Image mode wraps the file path in a WXImageObject with no title or thumbnail. Webpage and
     * default modes build a webpage message whose thumbnail is ic_share_logo encoded to PNG bytes.
     * compressToPng recycles that decoded bitmap, since only the bytes are kept.
     */
    private WXMediaMessage buildWeChatMessage() {

        WXMediaMessage msg;
        if (imageMode) {
            WXImageObject imageObject = new WXImageObject();
            imageObject.setImagePath(imagePath);
            msg = new WXMediaMessage();
            msg.mediaObject = imageObject;
        } else if (webpageMode) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = targetUrl;
            msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = summary;
            msg.thumbData = compressToPng(
                    BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_share_logo), true);
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = "http://app.example/note/d/";
            msg = new WXMediaMessage(webpage);
            msg.title = getDefaultTitle();
            msg.description = "财务管理第一步，从记录消费生活开始";
            msg.thumbData = compressToPng(
                    BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_share_logo), true);
        }

        return msg;
    }

    /**
     * Picks the request form from the Weibo client's reported API level. At 10351 or above it
     * builds one multi-message with separate text and image objects. Below that it builds a
     * single-message request carrying one media object.
     */
    private BaseRequest buildWeiboRequest() {
        BaseRequest request;
// 创建微博 SDK 接口实例
        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(JZApp.getAppContext(), "YOUR_WEIBO_APP_KEY");
// 注册第三方应用到微博客户端中，注册成功后该应用将显示在微博的应用列表中。
        mWeiboShareAPI.registerApp();
// 获取微博客户端支持 SDK 的版本
        if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351) {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            ImageObject imageObject = new ImageObject();
            if (imageMode) {
                boolean needSetImageByObject = false;
                // Only MIUI devices on Android M or later get the image decoded and attached as a
                // bitmap; all others attach just the file path.
                if (Utility2.isMiuiDevice(context)) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        needSetImageByObject = true;
                    }
                }
                if (needSetImageByObject) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    // 超过 10MB 时按比例缩小
                    int maxBytes = 10485760;
                    // Dividing both sides by the square root of the size ratio scales the byte
                    // count by that ratio. A 4000x2500 ARGB bitmap is 40,000,000 bytes, giving
                    // delta = sqrt(40,000,000 / 10,485,760) = 1.953125 and a new size of
                    // 2048x1280, which is exactly 10,485,760 bytes.
                    if (bitmap.getByteCount() > maxBytes) {
                        double delta = Math.sqrt(1.0d * bitmap.getByteCount() / maxBytes);
                        int newWidth = (int) (bitmap.getWidth() / delta);
                        int newHeight = (int) (bitmap.getHeight() / delta);
                        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                        bitmap = newBitmap;
                    }
                    imageObject.setImageObject(bitmap);
                } else {
                    imageObject.imagePath = imagePath;
                }
            } else {
                if (webpageMode) {
                    TextObject textObject = new TextObject();
                    // Title, summary and link are joined with no separator between them.
                    textObject.text = title + summary + targetUrl;
                    weiboMessage.textObject = textObject;
                    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.bg_weibo_share);
                    imageObject.setImageObject(bitmap);
                    bitmap.recycle();
                } else {
                    TextObject textObject = new TextObject();
                    // The app name is read through the host's resources, activity first and
                    // otherwise fragment.
                    textObject.text = (activity != null ? activity.getResources() : fragment.getResources()).getString(R.string.app_name) + "——财务管理第一步，从记录消费生活开始！" + " " + "http://app.example/note/d/";
                    weiboMessage.textObject = textObject;
                    Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.bg_weibo_share);
                    imageObject.setImageObject(bitmap);
                    bitmap.recycle();
                }
            }
            weiboMessage.imageObject = imageObject;
            SendMultiMessageToWeiboRequest request1 = new SendMultiMessageToWeiboRequest();
            request = request1;
            request1.multiMessage = weiboMessage;
            // A random UUID with its four dashes removed, leaving 32 hex characters, tags this
            // request.
            request1.transaction = UUID.randomUUID().toString().replace("-", "");
        } else if (imageMode) {
            ImageObject imageObject = new ImageObject();
            imageObject.imagePath = imagePath;
            imageObject.description = getContext().getResources().getString(R.string.app_name);

            WeiboMessage msg = new WeiboMessage();
            msg.mediaObject = imageObject;
            SendMessageToWeiboRequest request1 = new SendMessageToWeiboRequest();
            request = request1;
            // Single-message requests use the current time in milliseconds, as a string, for the
            // transaction tag.
            request1.transaction = String.valueOf(System.currentTimeMillis());
            request1.message = msg;
        } else if (webpageMode) {
            WebpageObject webpageObject = new WebpageObject();
            // Each webpage object gets a fresh GUID as its identify value.
            webpageObject.identify = Utility.generateGUID();
            webpageObject.title = title;
            webpageObject.actionUrl = targetUrl;
            webpageObject.setThumbImage(
                    BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_share_logo));
            webpageObject.description = summary;
            WeiboMessage msg = new WeiboMessage();
            msg.mediaObject = webpageObject;
            // The title is also the default text for the post.
            webpageObject.defaultText = title;
            SendMessageToWeiboRequest request1 = new SendMessageToWeiboRequest();
            request = request1;
            request1.transaction = String.valueOf(System.currentTimeMillis());
            request1.message = msg;
        } else {
            WebpageObject webpageObject = new WebpageObject();
            webpageObject.identify = Utility.generateGUID();
            webpageObject.title = (activity != null ? activity.getResources() : fragment.getResources()).getString(R.string.app_name) + "——财务管理第一步，从记录消费生活开始！";
            webpageObject.actionUrl = "http://app.example/note/d/";
            webpageObject.setThumbImage(
                    BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_share_logo));
            webpageObject.description = getContext().getResources().getString(R.string.app_name);
            WeiboMessage msg = new WeiboMessage();
            msg.mediaObject = webpageObject;
            // Default mode's post text is the default title, while the object's title uses the
            // longer slogan built above.
            webpageObject.defaultText = getDefaultTitle();
            SendMessageToWeiboRequest request1 = new SendMessageToWeiboRequest();
            request = request1;
            request1.transaction = String.valueOf(System.currentTimeMillis());
            request1.message = msg;
        }
        return request;
    }

    /**
     * Encodes the bitmap as PNG at quality 100 and returns the bytes; with recycle true the bitmap
     * is freed after encoding, so the caller must not touch it afterwards. Closing a
     * ByteArrayOutputStream has no effect, and the catch only covers its declared exception.
     */
    public static byte[] compressToPng(Bitmap bmp, boolean recycle) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (recycle) {
            bmp.recycle();
        }
        byte[] result = baos.toByteArray();
        int length = result.length;
        try {
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
