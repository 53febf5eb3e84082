/*
 * Handles a downloader that has a saved entry but is not running: transfer resumes it, suspend
 * only releases the transfer lock, and terminate deletes the entry. When some bytes are already
 * done, resuming first checks that the cloud body's etag still matches. It then runs the same
 * chunk loop, blocking wait, cancellation and rethrow handling as a fresh download, with this
 * object receiving the task's failures.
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

		// Set before the task runs, so a suspend or terminate arriving in the meantime goes
		// through DNOnGoing.
		downloader.setState(new DNOnGoing());
		DownloadFutureExecutor executor = downloader.getFutureExecutor();
		final DownloaderCommonLogic commonLogic = new DownloaderCommonLogic();
		
		DownloadFuture future = new DownloadFuture(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// With zero completed bytes there is nothing to keep, so the etag check is
				// skipped. Example: with 4096 bytes done and a changed cloud etag, resumable
				// removes the entry, the count resets to 0, and TerminatedException reaches the
				// caller through ExecutionException.
				if ((downloader.getCompletedBytes() > 0) && !commonLogic.resumable(downloader, DNSuspended.this)) {
					downloader.setCompletedBytes(0);
					downloader.setState(new DNNoEntry());
					throw new TerminatedException("File body changed in the cloud");
				}
				commonLogic.chunkDownload(downloader, DNSuspended.this);
				// A run cancelled by suspend keeps its entry for the next resume.
				if (downloader.isCompleted()) {
					downloader.getStore().remove(downloader);
				}
				return null;
			}
		});
		
		try {
			executor.executeFuture(future);
			future.get();
			// A normal return means the loop finished and the entry is gone, so the downloader has
			// no entry again.
			downloader.setState(new DNNoEntry());
		} catch (InterruptedException e) {
			// The task stops as on suspend, so a later transfer resumes it.
			future.cancel(true);
			commonLogic.setCancelled();
			downloader.setState(new DNSuspended());
			throw new SuspendedException("Transfer has suspended.", e);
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
			// The cancellation came from suspend or terminate; when terminating, the entry is
			// deleted, and if the store fails the downloader is left suspended instead.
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
		// Already suspended, so this is not an error; only the lock is released.
		downloader.releaseTransferLock();
	}

	@Override
	public void terminate(KiiDownloaderImpl downloader) throws NoEntryException,
			StateStoreAccessException {
		// If removal fails, the state stays suspended and the entry remains; the lock is released
		// either way.
		try {
			downloader.getStore().remove(downloader);
			downloader.setState(new DNNoEntry());
		} catch (StoreException e) {
			throw new StateStoreAccessException(
					"Failed to delete entry in database");
		} finally {
			downloader.releaseTransferLock();
		}
	}

	@Override
	public void abortChunkDownloading(KiiDownloaderImpl downloader,
			Throwable cause) throws SuspendedException, TerminatedException {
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
		// Called when the etag fetch or the entry removal fails; recoverable causes such as an
		// IOException keep the entry, while others delete it and terminate.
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
}
