package com.brivelor.cloud.storage.callback;

/**
 * Holds one progress report that does not change after construction. Upload statuses use 1 to 3
 * and download statuses use 101 to 102, so the two ranges can be told apart.
 */
public class KiiFileProgress {
    /**
     * Start update meta of KiiFile.
     */
    public static final int STATUS_START_UPDATE_META = 1;
    
    /**
     * Start update body of KiiFile.
     */
    public final static int STATUS_START_UPDATE_BODY = 2;
    
    /**
     * Uploading KiiFile Body.
     */
    public static final int STATUS_UPDATING_BODY = 3;
    
    /**
     * Start download body of KiiFile.
     */
    public final static int STATUS_START_DOWNLOAD_BODY = 101;
    
    /**
     * Downloading body of KiiFile.
     */
    public static final int STATUS_DOWNLOADING_BODY = 102;
    
    /**
     * The status of the progress.
     */
    private int status;
    
    /**
     * The total size of the source.
     */
    private long total_size;
    
    /**
     * The processed size.
     */
    private long current_size;

    /**
     * Nothing is checked here. Status need not be one of the constants, and current_size is not
     * kept within 0 to total_size.
     */
    public KiiFileProgress(int status, long total_size, long current_size) {
        this.status = status;
        this.total_size = total_size;
        this.current_size = current_size;
    }
    
    public int getStatus() {
        return status;
    }

    public long getTotalSize() {
        return total_size;
    }

    public long getCurrentSize() {
        return current_size;
    }

}
