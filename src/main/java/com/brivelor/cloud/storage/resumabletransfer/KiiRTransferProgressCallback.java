package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Hears, on the main looper, that a transfer starts and how many bytes it has moved.
 */
public interface KiiRTransferProgressCallback {

    void onStart(KiiRTransfer operator);

    /**
     * completedInBytes is the running total moved, out of totalSizeinBytes.
     */
    void onProgress(KiiRTransfer operator, long completedInBytes, long totalSizeinBytes);
}
