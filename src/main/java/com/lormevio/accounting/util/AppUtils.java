/*
 * Static helpers that mostly forward to Utility2 under other names, so callers written against
 * either set of names reach the same code. A few do their own work: parsing integers, building a
 * size span around a formatted value, reading a stream into a string, and starting the web page
 * screen. Several names often lead to one target, so a change in Utility2 affects all of them at
 * once.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 与 Utility2 同一套工具的另一组名字; 同样的事交给 Utility2 做。
 */
public class AppUtils extends Utility2 {

    /**
     * Protected so AppUtil can extend it.
     */
    protected AppUtils() {
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int blendColor(int from, int to, float ratio) {
        return blendColors(from, to, ratio);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static int getScreenWidth() {
        // Uses system resources, so no Context is needed; the value is in pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static GradientDrawable createColorDrawable(Context context, int colorRes, int radiusDp) {
        return createSolidRoundRect(context, colorRes, radiusDp);
    }

    public static GradientDrawable getRoundedBorderDrawable(Context context, int colorRes, int radiusDp, float strokeDp) {
        return createStrokeRoundRect(context, colorRes, radiusDp, strokeDp);
    }

    // ---------------- 金额与文字 ----------------

    public static String formatMoney(double money) {
        return formatMoney(money, false, false);
    }

    public static String formatMoney(Double money) {
        // A null amount is formatted as 0.
        return formatMoney(money == null ? 0d : money.doubleValue());
    }

    public static String formatMoney(Double money, boolean showSign, boolean grouping) {
        return formatMoney(money == null ? 0d : money.doubleValue(), showSign, grouping);
    }

    public static String formatBalance(Double money, boolean showSign, boolean grouping) {
        // Identical to formatMoney with the same arguments; no separate balance rules apply.
        return formatMoney(money, showSign, grouping);
    }

    public static String formatAmount(Double money) {
        return formatDecimal(money);
    }

    /**
     * The scale comes before the value, matching roundDouble.
     */
    public static double round(int scale, double value) {
        return roundDouble(scale, value);
    }

    public static int parseInt(String text) {
        // Null, empty, non-integer and out-of-range text all give 0, so 0 cannot tell a real zero
        // from bad input; " 12 " gives 12 after trimming, and "1.5" gives 0.
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static CharSequence formatHighlightText(Context context, String format, String value) {
        return highlightFormatted(context, format, value);
    }

    /** format 中的 %s 换成 value, value 以 sizePx 的字号显示。 */
    public static SpannableString formatWithSizeSpan(String format, String value, int sizePx) {
        // A null value is shown as empty text and gets no span.
        String v = value == null ? "" : value;
        SpannableString span = new SpannableString(String.format(format, v));
        // The span offset comes from the format string, so it only lines up when nothing before %s
        // changes length during formatting. Example: "Total %s" with "12" gives "Total 12" and
        // spans index 6 to 8.
        int start = format.indexOf("%s");
        if (start >= 0 && v.length() > 0) {
            span.setSpan(new AbsoluteSizeSpan(sizePx), start, start + v.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static SpannableString createSizeSpan(String format, String value, int sizePx) {
        return formatWithSizeSpan(format, value, sizePx);
    }

    public static boolean isPhoneNo(String text) {
        return isPhoneNumber(text);
    }

    public static String maskPhone(String phone) {
        return maskPhoneNumber(phone);
    }

    public static String formatMobileNo(String phone) {
        return maskPhoneNumber(phone);
    }

    public static String encode(String text, boolean upperCase) {
        // encode and digest are two names for the same computeHash call.
        return computeHash(text, upperCase);
    }

    public static String digest(String text, boolean upperCase) {
        return computeHash(text, upperCase);
    }

    public static String readStreamToString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            // Reads 4096-byte chunks until end of stream, then decodes all the collected bytes as
            // UTF-8 at once, so a multi-byte character split across chunks stays intact.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            // A read failure gives null rather than partial text.
            return null;
        } finally {
            // The stream is handed to closeQuietly on every path, so the caller must not reuse it.
            closeQuietly(in);
        }
    }

    // ---------------- 地址 ----------------

    public static String getFullUrl(String path) {
        // The six URL helpers from here down all forward to toApiUrl; getImageUrl alone uses
        // toStaticUrl.
        return toApiUrl(path);
    }

    public static String formatUrl(String path) {
        return toApiUrl(path);
    }

    public static String toImageUrl(String path) {
        return toApiUrl(path);
    }

    public static String fixImageUrl(String path) {
        return toApiUrl(path);
    }

    public static String formatImageUrl(String path) {
        return toApiUrl(path);
    }

    public static String getFullImageUrl(String path) {
        return toApiUrl(path);
    }

    public static String getImageUrl(String path) {
        return toStaticUrl(path);
    }

    public static Uri createJzUri(Class<?> cls, Map<String, String> params) {
        return buildJumpUri(cls, params);
    }

    public static Intent getUriIntent(Context context, Uri uri) {
        return parseJumpIntent(context, uri);
    }

    public static Intent getProtocolIntent(Context context, Uri uri) {
        // getUriIntent and getProtocolIntent both parse through parseJumpIntent.
        return parseJumpIntent(context, uri);
    }

    public static void openWebView(Context context, String title, String url) {
        openWebPage(context, title, url);
    }

    /** 网页界面, share 为 true 时页面可以分享。 */
    public static void openUrl(Context context, String title, String url, boolean share) {
        Intent intent = new Intent();
        // Targets the web screen by class name rather than by class reference.
        intent.setComponent(new ComponentName(context.getPackageName(), "com.lormevio.accounting.jz.WebActivity"));
        intent.putExtra("WEBPAGE_TITLE", title);
        intent.putExtra("WEBPAGE_URL", url);
        intent.putExtra("WEBPAGE_SHARE", share);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---------------- 偏好设置 ----------------

    public static String getSpString(Context context, String key) {
        return getString(context, key);
    }

    public static void putSpString(Context context, String key, String value) {
        saveString(context, key, value);
    }

    public static void putSpBoolean(Context context, String key, boolean value) {
        saveBoolean(context, key, value);
    }

    /** 分享时是否直接附上图片本身 (否则只给文件路径), 默认是。 */
    public static boolean shouldShareBitmap(Context context) {
        // true is passed as the default for when the key has not been saved.
        return getBoolean(context, "SP_SHARE_BITMAP", true);
    }

    // ---------------- 网络与设备 ----------------

    public static boolean isNetConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        // isNetConnected and isNetworkConnected are the same check.
        return isNetworkAvailable(context);
    }

    public static String getImei(Context context) {
        return getDeviceId2(context);
    }

    // ---------------- 视图 ----------------

    public static void limitDecimals(EditText editText, CharSequence s, int digits) {
        limitDecimalInput(editText, s, digits);
    }

    /** 备注输入框: 限制长度。 */
    public static void initEditText(Context context, EditText editText) {
        // Forwards to addMaxLengthWatcher, where the limit itself is decided.
        addMaxLengthWatcher(context, editText);
    }

    /** 显示出来并加粗的标签。 */
    public static void styleTab(TextView tab) {
        // Sets visibility as well as typeface, so one call both shows and bolds the tab.
        tab.setVisibility(View.VISIBLE);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
