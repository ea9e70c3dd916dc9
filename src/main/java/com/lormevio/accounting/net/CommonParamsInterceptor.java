package com.lormevio.accounting.net;

import b.Interceptor;
import b.Response;

import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Utility2;

import java.io.IOException;
import java.net.URLEncoder;

public class CommonParamsInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        return chain.proceed(chain.request().newBuilder()
                .b("appVersion", "2.8.2")
                .b("flavor", URLEncoder.encode("示例应用", "utf-8"))
                .b("releaseVersion", "2.8.2")
                .b("source", Utility2.getSource(JZApp.getAppContext()))
                .b("cuserId", JZApp.loadCurrentUser().getUserId())
                .build());
    }
}
