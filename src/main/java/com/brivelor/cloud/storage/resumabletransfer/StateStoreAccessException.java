package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when the stored state of a transfer can not be read or written.
 */
public class StateStoreAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept. The store error behind it is not chained as the cause.
     */
    public StateStoreAccessException(String message) {
        super(message);
    }
}
