/*
 * Splits an HTTP result into parsing on the network thread and delivery of the parsed T, or an
 * exception, on the main thread.
 */
package com.lormevio.accounting.util;

import okhttp3.ResponseBody;

/**
 * HttpClient 请求的回调：parseResponse 在网络线程把应答体解析为 T，
 * onSuccess / onFailure 在主线程回调。
 */
public abstract class RequestCallback<T> {

    public abstract T parseResponse(ResponseBody body) throws Exception;

    public abstract void onSuccess(T result);

    public abstract void onFailure(Exception e);
}
