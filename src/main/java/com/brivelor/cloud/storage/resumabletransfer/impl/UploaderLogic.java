package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

/**
 * The steps of an upload against one service. A failing step hands its cause to the state's
 * abort method, which decides between suspended and terminated.
 */
public interface UploaderLogic {

    /**
     * Makes the running steps stop at the next check.
     */
    void setCancelled();

    /**
     * Starts a fresh upload. Only termination is declared, so no suspend can come from this step.
     */
    void startUpload(KiiUploaderImpl uploader, UPState state) throws TerminatedException;

    /**
     * Sends the body in chunks and may suspend or terminate partway through.
     */
    void chunkUpload(KiiUploaderImpl uploader, UPState state)
            throws SuspendedException, TerminatedException;

    /**
     * @return true if the stored upload can go on from where it stopped
     */
    boolean resumable(KiiUploaderImpl uploader, UPState state)
            throws TerminatedException, SuspendedException;

    /**
     * Completes the upload on the service. UPSuspended calls it right after chunkUpload returns.
     */
    void commitUpload(KiiUploaderImpl uploader, UPState state)
            throws SuspendedException, TerminatedException;

    /**
     * @return true if a later try may succeed, so the upload is suspended rather than terminated
     */
    boolean isRecoverble(Throwable throwable);
}
