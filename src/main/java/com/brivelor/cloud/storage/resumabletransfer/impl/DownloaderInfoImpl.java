/*
 * Carries a downloader's status, completed and total byte counts, destination path, modification
 * time and etag as values set in the constructor and read back through getters. The etag getter is
 * package-private, so only code in this package can read it.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;

/**
 * The implementation of KiiRTransferInfo
 */
public class DownloaderInfoImpl extends KiiRTransferInfo {

	KiiRTransferStatus status;
	long completedSizeInBytes;
	long totalSizeInBytes;
	long destFileModifiedTime;
	String destFilePath;
	String etag;

	/**
	 * The path comes before the modified time here, the reverse of the field order. The completed
	 * and total sizes are both longs, so swapping them would still compile.
	 */
	DownloaderInfoImpl(KiiRTransferStatus status, long completedSizeInBytes,
			long totalSizeInBytes, String destFilePath,
			long destFileModifiedTime, String etag) {
		this.status = status;
		this.completedSizeInBytes = completedSizeInBytes;
		this.totalSizeInBytes = totalSizeInBytes;
		this.destFileModifiedTime = destFileModifiedTime;
		this.destFilePath = destFilePath;
		this.etag = etag;
	}
	
	@Override
	public KiiRTransferStatus getStatus() {
		return status;
	}

	@Override
	public long getCompletedSizeInBytes() {
		return completedSizeInBytes;
	}

	@Override
	public long getTotalSizeInBytes() {
		return totalSizeInBytes;
	}
	
	public long getDestFileModifiedTime() {
		return destFileModifiedTime;
	}

	public String getDestFilePath() {
		return destFilePath;
	}

	String getEtag() {
		return etag;
	}
}
