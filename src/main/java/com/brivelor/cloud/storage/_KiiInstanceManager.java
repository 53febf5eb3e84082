package com.brivelor.cloud.storage;

import com.brivelor.cloud.storage.photocolle.PhotoColleSocialConnect;
import com.brivelor.cloud.storage.photocolle._PhotoColleInternalBridge;

/**
 * This class is used internally in the SDK: it holds the process's single instances of the
 * connectors, created when first asked for.
 */
public class _KiiInstanceManager {

    /**
     * Created eagerly when the class loads, so getInstance itself needs no locking.
     */
    private static final _KiiInstanceManager instance = new _KiiInstanceManager();

    private PhotoColleSocialConnect photoColleSocialConnect;

    public static _KiiInstanceManager getInstance() {
        return instance;
    }

    /**
     * Never creates the connector. It stays false until getPhotoColleSocialConnect has been called
     * once.
     */
    public synchronized boolean hasPhotoColleSocialConnect() {
        return photoColleSocialConnect != null;
    }

    /**
     * Synchronized on the instance, so concurrent first calls create only one connector.
     */
    public synchronized PhotoColleSocialConnect getPhotoColleSocialConnect() {
        if (photoColleSocialConnect == null) {
            photoColleSocialConnect = _PhotoColleInternalBridge.newPhotoColleSocialConnectInstance();
        }
        return photoColleSocialConnect;
    }
}
