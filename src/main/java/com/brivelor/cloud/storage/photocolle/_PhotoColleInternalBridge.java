/*
 * Gives code outside this package access to the package-level factory and cache reset of
 * PhotoColleSocialConnect, through the shared instance manager.
 */
package com.brivelor.cloud.storage.photocolle;

import com.brivelor.cloud.storage._KiiInstanceManager;

public class _PhotoColleInternalBridge {

    public static void clearPhotoColleInstance() {
        _KiiInstanceManager kiiInstanceManager = _KiiInstanceManager.getInstance();
        // Checked first so that no connect instance is requested when the manager has none.
        if (kiiInstanceManager.hasPhotoColleSocialConnect()) {
            kiiInstanceManager.getPhotoColleSocialConnect().clearPhotoColleInstance();
        }
    }
    public static PhotoColleSocialConnect getPhotoColleConnect() {
        return _KiiInstanceManager.getInstance().getPhotoColleSocialConnect();
    }
    public static PhotoColleSocialConnect newPhotoColleSocialConnectInstance() {
        return PhotoColleSocialConnect.newInstance();
    }
}
