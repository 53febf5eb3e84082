package com.brivelor.cloud.storage.resumabletransfer;

import android.content.Context;

import com.brivelor.cloud.storage.KiiBaseBucket;
import com.brivelor.cloud.storage.KiiUser;

import java.util.List;

/**
 * One manager serves both downloads and uploads, using a single callback type for both.
 */
abstract public class KiiRTransferManager implements
		KiiDownloadRTransferManager<KiiRTransferManagerCallback, KiiRTransferManager>,
		KiiUploadRTransferManager<KiiRTransferManagerCallback, KiiRTransferManager> {

	/** Returns the bucket for which this KiiRTransferManager is created.
	 * @return The bucket for which this KiiRTransferManager is created.
	 */
	abstract public KiiBaseBucket getBucket();

    /**
     * Returns the list of uploaders which are managed by this KiiRTransferManager.<br>
     * <br>
     * @param context :		The application context.
     * @param owner :		The owner of uploaders.
     * @return the list of uploaders.
     * @throws StateStoreAccessException
     */
    public abstract List<KiiUploader> listUploadEntries(Context context, KiiUser owner) throws StateStoreAccessException;

    /**
     * Asynchronously returns the list of uploaders which are managed by this KiiRTransferManager.<br>
     * <br>
     * The request is processed asynchronously.
     * When process completes, listUploadEntriesCompleted() method on callback is called.<br>
     * The list of uploaders are given as a parameter in callback method.<br>
     *
     * <br>
     *
     * @param context :			The application context.
     * @param owner :			The owner of uploaders.
     * @param callBack :		Callback methods.
     */
    public abstract void listUploadEntries(Context context, KiiUser owner, KiiRTransferManagerCallback callBack);

    /**
     * Get Downloader list.
     * <br>
     * @param context :		The application context.
     * @param owner :		The owner of downloaders.
     * @return the list of downloaders.
     * @throws StateStoreAccessException
     */
    public abstract List<KiiDownloader> listDownloadEntries(Context context, KiiUser owner) throws StateStoreAccessException;

    /**
     * Asynchronously returns the list of downloaders which are managed by this KiiRTransferManager.<br>
     * <br>
     * The request is processed asynchronously.
     * When process completes, listDownloadEntriesCompleted() method on callback is called.<br>
     * The list of downloaders are given as a parameter in callback method.<br>
     *
     * <br>
     *
     * @param context :			The application context.
     * @param owner :			The owner of downloaders.
     * @param callBack :		Callback methods.
     */
    public abstract void listDownloadEntries(Context context, KiiUser owner, KiiRTransferManagerCallback callBack);
}
