/*
 * Read-only view of a transfer: its status, and how many of its total bytes have moved.
 */
package com.brivelor.cloud.storage.resumabletransfer;

/**
 * How far a transfer is.
 */
public abstract class KiiRTransferInfo {

    public abstract KiiRTransferStatus getStatus();

    public abstract long getCompletedSizeInBytes();

    public abstract long getTotalSizeInBytes();
}
