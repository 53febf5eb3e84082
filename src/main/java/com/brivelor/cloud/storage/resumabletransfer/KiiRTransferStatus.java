package com.brivelor.cloud.storage.resumabletransfer;

/**
 * NOENTRY: no transfer is stored; ONGOING: it is running; SUSPENDED: it is stored but not running.
 */
public enum KiiRTransferStatus {
    /**
     * The store reports ONGOING or SUSPENDED only when a row exists.
     */
    NOENTRY, ONGOING, SUSPENDED
}
