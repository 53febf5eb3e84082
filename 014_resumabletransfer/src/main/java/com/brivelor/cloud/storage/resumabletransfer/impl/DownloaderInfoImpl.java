/*
 * Holds one snapshot of a download's progress: its status, completed and total byte counts, and
 * the destination file's path and modification time, exposed through the KiiRTransferInfo getters
 * and two extra accessors.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;

public class DownloaderInfoImpl extends KiiRTransferInfo {

	KiiRTransferStatus status;
	long completedSizeInBytes;
	long totalSizeInBytes;
	long destFileModifiedTime;
	String destFilePath;

	/**
	 * Takes destFilePath before destFileModifiedTime, the reverse of the field order, so callers
	 * must pass them in this order.
	 */
	DownloaderInfoImpl(KiiRTransferStatus status, long completedSizeInBytes,
			long totalSizeInBytes, String destFilePath,
			long destFileModifiedTime) {
		this.status = status;
		this.completedSizeInBytes = completedSizeInBytes;
		this.totalSizeInBytes = totalSizeInBytes;
		this.destFileModifiedTime = destFileModifiedTime;
		this.destFilePath = destFilePath;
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

}
