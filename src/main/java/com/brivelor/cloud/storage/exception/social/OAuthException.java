package com.brivelor.cloud.storage.exception.social;

/**
 * Thrown when the OAuth request or access token could not be had.
 */
public class OAuthException extends SocialException {

    private static final long serialVersionUID = 1L;

    /**
     * A SocialException, so catching that also covers OAuth failures.
     */
    public OAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
