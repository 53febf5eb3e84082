package com.brivelor.cloud.storage;

import android.net.Uri;

/**
 * This class is used internally in the SDK: it gives the other SDK packages access to
 * package-private members of this one.
 */
public class KiiInternalUtil {

    public static void setCurrentUser(KiiUser user) {
        Kii.getInstance().setCurrentUser(user);
    }

    /**
     * @return now plus the lifetime, or Long.MAX_VALUE when that overflows
     */
    public static long safeCalculateExpiresAt(long expiresInSeconds, long nowMillis) {
        // Divides instead of multiplying, so the test itself cannot overflow. With nowMillis
        // 1,000, any lifetime above (Long.MAX_VALUE - 1,000) / 1000 seconds returns Long.MAX_VALUE
        // rather than wrapping to a negative time.
        if (expiresInSeconds > (Long.MAX_VALUE - nowMillis) / 1000) {
            return Long.MAX_VALUE;
        }
        // The check above keeps this sum within Long.MAX_VALUE.
        return nowMillis + expiresInSeconds * 1000;
    }

    /**
     * Like {@link KiiFile#toUri()}, but it throws IllegalStateException for a deleted file.
     */
    public static Uri toUriUnlessDeleted(KiiFile file) {
        if (file.isDeleted()) {
            throw new IllegalStateException("file is already deleted from cloud");
        }
        return file.toUri();
    }

    /**
     * Like {@link KiiObject#toUri()}, but it throws IllegalStateException for a deleted object.
     */
    public static Uri toUriUnlessDeleted(KiiObject object) {
        if (object.isDeleted()) {
            throw new IllegalStateException("object is already deleted from cloud");
        }
        return object.toUri();
    }
}
