/*
 * Describes the source of an upload: its URI, whether it exists, saving it, and the FileHolder
 * behind it.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;

import java.io.IOException;

interface UploadHolder {
    public Uri getHolderUri() throws InvalidHolderException;

    public boolean holderExists() throws InvalidHolderException;

    public void saveHolder() throws AppException, IOException;

    public FileHolder getFileHolder() ;
}
