/*
 * Declares internal operations on a file holder: checking that it exists, getting its Uri, saving
 * it, and reaching the wrapped FileHolder.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.IOException;

/**
 * Interface for internal method for FileHolder.
 *
 */
interface FileHolderInternal {
    public boolean holderExists() throws InvalidHolderException;
    public Uri getHolderUri() throws InvalidHolderException;
    public void saveHolder() throws AppException, IOException;
    /**
     * The only member here that declares no checked exception.
     */
    public FileHolder getFileHolder();
}
