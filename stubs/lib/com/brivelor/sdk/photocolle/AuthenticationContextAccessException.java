/*
 * Stand-in for the photo service SDK's AuthenticationContextAccessException: a saved
 * authentication context could not be read, written or removed.
 */
package com.brivelor.sdk.photocolle;

public class AuthenticationContextAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationContextAccessException(String message) {
        super(message);
    }
}
