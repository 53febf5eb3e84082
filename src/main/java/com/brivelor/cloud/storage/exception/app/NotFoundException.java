package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the cloud answers with status 404. The reason is the errorCode of the response
 * body, or __UNKNOWN__ when the code is not one of these.
 */
public class NotFoundException extends AppException {

    private static final long serialVersionUID = 1L;

    public enum Reason {
        /**
         * The fallback for any errorCode not listed below; adding a constant here moves that code
         * away from it.
         */
        __UNKNOWN__,
        OBJECT_NOT_FOUND,
        OBJECT_BODY_NOT_FOUND,
        BUCKET_NOT_FOUND,
        USER_NOT_FOUND,
        GROUP_NOT_FOUND,
        TOPIC_NOT_FOUND,
        SERVER_CODE_NOT_FOUND
    }

    private Reason reason;

    public NotFoundException(String message, Throwable cause, Reason reason, String body) {
        super(message, cause, body);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
