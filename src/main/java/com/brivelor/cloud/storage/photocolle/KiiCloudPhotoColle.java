package com.brivelor.cloud.storage.photocolle;

import android.content.Context;

import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiUploaderFactory;
import com.brivelor.sdk.photocolle.AuthenticationContext;

import java.io.File;

/**
 * The photo service as the signed-in user reaches it: the authentication context of the user's
 * link.
 */
public class KiiCloudPhotoColle {

    /**
     * Shared by every instance and set by the app; getBaseUrl returns null until setBaseUrl runs.
     */
    private static String baseUrl = null;

    private final Context context;
    private final AuthenticationContext authenticationContext;

    /**
     * Package-private, so instances are made inside this package, not by apps.
     */
    KiiCloudPhotoColle(Context context, AuthenticationContext authenticationContext) {
        this.context = context;
        this.authenticationContext = authenticationContext;
    }

    /**
     * @return the root URL of the photo service's API, null until it is set
     */
    static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @param url the root URL of the photo service's API
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public AuthenticationContext getAuthenticationContext() {
        return authenticationContext;
    }

    /**
     * @return the resumable upload of the file, a JPEG image or a video, to the photo service
     */
    public KiiUploader uploader(File file) {
        // The authentication context is not passed on; the uploader gets only the Android context
        // and the file.
        return KiiUploaderFactory.newPhotoColleUploader(context, file);
    }
}
