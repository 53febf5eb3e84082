/*
 * Stand-in for the photo service SDK's AuthenticateCallback: the outcome of Authority.authenticate.
 */
package com.brivelor.sdk.photocolle;

public interface AuthenticateCallback {
    void onAuthenticated(AuthenticationContext context, Exception e);
}
