package com.brivelor.cloud.storage;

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
}
