package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when a transfer is started while it runs.
 */
public class AlreadyStartedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is carried. No cause is attached.
     */
    public AlreadyStartedException(String message) {
        super(message);
    }
}
