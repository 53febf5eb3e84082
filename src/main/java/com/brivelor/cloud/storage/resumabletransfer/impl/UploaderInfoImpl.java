/*
 * Holds a snapshot of one upload. Its status and byte counts are public through getters. The
 * file's modified time, source path and upload ID are readable only inside the package.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;

public class UploaderInfoImpl extends KiiRTransferInfo {
    KiiRTransferStatus status;
    long completedSizeInBytes;
    long totalSizeInBytes;
    long fileModifiedTime;
    String sourceFilePath;
    String uploadId;

    /**
     * The values are stored as given, with no checks, so a null status, path or ID is kept as
     * null.
     */
    UploaderInfoImpl(KiiRTransferStatus status,
                     long completedSizeInBytes,
                     long totalSizeInBytes,
                     long fileModifiedTime,
                     String sourceFilePath,
                     String uploadId) {
        this.status = status;
        this.completedSizeInBytes = completedSizeInBytes;
        this.totalSizeInBytes = totalSizeInBytes;
        this.fileModifiedTime = fileModifiedTime;
        this.sourceFilePath= sourceFilePath;
        this.uploadId=uploadId;
    }

    public KiiRTransferStatus getStatus() {
        return this.status;
    }

    public long getCompletedSizeInBytes() {
        return this.completedSizeInBytes;
    }

    public long getTotalSizeInBytes() {
        return totalSizeInBytes;
    }

    /**
     * These package-private getters expose the stored file details only to the transfer
     * implementation.
     */
    long getFileModifiedTime() {
        return fileModifiedTime;
    }

    String getSourceFilePath() {
        return sourceFilePath;
    }

    String getUploadId() {
        return uploadId;
    }
}
