/*
 * Handles operations on a downloader whose run is active: a second transfer is refused, while
 * suspend and terminate cancel the running future and switch the state, and terminate also drops
 * the stored entry.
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
		// The blocked transfer thread then gets a CancellationException and sets the final state
		// itself; its finally block calls cancelDone on success.
		DownloadFutureExecutor executor = downloader.getDownloadFutureExecutor();
		try {
			executor.cancelFuture();
			downloader.setState(new DNSuspended());
		} catch (DownloadFutureExecutor.AlreadyDoneException e) {
			downloader.cancelDone();
			throw new NoEntryException("Already done");
		}
	}

	@Override
	public void terminate(KiiDownloaderImpl downloader)
			throws NoEntryException, StateStoreAccessException {
		DownloadFutureExecutor executor = downloader.getDownloadFutureExecutor();
		try {
			executor.cancelFuture();
			RTransferInfoStore.getInstance().remove(downloader);
			downloader.setState(new DNNoEntry());
		} catch (RTransferInfoStore.StoreException e) {
			// The entry could not be removed and still exists, so the download stays resumable.
			downloader.setState(new DNSuspended());
			throw new StateStoreAccessException("Failed to change status on database");
		} catch (DownloadFutureExecutor.AlreadyDoneException e) {
			downloader.cancelDone();
			throw new NoEntryException("Already done");
		}

	}

	@Override
	public void abortChunkDownloading(KiiDownloaderImpl downloader,
			Throwable cause) throws SuspendedException, TerminatedException {
		// Runs pass the state that launched them, DNNoEntry or DNSuspended, to the abort calls, so
		// this state is not expected to receive them.
		throw new IllegalStateException("Unexpected state.");

	}

	@Override
	public void abortResumableCheck(KiiDownloaderImpl downloader,
			Throwable cause) throws TerminatedException, SuspendedException {
		throw new IllegalStateException("Unexpected state.");

	}
}
