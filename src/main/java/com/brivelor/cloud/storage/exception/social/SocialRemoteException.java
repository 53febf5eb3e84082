package com.brivelor.cloud.storage.exception.social;

/**
 * Thrown when the social network reports an error.
 */
public class SocialRemoteException extends SocialException {

    private static final long serialVersionUID = 1L;

    /**
     * Catch this before SocialException to tell remote errors from the others.
     */
    public SocialRemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
