/*
 * Adds a fixed set of headers to every request passing through this OkHttp interceptor: app and
 * release version, flavor, source and current user id.
 */
package com.lormevio.accounting.net;

import okhttp3.Interceptor;
import okhttp3.Response;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Utility2;

import java.io.IOException;
import java.net.URLEncoder;

public class CommonParamsInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        // Flavor and source are URL-encoded as UTF-8 so that non-ASCII text reaches OkHttp as
        // ASCII. addHeader appends, so an existing header of the same name ends up sent twice.
        return chain.proceed(chain.request().newBuilder()
                .addHeader("appVersion", "2.8.2")
                .addHeader("flavor", URLEncoder.encode("示例应用", "utf-8"))
                .addHeader("releaseVersion", "2.8.2")
                .addHeader("source", URLEncoder.encode(Utility2.getSource(JZApp.getAppContext()), "utf-8"))
                .addHeader("cuserId", JZApp.loadCurrentUser().getUserId())
                .build());
    }
}
