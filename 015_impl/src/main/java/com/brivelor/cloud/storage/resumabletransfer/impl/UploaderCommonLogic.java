/*
 * Runs the steps of one resumable upload against ResumableTransferApi: getting an upload id,
 * sending chunks, checking whether a stored upload can resume, and committing. Progress is
 * recorded in RTransferInfoStore between the steps. Each failure goes to the matching abort method
 * of the given UPState, which may throw SuspendedException or TerminatedException. The cancelled
 * flag is checked around the network calls so that a cancelled upload stops without saving more
 * progress. isRecoverble sorts a failure cause into retryable or not.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.IOException;

public class UploaderCommonLogic {

	public static final String TAG = "CommonLogic";
	
	/**
	 * Volatile, so a setCancelled call from another thread is seen by a running loop; the flag is
	 * never reset, so a cancelled instance stays cancelled.
	 */
	private volatile boolean cancelled = false;

	public void setCancelled() {
		cancelled = true;
	}
	
	/**
	 * If cancel arrives during the API call, the method returns without storing the new upload id.
	 */
	public void startUpload( KiiUploaderImpl uploader, UPState state ) throws TerminatedException {
		if ( cancelled ) return;
		try {
			ResumableTransferApi.startUpload( uploader );
			if ( cancelled ) return;
			RTransferInfoStore.getInstance().save( uploader );
		} catch ( AppException e ) {
			state.abortGettingUploadId( uploader, e );
		} catch (IOException e) {
			state.abortGettingUploadId( uploader, e );	
		} catch (RTransferInfoStore.StoreException e) {
			state.abortGettingUploadId( uploader, e );
		}
	}

	public void chunkUpload( KiiUploaderImpl uploader, UPState state ) throws SuspendedException, TerminatedException {
		// The loop ends only when all chunks are sent, on cancel, or when an abort method throws;
		// an abort that returns normally makes the loop retry the same chunk.
		while( !uploader.hasAllChunkSent() ) { // chunk loop
            if ( cancelled ) return;
			try {
				// A change to the source file since initiation is sent to the same abort path as
				// network and store errors.
				if ( uploader.hasFileChangeFromInitiation() ) {
					throw new FileModifiedException( "File body has been changed.");
				}
				long completedInBytes = ResumableTransferApi.upload( uploader );

				if ( cancelled ) return;
				// The server's byte count is set in memory, then stored, then reported, so a saved
				// row never lags behind the progress callback.
				uploader.setCompletedInBytes( completedInBytes );
				RTransferInfoStore.getInstance().save( uploader );
				uploader.executeProgressCallbackOnMainThread();
			} catch ( AppException e ) {
				state.abortChunkUploading( uploader, e );
			} catch ( IOException e ) {
				state.abortChunkUploading( uploader, e );
			} catch ( RTransferInfoStore.StoreException e ) {
				state.abortChunkUploading( uploader, e );
			} catch ( FileModifiedException e ) {
				state.abortChunkUploading( uploader, e );
			}

		} // loop
	}

	/**
	 * The local hash is wrapped in double quotes before it is compared with the API's value, so a
	 * hash h is compared as "h". On a mismatch the stored row is removed and false is returned.
	 * The abort methods are expected to throw; if one returns, the RuntimeException below is
	 * thrown.
	 */
	public boolean resumable( KiiUploaderImpl uploader, UPState state ) throws TerminatedException, SuspendedException {
		boolean resumable;
		try {
			String hash = ResumableTransferApi.getHash( uploader );
			String currHash = "\"" + uploader.getHashGenerator().getHash( uploader.getSourceFile() ) + "\"";
			Log.v( TAG, "currHash: " + currHash );
			resumable = hash.equals( currHash );
			if ( !resumable ) {
				RTransferInfoStore.getInstance().remove( uploader );
			}
			return resumable;
		} catch ( AppException e ) {
			state.abortResumableCheck( uploader, e );
		} catch ( IOException e ) {
			state.abortResumableCheck( uploader, e );
		} catch ( RTransferInfoStore.StoreException e ) {
			state.abortResumableCheck( uploader, e );
		}
		
		// never reach
		throw new RuntimeException("Should not reach here");
	}

	/**
	 * The row is removed only after a successful commit; a store failure at that point still goes
	 * to abortCommit.
	 */
	public void commitUpload( KiiUploaderImpl uploader, UPState state ) throws SuspendedException, TerminatedException {
		if ( cancelled ) return;
		try {
			ResumableTransferApi.commit( uploader );
			RTransferInfoStore.getInstance().remove( uploader );
		} catch ( AppException e ) {
			state.abortCommit( uploader, e );
		} catch ( IOException e ) {
			state.abortCommit( uploader, e );
		} catch ( RTransferInfoStore.StoreException e ) {
			state.abortCommit( uploader, e );
		}
	}

	/**
	 * An IOException gives true, and an UndefinedException gives true unless its status is 416 or
	 * 412, so status 500 gives true and 412 gives false. Any other cause gives false.
	 */
	public static boolean isRecoverble( Throwable cause ) {
		if ( cause instanceof IOException ) {
			return true;
		} else if ( cause instanceof UndefinedException ) {
			int status = ((UndefinedException)cause).getStatus();
			if ( status == 416 || status == 412 ) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}		
	}
}
