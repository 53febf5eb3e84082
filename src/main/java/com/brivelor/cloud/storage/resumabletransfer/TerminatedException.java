package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when a running transfer is terminated or fails for good; its state is dropped.
 */
public class TerminatedException extends Exception {

    private static final long serialVersionUID = 1L;

    public TerminatedException(String message) {
        super(message);
    }

    public TerminatedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps the failure that ended the transfer, such as HTTP status 416 or 412.
     */
    public TerminatedException(Throwable cause) {
        super(cause);
    }
}
