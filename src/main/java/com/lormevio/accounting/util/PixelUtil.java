/*
 * Resolves a working server domain in the background. reportPixel starts a background-priority
 * thread that downloads a config text from CONFIG_URL. It turns that text into JSON with
 * decodeConfig (Base64Util, then StringCodec), reads its "domain" field, and passes it to
 * pingDomain. pingDomain requests domain + domainUri and reports onSuccess(domain) on HTTP 200, or
 * onError otherwise. Every PixelCallback call happens on that worker thread, not the main thread.
 * A failure while downloading, decoding or parsing is only logged, and the callback is never
 * called.
 */
package com.lormevio.accounting.util;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class PixelUtil {
    private static final boolean DEBUG = false;
    private static final String TAG = "CPixelUtil";
    private static final String CONFIG_URL = "http://config.example/gjj/cpixeljz.cy";

    /**
     * Returns at once; the result arrives later, if at all, through callBack. callBack may be
     * null, since every notify path checks it first.
     */
    public static void reportPixel(final String domainUri, final PixelCallback callBack) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                HttpURLConnection httpUrlConnection = null;
                try {
                    URL url = new URL(CONFIG_URL);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                    String inputLine;
                    StringBuilder response = new StringBuilder();

                    while ((inputLine = in.readLine()) != null) {
                        // readLine strips line terminators, so multi-line responses are joined
                        // with no separators before decoding.
                        response.append(inputLine);
                    }
                    String domainJson = decodeConfig(response.toString());
                    JSONObject jsonObject = new JSONObject(domainJson);
                    // optString yields "" when the key is missing, which makes pingDomain return
                    // without calling the callback. Any exception from the parse above is caught
                    // below and only logged.
                    String domain = jsonObject.optString("domain");
                    pingDomain(domain, domainUri, callBack);
                } catch (MalformedURLException e) {
                    Log.d(TAG, e.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                } finally {
                    if (httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Decodes Base64 bytes to a String and then passes it through StringCodec.decode, using the
     * platform default charset in both conversions. Returns null if either step throws.
     */
    private static String decodeConfig(String domain) {
        String deformDomain = null;
        try {
            byte[] bytes = Base64Util.decode(domain.getBytes());
            domain = new String(bytes);
            deformDomain = StringCodec.decode(domain);
        } catch (Exception e1) {
            Log.e(TAG, e1.toString());
        }
        return deformDomain;
    }


    // Requests domain + domainUri and reports the domain to the callback depending on whether it answered with 200.
    private static void pingDomain(String domain, String domainUri, PixelCallback callback) {
        if (TextUtils.isEmpty(domain) || !(domain.startsWith("http://") || domain.startsWith("https://"))) {
            return;
        }

        HttpURLConnection httpUrlConnection = null;
        URL url = null;
        try {
            url = new URL(domain + domainUri);
            // getResponseCode sends the request. Only exactly 200 counts as success, so a redirect
            // or a 204 leads to onError("error domain:" + domain).
            if (!domain.startsWith("https")) {
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                if (httpUrlConnection.getResponseCode() == 200) {
                    notifyCallback(domain, callback);
                    return;
                }
                String errorMsg = "error domain:" + domain;
                if (callback != null) {
                    callback.onError(errorMsg);
                }
                return;
            } else {
                HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                if (httpsUrlConnection.getResponseCode() == 200) {
                    notifyCallback(domain, callback);
                } else {
                    String errorMsg = "error domain:" + domain;
                    if (callback != null) {
                        callback.onError(errorMsg);
                    }
                }
                // The https connection is closed here after the callback, while the plain-http
                // connection is closed in the finally block.
                httpsUrlConnection.disconnect();
            }
        } catch (Exception e) {
            // Network errors and timeouts are only logged and never reach the callback, so callers
            // get neither onSuccess nor onError in that case.
            Log.e(TAG, e.toString());
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    private static void notifyCallback(String domain, PixelCallback callback) {
        if (callback != null) {
            callback.onSuccess(domain);
        }
    }

    /**
     * Both methods are called on the worker thread started by reportPixel.
     */
    public interface PixelCallback {
        void onSuccess(String domain);

        void onError(String error);
    }
}
