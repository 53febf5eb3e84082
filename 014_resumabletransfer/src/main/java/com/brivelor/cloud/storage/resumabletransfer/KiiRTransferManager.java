package com.brivelor.cloud.storage.resumabletransfer;

import android.content.Context;

import com.brivelor.cloud.storage.KiiBaseBucket;

import java.util.List;

/**
 * This class provides the ability to get the interrupted KiiUploaders and
 * KiiDownloaders. This class also holds a KiiBaseBucket which all of the
 * obtained KiiUploaders and KiiDownloaders belong to.
 * 
 */
abstract public class KiiRTransferManager {

    /**
     * Get a bucket which all maintained transfer operators belong to.
     * 
     * @return bucket of this manager.
     */
    abstract public KiiBaseBucket getBucket();

    /**
     * Get all of the interrupted upload operators (synchronously).
     * 
     * @param ctx
     *            Context object.
     * @return list of {@link KiiUploader}.
     * @throws StateStoreAccessException
     *             If it failed to access a database for resuming uploader.
     */
    abstract public List<KiiUploader> listUploadEntries(final Context ctx)
            throws StateStoreAccessException;

    /**
     * Get all of the interrupted upload operators (asynchronously).
     * 
     * @param ctx
     *            Context object.
     * @param callback
     *            callback for reporting completion of asynchronous operation.
     */
    abstract public void listUploadEntries(final Context ctx,
            KiiRTransferManagerCallback callback);

    /**
     * Get all of the interrupted download operators (synchronously).
     * 
     * @param ctx
     *            Context object.
     * @return List of {@link KiiDownloader}.
     * @throws StateStoreAccessException
     *             If it failed to access a database storage to get the entries
     *             those are used to resume downloader.
     */
    abstract public List<KiiDownloader> listDownloadEntries(Context ctx)
            throws StateStoreAccessException;

    /**
     * Get all of the interrupted download operators (asynchronously).
     * 
     * @param ctx Context object.
     * @param callback
     *            callback for reporting completion of asynchronous operation.
     */
    abstract public void listDownloadEntries(final Context ctx,
            KiiRTransferManagerCallback callback);

}
