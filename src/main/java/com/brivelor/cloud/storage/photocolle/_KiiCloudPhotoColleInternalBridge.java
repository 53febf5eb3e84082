package com.brivelor.cloud.storage.photocolle;

/**
 * This class is used internally in Kii SDK. You should do not use this class.
 */
public class _KiiCloudPhotoColleInternalBridge {
    /**
     * This class is used internally in Kii SDK. You should do not use this class.
     */
    public static String getBaseUrl() {
        // Exposes the package-private base URL to callers in other SDK packages.
        return KiiCloudPhotoColle.getBaseUrl();
    }
}
