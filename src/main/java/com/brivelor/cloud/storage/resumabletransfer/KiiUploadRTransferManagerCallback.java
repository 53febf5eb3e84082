package com.brivelor.cloud.storage.resumabletransfer;

import java.util.List;

/**
 * The callback interface for {@link KiiUploadRTransferManager}.
 * Following process will be done without blocking UI and the callback will be 
 * called on main thread.
 *
 * @param <M> Parameterized type who extends {@link KiiUploadRTransferManager} .
 * @param <C> Parameterized type who extends this class.
 */
public interface KiiUploadRTransferManagerCallback<
                M extends KiiUploadRTransferManager<C,M>,
                C extends KiiUploadRTransferManagerCallback<M,C>> {
    /**
     * Called when {@link KiiUploadRTransferManager#listUploadEntries(Context, KiiUploadRTransferManagerCallback)} 
     * has completed.
     * @param manager Manager object.
     * @param uploaders The unmodifiable list of upload entries.
     * @param exception <tt>StateStoreAccessException</tt> is thrown if the state store 
     * was in improper state to get entries.
     */
    public void listUploadEntriesCompleted(M manager, List<KiiUploader> uploaders, Exception exception);
}
