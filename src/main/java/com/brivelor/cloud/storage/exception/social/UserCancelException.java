package com.brivelor.cloud.storage.exception.social;

/**
 * Thrown when the user cancels the social network's authentication.
 */
public class UserCancelException extends SocialException {

    private static final long serialVersionUID = 1L;

    /**
     * Catch this before SocialException to handle a cancel apart from failures.
     */
    public UserCancelException(String message, Throwable cause) {
        super(message, cause);
    }
}
