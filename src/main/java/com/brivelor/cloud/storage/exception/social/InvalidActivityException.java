package com.brivelor.cloud.storage.exception.social;

/**
 * Thrown when the activity passed to a social connector has finished.
 */
public class InvalidActivityException extends SocialException {

    private static final long serialVersionUID = 1L;

    public InvalidActivityException(String message, Throwable cause) {
        // A SocialException, so one catch for social errors covers it.
        super(message, cause);
    }
}
