package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the cloud answers with status 400. The reason is the errorCode of the response
 * body, or __UNKNOWN__ when the code is not one of these.
 */
public class BadRequestException extends AppException {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        __UNKNOWN__,
        INVALID_JSON,
        INVALID_INPUT_DATA,
        INVALID_BUCKET
    }

    private Reason reason;

    /**
     * The reason is stored as given; this class does not read the errorCode from the body itself.
     */
    public BadRequestException(String message, Throwable cause, Reason reason, String body) {
        super(message, cause, body);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
