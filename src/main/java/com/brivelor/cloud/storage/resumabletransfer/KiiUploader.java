package com.brivelor.cloud.storage.resumabletransfer;

import com.brivelor.cloud.storage.FileHolder;

import java.io.File;

/**
 * Uploads a file to the body of a KiiObject or KiiFile in chunks, so that it can be suspended and
 * resumed, also after the app restarts.
 */
public abstract class KiiUploader implements KiiRTransfer {

    /**
     * @return the object or file whose body this uploads
     */
    public abstract FileHolder getFileHolder();

    /**
     * @return the file that this uploads
     */
    public abstract File getSourceFile();
}
