package com.brivelor.cloud.storage.resumabletransfer;

import android.content.Context;

import java.util.List;

/**
 * This provides interfaces and properties of the manager of resumable downloads.<br>
 * This object provides operations to operate resumable downloads. 
 * If you'd like to perform resumable operations, first of all, get the manager via 
 * {@link KiiBaseBucket#downloadRTransferManager()} and
 * {@link KiiUser#downloadRTransferManager()} and downloaders
 * are registered as a KiiObject or a KiiFile. Then execute
 * the operations with known KiiDownload RTransferManager. The actual implementation of
 * KiiDownload RTransferManager is {@link KiiRTransferManager}.
 * 
 * @param <C> Callback class
 * @param <M> Parameterized type who extends this class.
 */
public interface KiiDownloadRTransferManager<C extends KiiDownloadRTransferManagerCallback<M,C>,
                                         M extends KiiDownloadRTransferManager<C,M>> {
    /**
     * Returns the unmodifiable list of downloaders registered by 
     * {@link KiiFile#download(FileHandler, File)} or {@link KiiObject#download(FileHandler, File )}.<br>
     * Note that this list will not be changed automatically even after terminating or
     * finishing transferring. To regenerate the list, call this again.<br>
     * This method is executed synchronously and calling in UI thread is not recommended.
     * @param context The <tt>Activity</tt> which calls this.
     * @return unmodifiable list of downloaders.
     * @throws StateStoreAccessException
     */
    public List<KiiDownloader> listDownloadEntries(Context context) throws StateStoreAccessException;
    /**
     * Returns the unmodifiable list of downloaders registered by 
     * {@link KiiFile#download(FileHandler, File)} or {@link KiiObject#download(FileHandler, File )}.<br>
     * Called method will be executed in seperated thread and callback is executed on main thread.
     * Note that this list will not be changed automatically even after terminating or
     * finishing transferring. To regenerate the list, call this again.<br>
     * This method is executed asynchronously. If implementation with
     * <tt>KiiDownloadRTransferManager</tt> this method is same with {@link #listDownloadEntries(Context)}.
     * @param context The <tt>Activity</tt> which calls this.
     * @param callback callback object of <tt>KiiDownloadRTransferManagerCallback</tt>.
     */
    public void listDownloadEntries(Context context, C callback);
}
