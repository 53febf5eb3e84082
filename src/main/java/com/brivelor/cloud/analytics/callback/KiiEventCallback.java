package com.brivelor.cloud.analytics.callback;

import com.brivelor.cloud.analytics.KiiEvent;

/**
 * Callback of KiiEvent's async push and upload, called on the main thread; the exception is null
 * on success. The default methods do nothing.
 */
public abstract class KiiEventCallback {

    /**
     * Override only the method for the call that was made; the other keeps its empty default.
     */
    public void onPushCompleted(KiiEvent event, Exception e) {
    }

    public void onUploadCompleted(KiiEvent event, Exception e) {
    }
}
