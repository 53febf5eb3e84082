package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.File;
import java.io.IOException;

class UploadHolderImpl implements UploadHolder {
    private final Uri holderUri;

    String sourcePath = null;
    
    /**
     * @param sourceFile File source to upload.
     *                   Holder URI is generated from the File URI given at constructor.
     */
    UploadHolderImpl(File sourceFile) {
        // The holder URI is derived from the file, so the same file and user always map to the
        // same key.
        this(buildHolderUri(sourceFile));
    }

    /**
     * A null URI is rejected here, so getHolderUri never returns null.
     */
    UploadHolderImpl(Uri holderUri) {
        if (holderUri == null) {
            throw new IllegalArgumentException("holderUri is null.");
        }
        this.holderUri = holderUri;
    }

    @Override
    public Uri getHolderUri() throws InvalidHolderException {
        return holderUri;
    }

    @Override
    public boolean holderExists() throws InvalidHolderException {
        // This holder is treated as always existing, and saving it does nothing.
        return true;
    }

    @Override
    public void saveHolder() throws AppException, IOException {
    }

    @Override
    public FileHolder getFileHolder() {
        // This holder has no FileHolder and always returns null.
        return null;
    }

    private static Uri buildHolderUri(File sourceFile) {
        assert (sourceFile != null);
        Uri.Builder builder = Uri.fromFile(sourceFile).buildUpon();
        // The current user's URI (or the anonymous one) is appended, so different users uploading
        // the same file get different holder URIs.
        builder.appendPath(RTransferCommonLogic.getUserUri(KiiUser.getCurrentUser()).toString());
        return builder.build();
    }
}
