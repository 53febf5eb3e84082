package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the cloud answers with status 409. The reason is the errorCode of the response
 * body, or __UNKNOWN__ when the code is not one of these.
 */
public class ConflictException extends AppException {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        __UNKNOWN__,
        OBJECT_ALREADY_EXISTS,
        OBJECT_VERSION_IS_STALE,
        USER_ALREADY_EXISTS,
        GROUP_ALREADY_EXISTS,
        TOPIC_ALREADY_EXISTS
    }

    private Reason reason;

    /**
     * The reason is stored as given; the caller derives it from the response body and passes the
     * body too.
     */
    public ConflictException(String message, Throwable cause, Reason reason, String body) {
        super(message, cause, body);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
