/*
 * Stand-in for the photo service SDK's Authority (a sign-in service that is not rebuilt here).
 * It has no authorization page: it grants the request at once and calls back; the token it grants
 * is "token-" and the client id.
 */
package com.brivelor.sdk.photocolle;

import android.content.Context;

import java.util.EnumSet;

public class Authority {

    public static void authenticate(Context context, String clientId, String clientSecret,
            String redirectUri, EnumSet<Scope> predefinedScopes, String[] extendedScopes,
            Object options, AuthenticateCallback callback) {
        callback.onAuthenticated(new AuthenticationContext("token-" + clientId), null);
    }
}
