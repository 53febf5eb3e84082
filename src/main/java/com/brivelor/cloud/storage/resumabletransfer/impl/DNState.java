/*
 * Defines the operations of a download state, and each implementation moves the downloader on
 * through setState. DownloaderCommonLogic calls the two abort methods with the state that launched
 * the run. The shown implementations always throw SuspendedException, TerminatedException or
 * IllegalStateException from them rather than return.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;

public interface DNState {

	// download chunks, update entry
	void transfer(KiiDownloaderImpl downloader)
			throws AlreadyStartedException, TerminatedException,
			SuspendedException;

	void suspend(KiiDownloaderImpl downloader) throws NoEntryException;

	void terminate(KiiDownloaderImpl downloader) throws NoEntryException,
			StateStoreAccessException;

	// download chunk, update info
	void abortChunkDownloading(KiiDownloaderImpl downloader, Throwable cause)
			throws SuspendedException, TerminatedException;

	// check resumable
	void abortResumableCheck(KiiDownloaderImpl downloader, Throwable cause)
			throws TerminatedException, SuspendedException;
}
