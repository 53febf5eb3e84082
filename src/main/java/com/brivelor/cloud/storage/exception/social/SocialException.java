package com.brivelor.cloud.storage.exception.social;

/**
 * Thrown when a social network log-in, link or unlink fails.
 */
public class SocialException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike SystemException, so callers must catch or declare it.
     */
    public SocialException(String message, Throwable cause) {
        super(message, cause);
    }
}
