/*
 * Models an upload whose task is running. A second transfer is rejected, and suspend or terminate
 * cancel the running task through the uploader's executor. When the task has already finished,
 * both report no entry instead. The abort callbacks treat any call as a programming error, because
 * the transfer tasks pass their starting state to the upload logic, not this one.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

public class UPOnGoing implements UPState {
    
    @Override
    public void transfer(KiiUploaderImpl uploader)
            throws AlreadyStartedException {
        // Only one transfer may run per uploader at a time.
        throw new AlreadyStartedException("Transfer has already started.");
    }
    
    @Override
    public void suspend(KiiUploaderImpl uploader) throws NoEntryException {
        UploadFutureExecutor executor = uploader.getFutureExecutor();
        try {
            // Cancelling makes the blocked transfer call see CancellationException and pick its
            // own final state.
            executor.cancelFuture();
            uploader.setState(new UPSuspended());
        } catch (UploadFutureExecutor.AlreadyDoneException e) {
            // The task finished before it could be cancelled, so no upload is running. The
            // semaphore is released and the caller is told there is no entry.
            uploader.releaseSemaphore();
            throw new NoEntryException("Already done");
        }
    }
    
    @Override
    public void terminate(KiiUploaderImpl uploader)
            throws NoEntryException, StateStoreAccessException {
        UploadFutureExecutor executor = uploader.getFutureExecutor();
        try {
            // The store entry is removed only after cancelFuture succeeds. If the task has already
            // finished, removal is skipped and NoEntryException is thrown.
            executor.cancelFuture();
            uploader.getTransferStore().remove(uploader);
            uploader.setState(new UPNoEntry());
        } catch (StoreException e) {
            // The stored entry could not be removed, so keep it resumable.
            uploader.setState(new UPSuspended());
            throw new StateStoreAccessException(
                    "Failed to change status on database");
        } catch (UploadFutureExecutor.AlreadyDoneException e) {
            uploader.releaseSemaphore();
            throw new NoEntryException("Already done");
        }
    }
    
    @Override
    public void abortGettingUploadId(KiiUploaderImpl uploader, Throwable cause)
            throws TerminatedException {
        // Failures go to the NoEntry or Suspended object that started the task, so any call
        // reaching this state is treated as a programming error.
        throw new IllegalStateException("Unexpected state.");
    }
    
    @Override
    public void abortChunkUploading(KiiUploaderImpl uploader, Throwable cause)
            throws SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }
    
    @Override
    public void abortCommit(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException    {
        throw new IllegalStateException("Unexpected state.");
    }

    @Override
    public void abortResumableCheck(KiiUploaderImpl uploader, Throwable cause) throws TerminatedException, SuspendedException {
        throw new IllegalStateException("Unexpected state.");
    }


}
