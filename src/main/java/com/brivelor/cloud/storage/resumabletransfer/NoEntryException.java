package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when a transfer to suspend or terminate is not stored.
 */
public class NoEntryException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown after the transfer lock is released, so callers need not release it.
     */
    public NoEntryException(String message) {
        super(message);
    }
}
