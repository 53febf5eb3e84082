/*
 * Builds downloaders and returns the same KiiDownloaderImpl for the same file URI and destination
 * path while that object is still reachable, so repeated requests for one transfer share one
 * object.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class KiiDownloaderFactory {

    /**
     * Weak keys let an entry be dropped once no caller holds its key string; the downloader holds
     * it, so the map refers to the downloader weakly too. Access goes through the synchronized
     * factory methods.
     */
    static WeakHashMap<String, WeakReference<KiiDownloaderImpl>> downloaderCache = new WeakHashMap<String, WeakReference<KiiDownloaderImpl>>();

    /**
     * Fails with InvalidHolderException when the holder's URI is null or reading it throws
     * IllegalStateException. A new downloader takes its saved length and last-modified time from
     * the destination file as it is on disk now.
     */
    public synchronized static KiiDownloaderImpl newDownloader(Context ctx, FileHolder orgHolder, File destFile)
            throws InvalidHolderException {
        KiiCloudFileHolder holder = new KiiCloudFileHolder(orgHolder);
        Uri fileUri = null;
        try {
            fileUri = holder.getHolderUri();
        } catch (IllegalStateException e) {
            throw new InvalidHolderException("The holder has not created or deleted.");
        }

        if (fileUri == null) {
            throw new InvalidHolderException("The holder has not created or deleted.");
        }

        // The key is the URI followed directly by the absolute path, with no separator; for
        // example "u" and "/sdcard/f" give "u/sdcard/f".
        String mapKey = buildMapKey(fileUri, destFile.getAbsolutePath());
        WeakReference<KiiDownloaderImpl> cached = downloaderCache.get(mapKey);
        if (cached != null && cached.get() != null) {
            return cached.get();
        } else {
            KiiDownloaderImpl downloader = new KiiDownloaderImpl(ctx, holder, destFile, KiiCloudRTransferInfoStore.getInstance());
            downloader.setFileUri(fileUri);
            // The downloader keeps the key string, which keeps the weak map entry alive for as
            // long as the downloader is reachable.
            downloader.setHash(mapKey);
            downloader.setSavedLength(destFile.length());
            downloader.setLastModified(destFile.lastModified());
            downloaderCache.put(mapKey, new WeakReference<KiiDownloaderImpl>(downloader));
            return downloader;
        }
    }

    private static String buildMapKey(Uri fileUri, String destFile) {
        return fileUri.toString() + destFile;
    }

    /**
     * Replaces the map rather than clearing it; downloaders already handed out stay usable but are
     * no longer returned by newDownloader.
     */
    public synchronized static void discardMap() {
        downloaderCache = new WeakHashMap<String, WeakReference<KiiDownloaderImpl>>();
    }
}
