/*
 * Holds the steps shared by the download states: fetching the body length, checking by etag
 * whether stored progress can be resumed, and the chunk loop that downloads, records progress in
 * RTransferInfoStore and reports it. A fresh instance is made for each run; its cancelled flag is
 * set by the thread waiting on the run and read by the worker. Each caught failure goes to the
 * calling state's abort method, which decides between suspend and terminate and throws.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

import java.io.IOException;

public class DownloaderCommonLogic {

	public static final String TAG = "DownloaderCommonLogic";
	/**
	 * volatile so the worker thread sees the flag that the transfer thread sets after
	 * cancellation.
	 */
	private volatile boolean cancelled = false;

	public void setCancelled() {
		cancelled = true;
	}

	public void chunkDownload(KiiDownloaderImpl downloader, DNState state)
			throws SuspendedException, TerminatedException {

		try {
			if (cancelled) {
				return;
			}
			// Saved before the first chunk so an interrupted run leaves an entry to resume from.
			RTransferInfoStore.getInstance().save(downloader);

			while (!downloader.hasAllChunkReceived()) {
				if (cancelled) {
					return;
				}

				// Skipped before the first chunk; after that, the destination file must still have
				// the time and length recorded after the last chunk, or it was changed outside the
				// download.
				if ((downloader.getCompletedInBytes() != 0)
						&& hasFileChanged(downloader)) {
					throw new FileModifiedException(
							"Dest file body has been changed.");
				}

				long completedInBytes = ResumableTransferApi
						.download(downloader);
				downloader.setCompletedInBytes(completedInBytes);
				downloader.setLastModified(downloader.getDestFile()
						.lastModified());
				downloader.setDestFileSize(downloader.getDestFile().length());

				boolean isUpdated = RTransferInfoStore.getInstance()
						.updateIfExists(downloader);

				if (!isUpdated) {
					downloader.setCompletedInBytes(0);
				}

				if (cancelled) {
					return;
				}
				downloader.executeProgressCallbackOnMainThread();
			}
			// If it has successfully done, remove the entry
			RTransferInfoStore.getInstance().remove(downloader);
		} catch (AppException e) {
			// The abort methods of DNNoEntry and DNSuspended always throw, so chunkDownload never
			// returns normally after an error.
			state.abortChunkDownloading(downloader, e);
		} catch (IOException e) {
			state.abortChunkDownloading(downloader, e);
		} catch (RTransferInfoStore.StoreException e) {
			state.abortChunkDownloading(downloader, e);
		} catch (FileModifiedException e) {
			state.abortChunkDownloading(downloader, e);
		}
	}

	public boolean resumable(KiiDownloaderImpl downloader, DNState state)
			throws TerminatedException, SuspendedException {

		try {
			String eTag = ResumableTransferApi.getBodyEtag(downloader);
			String currEtag = downloader.getEtag();
			boolean resumable = eTag.equals(currEtag);

			if (!resumable) {
				// Chunk downloading should not be continued if etag
				// changed.
				RTransferInfoStore.getInstance().remove(downloader);
			}
			return resumable;

		} catch (AppException e) {
			// Each shown state's abortResumableCheck throws, so the RuntimeException below is
			// reached only if a state returns from it.
			state.abortResumableCheck(downloader, e);
		} catch (IOException e) {
			state.abortResumableCheck(downloader, e);
		} catch (RTransferInfoStore.StoreException e) {
			state.abortResumableCheck(downloader, e);
		}
		// Should not reach here
		throw new RuntimeException("Should not reach here");
	}

	public static boolean isRecoverble(Throwable cause) {
		if (cause instanceof IOException) {
			return true;
		} else if (cause instanceof UndefinedException) {
			// Example: status 416 gives false and terminates the download; 500 gives true and
			// suspends it.
			int status = ((UndefinedException) cause).getStatus();

			// HTTP Status Code 416 means the requested range is out of the
			// available range of the file, so it is not recoverable.
			// Other undefined statuses are treated as recoverable.
			return status != 416;

		} else if (cause instanceof RTransferInfoStore.StoreException) {
			return true;
		} else {
			return false;
		}
	}

	public void getBodyLengthInBytes(KiiDownloaderImpl downloader,
			DNState state) throws SuspendedException, TerminatedException {
		try {
			long totalLength = ResumableTransferApi.getBodyLengthInBytes(downloader);
			// A length of 0 or less becomes a NotFoundException so that it takes the same abort
			// path as server errors.
			if (totalLength <= 0) {
				throw new NotFoundException("Body does not exists in the cloud",null,NotFoundException.Reason.OBJECT_BODY_NOT_FOUND,null);
			}
			
			downloader.setTotalInBytes(totalLength);
		} catch (AppException e) {
			state.abortChunkDownloading(downloader, e);
		} catch (IOException e) {
			state.abortChunkDownloading(downloader, e);
		}
	}

	private boolean hasFileChanged(KiiDownloaderImpl downloader) {
		if (downloader.getLastModified() != downloader.getDestFile()
				.lastModified()) {
			return true;
		} else if (downloader.getDestFileSize() != downloader.getDestFile()
				.length()) {
			return true;
		}
		return false;
	}
}
