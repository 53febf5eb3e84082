/*
 * Carries out the steps of a resumable upload: getting an upload id, sending chunks, checking
 * whether an interrupted upload can resume, and committing. Each step calls ResumableTransferApi,
 * records progress in the uploader's transfer store, and passes any failure to the matching abort
 * method on the UPState task. A volatile cancelled flag, which setCancelled can set from another
 * thread, is checked before and after network calls, so a cancelled upload returns quietly without
 * saving any further progress.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.IOException;

public class KiiCloudUploaderLogic implements UploaderLogic {
    public static final String TAG = "CommonLogic";
    private volatile boolean cancelled = false;//flag for check if upload thread is cancelled or not.

    @Override
    public void setCancelled() {
        this.cancelled = true;
    }

    @Override
    public void startUpload(KiiUploaderImpl uploader, UPState task) throws TerminatedException {
        if (cancelled) return;//ToCheckUploadThreadIsCancelled

        try {
            ResumableTransferApi.requestUploadId(uploader);

            // Checked again after the network call, so an upload cancelled meanwhile does not get
            // its row saved.
            if (cancelled) return;//ToCheckUploadThreadIsCancelled

            uploader.getTransferStore().save(uploader);
        } catch (AppException e) {
            task.abortGettingUploadId(uploader, e);
        } catch (IOException e) {
            task.abortGettingUploadId(uploader, e);
        } catch (StoreException e) {
            task.abortGettingUploadId(uploader, e);
        }
    }

    @Override
    public void chunkUpload(KiiUploaderImpl uploader, UPState task) throws SuspendedException, TerminatedException {
        // The loop ends only when the uploader reports completion, when the upload is cancelled,
        // or when an abort method throws; if abortChunkUploading returns normally, the next pass
        // tries again.
        while (!uploader.isCompleted()) {
            if (cancelled) return;//ToCheckUploadThreadIsCancelled

            try {
                // Checked before every chunk, so a source file changed mid-upload stops the upload
                // before more bytes are sent.
                if (uploader.isFileModified()) {
                    throw new FileModifiedException("File body has been changed.");
                }
                long completed = ResumableTransferApi.uploadChunk(uploader);
                // If cancelled here, the completed size that the server returned is neither
                // recorded nor saved.
                if (cancelled) return;//ToCheckUploadThreadIsCancelled
                uploader.setCompletedSize(completed);
                // Saving after every chunk keeps the resume point in the store at most one chunk
                // behind.
                uploader.getTransferStore().save(uploader);

                uploader.notifyProgress();
            } catch (AppException e) {
                task.abortChunkUploading(uploader, e);
            } catch (IOException e) {
                task.abortChunkUploading(uploader, e);
            } catch (StoreException e) {
                task.abortChunkUploading(uploader, e);
            } catch (FileModifiedException e) {
                task.abortChunkUploading(uploader, e);
            }
        }
    }

    @Override
    public boolean resumable(KiiUploaderImpl uploader, UPState task) throws TerminatedException, SuspendedException {
        try {
            String latestHash = ResumableTransferApi.fetchUploadedHash(uploader);
            // The local hash is wrapped in double quotes before comparison, for example abc
            // becomes "abc", to match the quoted form of the fetched hash.
            String currHash = "\"" + uploader.getHashGenerator().getHash(uploader.getSourceFile()) + "\"";
            Log.v(TAG, "currHash: " + currHash);
            boolean resumable = latestHash.equals(currHash);
            if (!resumable) {
                // The file has been modified.
                uploader.getTransferStore().remove(uploader);
            }
            return resumable;
        } catch (AppException e) {
            task.abortResumableCheck(uploader, e);
        } catch (IOException e) {
            task.abortResumableCheck(uploader, e);
        } catch (StoreException e) {
            task.abortResumableCheck(uploader, e);
        }
        // Reached only if an abort method returns instead of throwing.
        throw new RuntimeException("Should not reach here");
    }

    @Override
    public void commitUpload(KiiUploaderImpl uploader, UPState task) throws SuspendedException, TerminatedException {
        if (cancelled) return;//ToCheckUploadThreadIsCancelled
        try {
            ResumableTransferApi.commitUpload(uploader);
            // The stored row is removed only after the commit succeeds, so a failed commit leaves
            // the entry in place to resume.
            uploader.getTransferStore().remove(uploader);
        } catch (AppException e) {
            task.abortCommit(uploader, e);
        } catch (IOException e) {
            task.abortCommit(uploader, e);
        } catch (StoreException e) {
            task.abortCommit(uploader, e);
        }
    }

    @Override
    public boolean isRecoverble(Throwable throwable) {
        if (throwable instanceof IOException) {
            return true;
        }

        if (throwable instanceof UndefinedException) {
            int status =  ((UndefinedException)throwable).getStatus();
            if (status == 416/*Requested Range Not Satisfiable*/
                    || status == 412 /*Precondition Failed*/) {
                return false;
            }
            return true;
        }

        return false;
    }
}
