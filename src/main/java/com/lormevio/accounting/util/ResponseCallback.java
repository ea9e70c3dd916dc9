/*
 * Delivers every request outcome through onResponse. Failures become a synthetic response with
 * code -1, so callers can branch on the code alone.
 */
package com.lormevio.accounting.util;

import com.lormevio.accounting.data.ApiResponse;

/**
 * HttpClient 请求的结果（主线程回调）。请求失败时默认也回调 onResponse，code 为 -1，
 * desc 为失败原因，调用方可以统一处理。
 */
public abstract class ResponseCallback {

    public static final int CODE_REQUEST_FAILED = -1;

    public abstract void onResponse(ApiResponse response);

    /**
     * Subclasses can override this to handle exceptions themselves. Otherwise the default turns
     * the failure into an ordinary onResponse call.
     */
    public void onFailure(Exception e) {
        ApiResponse response = new ApiResponse();
        response.setCode(CODE_REQUEST_FAILED);
        response.setDesc("网络异常，请稍后重试");
        onResponse(response);
    }
}
