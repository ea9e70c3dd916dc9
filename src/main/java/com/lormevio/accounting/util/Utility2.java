/*
 * Collects stateless static helpers that screens call directly. The only shared state is the
 * default SharedPreferences of the application context, which the preference helpers, getDeviceId2
 * and joinQqGroup read and write. Skin-aware colors come from getSkinColor, which the drawable
 * builders and highlightFormatted call before falling back to app resources. Jump links form a
 * round trip: buildJumpUri turns an Activity class plus string parameters into a jz URI, and
 * parseJumpIntent turns that URI back into an explicit Intent. All dp values for corners and
 * strokes pass through dpToPx.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.R;
import com.skin.core.SkinManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 通用工具: 偏好设置、格式化、日期、尺寸、颜色、键盘、图形以及 jz:// 跳转链接。
 */
public class Utility2 {

    /** 跳转链接的 scheme 和 host: jz://com.geren.jz/&lt;类的完整名&gt;?k=v */
    public static final String JUMP_SCHEME = "jz";
    /**
     * parseJumpIntent compares only the scheme. The host is written by buildJumpUri but is not
     * checked when a link is parsed.
     */
    public static final String JUMP_HOST = "com.geren.jz";

    /**
     * Equals 86,400,000 ms. daysBetween divides by it with truncation, so 47 hours count as 1 day.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Same expression as RegexPatterns.PHONE_PATTERN. Under matches() the anchors add nothing:
     * 13812345678 passes and the 10-digit 1381234567 fails.
     */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");
    /**
     * Preference key for the id generated by getDeviceId2. Once it is saved, that id is returned
     * again until app data is cleared.
     */
    private static final String SP_DEVICE_ID = "SP_DEVICE_ID";
    /**
     * The channel is created on demand in buildNotification on Android O and later, and the
     * builder passes this id on every version.
     */
    private static final String NOTIFY_CHANNEL_ID = "jz_default";
    /**
     * Counted in UTF-16 chars, because afterTextChanged compares it against Editable.length().
     */
    private static final int MEMO_MAX_LENGTH = 50;
    /**
     * computeHash encodes text with this charset, so the same string hashes the same regardless of
     * the device's default charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    protected Utility2() {
    }

    // ---------------- 偏好设置 ----------------

    private static SharedPreferences prefs(Context context) {
        // The application context is used when available, so the preferences don't depend on an
        // Activity's lifetime. Every helper in this section goes through this one default store.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    public static void saveString(Context context, String key, String value) {
        // All save methods call apply(). It writes to disk asynchronously, but a read in the same
        // process right afterwards already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /** 没有保存过的键返回 null。 */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static String getStringOrDefault(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /**
     * A key that was never saved reads as true.
     */
    public static boolean getBooleanOrTrue(Context context, String key) {
        return getBoolean(context, key, true);
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void saveLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    // ---------------- 日期 ----------------

    /** 把时、分、秒、毫秒清零, 返回同一个 Calendar。 */
    public static Calendar clearTime(Calendar calendar) {
        // HOUR_OF_DAY is used, so afternoon times also go to midnight. The same Calendar instance
        // is changed and returned, so calls can be chained.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** 周一为一周的第一天。 */
    public static void setupCalendar(Calendar calendar) {
        // Lenient mode lets out-of-range fields roll over. For example, January 32 becomes
        // February 1.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setLenient(true);
    }

    public static String formatIsoDate(Date date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is built on every call because instances aren't thread-safe, so
        // none is shared between calls. A null date gives null instead of throwing.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** 今天、昨天、前天, 今年内 "MM月dd日", 更早 "yyyy年MM月dd日"。 */
    public static String formatRelativeDate(Date date) {
        // Today is set to midnight, and days is today minus date in calendar days. A future date
        // gives a negative count and falls through to the date formats.
        Calendar today = clearTime(Calendar.getInstance());
        // For date yesterday at 23:59 and now today at 00:10, days is 1 and the result is the
        // "yesterday" label.
        int days = daysBetweenDayStart(date, today.getTime());
        if (days == 0) {
            return "今天";
        } else if (days == 1) {
            return "昨天";
        } else if (days == 2) {
            return "前天";
        }
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        // The comparison uses calendar years. Three days before January 1 is therefore printed
        // with the full year, even though it is recent.
        if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return formatDate(date, "MM月dd日");
        }
        return formatDate(date, "yyyy年MM月dd日");
    }

    /**
     * 两个时间之间相隔的整天数, 不分先后 (总是 >= 0): FundFragment 用 (还款日, 现在) 算"距还款日 N 天",
     * WheelDatePickerView 用 (所选日, 基准日) 算往前数的位置。
     */
    public static int daysBetween(Date start, Date end) {
        // Absolute difference, truncated. Monday 10:00 to Wednesday 09:00 is 47 hours, which gives
        // 1. A null argument throws.
        return (int) (Math.abs(end.getTime() - start.getTime()) / DAY_MILLIS);
    }

    /**
     * 两个日期所在日的零点之间相差的天数 (end 减 start, end 在前时为负): 理财产品按它数期限内的天数,
     * 到期后为 0 或负数; 图表的调用方自己取绝对值。
     */
    public static int daysBetweenDayStart(Date start, Date end) {
        // Both dates are moved to midnight in the default time zone, so the time of day doesn't
        // matter. Monday 23:59 to Tuesday 00:01 gives 1.
        Calendar s = Calendar.getInstance();
        s.setTime(start);
        clearTime(s);
        Calendar e = Calendar.getInstance();
        e.setTime(end);
        clearTime(e);
        // 用时区偏移修正夏令时造成的一小时误差
        long diff = (e.getTimeInMillis() + e.get(Calendar.DST_OFFSET))
                - (s.getTimeInMillis() + s.get(Calendar.DST_OFFSET));
        // Across a spring-forward change, midnight to midnight is only 23 hours. Adding the later
        // day's one-hour DST offset restores 24 hours, and rounding to the nearest day absorbs
        // anything left.
        return (int) Math.round(diff / (double) DAY_MILLIS);
    }

    // ---------------- 数字与文字 ----------------

    private static DecimalFormat decimalFormat(String pattern) {
        // US symbols keep '.' as the decimal separator and ',' for grouping whatever the device
        // locale, so output can be parsed back consistently.
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        // HALF_UP replaces DecimalFormat's default HALF_EVEN. 0.125 with "0.00" gives "0.13",
        // where HALF_EVEN would give "0.12".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /** 保留两位小数, 例如 12.5 -> "12.50"。 */
    public static String formatDecimal(double value) {
        return decimalFormat("0.00").format(value);
    }

    public static String formatDecimal(Double value) {
        // A null value is treated as 0 and gives "0.00".
        return formatDecimal(value == null ? 0d : value.doubleValue());
    }

    /**
     * 金额格式化, 两位小数。
     *
     * @param showSign 正数前面加 "+"
     * @param grouping 整数部分按千位分组, 例如 "1,234.50"
     */
    public static String formatMoney(double money, boolean showSign, boolean grouping) {
        // With grouping, 1234.5 gives "1,234.50"; without it, the result is "1234.50".
        String text = decimalFormat(grouping ? "#,##0.00" : "0.00").format(money);
        // The sign is added only to strictly positive amounts. Negative amounts already carry '-',
        // and zero shows no sign.
        if (showSign && money > 0) {
            text = "+" + text;
        }
        return text;
    }

    public static double roundDouble(int scale, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // Double.toString supplies the short decimal form. 2.675 therefore rounds to 2.68 at scale
        // 2, instead of 2.67 from its exact binary value. NaN and infinities are returned earlier
        // because BigDecimal can't hold them.
        return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    /** 文件大小, 例如 formatFileSize(1536, "0.00") -> "1.50KB"。 */
    public static String formatFileSize(long size, String pattern) {
        DecimalFormat format = decimalFormat(pattern);
        // Thresholds are powers of 1024. Below 1 KB the raw count is printed without the pattern,
        // for example 512 gives "512B". 1536 with "0.00" gives "1.50KB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return format.format(size / 1024d) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return format.format(size / (1024d * 1024)) + "MB";
        }
        return format.format(size / (1024d * 1024 * 1024)) + "GB";
    }

    public static String formatFileSize(Long size, String pattern) {
        // A null size is treated as 0 and gives "0B".
        return formatFileSize(size == null ? 0L : size.longValue(), pattern);
    }

    /**
     * 按 format 填入 value, 并把 value 用强调色显示。
     */
    public static SpannableString highlightFormatted(Context context, String format, String value) {
        // A null value becomes an empty string, so no span is set and the format is filled with
        // "".
        String v = value == null ? "" : value;
        String text = String.format(format, v);
        SpannableString span = new SpannableString(text);
        // The span offset is taken from the format, which assumes the first %s is the only
        // specifier and nothing before it changes length. With "Balance %s" and "12.00", chars 8
        // to 13 are colored.
        int start = format.indexOf("%s");
        if (start >= 0 && v.length() > 0) {
            span.setSpan(new ForegroundColorSpan(getSkinColor(context, R.color.skin_color_text_blue)),
                    start, start + v.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /** 手机号: 1 开头的 11 位数字。 */
    public static boolean isPhoneNumber(String text) {
        // Surrounding whitespace is trimmed before matching, so " 13812345678 " is accepted. Null
        // gives false.
        return text != null && PHONE_PATTERN.matcher(text.trim()).matches();
    }

    /** 13812345678 -> 138****5678; 不是手机号的原样返回。 */
    public static String maskPhoneNumber(String phone) {
        // Only the length is checked, so any string of 11 or more chars is masked.
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        // The first 3 and last 4 chars are kept. For 11 chars this hides exactly the middle 4
        // digits.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** XML 1.0 允许的字符; 代理对 (emoji) 的两半不允许。 */
    public static boolean isValidXmlChar(char c) {
        // The test works on single chars, so a code point above U+FFFF arrives as two surrogates
        // in D800 to DFFF. Both are rejected and the whole emoji is dropped. U+FFFE and U+FFFF are
        // also rejected.
        return c == 0x9 || c == 0xA || c == 0xD
                || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD);
    }

    /** 去掉 XML 不允许的字符 (例如 emoji)。 */
    public static String stripInvalidChars(String text) {
        if (text == null) {
            return null;
        }
        // The output is never longer than the input, so the input length is a safe initial
        // capacity.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isValidXmlChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** MD5 十六进制串, upperCase 为 true 时用大写。 */
    public static String computeHash(String text, boolean upperCase) {
        if (text == null) {
            return null;
        }
        // The hash covers the UTF-8 bytes of the text, so the same text gives the same hex on
        // every device.
        String hex = HashUtils.md5Hex(text.getBytes(UTF8));
        // Locale.US keeps upper-casing independent of the device locale, so letters aren't mapped
        // under locale-specific casing rules.
        return upperCase ? hex.toUpperCase(Locale.US) : hex;
    }

    /** 与 String.hashCode 无关的第二个散列 (MD5)。 */
    public static String stringHash(String text) {
        return computeHash(text, false);
    }

    // ---------------- 颜色与图形 ----------------

    /** 换肤后的颜色: 先查当前皮肤中同名的颜色, 没有时用应用自己的。 */
    public static int getSkinColor(Context context, int colorRes) {
        try {
            // The skin color is looked up by the resource's entry name, so the skin must use the
            // same names as the app's color resources.
            String name = context.getResources().getResourceEntryName(colorRes);
            if (SkinManager.getInstance().isExternalSkin()) {
                int color = SkinManager.getInstance().getSkinConfig().getColor(name);
                // The value -1 is taken to mean that the current skin lacks the color, so the
                // app's own color is used.
                if (color != -1) {
                    return color;
                }
            }
        } catch (Resources.NotFoundException ignored) {
        } catch (RuntimeException ignored) {
        }
        // This fallback is also reached when the name lookup or the skin lookup throws.
        return ContextCompat.getColor(context, colorRes);
    }

    /** "#RRGGBB" 等颜色串, 解析不了时为 0 (透明)。 */
    public static int parseColorSafe(String color) {
        if (TextUtils.isEmpty(color)) {
            return 0;
        }
        String c = color.trim();
        // A missing '#' is added, so "FF0000" parses as red. A color name such as "red" becomes
        // "#red", fails and gives 0.
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        try {
            // Accepts #RRGGBB or #AARRGGBB. Any other length or non-hex digits throw
            // IllegalArgumentException, which turns into 0.
            return Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** "#AAAAAA,#BBBBBB" 的渐变色, 只有一种颜色时两端相同。 */
    public static int[] parseGradientColors(String color) {
        if (color != null && color.contains(",")) {
            // Only the first and last pieces are used. "#111111,#222222,#333333" gives the first
            // and third colors and ignores the middle one.
            String[] parts = color.split(",");
            return new int[]{parseColorSafe(parts[0]), parseColorSafe(parts[parts.length - 1])};
        }
        int c = parseColorSafe(color);
        return new int[]{c, c};
    }

    /** 0xFF112233 -> "#112233"。 */
    public static String formatColorHex(int color) {
        // The mask drops alpha and %06X pads to six digits, so 0x80000A0B gives "#000A0B".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    public static int blendColors(int from, int to, float ratio) {
        // The ratio is clamped to 0 to 1. 0 returns from, 1 returns to, and anything outside acts
        // like the nearer end.
        float r = Math.max(0f, Math.min(1f, ratio));
        float inverse = 1f - r;
        // Each channel is a linear mix truncated to int. Black to opaque white at 0.5 gives 127
        // per channel, from 127.5.
        int a = (int) (Color.alpha(from) * inverse + Color.alpha(to) * r);
        int red = (int) (Color.red(from) * inverse + Color.red(to) * r);
        int green = (int) (Color.green(from) * inverse + Color.green(to) * r);
        int blue = (int) (Color.blue(from) * inverse + Color.blue(to) * r);
        return Color.argb(a, red, green, blue);
    }

    /** 纯色圆角矩形, radius 以 dp 计。 */
    public static GradientDrawable createSolidRoundRect(Context context, int colorRes, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getSkinColor(context, colorRes));
        // dpToPx truncates, so the corner radius in pixels is rounded down.
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    /** 描边圆角矩形, radius 与 stroke 以 dp 计。 */
    public static GradientDrawable createStrokeRoundRect(Context context, int colorRes, int radiusDp, float strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        // The stroke width is kept at 1 pixel or more. 0.5dp on a 1.5 density is 0.75, truncated
        // to 0, and would otherwise draw no border.
        drawable.setStroke(Math.max(1, dpToPx(context, strokeDp)), getSkinColor(context, colorRes));
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    /**
     * 只有一侧是圆角的纯色矩形。side: 16 左侧, 17 右侧, 18 上侧, 19 下侧。
     */
    public static GradientDrawable createCornerRoundRect(Context context, int colorRes, int radiusDp, int side) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getSkinColor(context, colorRes));
        drawable.setCornerRadii(cornerRadii(dpToPx(context, radiusDp), side));
        return drawable;
    }

    /** 只有一侧是圆角的描边矩形, side 同 createCornerRoundRect。 */
    public static GradientDrawable createStrokeCornerRect(Context context, int colorRes, int radiusDp, int strokeDp, int side) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(Math.max(1, dpToPx(context, strokeDp)), getSkinColor(context, colorRes));
        drawable.setCornerRadii(cornerRadii(dpToPx(context, radiusDp), side));
        return drawable;
    }

    /**
     * Only the low two bits of side are read. 16 gives 0 (left), 17 gives 1 (right), 18 gives 2
     * (top) and 19 gives 3 (bottom). Other values map the same way, for example 20 acts as left.
     */
    private static float[] cornerRadii(float r, int side) {
        // 顺序: 左上, 右上, 右下, 左下 (每个角 x, y 两个值)
        switch (side & 0x3) {
            // Left side: the top-left and bottom-left corners are rounded, and the right corners
            // stay square.
            case 0:
                return new float[]{r, r, 0, 0, 0, 0, r, r};
            case 1:
                return new float[]{0, 0, r, r, r, r, 0, 0};
            case 2:
                return new float[]{r, r, r, r, 0, 0, 0, 0};
            default:
                return new float[]{0, 0, 0, 0, r, r, r, r};
        }
    }

    public static int getDrawableId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        // getIdentifier returns 0 for an unknown name, and callers treat 0 as "no drawable". The
        // name is the bare entry name, without a "drawable/" prefix.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** 按资源名取图片, 没有时为 null。 */
    public static Drawable getDrawableByName(Context context, String name) {
        int id = getDrawableId(context, name);
        return id == 0 ? null : ContextCompat.getDrawable(context, id);
    }

    /**
     * 着色的图标: custom 为 true 时 iconName 是本地图片文件的路径, 否则是图片资源名。
     */
    public static Drawable getTintedDrawable(Context context, String iconName, boolean custom, int color) {
        // With custom true, the file is decoded from disk on the calling thread. A missing or
        // unreadable file gives null.
        Drawable drawable = custom ? Drawable.createFromPath(iconName) : getDrawableByName(context, iconName);
        if (drawable == null) {
            return null;
        }
        // mutate() gives this drawable its own state, so the color filter doesn't tint other
        // drawables loaded from the same resource.
        drawable = drawable.mutate();
        // SRC_IN keeps the icon's alpha shape and replaces every visible pixel with the given
        // color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /** 在 IO 线程读出图片资源, 在主线程交付。 */
    public static Single<Drawable> loadDrawableAsync(final Context context, final int resId) {
        // The drawable is loaded on the IO scheduler and emitted on the main thread. A lookup
        // failure reaches the subscriber's onError.
        return Single.fromCallable(new Callable<Drawable>() {
            @Override
            public Drawable call() {
                return ContextCompat.getDrawable(context, resId);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /** android.resource://包名/类型/名字 形式的资源 Uri。 */
    public static Uri getResourceUri(Context context, int resId) {
        Resources res = context.getResources();
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + res.getResourcePackageName(resId) + '/'
                + res.getResourceTypeName(resId) + '/'
                + res.getResourceEntryName(resId));
    }

    // ---------------- 尺寸 ----------------

    public static int dpToPx(Context context, float dp) {
        // Truncates toward zero. 1dp at density 2.625 gives 2 here, but 3 from dip2px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel. 1dp at 2.625
        // is 3.125, which gives 3.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        // The reverse conversion, rounded the same way. 3px at density 2.625 is about 1.14, which
        // gives 1.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        // When the system dimension is missing, the status bar falls back to 25dp.
        return getSystemDimen(context, "status_bar_height", 25);
    }

    public static int getNavigationBarHeight(Context context) {
        // When the system dimension is missing, the navigation bar falls back to 0, so callers get
        // no extra padding.
        return getSystemDimen(context, "navigation_bar_height", 0);
    }

    private static int getSystemDimen(Context context, String name, int defDp) {
        Resources res = context.getResources();
        // The lookup is in the "android" package, so the system's own dimension is found, not an
        // app resource. A missing name yields 0, hence the id > 0 check.
        int id = res.getIdentifier(name, "dimen", "android");
        if (id > 0) {
            // getDimensionPixelSize rounds to whole pixels and keeps a non-zero size at 1 pixel or
            // more.
            return res.getDimensionPixelSize(id);
        }
        return dpToPx(context, defDp);
    }

    /** 从原父布局移出并换上 ListView 的布局参数, 以便作为 header/footer 加入 ListView。 */
    public static View prepareViewForList(View view) {
        // The view is detached first, because a view that still has a parent can't be added to the
        // ListView.
        ViewGroup.LayoutParams old = detachFromParent(view).getLayoutParams();
        // Parameters that are already AbsListView.LayoutParams are kept as they are.
        if (!(old instanceof AbsListView.LayoutParams)) {
            // Only the old height survives. The width is forced to MATCH_PARENT, and missing
            // params give WRAP_CONTENT.
            int height = old == null ? ViewGroup.LayoutParams.WRAP_CONTENT : old.height;
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        return view;
    }

    /** 把 view 从它的父布局中移出。 */
    public static View detachFromParent(View view) {
        // A null view or a parent that isn't a ViewGroup leaves things unchanged. The same view is
        // returned so calls can be chained.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    // ---------------- 键盘与输入 ----------------

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        // The window token lets any view in the window close the keyboard, not only the focused
        // field.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(Activity activity, EditText editText) {
        // With no EditText, the focused view is used. If nothing has focus, hideKeyboard receives
        // null and does nothing.
        View view = editText != null ? editText : activity.getCurrentFocus();
        hideKeyboard(view);
    }

    public static void showKeyboard(final View view) {
        // Focus is requested first because showSoftInput only opens a keyboard for the focused
        // view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_IMPLICIT marks the keyboard as not explicitly requested, so the system may hide
            // it again when focus moves.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** 等界面布局完成后再弹出键盘。 */
    public static void showKeyboardDelayed(final EditText editText) {
        // The 200 ms delay runs on the main thread through the view's handler, after the current
        // layout pass.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(editText);
            }
        }, 200);
    }

    /**
     * 在 onTextChanged 中调用: 小数点后最多 digits 位, 以 "." 开头时补 "0"。
     */
    public static void limitDecimalInput(EditText editText, CharSequence s, int digits) {
        String text = s.toString();
        int dot = text.indexOf('.');
        // More than digits decimals are cut. "12.345" with digits 2 has 3 decimals and becomes
        // "12.34", with the cursor moved to the end.
        if (dot >= 0 && text.length() - dot - 1 > digits) {
            text = text.substring(0, dot + digits + 1);
            editText.setText(text);
            editText.setSelection(text.length());
        }
        // ".5" becomes "0.5" and the cursor is placed after "0.". Each setText fires the watcher
        // again, so the next pass sees the corrected text.
        if (text.startsWith(".")) {
            text = "0" + text;
            editText.setText(text);
            editText.setSelection(Math.min(2, text.length()));
        }
        // One leading zero is removed per pass. Because setText fires the watcher again, "007"
        // becomes "07" and then "7", while "0" and "0.5" stay.
        if (text.length() > 1 && text.startsWith("0") && text.charAt(1) != '.') {
            editText.setText(text.substring(1));
            editText.setSelection(editText.getText().length());
        }
    }

    /** 金额输入框: 最多两位小数。 */
    public static void addDecimalInputWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Two decimals is the limit used for amount fields.
                limitDecimalInput(editText, s, 2);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /** 备注输入框: 超过 50 个字时截断并提示。 */
    public static void addMaxLengthWatcher(final Context context, final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the Editable fires this watcher again, but the length is then exactly
                // the limit, so the second pass changes nothing.
                if (s.length() > MEMO_MAX_LENGTH) {
                    // Text past the limit is removed, including pasted text, so only the first 50
                    // chars remain.
                    s.delete(MEMO_MAX_LENGTH, s.length());
                    Toast.makeText(context, "最多输入" + MEMO_MAX_LENGTH + "个字", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // ---------------- 网络与设备 ----------------

    public static boolean isNetworkAvailable(Context context) {
        // Reading network state requires the ACCESS_NETWORK_STATE permission. A missing service
        // gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An active but not connected network, for example while connecting, gives false.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only Wi-Fi counts. Any other connected transport gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** 设备标识: ANDROID_ID, 取不到时生成一个并保存。 */
    public static String getDeviceId2(Context context) {
        String id = null;
        try {
            // Any runtime failure while reading the setting leaves id null, so the fallback below
            // is used.
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException ignored) {
        }
        // The literal compared here is handled the same as an empty id and is replaced by the
        // stored fallback.
        if (TextUtils.isEmpty(id) || "9774d56d682e549c".equals(id)) {
            id = getString(context, SP_DEVICE_ID);
            if (TextUtils.isEmpty(id)) {
                // The new id is a random UUID without dashes, 32 hex chars. It is saved so later
                // calls return the same value.
                id = UUID.randomUUID().toString().replace("-", "");
                saveString(context, SP_DEVICE_ID, id);
            }
        }
        return id;
    }

    public static boolean isMiuiDevice(Context context) {
        // Only Build.MANUFACTURER is compared, ignoring case.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** 渠道信息, 读自清单的 meta-data (UMENG_APPKEY, UMENG_CHANNEL)。 */
    public static UmengSourceInfo getUmengSourceInfo(Context context) {
        String appKey = null;
        String channel = null;
        try {
            // GET_META_DATA is needed, otherwise info.metaData is null.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                Object key = meta.get("UMENG_APPKEY");
                Object ch = meta.get("UMENG_CHANNEL");
                // String.valueOf is used because numeric manifest meta-data values are stored as
                // Integer, not String.
                appKey = key == null ? null : String.valueOf(key);
                channel = ch == null ? null : String.valueOf(ch);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // An empty or missing channel falls back to the build's flavor name.
        if (TextUtils.isEmpty(channel)) {
            channel = BaseBuildInfo.flavorName;
        }
        // The channel is passed as both channel and source, so getSource always equals
        // getUmengChannel.
        return new UmengSourceInfo(appKey, channel, channel);
    }

    /** 请求中的 source 参数 (渠道)。 */
    public static String getSource(Context context) {
        // The package manager is queried again on every call. Nothing is cached.
        return getUmengSourceInfo(context).getSource();
    }

    /**
     * Immutable holder. getChannel and getUmengChannel return the same field.
     */
    public static class UmengSourceInfo {
        private final String umengAppKey;
        private final String umengChannel;
        private final String source;

        public UmengSourceInfo(String umengAppKey, String umengChannel, String source) {
            this.umengAppKey = umengAppKey;
            this.umengChannel = umengChannel;
            this.source = source;
        }

        public String getUmengAppKey() {
            return umengAppKey;
        }

        public String getUmengChannel() {
            return umengChannel;
        }

        public String getChannel() {
            return umengChannel;
        }

        public String getSource() {
            return source;
        }
    }

    // ---------------- 地址 ----------------

    /** 相对地址前面加上后台地址 (AppConfig.getDomain()), 完整地址原样返回。 */
    public static String toApiUrl(String path) {
        // Empty paths and anything already carrying one of these schemes are returned unchanged.
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")
                || path.startsWith("file:") || path.startsWith("content:") || path.startsWith("android.resource:")) {
            return path;
        }
        String domain = AppConfig.getDomain();
        // Exactly one slash is kept at the join. Domain "D/" with path "/p" gives "D/p", and "D"
        // with "p" also gives "D/p".
        if (domain.endsWith("/") && path.startsWith("/")) {
            return domain + path.substring(1);
        } else if (!domain.endsWith("/") && !path.startsWith("/")) {
            return domain + "/" + path;
        }
        // The remaining case has exactly one side with a slash, so plain concatenation already
        // produces a single slash.
        return domain + path;
    }

    /** 头像等静态图片的地址, 规则同 toApiUrl。 */
    public static String toStaticUrl(String path) {
        return toApiUrl(path);
    }

    // ---------------- 跳转 ----------------

    /**
     * jz://com.geren.jz/&lt;cls 的完整类名&gt;?k=v, params 可以为 null。
     */
    public static Uri buildJumpUri(Class<?> cls, Map<String, String> params) {
        // cls should be a top-level class. A nested class's canonical name uses '.' before the
        // inner name, which Class.forName in parseJumpIntent won't load, so such a link parses to
        // null.
        Uri.Builder builder = new Uri.Builder()
                .scheme(JUMP_SCHEME)
                .authority(JUMP_HOST)
                .path("/" + cls.getCanonicalName());
        // appendQueryParameter percent-encodes keys and values. A null map yields a link with no
        // query.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /**
     * 把 buildJumpUri 生成的链接还原成打开对应界面的 Intent, 查询参数作为 String extra。
     * 不是本应用的界面时返回 null。
     */
    public static Intent parseJumpIntent(Context context, Uri uri) {
        // Only the scheme is checked. The host can be anything.
        if (uri == null || !JUMP_SCHEME.equals(uri.getScheme())) {
            return null;
        }
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // One leading slash and one trailing slash are removed, so "/com.x.Foo/" gives
        // "com.x.Foo".
        String className = path.startsWith("/") ? path.substring(1) : path;
        if (className.endsWith("/")) {
            className = className.substring(0, className.length() - 1);
        }
        // The prefix check comes before Class.forName, so only classes under the app's own package
        // are ever loaded.
        if (!className.startsWith("com.lormevio.accounting.")) {
            return null;
        }
        try {
            // Class.forName also initializes the class, so its static initializers run here.
            Class<?> cls = Class.forName(className);
            // Classes that aren't Activity subclasses give null, so the Intent always targets an
            // Activity.
            if (!Activity.class.isAssignableFrom(cls)) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        Intent intent = new Intent();
        // The component is set explicitly with the app's own package, so the Intent resolves only
        // inside this app.
        intent.setComponent(new ComponentName(context.getPackageName(), className));
        for (String name : uri.getQueryParameterNames()) {
            // getQueryParameter decodes the value, and every parameter arrives as a String extra.
            // For a repeated key only the first value is used.
            intent.putExtra(name, uri.getQueryParameter(name));
        }
        // Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** 用应用内的网页界面打开地址。 */
    public static void openWebPage(Context context, String title, String url) {
        Intent intent = new Intent();
        // The target class is given by name, and the title and URL go in the two extras below.
        intent.setComponent(new ComponentName(context.getPackageName(), "com.lormevio.accounting.jz.WebActivity"));
        intent.putExtra("WEBPAGE_TITLE", title);
        intent.putExtra("WEBPAGE_URL", url);
        // NEW_TASK is added for the same reason as in parseJumpIntent.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 加 QQ 群; key 为 null 时用保存的 SP_JOIN_QQ_GROUP_KEY。 */
    public static boolean joinQqGroup(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            // An empty argument falls back to the saved preference. Only when both are empty does
            // the call show a toast and return false.
            key = getString(context, "SP_JOIN_QQ_GROUP_KEY");
        }
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(context, "暂时无法加入QQ群", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The whole inner address, key included, is encoded with Uri.encode, so it travels as a
        // single query value of the outer link.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url="
                + Uri.encode("http://qm.qq.com/cgi-bin/qm/qr?from=app&p=android&k=" + key)));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // When no app can handle the link, the user sees a toast and the call returns false
        // instead of throwing.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "未安装手机QQ或安装的版本不支持", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** 文件的 content:// 地址 (FileProvider, 授权名 包名.fileprovider), 没有配置时用 file://。 */
    public static Uri getUriForFile(Context context, File file) {
        try {
            // The authority must match the provider declared as <package>.fileprovider, and the
            // file must lie under one of its configured paths. Otherwise a runtime exception is
            // thrown.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (RuntimeException e) {
            // Any failure from the provider falls back to a plain file URI.
            return Uri.fromFile(file);
        }
    }

    public static void installApk(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type makes the system package installer handle the Intent.
        intent.setDataAndType(getUriForFile(context, apkFile), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
        // open a content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "无法打开安装包", Toast.LENGTH_SHORT).show();
        }
    }

    /** 普通通知, 点击后执行 pendingIntent 并消失。 */
    public static Notification buildNotification(Context context, PendingIntent pendingIntent, String title, String content) {
        // Channels exist only from Android O. The channel is created once and reused on later
        // calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(NOTIFY_CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL_ID, "提醒",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        // The channel id is ignored below O. BigTextStyle lets long content expand instead of
        // being cut to one line.
        return new NotificationCompat.Builder(context, NOTIFY_CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build();
    }

    // ---------------- 文件与流 ----------------

    public static void closeQuietly(Closeable closeable) {
        // A null argument is ignored, and close failures, including runtime ones, are swallowed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** 复制文件, 目标所在目录不存在时先创建。 */
    public static boolean copyFile(String sourcePath, String targetPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File target = new File(targetPath);
            File parent = target.getParentFile();
            // The result of mkdirs isn't checked. If the folder is still missing, opening the
            // output throws and the method returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(sourcePath);
            // An existing target is overwritten. A missing source throws FileNotFoundException, an
            // IOException, so the method returns false.
            out = new FileOutputStream(target);
            // Data is copied in 8 KB chunks, so memory use doesn't grow with file size.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Both streams are closed whether or not the copy succeeded, and a stream that was
            // never opened is null and skipped.
            closeQuietly(in);
            closeQuietly(out);
        }
    }
}
