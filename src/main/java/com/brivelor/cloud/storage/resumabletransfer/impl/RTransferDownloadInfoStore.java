/*
 * Persistence contract for download state, keyed by the KiiDownloaderImpl passed in, with every
 * operation able to fail with StoreException. Lookups return either the single DownloaderInfoImpl
 * of one downloader or, by bucket and initiator URIs, the downloaders to rebuild after a restart.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;

import java.util.List;

/**
 * Where the state of downloads is kept, so that they resume after a restart.
 */
public interface RTransferDownloadInfoStore {

    void save(KiiDownloaderImpl downloader) throws StoreException;

    boolean updateIfExists(KiiDownloaderImpl downloader) throws StoreException;

    void remove(KiiDownloaderImpl downloader) throws StoreException;

    boolean isStored(KiiDownloaderImpl downloader) throws StoreException;

    DownloaderInfoImpl findByDownloader(KiiDownloaderImpl downloader) throws StoreException;

    List<KiiDownloader> findDownloadEntriesByBucketUriAndInitiatorUri(Context context,
            Uri bucketUri, Uri initiatorUri) throws StoreException;
}
