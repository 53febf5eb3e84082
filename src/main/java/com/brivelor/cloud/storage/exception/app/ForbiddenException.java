package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the cloud answers with status 403.
 */
public class ForbiddenException extends AppException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from UnauthorizedException so callers can tell 403 from 401.
     */
    public ForbiddenException(String message, Throwable cause, String body) {
        super(message, cause, body);
    }
}
