/*
 * Wraps a source file as a transfer holder identified only by a Uri built from the file's location
 * plus the current user's Uri as an extra path segment. Nothing else is stored: the holder always
 * reports that it exists, saving does nothing, and no FileHolder is returned.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.io.IOException;

class PhotoColleFileHolder implements FileHolderInternal {

    /**
     * Set once at construction and never null, because the Uri constructor rejects null.
     */
    private final Uri holderUri;
    String dataId = null;

    PhotoColleFileHolder(File source) {
        this(generateHolderUri(source));
    }

    PhotoColleFileHolder(Uri holderUri) {
        if (holderUri == null) {
            throw new IllegalArgumentException("holderUri is null.");
        }

        this.holderUri = holderUri;
    }

    @Override
    public Uri getHolderUri() throws InvalidHolderException {
        return this.holderUri;
    }

    @Override
    public boolean holderExists() throws InvalidHolderException {
        // Answers without checking any storage, so callers treat every such holder as present.
        return true;
    }

    @Override
    public void saveHolder() throws AppException, IOException {

    }

    @Override
    public FileHolder getFileHolder() {
        return null;
    }

    /**
     * Because the user's Uri is appended as a segment, the same file yields a different holder Uri
     * for each current user.
     */
    private static Uri generateHolderUri(File sourceFile) {
        assert sourceFile != null;

        // the file uri with the current user's uri appended as a path segment.
        Uri.Builder builder = Uri.fromFile(sourceFile).buildUpon();
        builder.appendPath(KiiUser.getCurrentUser().toUri().toString());

        return builder.build();
    }
}
