/*
 * Stand-in for the photo service SDK's Authority (a sign-in service that is not rebuilt here).
 * It has no authorization page: it grants the request at once, with a new token, and calls back.
 */
package com.brivelor.sdk.photocolle;

import android.content.Context;

import java.util.EnumSet;
import java.util.UUID;

public class Authority {

    public static void authenticate(Context context, String clientId, String clientSecret,
            String redirectUri, EnumSet<Scope> predefinedScopes, String[] extendedScopes,
            Object options, AuthenticateCallback callback) {
        callback.onAuthenticated(new AuthenticationContext(clientId + ":" + UUID.randomUUID()),
                null);
    }
}
