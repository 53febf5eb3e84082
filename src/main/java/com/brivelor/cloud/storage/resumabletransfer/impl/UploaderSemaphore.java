/*
 * Keeps one single-permit Semaphore per upload URI. getSemaphore looks up the holder URI first,
 * then the file holder's source URI, and creates a semaphore only if neither is registered.
 * onRealUriGenerated moves an entry to a new key.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.util.WeakHashMap;
import java.util.concurrent.Semaphore;

public class UploaderSemaphore {
    /**
     * The keys are weak, so an entry can vanish once no other code references its Uri. A later
     * lookup then creates a fresh semaphore.
     */
    private static WeakHashMap<Uri, Semaphore> semaphores = new WeakHashMap<Uri, Semaphore>();

    /**
     * This is synchronized on the class, so two uploaders with the same URI cannot both miss and
     * create separate semaphores.
     */
    public static synchronized Semaphore getSemaphore(KiiUploaderImpl uploader)
            throws InvalidHolderException {
        Uri uri = uploader.getHolderUri();
        if (semaphores.containsKey(uri)) {
            return semaphores.get(uri);
        } else {
            // Falls back to the source holder's URI, so an uploader can share a semaphore
            // registered under that URI.
            Uri sourceUri = uploader.getFileHolderSource().getHolderUri();
            if (semaphores.containsKey(sourceUri)) {
                return semaphores.get(sourceUri);
            } else {
                Semaphore semaphore = new Semaphore(1);
                semaphores.put(uri, semaphore);
                return semaphore;
            }
        }
    }

    /*
    * Moves the semaphore registered under the uploader's URI to the real URI.
    */
    public static synchronized void onRealUriGenerated(KiiUploaderImpl uploader,
                                         Uri realUri) {
        Uri uri = uploader.getHolderUri();
        // If nothing is registered under the holder URI, nothing moves and realUri stays unmapped.
        if (semaphores.containsKey(uri)) {
            Semaphore semaphore = semaphores.get(uri);
            semaphores.remove(uri);
            semaphores.put(realUri, semaphore);
        }
    }
}
