/*
 * Models an upload that was paused and can be resumed. transfer marks the uploader as ongoing and
 * hands a background task to the uploader's executor. The task checks that the upload can still be
 * resumed, uploads the remaining chunks and commits, while the calling thread blocks on the result
 * and maps it to the next state. The abort callbacks take failures reported by the shared upload
 * logic and either keep the entry suspended or remove it from the store and end it.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class UPSuspended implements UPState {
    
    /**
     * Upload is suspended. Resume it.
     */
    @Override
    public void transfer(final KiiUploaderImpl uploader)
            throws SuspendedException, TerminatedException,
            AlreadyStartedException {
        // The state switches to ongoing before the task is submitted, so a second transfer call
        // during the run reaches UPOnGoing.transfer and gets AlreadyStartedException.
        uploader.setState(new UPOnGoing());
        UploadFutureExecutor executor = uploader.getUploadFutureExecutor();
        
        // The task and the CancellationException handler share this one instance, so setCancelled
        // in the handler reaches the same object the task is running.
        final UploaderCommonLogic commonLogic = new UploaderCommonLogic();
        UploadFuture future = new UploadFuture(
                new Callable<Void>() {
                    
                    @Override
                    public Void call() throws Exception {
                        // Passing this state lets the shared logic report failures through this
                        // object's abort callbacks and not through the ongoing state.
                        boolean resumable = commonLogic.resumable(uploader,
                                UPSuspended.this);
                        if (!resumable) {
                            uploader.setState(new UPNoEntry());
                            throw new TerminatedException(
                                    "File body has been changed.");
                        }

                        commonLogic.chunkUpload(uploader, UPSuspended.this);
                        commonLogic.commitUpload(uploader, UPSuspended.this);
                        
                        return null;
                    }
                });
        
        try {
            executor.executeFuture(future);
            // Blocks the caller until the task ends. On success the upload is finished and the
            // uploader returns to no entry.
            future.get();
            uploader.setState(new UPNoEntry());
            
        } catch (UploadFutureExecutor.FutureRunningException e) {
            throw new AlreadyStartedException("Transfer has already started.");
        } catch (InterruptedException e) {
            throw new SuspendedException("Transfer has suspended.", e);
        } catch (ExecutionException e) {
            // Terminated and Suspended causes are rethrown unchanged, because the task or an abort
            // callback has already set the matching state. Any other cause is wrapped as an
            // unchecked error.
            Throwable cause = e.getCause();
            if (cause instanceof TerminatedException) {
                throw (TerminatedException) cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException) cause;
            }
            throw new RuntimeException("Unexpected error", cause);
        } catch (CancellationException e) {
            // Cancellation comes from the ongoing state's suspend or terminate.
            // cancelledByTermination tells the two apart: a termination ends in no entry, and
            // anything else leaves a fresh suspended state that a later transfer can resume.
            commonLogic.setCancelled();
            if (uploader.cancelledByTermination()) {
                uploader.setState(new UPNoEntry());
                throw new TerminatedException("transfer has terminated");
            }

            uploader.setState(new UPSuspended());
            throw new SuspendedException("transfer is suspended");
        } finally {
            // Runs on every exit path, including success and each rethrow.
            uploader.cancelDone();
        }
    }
    
    @Override
    public void suspend(KiiUploaderImpl uploader) {
        // The upload is already paused, so suspending again only signals completion and reports no
        // error.
        uploader.cancelDone();
        return;
    }
    
    @Override
    public void terminate(KiiUploaderImpl uploader) throws StateStoreAccessException {
        try {
            // The stored entry is removed before the state changes. If removal fails, setState is
            // skipped, the state stays suspended, and the caller gets StateStoreAccessException.
            RTransferInfoStore.getInstance().remove(uploader);
            uploader.setState(new UPNoEntry());
        } catch (RTransferInfoStore.StoreException e) {
            throw new StateStoreAccessException(
                    "Failed to delete entry in database");
        } finally {
            uploader.cancelDone();
        }
    }
    
    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException {
        // Reaching this callback while suspended is treated as a programming error, not as a
        // transfer outcome.
        throw new IllegalStateException("Unexpected state.");
    }
    
    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException, TerminatedException {
        // A recoverable cause keeps the upload resumable under a fresh suspended state.
        if (UploaderCommonLogic.isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
        
        try {
            // The TerminatedException thrown inside this try is not a StoreException, so it
            // propagates. Only a failed store removal falls through to the suspended branch and
            // keeps the entry resumable.
            RTransferInfoStore.getInstance().remove(uploader);
            uploader.setState(new UPNoEntry());
            throw new TerminatedException(cause);
        } catch (RTransferInfoStore.StoreException ioe) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
    }
    
    @Override
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException    {
        // Same decision as abortChunkUploading, applied to a failure during commit.
        if (UploaderCommonLogic.isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
        
        try {
            RTransferInfoStore.getInstance().remove(uploader);
            uploader.setState(new UPNoEntry());
            throw new TerminatedException(cause);
        } catch (RTransferInfoStore.StoreException ioe) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
    }
    
    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException {
        // Same decision again, applied to a failure while checking whether the upload can be
        // resumed.
        if (UploaderCommonLogic.isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
        
        try {
            RTransferInfoStore.getInstance().remove(uploader);
            uploader.setState(new UPNoEntry());
            throw new TerminatedException(cause);
        } catch (RTransferInfoStore.StoreException ioe) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
    }
    

}
