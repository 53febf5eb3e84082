/*
 * Models an upload with no stored entry, the state that starts a new upload and the one a finished
 * or terminated upload returns to. transfer marks the uploader as ongoing and runs a background
 * task on the uploader's executor. The task saves the holder first if it does not exist yet, then
 * starts the upload, uploads the chunks and commits. The caller blocks on the task and maps its
 * outcome, or its cancellation, to the next state. Failures during the upload reach this object's
 * abort callbacks, and the semaphore is released on every exit from transfer.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.net.Uri;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class UPNoEntry implements UPState {
    
    public static final String TAG = "NoEntry";
    
    @Override
    public void transfer(final KiiUploaderImpl uploader)
            throws TerminatedException, SuspendedException,
            AlreadyStartedException {
        // The same logic instance is used by the task and by the cancellation handlers, so
        // setCancelled reaches the running upload.
        final UploaderLogic logic = uploader.getLogic();
        // The state switches to ongoing before the task is submitted, so a concurrent transfer is
        // rejected and suspend or terminate go through UPOnGoing.
        uploader.setState(new UPOnGoing());
        UploadFuture future = new UploadFuture(
                new Callable<Void>() {
                    
                    @Override
                    public Void call() throws Exception {
                        
                        UploadHolder holder = uploader.getFileHolderSource();
                        // A holder with no URI has not been saved yet, so it is saved first to
                        // obtain the URI the upload targets. Failure returns to NoEntry as a
                        // termination.
                        if (!holder.holderExists()) {
                            try {
                                holder.saveHolder();
                                Uri realUri = holder.getHolderUri();
                                // The semaphore and the factory are told the real URI before
                                // setHolderUri, while the uploader still carries its previous URI.
                                UploaderSemaphore.onRealUriGenerated(uploader, realUri);
                                KiiUploaderFactory.
                                          onRealUriGenerated(
                                                  uploader,
                                                  realUri);
                                uploader.setHolderUri(realUri);
                            } catch (AppException e) {
                                uploader.setState(new UPNoEntry());
                                throw new TerminatedException(
                                        "Failed to create file holder.",
                                        e);
                            } catch (IOException e) {
                                uploader.setState(new UPNoEntry());
                                throw new TerminatedException(
                                        "Failed to create file holder.",
                                        e);
                            }
                        }

                        // The three steps run in this order, and each receives this object, so a
                        // failure in any of them is routed to this state's abort callbacks.
                        logic.startUpload(uploader, UPNoEntry.this);
                        logic.chunkUpload(uploader, UPNoEntry.this);
                        logic.commitUpload(uploader, UPNoEntry.this);
                        
                        return null;
                    }
                });
        
        try {
            uploader.getFutureExecutor().executeFuture(future);
            future.get();

            // Success leaves no entry, so the same uploader can start a new upload.
            uploader.setState(new UPNoEntry());
        } catch (InterruptedException e) {
            // The task stops as on suspend, so a later transfer resumes it.
            future.cancel(true);
            // Marks the shared logic as cancelled after cancelling the future, so the background
            // task can see that it should stop.
            logic.setCancelled();
            uploader.setState(new UPSuspended());
            throw new SuspendedException("Transfer suspended", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Only TerminatedException and SuspendedException are expected from the task; anything
            // else is wrapped as an unexpected runtime error, and a later transfer may retry.
            if (cause instanceof TerminatedException) {
                throw (TerminatedException) cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException) cause;
            }
            // The state is set to suspended before the unexpected cause is rethrown.
            uploader.setState(new UPSuspended());
            throw new RuntimeException("Unexpected error", cause);
        } catch (CancellationException ce) {
            // Cancellation comes from UPOnGoing.suspend or terminate. isTerminating decides
            // whether the stored entry is removed.
            logic.setCancelled();
            if (uploader.isTerminating()) {
                try {
                    uploader.getTransferStore().remove(uploader);
                    uploader.setState(new UPNoEntry());
                    // This TerminatedException is not a StoreException, so it leaves the try. Only
                    // a failed removal keeps the upload suspended.
                    throw new TerminatedException("transfer has terminated");
                } catch (StoreException e1) {
                    uploader.setState(new UPSuspended());
                    throw new SuspendedException("transfer is suspended");
                }
            }

            uploader.setState(new UPSuspended());
            throw new SuspendedException("transfer is suspended");
        } finally {
            // Runs on every exit, including success and each exception path.
            uploader.releaseSemaphore();
        }
    }
    
    @Override
    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        // There is nothing to suspend or terminate without an entry. The semaphore is still
        // released before the exception is thrown.
        uploader.releaseSemaphore();
        throw new NoEntryException("No entry.");
    }
    
    @Override
    public void terminate(KiiUploaderImpl uploader) throws NoEntryException {
        uploader.releaseSemaphore();
        throw new NoEntryException("No entry.");
    }
    
    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader,
            Throwable cause) throws TerminatedException {
        // Without an upload id there is nothing to resume, so any failure here ends the transfer.
        uploader.setState(new UPNoEntry());
        throw new TerminatedException(cause);
    }
    
    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader,
            Throwable cause) throws SuspendedException, TerminatedException {
        // A recoverable cause keeps the upload resumable under the suspended state.
        if (uploader.getLogic().isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
        
        try {
            // A successful removal ends the upload. If removal fails, the entry is kept and the
            // upload stays suspended.
            uploader.getTransferStore().remove(uploader);
            uploader.setState(new UPNoEntry());
            throw new TerminatedException(cause);
        } catch (StoreException ioe) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
    }
    
    @Override
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException {
        // Same decision as abortChunkUploading, applied to a failure during commit.
        if (uploader.getLogic().isRecoverble(cause)) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
        
        try {
            uploader.getTransferStore().remove(uploader);
            uploader.setState(new UPNoEntry());
            throw new TerminatedException(cause);
        } catch (StoreException ioe) {
            uploader.setState(new UPSuspended());
            throw new SuspendedException(cause);
        }
    }
    
    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException {
        // A new upload never runs a resumability check, so this callback is treated as a
        // programming error here.
        throw new IllegalStateException("Unexpected state.");
    }



}
