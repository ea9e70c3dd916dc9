/*
 * Stand-in for the Meiqia customer-service SDK, which can't be had here.
 */
package com.meiqia.core.callback;

public interface OnInitCallback {

    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
