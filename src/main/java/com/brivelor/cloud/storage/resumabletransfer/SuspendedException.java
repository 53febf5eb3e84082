package com.brivelor.cloud.storage.resumabletransfer;

/**
 * Thrown when a running transfer is suspended; its state stays stored.
 */
public class SuspendedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SuspendedException(String message) {
        super(message);
    }

    public SuspendedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The cause-only form takes its message from the cause, such as an IOException that can be
     * retried.
     */
    public SuspendedException(Throwable cause) {
        super(cause);
    }
}
