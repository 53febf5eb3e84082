package com.brivelor.cloud.storage.exception.system;

/**
 * Unchecked error of the cloud system itself, not of the request.
 */
public class SystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        /**
         * With only one value, the reason cannot yet tell system errors apart.
         */
        __UNKNOWN__
    }

    private Reason reason;

    public SystemException(String message, Throwable cause, Reason reason) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
