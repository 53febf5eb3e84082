package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.IOException;

public class DownloaderCommonLogic {

	public static final String TAG = "DownloaderCommonLogic";

	/**
	 * Checked between steps so that a cancelled transfer stops without changing stored state.
	 */
	private volatile boolean cancelled = false;

	public void setCancelled(){
		this.cancelled = true;
	}

	@Deprecated
	public boolean cancelled(){
		return cancelled;
	}

	/** Download chunks until the transfer completes.
	 *
	 * @param downloader The downloader
	 * @param state current state
	 * @throws SuspendedException
	 * @throws TerminatedException
	 */
	public void chunkDownload(KiiDownloaderImpl downloader, DNState state) throws SuspendedException, TerminatedException {
		try {
			if (cancelled) {
				return;
			}
			// The entry is saved before the first chunk, so an interrupted download leaves a
			// record that can be resumed.
			downloader.getStore().save(downloader);
			while (!downloader.isCompleted()) {
				if (cancelled){ return; }

				// The check is skipped at 0 bytes because there is no earlier write to compare
				// against.
				if ((downloader.getCompletedBytes() != 0)
						&& hasFileChanged(downloader)){
					throw new FileModifiedException("Dest file body has been changed.");
				}
				long completedBytes = ResumableTransferApi.downloadChunk(downloader, this);
				if (cancelled){ return; }
				downloader.setCompletedBytes(completedBytes);
				downloader.setLastModified(downloader.getDestFile()
						.lastModified());
				downloader.setSavedLength(downloader.getDestFile().length());

				boolean result = downloader.getStore().updateIfExists(
						downloader);
				// If the entry was removed meanwhile, e.g. by terminate, the progress is reset to
				// 0.
				if (!result) {
					downloader.setCompletedBytes(0);
				}
				if (cancelled){ return; }
				downloader.notifyProgress();
			}
			// transferred all file succeccfully. remove the entity.
			downloader.getStore().remove(downloader);
		} catch (AppException aex) {
			// After a cancel, errors are ignored, because the cancelling side already handles the
			// state change.
			if (cancelled) {
				return;
			}
			state.abortChunkDownloading(downloader, aex);
		} catch (IOException ioex) {
			if (cancelled) {
				return;
			}
			state.abortChunkDownloading(downloader, ioex);
		} catch (StoreException storex) {
			if (cancelled) {
				return;
			}
			state.abortChunkDownloading(downloader, storex);
		} catch (FileModifiedException mex){
			if (cancelled) {
				return;
			}
			state.abortChunkDownloading(downloader, mex);
		}
	}

	/** Returns true if etags of cloud and local body are same.
	 *
	 * @param downloader
	 * @param state current state.
	 * @return true if etags of cloud and local body are same.
	 * @throws TerminatedException
	 * @throws SuspendedException
	 */
	public boolean resumable(KiiDownloaderImpl downloader, DNState state) throws TerminatedException, SuspendedException {
		try {
			String etag = ResumableTransferApi.fetchEtag(downloader);
			// A mismatch means the cloud body changed; the stale entry is removed, so the download
			// restarts.
			boolean result = etag.equals(downloader.getEtag());
			if (!result) {
				downloader.getStore().remove(downloader);
			}
			Log.v(TAG, "resumable: " + result);
			return result;
		} catch (AppException aex) {
			state.abortResumableCheck(downloader, aex);
		} catch (IOException ioex) {
			state.abortResumableCheck(downloader, ioex);
		} catch (StoreException storex) {
			state.abortResumableCheck(downloader, storex);
		}
		// Only reached if abortResumableCheck returns without throwing.
		throw new RuntimeException("Should not reach here");
	}

	/** Returns true if the given exception is recoverable.
	 *
	 * @param cause Throwable to test.
	 * @return true if the given exception is recoverable.
	 */
	public static boolean isRecoverble(Throwable cause) {
		if (cause instanceof IOException) {
			// can be reconnected.
			return true;
		}
		// 416 and 412 mean the stored range or etag no longer fits the cloud body, so retrying
		// cannot succeed.
		if (cause instanceof UndefinedException) {
			int status = ((UndefinedException) cause).getStatus();
			// 416: request range not satisfiable
			// 412: failed precondition
			return !((status == 416) || (status == 412));
		}
		if (cause instanceof StoreException) {
			// cannot temporary access to database
			return true;
		}
		return false;
	}

	/** Get the length of body object.
	 *
	 * @param downloader
	 * @param state current state.
	 * @throws SuspendedException
	 * @throws TerminatedException
	 */
	public void getBodyLengthInBytes(KiiDownloaderImpl downloader,
			DNState state) throws SuspendedException, TerminatedException {
		try {
			long bodyLengthInBytes = ResumableTransferApi
					.getBodyLength(downloader);
			// A zero length counts as a missing body and terminates the new download.
			if (bodyLengthInBytes <= 0) {
				throw new NotFoundException("Body does not exists in the cloud", null, NotFoundException.Reason.OBJECT_BODY_NOT_FOUND, null);
			} else {
				downloader.setTotalBytes(bodyLengthInBytes);
			}
		} catch (AppException aex) {
			state.abortChunkDownloading(downloader, aex);
		} catch (IOException ioex) {
			state.abortChunkDownloading(downloader, ioex);
		}
	}

	private boolean hasFileChanged(KiiDownloaderImpl downloader) {
		Log.v(TAG, "hasFileChanged: ");
		Log.v(TAG, "downloader.getLastModified() " + downloader.getLastModified());
		Log.v(TAG, "downloader.getDestFile().lastModified() " + downloader.getDestFile().lastModified());
		Log.v(TAG, "downloader.getDestFileSize() " + downloader.getSavedLength());
		Log.v(TAG, "downloader.getDestFile().length() " + downloader.getDestFile().length());

		// Either the file's modified time or its length changing means another writer touched the
		// file.
		if (downloader.getLastModified() != downloader
				.getDestFile().lastModified()) {
			return true;
		}
		if (downloader.getSavedLength() != downloader
				.getDestFile().length()) {
			//file size mismatch so the file body may changed
			return true;
		}

		return false;
	}
}
