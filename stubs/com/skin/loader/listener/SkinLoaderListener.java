/*
 * Stand-in for the skin library (com.skin.loader), which can't be had here.
 */
package com.skin.loader.listener;

/**
 * Told how loading a skin package went. Callers override either onStart/onSuccess/onFailed or
 * onSuccess/onError/onCompleted, so every method has an empty default: onStart before loading,
 * then onSuccess and onCompleted, or onFailed and onError.
 */
public abstract class SkinLoaderListener {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailed(Exception e) {
    }

    public void onError(Exception e) {
    }

    public void onCompleted() {
    }
}
