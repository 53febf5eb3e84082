package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the cloud answers with status 401.
 */
public class UnauthorizedException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * Message, cause and body are passed to AppException unchanged.
     */
    public UnauthorizedException(String message, Throwable cause, String body) {
        super(message, cause, body);
    }
}
