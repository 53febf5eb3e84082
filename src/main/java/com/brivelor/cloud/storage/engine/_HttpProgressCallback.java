package com.brivelor.cloud.storage.engine;

/**
 * Reports the bytes moved so far by a body transfer.
 */
public interface _HttpProgressCallback {
    /**
     * Called as a transfer proceeds; current counts bytes moved so far out of total.
     */
    void onProgress(long current, long total);
}
