/*
 * Runs a download that has no stored resume entry, and answers the other operations while no run
 * is active. transfer marks the downloader DNOnGoing, then fetches the body length and downloads
 * chunks on the downloader's executor while the caller blocks. Errors in the run come back through
 * this class's abortChunkDownloading, which picks DNSuspended or DNNoEntry and throws.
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
		final DownloaderCommonLogic commonLogic = new DownloaderCommonLogic();
		// The state is switched before the run starts, so a concurrent transfer call reaches
		// DNOnGoing and gets AlreadyStartedException, and suspend or terminate can cancel this
		// run.
		downloader.setState(new DNOnGoing());
		final DownloadFuture future = new DownloadFuture(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				commonLogic.getBodyLengthInBytes(downloader, DNNoEntry.this);
				commonLogic.chunkDownload(downloader, DNNoEntry.this);
				return null;
			}
		});

		try {
			downloader.getDownloadFutureExecutor().executeFuture(future);
			// Blocks until the run ends; a cancel from DNOnGoing.suspend or terminate surfaces
			// here as CancellationException.
			future.get();
			downloader.setState(new DNNoEntry());
		} catch (DownloadFutureExecutor.FutureRunningException e1) {
			throw new AlreadyStartedException("Transfer has already started.");
		} catch (InterruptedException e) {
			throw new SuspendedException("Transfer suspended", e);
		} catch (ExecutionException e) {
			// Exceptions thrown by the abort handlers arrive wrapped and are unwrapped, so callers
			// see SuspendedException or TerminatedException directly.
			Throwable cause = e.getCause();
			if (cause instanceof TerminatedException) {
				throw (TerminatedException) cause;
			}

			if (cause instanceof SuspendedException) {
				throw (SuspendedException) cause;
			}

			throw new RuntimeException("Unexpected error", cause);
		} catch (CancellationException e) {
			// Makes the chunk loop stop at its next check if the worker thread is still running
			// after the cancel.
			commonLogic.setCancelled();
			if (downloader.cancelledByTermination()) {
				downloader.setState(new DNNoEntry());
				throw new TerminatedException("transfer has terminated");
			} else {
				downloader.setState(new DNSuspended());
				throw new SuspendedException("transfer is suspended");
			}
		} finally {
			downloader.cancelDone();
		}
	}

	@Override
	public void suspend(KiiDownloaderImpl downloader) throws NoEntryException {
		downloader.cancelDone();
		throw new NoEntryException("No entry.");
	}

	@Override
	public void terminate(KiiDownloaderImpl downloader)
			throws NoEntryException, StateStoreAccessException {
		downloader.cancelDone();
		throw new NoEntryException("No entry.");
	}

	@Override
	public void abortChunkDownloading(KiiDownloaderImpl downloader,
			Throwable cause) throws SuspendedException, TerminatedException {
		// Example: an IOException, or an UndefinedException with status 500, suspends and keeps
		// the entry; status 416 or a FileModifiedException removes the entry and terminates. If
		// the removal fails, the entry still exists, so the downloader is left suspended.
		if (DownloaderCommonLogic.isRecoverble(cause)) {
			downloader.setState(new DNSuspended());
			throw new SuspendedException(cause);
		} else {
			try {
				RTransferInfoStore.getInstance().remove(downloader);
				downloader.setState(new DNNoEntry());
				throw new TerminatedException(cause);
			} catch (RTransferInfoStore.StoreException ioe) {
				downloader.setState(new DNSuspended());
				throw new SuspendedException(cause);
			}
		}
	}

	@Override
	public void abortResumableCheck(KiiDownloaderImpl downloader,
			Throwable cause) throws TerminatedException, SuspendedException {
		throw new IllegalStateException("Unexpected state.");
	}
}
