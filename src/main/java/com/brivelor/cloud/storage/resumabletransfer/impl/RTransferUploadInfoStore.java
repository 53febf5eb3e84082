package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;

import java.util.List;

/**
 * Where the state of uploads is kept, so that they resume after a restart. A store lists its
 * entries in one of the two ways; the other is not supported.
 */
public interface RTransferUploadInfoStore {

    void save(KiiUploaderImpl uploader) throws StoreException;

    void remove(KiiUploaderImpl uploader) throws StoreException;

    boolean isStored(KiiUploaderImpl uploader) throws StoreException;

    UploaderInfoImpl findByUploader(KiiUploaderImpl uploader) throws StoreException;

    /**
     * Both listings throw UnsupportedOperationException by default, which is unchecked, so
     * catching StoreException alone does not cover a store that lacks the chosen listing.
     */
    default List<KiiUploader> findUploadEntriesByBucketUriAndInitiatorUri(Context context,
            Uri bucketUri, Uri initiatorUri) throws StoreException {
        throw new UnsupportedOperationException();
    }

    default List<KiiUploader> findUploadEntriesByInitiatorUri(Context context, Uri initiatorUri)
            throws StoreException {
        throw new UnsupportedOperationException();
    }
}
