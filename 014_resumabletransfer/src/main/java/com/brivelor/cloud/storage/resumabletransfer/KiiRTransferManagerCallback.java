package com.brivelor.cloud.storage.resumabletransfer;

import java.util.List;

/**
 * The callback class of {@link KiiRTransferManager}.
 */
public abstract class KiiRTransferManagerCallback {
    /**
     * Callback method invoked when listing upload operator items is completed.
     * 
     * @param source creation source instance.
     * @param uploader List of {@link KiiUploader}.
     * @param e If the uploader list is successfully retrieved, e is null.
     *          Otherwise the cause of the failure is set.
     * 
     */
    public void listUploadEntriesCompleted(KiiRTransferManager source,
            List<KiiUploader> uploader, Exception e) {

    }

    /**
     * Callback method invoked when listing download operator items is
     * completed.
     * 
     * @param source creation source instance.
     * @param downloader List of {@link KiiDownloader}.
     * @param e If the downloader list is successfully retrieved, e is null.
     *          Otherwise the cause of the failure is set.
     * 
     */
    public void listDownloadEntriesCompleted(KiiRTransferManager source,
            List<KiiDownloader> downloader, Exception e) {

    }
}
