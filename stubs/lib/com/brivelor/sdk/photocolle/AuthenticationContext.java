/*
 * Stand-in for the photo service SDK's AuthenticationContext: the access token of an
 * authorization, saved per user in the app's SharedPreferences.
 */
package com.brivelor.sdk.photocolle;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthenticationContext {

    private static final String PREFERENCES = "photocolle_authentication";

    private final String accessToken;

    AuthenticationContext(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public static AuthenticationContext loadFrom(Context context, String userId, String clientId,
            String clientSecret) throws AuthenticationContextAccessException {
        String token = preferences(context).getString(userId, null);
        if (token == null) {
            throw new AuthenticationContextAccessException("No authentication saved for " + userId);
        }
        return new AuthenticationContext(token);
    }

    public void saveTo(Context context, String userId) throws AuthenticationContextAccessException {
        if (!preferences(context).edit().putString(userId, accessToken).commit()) {
            throw new AuthenticationContextAccessException("Cannot save the authentication");
        }
    }

    public static void removeFrom(Context context, String userId)
            throws AuthenticationContextAccessException {
        if (!preferences(context).edit().remove(userId).commit()) {
            throw new AuthenticationContextAccessException("Cannot remove the authentication");
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
