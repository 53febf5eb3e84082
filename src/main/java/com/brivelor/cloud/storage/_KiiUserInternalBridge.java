package com.brivelor.cloud.storage;

/**
 * This class is used internally in the SDK: it gives the other SDK packages access to
 * package-private members of KiiUser.
 */
public class _KiiUserInternalBridge {

    /**
     * Records when the current user's access token expires.
     *
     * @param expiresAt epoch milliseconds
     */
    public static void updateKiiUserAccessExpires(long expiresAt) {
        // With no current user logged in, the expiry is silently dropped.
        KiiUser user = KiiUser.getCurrentUser();
        if (user != null) {
            user.accessTokenExpiresAt = expiresAt;
        }
    }
}
