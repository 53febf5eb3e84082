/*
 * Keeps no transfer state: save and remove do nothing, and isStored reports no uploader as stored.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

public class DummyInfoStore extends KiiCloudRTransferInfoStore {
    public void save(KiiUploaderImpl upload) throws StoreException {
    }
    public void remove(KiiUploaderImpl uploader) throws StoreException {
        
    }
    public boolean isStored(KiiUploaderImpl uploader) throws StoreException {
        return false;
    }

    @Override
    public UploaderInfoImpl findByUploader(KiiUploaderImpl uploader)
            throws StoreException {
        // Callers must handle null, since no record is ever found here.
        return null;
    }
}
