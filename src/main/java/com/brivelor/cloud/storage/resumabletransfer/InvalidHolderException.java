package com.brivelor.cloud.storage.resumabletransfer;

/**
 * This exception is thrown when specified {@link FileHolder} can not be allowed
 * to create a transfer operator.
 * 
 */
public class InvalidHolderException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is chained.
     */
    public InvalidHolderException(String msg) {
        super(msg);
    }
}
