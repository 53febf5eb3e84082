package com.brivelor.cloud.storage.callback;

/**
 * Progress information of file uploading / downloading.
 * Class KiiFileProgress is used to show the status of uploading or download a file.
 */
public class KiiFileProgress{
    /**
     * Represents the status of start updating the file metadata.
     */
    public static final int STATUS_START_UPDATE_META = 1;
    /**
     * Represents the status of start updating the file body.
     */
    public static final int STATUS_START_UPDATE_BODY = 2;
    /**
     * Represents the status of updating the file body.
     */
    public static final int STATUS_UPDATING_BODY = 3;
    /**
     * Represents the status of start downloading the file body from the server.
     */
    public static final int STATUS_START_DOWNLOAD_BODY = 101;
    /**
     * Represents the status of downloading the file body from the server.
     */
    public static final int STATUS_DOWNLOADING_BODY = 102;
    
    /**
     * Byte counts; totalSize may be -1 or 0 when the server reports no length.
     */
    private long totalSize;
    private long currentSize;
    private int status;

    /**
     * Arguments run status, total, current, unlike the callback's current-then-total order; see
     * KiiCloudEngine's download adapter.
     */
    public KiiFileProgress(int status, long totalSize, long currentSize) {
        this.status = status;
        this.totalSize = totalSize;
        this.currentSize = currentSize;
    }

    /**
     * @return the status of uploading or downloading file.
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the size of file.
     */
    public long getTotalSize() {
        return totalSize;
    }

    /**
     * @return the size of uploaded or downloaded file blocks.
     */
    public long getCurrentSize() {
        return currentSize;
    }

}
