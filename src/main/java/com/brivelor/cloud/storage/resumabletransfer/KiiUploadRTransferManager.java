package com.brivelor.cloud.storage.resumabletransfer;

import android.content.Context;

import java.util.List;

/**
 * This provides interfaces and properties of the manager of resumable uploads. This object
 * provides operations to operate resumable uploads.
 * 
 * If you'd like to perform resumable operations, first of all, get the manager via 
 * {@link KiiBaseBucket#uploadRTransferManager()} and
 * {@link KiiUser#uploadRTransferManager()} and uploaders
 * are registered as a KiiObject or a KiiFile. Then execute
 * the operations with known KiiUploadRTransferManager. The actual implementation of
 * KiiUploadRTransferManager is {@link KiiRTransferManager}.
 * 
 * @param <C> Callback class
 * @param <M> Parameterized type who extends this class.
 */
public interface KiiUploadRTransferManager<C extends KiiUploadRTransferManagerCallback<M,C>,
                                       M extends KiiUploadRTransferManager<C,M>> {
    /**
     * Returns the unmodifiable list of uploaders from satisfying all of the three following 
     * conditions.
     * <ol>
     * <li>They are in the scope you get this manager 
     * ({@link KiiRTransferManager} holds the bucket information</li>
     * <li>They have executed {@link KiiObject#save(android.os.Handler)}</li>
     * <li>They have called {@link KiiObject#uploadBody(android.os.Handler, java.io.File)}</li>
     * </ol>
     * Note that this list will not be changed automatically after terminating or
     * finishing transferring. To regenerate the list, call this again.<br>
     * This method is executed synchronously and calling in UI thread is not recommended.<br>
     * By calling this method, the internal repositories will be locked so there is
     * a chance loose your battery. Do not call this method too often.<br>
     * @param context Context object.
     * @return unmodifiable list of uploaders.
     * @throws StateStoreAccessException
     */
    public List<KiiUploader> listUploadEntries(Context context) throws StateStoreAccessException;
    
    /**
     * Returns the unmodifiable list of uploaders from satisfying all of the three following 
     * conditions.
     * <ol>
     * <li>They are in the scope you get this manager 
     * ({@link KiiRTransferManager} holds the bucket information</li>
     * <li>They have executed {@link KiiObject#save(android.os.Handler)}</li>
     * <li>They have called {@link KiiObject#uploadBody(android.os.Handler, java.io.File)}</li>
     * </ol>
     * Called method will be executed in seperated thread and callback is executed on main thread.
     * Note that this list will not be changed automatically after terminating or
     * finishing transferring. To regenerate the list, call this again.<br>
     * This method is executed <strong>asynchronously</strong>. If implementation with
     * {@link KiiUploadRTransferManager} this method is same with {@link #listUploadEntries(Context)}.<br>
     * By calling this method, the internal repositories will be locked so there is
     * a chance loose your battery. Do not call this method too often.<br>
     * @param context Context object,
     * @param callback callback object of {@link KiiUploadRTransferManagerCallback}.
     */
    public void listUploadEntries(Context context, C callback);
}
