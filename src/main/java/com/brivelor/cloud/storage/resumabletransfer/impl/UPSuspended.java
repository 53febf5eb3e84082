/*
 * Handles a paused resumable upload. A new transfer call runs the resume check, the chunk upload
 * and the commit as one task on the uploader's executor, and it waits for that task to finish.
 * Success or termination leads to UPNoEntry. Interruption, cancellation without termination, or a
 * recoverable failure leads back to UPSuspended. Every exit from transfer, suspend and terminate
 * releases the uploader's semaphore.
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
    @Override
    public void transfer(final KiiUploaderImpl uploader) throws SuspendedException,
            TerminatedException, AlreadyStartedException {
        // The state becomes on-going before the task is queued, so the uploader reports a running
        // transfer for the whole task.
        uploader.setState(new UPOnGoing());

        final UploadFutureExecutor executor = uploader.getFutureExecutor();
        final UploaderLogic logic = uploader.getLogic();

        final UploadFuture future = new UploadFuture(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A false check means the file no longer matches the stored transfer. The state is
                // cleared, and the TerminatedException reaches the caller as the cause of an
                // ExecutionException.
                if (!logic.resumable(uploader, UPSuspended.this)) {
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("File body has been changed.");
                }

                logic.chunkUpload(uploader, UPSuspended.this);
                logic.commitUpload(uploader, UPSuspended.this);
                return null;
            }
        });

        try {
            executor.executeFuture(future);
            // get blocks the calling thread, so transfer returns only after the commit or a
            // failure.
            future.get();
            uploader.setState(new UPNoEntry());
        } catch (InterruptedException e) {
            // The task stops as on suspend, so a later transfer resumes it.
            future.cancel(true);
            logic.setCancelled();
            uploader.setState(new UPSuspended());
            throw new SuspendedException("Transfer has suspended.", e);
        } catch (ExecutionException e) {
            // The task's own TerminatedException or SuspendedException is unwrapped and rethrown,
            // and the state it or an abort method set is left as is.
            Throwable cause = e.getCause();
            if (cause instanceof TerminatedException) {
                throw (TerminatedException)cause;
            } else if (cause instanceof SuspendedException) {
                throw (SuspendedException)cause;
            } else {
                // Any other failure leaves the transfer resumable and is rethrown unchecked.
                uploader.setState(new UPSuspended());
                throw new RuntimeException("Unexpected error", cause);
            }
        } catch (CancellationException e) {
            // Cancellation comes from cancelling the future, for example through
            // UploadFutureExecutor.cancelFuture. isTerminating then picks between termination and
            // suspension.
            logic.setCancelled();

            if (uploader.isTerminating()) {
                try {
                    uploader.getTransferStore().remove(uploader);
                    uploader.setState(new UPNoEntry());
                    throw new TerminatedException("transfer has terminated");
                }  catch (StoreException e1) {
                    uploader.setState(new UPSuspended());
                    throw new SuspendedException("transfer is suspended");
                }
            } else {
                uploader.setState(new UPSuspended());
                throw new SuspendedException("transfer is suspended");
            }
        } finally {
            // This runs on every exit, including each throw above.
            uploader.releaseSemaphore();
        }
    }

    @Override
	public void suspend(KiiUploaderImpl uploader) {
		uploader.releaseSemaphore();
	}

    @Override
    public void terminate(KiiUploaderImpl uploader) throws StateStoreAccessException {
        try {
            uploader.getTransferStore().remove(uploader);
            uploader.setState(new UPNoEntry());
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to delete entry in database");
        } finally {
            uploader.releaseSemaphore();
        }
    }

    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable e) throws
            TerminatedException {
        throw new IllegalStateException("Unexpected state.");
    }

    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable e) throws
            SuspendedException, TerminatedException {
        if (uploader.getLogic().isRecoverble(e)) { // move to suspended state.
            uploader.setState(new UPSuspended());
            throw new SuspendedException(e);
        } else {  // Terminate uploading.
            try {
                uploader.getTransferStore().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(e);
            } catch (StoreException e1) { // Failed to manage state.
                uploader.setState(new UPSuspended());
                throw new SuspendedException(e);
            }
        }
    }

    @Override
    public void abortCommit(KiiUploaderImpl uploader, Throwable e) throws TerminatedException,
            SuspendedException {
        if (uploader.getLogic().isRecoverble(e)) { // move to suspended state.
            uploader.setState(new UPSuspended());
            throw new SuspendedException(e);
        } else {  // Terminate uploading.
            try {
                uploader.getTransferStore().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(e);
            } catch (StoreException e1) { // Failed to manage state.
                uploader.setState(new UPSuspended());
                throw new SuspendedException(e);
            }
        }
    }

    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable e) throws
            TerminatedException, SuspendedException {
        if (uploader.getLogic().isRecoverble(e)) { // move to suspended state.
            uploader.setState(new UPSuspended());
            throw new SuspendedException(e);
        } else {  // Terminate uploading.
            try {
                uploader.getTransferStore().remove(uploader);
                uploader.setState(new UPNoEntry());
                throw new TerminatedException(e);
            } catch (StoreException e1) { // Failed to manage state.
                uploader.setState(new UPSuspended());
                throw new SuspendedException(e);
            }
        }
    }
}
