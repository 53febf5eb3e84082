package com.brivelor.cloud.storage.resumabletransfer;

import java.util.List;

/**
 * Every completion method is a no-op, so subclasses override only the ones they need.
 */
public abstract class KiiRTransferManagerCallback implements
        KiiDownloadRTransferManagerCallback<KiiRTransferManager, KiiRTransferManagerCallback>,
        KiiUploadRTransferManagerCallback<KiiRTransferManager, KiiRTransferManagerCallback>{

	/**
	 * The method invoked when the asynchronous request of
	 * listDownloadEntries() completes.
	 * 
	 * @param manager
	 *            The KiiRTransferManager instance which invoked this method.
	 * @param downloaders
	 *            The downloaders managed by the manager.
	 * @param e
	 *            The exception raised by the request, if any.
	 */
	public void listDownloadEntriesCompleted(KiiRTransferManager manager, List<KiiDownloader> downloaders, Exception e){
		// nop
	}

	/**
	 * The method invoked when the asynchronous request of
	 * listUploadEntries() completes.
	 * 
	 * @param manager
	 *            The KiiRTransferManager instance which invoked this method.
	 * @param uploaders
	 *            The uploaders managed by the manager.
	 * @param e
	 *            The exception raised by the request, if any.
	 */
    public void listUploadEntriesCompleted(KiiRTransferManager manager, List<KiiUploader> uploaders, Exception e){
        //no op.
    }

}
