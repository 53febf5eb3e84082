package com.brivelor.cloud.storage.resumabletransfer;

import java.util.List;

/**
 * The callback interface for {@link KiiDownloadRTransferManager}.<br>
 * Following process will be done without blocking UI and the callback will be 
 * called on main thread.
 * @param <M> Parameterized type who extends {@link KiiDownloadRTransferManager} .
 * @param <C> Parameterized type who extends this class.
 */
public interface KiiDownloadRTransferManagerCallback<
                M extends KiiDownloadRTransferManager<C,M>,
                C extends KiiDownloadRTransferManagerCallback<M,C>> {
    /**
     * Called when {@link KiiDownloadRTransferManager#listDownloadEntries(Context, KiiDownloadRTransferManagerCallback)} 
     * has completed.<br>
     * @param manager Manager object.
     * @param uploaders The unmodifiable list of download entries.
     * @param exception <tt>StateStoreAccessException</tt> is thrown if the state store 
     * was in improper state to get entries.
     */
    public void listDownloadEntriesCompleted(M manager, List<KiiDownloader> uploaders, Exception exception);
}
