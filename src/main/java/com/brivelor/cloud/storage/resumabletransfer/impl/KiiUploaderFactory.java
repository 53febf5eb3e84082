/*
 * Builds uploaders and caches them, so that the same holder URI and source file path return the
 * same KiiUploaderImpl instance. The three public entry points choose the holder, logic factory,
 * info store and hash generator; createUploader derives the key and creates an uploader only on a
 * cache miss. A holder with no URI yet gets a random kiidummy URI, and onRealUriGenerated later
 * moves the cached uploader under a key built from the real URI.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.util.UUID;
import java.util.WeakHashMap;

public class KiiUploaderFactory {

    /**
     * String keys in a WeakHashMap: an entry can disappear once nothing else holds its key string
     * strongly.
     */
    static WeakHashMap<String, KiiUploaderImpl> uploaderCache = new WeakHashMap<String, KiiUploaderImpl>();

    /**
     * Wraps the given holder and uses the shared store singleton; the result may be a cached
     * uploader.
     */
    public static KiiUploaderImpl newUploader(Context context, FileHolder fileHolder, File file) {
        return createUploader(context,
                new KiiCloudFileHolder(fileHolder),
                file,
                new KiiCloudUploaderLogicFactory(),
                KiiCloudRTransferInfoStore.getInstance(),
                new LWHashGenerator());
    }

    /**
     * The holder is built from the file itself.
     */
    public static KiiUploaderImpl newPhotoColleUploader(Context context, File file) {
        return createUploader(context,
                new UploadHolderImpl(file),
                file,
                new PhotoColleUploaderLogicFactory(),
                PhotoColleRTransferInfoStore.getInstance(),
                new LWHashGenerator());
    }

    public static KiiUploaderImpl newPhotoColleUploader(Context context, UploadHolderImpl holder, File file) {
        return createUploader(context,
                holder,
                file,
                new PhotoColleUploaderLogicFactory(),
                PhotoColleRTransferInfoStore.getInstance(),
                new LWHashGenerator());
    }

    /**
     * Synchronized together with onRealUriGenerated, so lookup, insert and re-keying cannot
     * interleave.
     */
    private static synchronized KiiUploaderImpl createUploader(Context context,
                                          UploadHolder holder,
                                          File file,
                                          UploaderLogicFactory<? extends UploaderLogic> logicFactory,
                                          RTransferUploadInfoStore transferInfoStore,
                                          HashGenerator hashGenerator) {
        Uri uri = null;
        try {
            uri = holder.getHolderUri();
        } catch (InvalidHolderException e) {
        }

        if (uri == null) {
            uri = createDummyUri();
        }

        // The key is the URI string followed directly by the path, with no separator; URI "u1" and
        // path "/data/a.bin" give "u1/data/a.bin".
        String cacheKey = makeCacheKey(uri, file.getAbsolutePath());
        KiiUploaderImpl uploader;
        // On a hit, the uploader is returned as it was first built; the context, holder and
        // factories passed now are ignored.
        if (uploaderCache.containsKey(cacheKey)) {
            uploader = uploaderCache.get(cacheKey);
        } else {
            uploader = new KiiUploaderImpl(context, holder, file, logicFactory, transferInfoStore, hashGenerator);

            uploader.setHolderUri(uri);

            // The cache key is also recorded as the uploader's upload URL.
            uploader.setUploadUrl(cacheKey);
            uploaderCache.put(cacheKey, uploader);
        }

        return uploader;
    }
    
    private static Uri createDummyUri() {
        // A fresh UUID each time, so two calls for the same file without a holder URI get separate
        // uploaders.
        return Uri.parse("kiidummy://uploader/" + UUID.randomUUID().toString());
    }

    private static String cacheKeyFor(KiiUploaderImpl uploader) {
        return makeCacheKey(uploader.getHolderUri(), uploader.getSourceFile().getAbsolutePath());
    }

    private static String makeCacheKey(Uri uri, String filePath) {
        String uriString = uri.toString();
        return uriString + filePath;
    }
    
    public static synchronized void onRealUriGenerated(KiiUploaderImpl uploader, Uri uri) {
        // The old key is recomputed from the holder URI the uploader still carries. Only the
        // upload URL is changed here, not the holder URI.
        String tempKey = cacheKeyFor(uploader);
        uploaderCache.remove(tempKey);

        String newKey = makeCacheKey(uri, uploader.getSourceFile().getAbsolutePath());

        uploader.setUploadUrl(newKey);
        uploaderCache.put(newKey, uploader);
    }
    
    public static void discardMap() {
        // Swaps in an empty map; uploaders already handed out keep working, but later calls create
        // new instances.
        uploaderCache = new WeakHashMap<String, KiiUploaderImpl>();
    }
}
