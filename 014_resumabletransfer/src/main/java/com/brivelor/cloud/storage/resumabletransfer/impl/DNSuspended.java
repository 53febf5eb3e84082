/*
 * Represents a downloader with a stored resume entry and no active run. transfer marks it
 * DNOnGoing, then on the executor compares the cloud body's etag with the stored one. A match
 * continues chunk downloading from the saved byte count, and a mismatch discards the progress and
 * terminates. Errors during the etag check or chunk downloading return through this class's abort
 * methods, which choose DNSuspended or DNNoEntry.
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

public class DNSuspended implements DNState {

	@Override
	public void transfer(final KiiDownloaderImpl downloader)
			throws AlreadyStartedException, TerminatedException,
			SuspendedException {
		downloader.setState(new DNOnGoing());
		DownloadFutureExecutor executor = downloader.getDownloadFutureExecutor();
		final DownloaderCommonLogic commonLogic = new DownloaderCommonLogic();
		final DownloadFuture future = new DownloadFuture(
				new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						// When the etags differ, resumable has already removed the stored entry.
						boolean resumable = commonLogic.resumable(downloader,
								DNSuspended.this);
						if (resumable) {
							commonLogic.chunkDownload(downloader, DNSuspended.this);
							// chunkDownload already removes the entry on full completion; a run
							// that ended early through cancellation keeps it for the next resume.
							if (downloader.hasAllChunkReceived()) {
								RTransferInfoStore.getInstance().remove(downloader);
							}
						} else {
							// Progress is reset so the next transfer, from DNNoEntry, starts the
							// body from byte 0; this TerminatedException reaches the caller
							// through the ExecutionException branch below.
							downloader.setCompletedInBytes(0);
							downloader.setState(new DNNoEntry());
							throw new TerminatedException(
									"File body changed in the cloud");
						}
						return null;
					}
				});

		try {
			executor.executeFuture(future);
			future.get();
			downloader.setState(new DNNoEntry());
		} catch (DownloadFutureExecutor.FutureRunningException e) {
			throw new AlreadyStartedException("Transfer has already started.");
		} catch (InterruptedException e) {
			throw new SuspendedException("Transfer has suspended.", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof TerminatedException) {
				throw (TerminatedException) cause;
			}

			if (cause instanceof SuspendedException) {
				throw (SuspendedException) cause;
			}

			throw new RuntimeException("Unexpected error", cause);
		} catch (CancellationException e) {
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
		// Already stopped, so suspending succeeds with nothing to cancel; only cancelDone is
		// called, while DNNoEntry throws NoEntryException here.
		downloader.cancelDone();
	}

	@Override
	public void terminate(KiiDownloaderImpl downloader)
			throws NoEntryException, StateStoreAccessException {
		try {
			RTransferInfoStore.getInstance().remove(downloader);
			downloader.setState(new DNNoEntry());
		} catch (RTransferInfoStore.StoreException e) {
			throw new StateStoreAccessException(
					"Failed to delete entry in database");
		} finally {
			downloader.cancelDone();
		}
	}

	@Override
	public void abortChunkDownloading(KiiDownloaderImpl downloader,
			Throwable cause) throws SuspendedException, TerminatedException {
		// Same rule as DNNoEntry: recoverable causes keep the entry and suspend, and others remove
		// it and terminate, falling back to suspended if the removal fails.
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
		// Applies that rule to failures of the etag check; for example, an IOException while
		// fetching the cloud etag suspends and keeps the entry for another attempt.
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
}
