/*
 * A lazily created singleton that fetches the service page JSON in the background and keeps the
 * raw bytes in memory. requestData skips the call while another request is in flight. Every
 * outcome clears the requesting flag before posting its event, so a subscriber that reacts to the
 * event can request again. Readers call getData after a 0 event. clear drops the bytes and does
 * not touch a request in flight.
 */
package com.lormevio.accounting.ad;

import com.lormevio.accounting.event.ServiceStateEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppConfig;
import com.lormevio.accounting.util.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 发现页（服务页）的数据：向服务器取一次 JSON 并缓存在内存里，
 * 取到后发 ServiceStateEvent(0)，失败发 ServiceStateEvent(1)。
 */
public final class ServiceDataCache {

    public static final String SERVICE_URL = "/chargebook/config/get_service.go";

    private static final Logger log = new Logger("ServiceDataCache");
    /**
     * Volatile, so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile ServiceDataCache instance;

    /**
     * Written on the OkHttp callback thread and read from any thread, hence volatile.
     */
    private volatile byte[] data;
    /**
     * Blocks overlapping requests. It is set before the call starts and reset on every exit path.
     */
    private volatile boolean requesting;

    private ServiceDataCache() {
    }

    public static ServiceDataCache getInstance() {
        if (instance == null) {
            synchronized (ServiceDataCache.class) {
                if (instance == null) {
                    instance = new ServiceDataCache();
                }
            }
        }
        return instance;
    }

    /**
     * 缓存的 JSON，还没取到时为 null。
     */
    public byte[] getData() {
        return data;
    }

    public void clear() {
        data = null;
    }

    public void requestData() {
        if (requesting) {
            return;
        }
        requesting = true;
        OkHttpClient client = JZApp.getHttpClient();
        if (client == null) {
            client = new OkHttpClient();
        }
        Request request;
        try {
            request = new Request.Builder()
                    .url(AppConfig.getDomain() + SERVICE_URL)
                    .post(new FormBody.Builder().build())
                    .build();
        } catch (Exception e) {
            // Building the request throws on a malformed domain, for example one with no scheme.
            // That case is reported at once as failure event 1.
            requesting = false;
            log.d("bad service url", e);
            JZApp.getEBus().post(new ServiceStateEvent(1));
            return;
        }
        // enqueue runs the callbacks on an OkHttp worker thread, so subscribers must switch
        // threads before doing UI work.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                requesting = false;
                log.d("request service data failed", e);
                JZApp.getEBus().post(new ServiceStateEvent(1));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // The bytes are stored before the flag is cleared and event 0 is posted,
                        // so subscribers already see the new data.
                        data = response.body().bytes();
                        requesting = false;
                        JZApp.getEBus().post(new ServiceStateEvent(0));
                    } else {
                        requesting = false;
                        JZApp.getEBus().post(new ServiceStateEvent(1));
                    }
                } catch (IOException e) {
                    requesting = false;
                    log.d("read service data failed", e);
                    JZApp.getEBus().post(new ServiceStateEvent(1));
                } finally {
                    // Closing releases the connection whether or not the body was read.
                    response.close();
                }
            }
        });
    }
}
