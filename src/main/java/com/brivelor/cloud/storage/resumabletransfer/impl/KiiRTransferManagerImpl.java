/*
 * Lists the resumable upload and download entries recorded for one bucket, filtered by the user
 * who started them. Each listing comes in three forms. The blocking form resolves the user to an
 * initiator URI and queries the shared info store singleton. A convenience form uses the current
 * user. The async form runs the blocking query on a new thread and posts the result or error to
 * the main looper.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.KiiBaseBucket;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferManager;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferManagerCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class KiiRTransferManagerImpl extends KiiRTransferManager {
    private KiiBaseBucket bucket;
    /**
     * Key used to select this bucket's entries in the info store; the bucket object itself is only
     * handed back by getBucket.
     */
    private Uri bucketUri;

    /**
     * Main-looper handler, so list callbacks always arrive on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public KiiRTransferManagerImpl(KiiBaseBucket bucket, Uri bucketUri) {
        this.bucket = bucket;
        this.bucketUri = bucketUri;
    }

    @Override
    public KiiBaseBucket getBucket() {
        return this.bucket;
    }

    public List<KiiUploader> listUploadEntries(Context context) throws StateStoreAccessException {
        // The current user is read at call time, not when the manager is created.
        return listUploadEntries(context, KiiUser.getCurrentUser());
    }

    @Override
    public List<KiiUploader> listUploadEntries(Context context, KiiUser user) throws StateStoreAccessException {
        if(context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Only entries started by this user for this bucket are returned.
        Uri initiatorUri = RTransferCommonLogic.getUserUri(user);
        try {
            return KiiCloudRTransferInfoStore.getInstance().findUploadEntriesByBucketUriAndInitiatorUri(context, this.bucketUri, initiatorUri);
        } catch (StoreException e) {
            // Store failures surface as StateStoreAccessException without the original cause.
            throw new StateStoreAccessException("Failed to accees storage");
        }
    }

    public void listUploadEntries(Context context, KiiRTransferManagerCallback callback) {
        listUploadEntries(context, KiiUser.getCurrentUser(), callback);
    }

    private void postToMain(Runnable command) {
        mainHandler.post(command);
    }

    @Override
    public void listUploadEntries(final Context context, final KiiUser user, final KiiRTransferManagerCallback callback) {
        // Both arguments are checked on the calling thread, so misuse throws at once instead of
        // inside the background thread.
        if(context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if(callback == null) {
            throw new IllegalArgumentException("Can't get the result without callback.");
        }

        Thread despatcher = new Thread(new Runnable() {
            @Override
            public void run() {

                // Only StateStoreAccessException is caught, so a runtime exception ends the
                // background thread without any callback.
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                final AtomicReference<List<KiiUploader>> result = new AtomicReference<List<KiiUploader>>();

                try {
                    result.set(listUploadEntries(context, user));
                } catch (StateStoreAccessException e) {
                    error.set(e);
                }

                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // Normally exactly one of result and error is non-null.
                        callback.listUploadEntriesCompleted(KiiRTransferManagerImpl.this, result.get(), error.get());
                    }
                });
            }
        });
        despatcher.start();
    }

    public List<KiiDownloader> listDownloadEntries(Context context) throws StateStoreAccessException {
        return listDownloadEntries(context, KiiUser.getCurrentUser());
    }

    @Override
    public List<KiiDownloader> listDownloadEntries(Context context, KiiUser user) throws StateStoreAccessException {
        if(context == null) {
            throw new IllegalArgumentException("context is null");
        }

        // Same filtering as for uploads, applied to download records.
        Uri initiatorUri = RTransferCommonLogic.getUserUri(user);
        try {
            return KiiCloudRTransferInfoStore.getInstance().findDownloadEntriesByBucketUriAndInitiatorUri(context, this.bucketUri, initiatorUri);
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to accees storage");
        }
    }

    public void listDownloadEntries(Context context, KiiRTransferManagerCallback callback) {
        listDownloadEntries(context, KiiUser.getCurrentUser(), callback);
    }

    @Override
    public void listDownloadEntries(final Context context, final KiiUser user, final KiiRTransferManagerCallback callback) {
        if(context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if(callback == null) {
            throw new IllegalArgumentException("Can't get the result without callback.");
        }

        Thread despatcher = new Thread(new Runnable() {
            @Override
            public void run() {

                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                final AtomicReference<List<KiiDownloader>> result = new AtomicReference<List<KiiDownloader>>();

                try {
                    // Mirrors the upload listing: the blocking query runs here and its outcome is
                    // posted to the main thread.
                    result.set(listDownloadEntries(context, user));
                } catch (StateStoreAccessException e) {
                    error.set(e);
                }

                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.listDownloadEntriesCompleted(KiiRTransferManagerImpl.this, result.get(), error.get());
                    }
                });
            }
        });
        despatcher.start();
    }
}
