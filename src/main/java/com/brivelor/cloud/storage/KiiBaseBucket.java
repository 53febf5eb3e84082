package com.brivelor.cloud.storage;

import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferManager;
import com.brivelor.cloud.storage.resumabletransfer.impl.KiiRTransferManagerImpl;
import com.brivelor.cloud.storage.utils.Utils;

/**
 * Common parent of KiiBucket and KiiFileBucket.
 */
public abstract class KiiBaseBucket {

    /**
     * @return the bucket's name as the cloud knows it
     */
    abstract String getBucketId();

    /**
     * @return the bucket's full URL
     */
    abstract String getBucketPath();

    /**
     * @return the bucket's path below the application, as its kiicloud:// URI names it
     */
    abstract String getRelativePath();

    /**
     * @return the manager of the resumable uploads to the objects or files of this bucket
     */
    public KiiRTransferManager uploadRTransferManager() {
        // Builds a new manager on each call. The URI limits it to transfers under this bucket's
        // path.
        return new KiiRTransferManagerImpl(this,
                // The closing "/" keeps the store's prefix match from taking in "bucket2".
                Uri.parse(Utils.path(ApiConstants.uriPrefix, getRelativePath()) + "/"));
    }

    /**
     * @return the manager of the resumable downloads from the objects or files of this bucket
     */
    public KiiRTransferManager downloadRTransferManager() {
        // Downloads use the same manager class and URI prefix as uploads.
        return uploadRTransferManager();
    }
}
