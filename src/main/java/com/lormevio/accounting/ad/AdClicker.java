/*
 * Fetches the ad groups for an ad position from the server, routes ad clicks and logs analytics
 * events. loadAds wraps a blocking POST in a Flowable, so the request runs only when something
 * subscribes. requestAds turns every failure into null. All the click entry points lead to openAd,
 * which makes an in-app jump for links that start with jz and opens a web page for everything
 * else. reportShow logs one show event per ad, and expands a grouped entry into its individual ad
 * ids.
 */
package com.lormevio.accounting.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lormevio.accounting.ad.model.AdActivityItem;
import com.lormevio.accounting.ad.model.AdItem;
import com.lormevio.accounting.ad.model.AdItem2;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.lormevio.accounting.utils.Result;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Flowable;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 广告的加载与点击：按广告位向服务器取广告，点击时打开 App 内页面（jz:// 链接）或网页。
 */
public final class AdClicker {

    public static final String AD_URL = "/chargebook/config/get_ads.go";

    private static final Logger log = new Logger("AdClicker");
    private static final Gson GSON = new Gson();

    private AdClicker() {
    }

    /**
     * 取一个广告位的广告；请求失败时给出空结果。
     */
    public static Flowable<Result<List<AdItem2>>> loadAds(final String adPos) {
        // fromCallable runs the request on the subscriber's scheduler. A null list is wrapped by
        // Result.ofNullable, because RxJava rejects null as a returned value.
        return Flowable.fromCallable(new Callable<Result<List<AdItem2>>>() {
            @Override
            public Result<List<AdItem2>> call() throws Exception {
                return Result.ofNullable(requestAds(adPos));
            }
        });
    }

    /**
     * Blocking call. It returns the data list only when the HTTP call succeeds and the body parses
     * with the success code. Every other outcome returns null, and any exception is only logged.
     */
    private static List<AdItem2> requestAds(String adPos) {
        try {
            // Uses a new client when the app has no shared one.
            OkHttpClient client = JZApp.getHttpClient();
            if (client == null) {
                client = new OkHttpClient();
            }
            // A null position is sent as an empty adPos field; the field is never left out.
            Request request = new Request.Builder()
                    .url(AppConfig.getDomain() + AD_URL)
                    .post(new FormBody.Builder().add("adPos", adPos == null ? "" : adPos).build())
                    .build();
            Response response = client.newCall(request).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                // The anonymous TypeToken subclass keeps the full generic type, so Gson can build
                // an ApiResponse that holds a List of AdItem2.
                Type type = new TypeToken<ApiResponse<List<AdItem2>>>() {
                }.getType();
                ApiResponse<List<AdItem2>> result = GSON.fromJson(response.body().string(), type);
                if (result == null || result.getCode() != ApiResponse.CODE_SUCCESS) {
                    return null;
                }
                return result.getData();
            } finally {
                // Closes the response on every path, including the early null returns.
                response.close();
            }
        } catch (Exception e) {
            log.d("load ads failed->" + adPos, e);
            return null;
        }
    }

    public static void handleClick(Context context, AdItem item) {
        handleClick(context, item, null, null);
    }

    /**
     * Ignores a null item. Otherwise it passes the ad's own url and id to openAd with no source;
     * the three overloads above delegate here.
     */
    public static void handleClick(Context context, AdItem item, String title, String imageUrl) {
        if (item == null) {
            return;
        }
        openAd(context, title, item.getUrl(), item.getId(), imageUrl, null);
    }

    public static void onAdClick(Context context, AdItem item) {
        handleClick(context, item, null, null);
    }

    public static void onAdClick(Context context, AdItem item, String title, String imageUrl) {
        handleClick(context, item, title, imageUrl);
    }

    public static void openAd(Context context, AdItem item) {
        handleClick(context, item, null, null);
    }

    /**
     * Opens the theme link instead of the ad url, and uses the theme title as the page title; no
     * image is passed.
     */
    public static void onThemeClick(Context context, AdItem item) {
        if (item == null) {
            return;
        }
        openAd(context, item.getThemeTitle(), item.getThemeLink(), item.getId(), null, null);
    }

    /**
     * 打开广告地址：jz:// 或以 / 开头的 App 内链接直接跳转页面，其它地址用网页打开（相对地址补全域名）。
     */
    public static void openAd(Context context, String title, String url, String adId, String imageUrl, String source) {
        // Does nothing without a context or a url. The click event is logged only when the ad has
        // an id.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (!TextUtils.isEmpty(adId)) {
            Analytics.trackEventWithValue(context, "ad_click", title, "adId", adId);
        }
        try {
            // Only the jz prefix takes the in-app route. A url that starts with / goes to the web
            // branch instead, where the domain is added in front.
            if (url.startsWith("jz")) {
                Uri uri = Uri.parse(url);
                if (!TextUtils.equals(uri.getHost(), "com.geren.jz")) {
                    uri = uri.buildUpon().authority("com.geren.jz").build();
                }
                Intent intent = Utility2.parseJumpIntent(context, uri);
                if (intent != null) {
                    // Starting an activity from a context that is not an Activity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (!(context instanceof android.app.Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
            } else {
                // Anything not starting with http is treated as relative, so /help becomes
                // AppConfig.getDomain() + /help.
                String full = url.startsWith("http") ? url : AppConfig.getDomain() + url;
                Utility2.openWebPage(context, title == null ? "" : title, full);
            }
        } catch (Exception e) {
            // Parse or launch failures are only logged, so a bad link never crashes the click.
            log.d("open ad failed->" + url, e);
        }
    }

    /**
     * 记录第三方原生广告的点击。
     */
    public static void recordClick(Context context, String placementId, String adUnitId) {
        Analytics.trackEventWithValue(context, "ad_native_click", placementId, "adUnitId", adUnitId);
    }

    /**
     * 记录一组广告的展示。
     */
    public static void reportShow(List<?> items, String source) {
        // Uses the application context, so this works without an Activity.
        if (items == null || items.isEmpty()) {
            return;
        }
        Context context = JZApp.getAppContext();
        for (Object o : items) {
            // Grouped entries hold raw maps, and each map's id is turned into a string. Gson reads
            // untyped numbers as doubles, so a numeric id 12 is logged as 12.0.
            if (o instanceof AdItem2) {
                // 一组广告：逐条记录组里每条广告的 id
                List<java.util.Map<String, Object>> ads = ((AdItem2) o).getAdList();
                if (ads != null) {
                    for (java.util.Map<String, Object> ad : ads) {
                        Object adId = ad.get("id");
                        Analytics.trackEventWithValue(context, "ad_show", source, "adId", adId == null ? "" : String.valueOf(adId));
                    }
                }
                continue;
            }
            // Every other element is cast to AdItem, so the list must hold only AdItem2 or AdItem
            // instances.
            AdItem item = (AdItem) o;
            // An activity ad without an id falls back to its topic id. An id that is still null is
            // logged as an empty string.
            String id = item instanceof AdActivityItem && TextUtils.isEmpty(item.getId())
                    ? ((AdActivityItem) item).getTopicId() : item.getId();
            Analytics.trackEventWithValue(context, "ad_show", source, "adId", id == null ? "" : id);
        }
    }
}
