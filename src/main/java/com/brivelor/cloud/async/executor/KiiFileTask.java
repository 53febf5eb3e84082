package com.brivelor.cloud.async.executor;

import com.brivelor.cloud.storage.callback.KiiFileProgress;

/**
 * Hears how far the transfer of an object's body has come.
 */
public interface KiiFileTask {
    /**
     * Called for each progress report of a body transfer.
     */
    void updateProgress(KiiFileProgress progress);
}
