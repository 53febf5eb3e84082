/*
 * Handles a downloader with no saved entry: transfer starts a new download, while suspend and
 * terminate refuse with NoEntryException. The download runs as one task on the downloader's
 * executor while the caller blocks on it. The task passes this object as its state, so failures
 * inside it come back through abortChunkDownloading, which picks the next state and exception.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class DNNoEntry implements DNState {

	@Override
	public void transfer(final KiiDownloaderImpl downloader)
			throws AlreadyStartedException, TerminatedException,
			SuspendedException {
		// Shared by the task and the calling thread: setCancelled makes the chunk loop return
		// quietly instead of calling the abort handlers.
		final DownloaderCommonLogic commonLogic = new DownloaderCommonLogic();

		// Set before the task starts, so a suspend or terminate in the meantime goes through
		// DNOnGoing, which cancels the future.
		downloader.setState(new DNOnGoing());

		final DownloadFuture future = new DownloadFuture(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// A zero or negative body length is raised as NotFoundException and handed to
				// abortChunkDownloading.
				commonLogic.getBodyLengthInBytes(downloader, DNNoEntry.this);
				commonLogic.chunkDownload(downloader, DNNoEntry.this);
				return null;
			}
		});
		
		try {
			downloader.getFutureExecutor().executeFuture(future);
			// A normal return means the chunk loop finished and removed the stored entry, so the
			// state goes back to no entry.
			future.get();
			downloader.setState(new DNNoEntry());
		} catch (InterruptedException e) {
			// The task stops as on suspend, so a later transfer resumes it.
			future.cancel(true);
			commonLogic.setCancelled();
			downloader.setState(new DNSuspended());
			throw new SuspendedException("Transfer suspended", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof TerminatedException) {
				throw (TerminatedException) cause;
			} else if (cause instanceof SuspendedException) {
				throw (SuspendedException) cause;
			} else {
				throw new RuntimeException("Unexpected error", cause);
			}
		} catch (CancellationException e) {
			// The cancellation comes from cancelFuture during suspend or terminate; when
			// terminating, a store failure leaves the downloader suspended instead.
			commonLogic.setCancelled();
			if (downloader.isTerminating()) {
				try {
					downloader.getStore().remove(downloader);
					downloader.setState(new DNNoEntry());
					throw new TerminatedException("transfer has terminated");
				} catch (StoreException e1) {
					downloader.setState(new DNSuspended());
					throw new SuspendedException("transfer is suspended");
				}
			} else {
				downloader.setState(new DNSuspended());
				throw new SuspendedException("transfer is suspended");
			}
		} finally {
			downloader.releaseTransferLock();
		}
	}

	@Override
	public void suspend(KiiDownloaderImpl downloader) throws NoEntryException {
		downloader.releaseTransferLock();
		throw new NoEntryException("No entry.");
	}

	@Override
	public void terminate(KiiDownloaderImpl downloader) throws NoEntryException,
			StateStoreAccessException {
		downloader.releaseTransferLock();
		throw new NoEntryException("No entry.");
	}

	@Override
	public void abortChunkDownloading(KiiDownloaderImpl downloader,
			Throwable cause) throws SuspendedException, TerminatedException {
		// Example: an IOException is recoverable, so the entry stays for a later resume; an
		// UndefinedException with status 416 is not, so the entry is deleted and
		// TerminatedException follows.
		if (DownloaderCommonLogic.isRecoverble(cause)) {
			downloader.setState(new DNSuspended());
			throw new SuspendedException(cause);
		} else {
			try {
				downloader.getStore().remove(downloader);
				downloader.setState(new DNNoEntry());
				throw new TerminatedException(cause);
			} catch (StoreException e) {
				downloader.setState(new DNSuspended());
				throw new SuspendedException(cause);
			}
		}
	}

	@Override
	public void abortResumableCheck(KiiDownloaderImpl downloader,
			Throwable cause) throws TerminatedException, SuspendedException {
		// Not reached here, since this transfer never calls resumable.
		throw new IllegalStateException("Unexpected state.");
	}
}
