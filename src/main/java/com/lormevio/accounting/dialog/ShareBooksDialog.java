/*
 * Bottom sheet offering two share targets for an invitation to a shared book. setShareInfo turns
 * the inviter's nickname, book name, invite code, book image and expiry into a URL query string
 * and a summary line. Tapping a target builds a WeChat web-page message or a QQ bundle from that
 * data and hands it to ShareHelper with the host Activity or Fragment. showFrom records the host
 * and dismiss clears it; plain show() throws, so the dialog must be opened through showFrom.
 */
package com.lormevio.accounting.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Analytics;
import com.youyu.yysharelib.ShareHelper;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

public class ShareBooksDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    private Activity hostActivity;
    private Fragment hostFragment;
    private String shareUrlParams;
    private String shareSummary;
    private Context context;

    public ShareBooksDialog(Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.view_share_books_code_dialog);
        findViewById(R.id.share_weixin).setOnClickListener(this);
        findViewById(R.id.share_qq).setOnClickListener(this);
    }

    public ShareBooksDialog(Context context, String nickName, String bookName, String code, String bookImage, String expireTime) {
        this(context);
        setShareInfo(nickName, bookName, code, bookImage, expireTime);
    }

    /**
     * Must run before a share button is tapped, because both share builders append shareUrlParams
     * with String.concat, which throws on null. Query values are URL-encoded, while the summary
     * uses the raw nickname and book name.
     */
    public void setShareInfo(String nickName, String bookName, String code, String bookImage, String expireTime) {
        shareUrlParams = String.format("?name=%s&pic=%s&code=%s&books=%s&endtime=%s",
                encodeUrl(nickName), encodeUrl(bookImage), encodeUrl(code), encodeUrl(bookName), encodeUrl(expireTime));

        shareSummary = String.format("%s邀请你加入【%s】，希望和你开启共享记账之旅，快来！", nickName, bookName);
    }

    /**
     * If encoding throws, the input is returned unchanged, so that value goes into the query
     * unencoded instead of aborting the share.
     */
    private String encodeUrl(String content) {
        try {
            content = URLEncoder.encode(content, "utf-8");
        } catch (Exception ignore) {
        }
        return content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_weixin:
                shareTo(0);
                break;
            case R.id.share_qq:
                shareTo(3);
                break;
            default:
                break;
        }
    }

    public void showFrom(Activity hostActivity) {
        this.hostActivity = hostActivity;
        // Calls super.show() because this class's own show() throws.
        super.show();
    }

    public void showFrom(Fragment hostFragment) {
        this.hostFragment = hostFragment;
        super.show();
    }

    @Override
    public void dismiss() {
        // Clearing the host references on dismiss stops the dialog from holding an Activity or
        // Fragment after it closes.
        hostActivity = null;
        hostFragment = null;
        super.dismiss();
    }

    @Override
    public void show() {
        throw new RuntimeException("call Show(Activity)");
    }

    // 0: WeChat, 3: QQ
    private void shareTo(int shareType) {
        switch (shareType) {
            case 0:
                // An Activity host takes precedence over a Fragment. With neither set, nothing is
                // shared, but the analytics event is still logged.
                if (hostActivity != null) {
                    ShareHelper.shareWeixin(hostActivity, buildWeixinMessage(), false);
                } else if (hostFragment != null) {
                    ShareHelper.shareWeixin(hostFragment, buildWeixinMessage(), false);
                }
                Analytics.trackEvent(JZApp.getAppContext(), "sb_anhao_share_to_wx", "共享记账-暗号分享到微信");
                break;
            case 3:
                if (hostActivity != null) {
                    ShareHelper.shareQQ(hostActivity, buildShareBundle());
                } else if (hostFragment != null) {
                    ShareHelper.shareQQ(hostFragment, buildShareBundle());
                }
                Analytics.trackEvent(JZApp.getAppContext(), "sb_anhao_share_to_qq", "共享记账-暗号分享到QQ");
                break;
        }
    }

    private Bundle buildShareBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("title", getShareTitle());
        bundle.putString("summary", shareSummary);
        bundle.putString("targetUrl", "http://invite.example/5/invite/index.html".concat(shareUrlParams));
        bundle.putString("imageUrl", getContext().getResources().getString(R.string.share_logo));
        bundle.putInt("req_type", 1);
        bundle.putString("appName", getContext().getResources().getString(R.string.app_name));
        return bundle;
    }

    private String getShareTitle() {
        return getContext().getResources().getString(R.string.app_name);
    }

    private WXMediaMessage buildWeixinMessage() {
        WXWebpageObject webObject = new WXWebpageObject();
        webObject.webpageUrl = "http://invite.example/5/invite/index.html".concat(shareUrlParams);
        WXMediaMessage message = new WXMediaMessage(webObject);
        message.title = getShareTitle();
        message.description = shareSummary;
        // The logo bitmap is decoded fresh for each message and recycled after encoding, so no
        // decoded copy outlives the call.
        message.thumbData = bitmapToPngBytes(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_share_logo), true);
        return message;
    }

    /**
     * Encodes the bitmap as PNG into memory. When needRecycle is true the bitmap is recycled after
     * compressing, so the caller must not use it again.
     */
    private static byte[] bitmapToPngBytes(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
