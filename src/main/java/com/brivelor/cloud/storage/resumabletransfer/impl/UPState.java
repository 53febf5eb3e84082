/*
 * Defines the per-state operations of an uploader. Each implementation handles the user's
 * transfer, suspend and terminate calls and the abort callbacks fired by the upload logic. Every
 * operation either installs the next state on the uploader with setState or throws, and the
 * exception type tells the caller how the transfer ended.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

public interface UPState {
    
    /**
     * Blocks until the upload finishes or is suspended, terminated or rejected as already running.
     */
    public void transfer(KiiUploaderImpl uploader)
            throws AlreadyStartedException, TerminatedException,
            SuspendedException;
    
    /**
     * Rejected with NoEntryException when no upload is running or stored.
     */
    public void suspend(KiiUploaderImpl uploader) throws NoEntryException;
    
    /**
     * Removes the stored entry. A store failure is reported as StateStoreAccessException.
     */
    public void terminate(KiiUploaderImpl uploader)
            throws NoEntryException, StateStoreAccessException;
    
    /**
     * Abort getting the upload ID.
     */
    public void abortGettingUploadId(KiiUploaderImpl uploader,
            Throwable cause) throws TerminatedException;
    
    /**
     * Abort chunk uploading, suspending or terminating the upload.
     */
    public void abortChunkUploading(KiiUploaderImpl uploader,
            Throwable cause) throws SuspendedException, TerminatedException;
    
    /**
     * Abort committing, suspending or terminating the upload.
     */
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException;

    /**
     * Abort checking resumability, suspending or terminating the upload.
     */
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException;

}
