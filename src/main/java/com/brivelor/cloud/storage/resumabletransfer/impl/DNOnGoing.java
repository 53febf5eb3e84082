/*
 * Handles a downloader whose task is running: a second transfer is refused, while suspend and
 * terminate cancel the task through the executor. AlreadyDoneException means the task finished
 * first, so NoEntryException is thrown.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

public class DNOnGoing implements DNState {

	@Override
	public void transfer(KiiDownloaderImpl downloader)
			throws AlreadyStartedException, TerminatedException,
			SuspendedException {
		throw new AlreadyStartedException("Transfer has already started.");
	}

	@Override
	public void suspend(KiiDownloaderImpl downloader) throws NoEntryException {
		DownloadFutureExecutor executor = downloader.getFutureExecutor();
		try {
			// cancelFuture waits up to 2000 ms for the worker; the lock is not released on this
			// path, since the blocked transfer call releases it in its finally.
			executor.cancelFuture();
			downloader.setState(new DNSuspended());
		} catch (DownloadFutureExecutor.AlreadyDoneException e) {
			downloader.releaseTransferLock();
		throw new NoEntryException("Already done");
		}
    }

	@Override
	public void terminate(KiiDownloaderImpl downloader) throws NoEntryException,
			StateStoreAccessException {
		DownloadFutureExecutor executor = downloader.getFutureExecutor();
		try {
			// The task is cancelled first, so the entry is removed only after the worker has had
			// time to stop; a store failure leaves the downloader suspended.
			executor.cancelFuture();
			downloader.getStore().remove(downloader);
			downloader.setState(new DNNoEntry());
		} catch (StoreException e) {
			downloader.setState(new DNSuspended());
			throw new StateStoreAccessException("Failed to change status on database");
		} catch (DownloadFutureExecutor.AlreadyDoneException e) {
		downloader.releaseTransferLock();
        throw new NoEntryException("Already done");
		}
	}

	@Override
	public void abortChunkDownloading(KiiDownloaderImpl downloader,
			Throwable cause) throws SuspendedException, TerminatedException {
		// The running task passes DNNoEntry or DNSuspended as its state, never this class, so
		// these handlers are not reached from it.
		throw new IllegalStateException("Unexpected state.");
	}

	@Override
	public void abortResumableCheck(KiiDownloaderImpl downloader,
			Throwable cause) throws TerminatedException, SuspendedException {
		throw new IllegalStateException("Unexpected state.");
	}
}
