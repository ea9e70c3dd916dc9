/*
 * Sends form-encoded POST requests asynchronously through OkHttp. Each result is parsed on the
 * worker thread and then handed to the caller's callback on the main thread. A ResponseCallback
 * goes through request(), which wraps it in a RequestCallback that parses the JSON into an
 * ApiResponse. Every request ends in exactly one of onSuccess or onFailure. The callback is
 * skipped entirely when the calling Activity is already finishing. The shared client comes from
 * JZApp when it has one, otherwise from a lazily built fallback.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.jz.JZApp;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 旧版接口的表单 POST 请求（OkHttp 异步执行，结果回到主线程）。
 * 地址为相对路径时拼到 AppConfig.getDomain() 上。
 */
public final class HttpClient {

    /**
     * Every callback is posted through this handler, so callers always get results on the main
     * thread, whatever OkHttp thread finished the call.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Built only when JZApp supplies no client. Guarded by the synchronized getClient.
     */
    private static OkHttpClient fallbackClient;

    private HttpClient() {
    }

    /**
     * 应答为 {"code":..,"desc":..} 的 JSON，包装为 ApiResponse 回调
     */
    public static void post(Context context, String url, FormBody.Builder params, ResponseCallback callback) {
        // Delegates to request(), which adapts the ApiResponse-style callback onto the generic
        // parse/success/failure path below.
        request(context, url, params, callback);
    }

    public static void request(Context context, String url, FormBody.Builder params, final ResponseCallback callback) {
        post(context, url, params, new RequestCallback<ApiResponse>() {
            @Override
            public ApiResponse parseResponse(ResponseBody body) throws Exception {
                // Runs on the OkHttp worker thread. A body that is not valid JSON throws here, and
                // the exception reaches callback.onFailure through deliverFailure.
                return new ApiResponse(new JSONObject(body.string()));
            }

            @Override
            public void onSuccess(ApiResponse result) {
                callback.onResponse(result);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }

    /**
     * 应答体由 callback.parseResponse 解析
     */
    public static <T> void post(Context context, String url, FormBody.Builder params, final RequestCallback<T> callback) {
        final Context caller = context;
        Request request = new Request.Builder()
                .url(ApiUrls.toUrl(url))
                .post((params == null ? new FormBody.Builder() : params).build())
                .build();
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverFailure(caller, callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Both a non-2xx status and a missing body are turned into an IOException,
                    // e.g. "code=404, message=Not Found". That puts them on the same failure path
                    // as network errors.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException(String.format(Locale.getDefault(), "code=%d, message=%s",
                                response.code(), response.message()));
                    }
                    // Parsing happens before the hop to the main thread, because the body is
                    // closed in the finally block below. Only the parsed result crosses threads.
                    final T result = callback.parseResponse(response.body());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The Activity may have finished while the request was in flight. In
                            // that case the result is dropped and neither callback runs.
                            if (isAlive(caller)) {
                                callback.onSuccess(result);
                            }
                        }
                    });
                } catch (Exception e) {
                    deliverFailure(caller, callback, e);
                } finally {
                    // Closing in finally frees the connection whether parsing succeeded or threw.
                    response.close();
                }
            }
        });
    }

    private static <T> void deliverFailure(final Context caller, final RequestCallback<T> callback, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAlive(caller)) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * 发起请求的页面已关闭时不再回调
     */
    private static boolean isAlive(Context context) {
        // Contexts that are not Activities, such as the Application, are always treated as alive.
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    /**
     * JZApp's client is checked on every call and takes priority. The fallback is created once,
     * under this lock, with a 30 s connect timeout and 60 s read and write timeouts.
     */
    private static synchronized OkHttpClient getClient() {
        OkHttpClient client = JZApp.getHttpClient();
        if (client != null) {
            return client;
        }
        if (fallbackClient == null) {
            fallbackClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return fallbackClient;
    }
}
