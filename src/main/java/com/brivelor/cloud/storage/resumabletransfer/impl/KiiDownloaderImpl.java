/*
 * Runs one resumable download of a remote file into destFile. Each transfer, suspend and terminate
 * call is handed to a DNState object (no-entry, ongoing or suspended), which is rebuilt from the
 * persisted info store whenever no state is held yet. Every operation has a blocking form and an
 * async form; the async form runs it on a new thread and posts onStart and a completion callback
 * to the main looper. A per-downloader semaphore from DownloaderSemaphore lets only one transfer
 * run at a time. A separate transferSemaphore is requested by suspend and terminate when they set
 * the terminating flag, and is returned through releaseTransferLock. The state objects read and
 * update the progress counters, the etag and the destination file snapshot through the
 * package-private accessors.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferProgressCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class KiiDownloaderImpl extends KiiDownloader{
    /**
     * Null until the first operation, which derives it from the stored record; always replaced
     * through setState so that a reset to no-entry also clears the counters.
     */
    private DNState state;
    private File destFile;
    private UploadHolder fileHolder;
    /**
     * Starts at CHUNK_SIZE; alignFileToChunk uses it to decide whether the file ends on a chunk
     * boundary.
     */
    private int chunkSize;
    private long completedBytes;
    private long totalBytes;
    /**
     * Length of the destination file, captured when the state is reset to no-entry.
     */
    private long savedLength;
    private String etag;
    /**
     * Timestamp snapshot of the destination file, refreshed on reset and after alignFileToChunk
     * truncates the file.
     */
    private long lastModified;
    private Uri initiatorUri;

    /**
     * Single permit, separate from the per-downloader semaphore that guards runTransfer.
     */
    private Semaphore transferSemaphore = new Semaphore(1);
    private boolean terminating;

    private KiiRTransferProgressCallback progressCallback;

    static final String LOG_TAG = "KiiDownloaderImpl";
    /**
     * 512 * 1024 = 524288 bytes.
     */
    static final int CHUNK_SIZE = 512 * 1024;
    private DownloadFutureExecutor futureExecutor = new DownloadFutureExecutor();

    private Uri fileUri;
    private String hash;

    private RTransferDownloadInfoStore store;

    /**
     * Bound to the main looper, so every progress and completion callback runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    public KiiDownloaderImpl(Context context, UploadHolder fileHolderInternal, File destFile, RTransferDownloadInfoStore store) {
        // The application context is kept rather than the caller's context.
        this.context = context.getApplicationContext();
        this.fileHolder = fileHolderInternal;
        this.destFile = destFile;
        this.chunkSize = CHUNK_SIZE;

        this.lastModified = destFile.lastModified();

        // The current user is read once here, so a later change of user does not change this
        // downloader's initiator.
        this.initiatorUri = RTransferCommonLogic.getUserUri(KiiUser.getCurrentUser());

        this.store = store;
    }

    Uri getInitiatorUri() {
        return this.initiatorUri;
    }

    synchronized void setState(DNState state) {
        // Resetting to no-entry zeroes progress, clears the etag and snapshots the file's current
        // length and timestamp, so a new transfer starts from the file as it is now.
        if(state instanceof DNNoEntry) {
            this.setCompletedBytes(0);
            this.setSavedLength(this.destFile.length());
            this.setLastModified(this.destFile.lastModified());
            this.setEtag(null);
        }
        this.state = state;
    }

    synchronized DNState getState() {
        return state;
    }

    @Override
    public FileHolder getFileHolder() {
        return this.fileHolder.getFileHolder();
    }

    Context getContext() {
        return this.context;
    }

    @Override
    public void transfer(KiiRTransferProgressCallback progress)  throws AlreadyStartedException,
            SuspendedException, TerminatedException, StateStoreAccessException{
        runTransfer(progress);
    }

    @Override
    public void transferAsync(final KiiRTransferCallback callback) {
        // onStart and the completion callback are posted to the same main-thread handler, so
        // onStart always runs before the completion callback.
        Thread despatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                // Any Exception, including runtime ones, is handed to onTransferCompleted; when no
                // exception occurs, null is passed.
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                try {
                    // The callback is also installed as the progress callback for this run.
                    runTransfer(callback);
                } catch (Exception e) {
                    error.set(e);
                }

                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onTransferCompleted(KiiDownloaderImpl.this, error.get());
                        }
                    }
                });
            }
        });
        despatcher.start();
    }

    private void runTransfer(KiiRTransferProgressCallback callback)
            throws AlreadyStartedException, TerminatedException, SuspendedException, StateStoreAccessException {
        Semaphore semaphore = null;
        try {
            DownloaderInfoImpl info;
            // Looking up the semaphore and the stored info, and attempting the acquire, all happen
            // under the instance lock. This keeps a concurrent isRunning check or a second start
            // consistent. tryAcquire fails fast instead of blocking. The info is read before the
            // acquire, since its status asks whether the permit is free.
            synchronized (this) {
                // The info is read before the acquire, because its status is computed while the
                // permit is still free.
                Semaphore permit = DownloaderSemaphore.getSemaphore(this);
                info = getStore().findByDownloader(this);
                if (!permit.tryAcquire()) {
                    throw new AlreadyStartedException("Transfer already started from another thread.");
                }
                semaphore = permit;
            }

            // Replaced on every run; notifyProgress reads whichever callback was set last.
            setProgressCallback(callback);

            DNState state = getState();
            Log.v(LOG_TAG, "DNState: " +(state==null ? "null" : state.getClass().getCanonicalName()));
            // On the first run the state comes from the stored record; for a suspended record,
            // completed bytes, total bytes and etag are restored so the transfer resumes instead
            // of restarting.
            if (state == null) {
                state = stateFromInfo(info);

                setState(state);

                if (state instanceof DNSuspended) {
                    setCompletedBytes(info.getCompletedSizeInBytes());
                    setTotalBytes(info.totalSizeInBytes);
                    setEtag(info.getEtag());
                }
            }

            File destFile = getDestFile();
            // The destination counts as modified when its absolute path or its exact timestamp
            // differs from the stored record; for example, stored 1000 and actual 2000. The entry
            // is then removed, the state reset, and the run ends with TerminatedException.
            if (!(state instanceof DNNoEntry) && isDestFileModified(destFile, info)) {
                getStore().remove(this);
                setState(new DNNoEntry());
                throw new TerminatedException("Destination file body has changed.", new FileModifiedException("Destination file has modified"));
            }

            // The state object performs the actual transfer and its state changes.
            state.transfer(this);
        } catch(StoreException e) {
            throw new StateStoreAccessException("Failed to access storage");
        } finally {
            // semaphore is null unless this call acquired its permit.
            if (semaphore != null) {
                Log.v(LOG_TAG, "sem release");
                semaphore.release();
            }
        }
    }

    @Override
    public void suspend() throws NoEntryException, StateStoreAccessException {
        doSuspend();
    }

    @Override
    public void suspendAsync(final KiiRTransferCallback callback) {
        Thread despatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                KiiDownloaderImpl.this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                try {
                    doSuspend();
                } catch (Exception e) {
                    error.set(e);
                }

                KiiDownloaderImpl.this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onSuspendCompleted(KiiDownloaderImpl.this, error.get());
                        }
                    }
                });
            }
        });
        despatcher.start();
    }

    /**
     * Passing false marks the stop as a suspend; the call waits up to 5 s for transferSemaphore
     * first.
     */
    private void doSuspend() throws StateStoreAccessException, NoEntryException {
        try {
            setTerminating(false);
        } catch (InterruptedException e) {
            throw new RuntimeException("Unexpected error", e);
        }
        DNState state = getState();
        // Without a held state, a stored record means suspended and no record means no-entry.
        if (state == null) {
            Exception ex = null;
            boolean isStored;
            try {
                isStored = getStore().isStored(this);
            } catch (StoreException e) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            if (isStored) {
                state = new DNSuspended();
            } else {
                state = new DNNoEntry();
            }
            setState(state);
        }

        state.suspend(this);
        // After suspending, any partial tail past completedBytes is trimmed so a resume writes
        // from a chunk boundary.
        this.alignFileToChunk();
    }

    @Override
    public void terminate() throws NoEntryException, StateStoreAccessException {
        doTerminate();
    }

    @Override
    public void terminateAsync(final KiiRTransferCallback callback) {
        Thread despatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                KiiDownloaderImpl.this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                try {
                    doTerminate();
                } catch (Exception e) {
                    error.set(e);
                }

                KiiDownloaderImpl.this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onTerminateCompleted(KiiDownloaderImpl.this, error.get());
                        }
                    }
                });
            }
        });
        despatcher.start();
    }

    private void doTerminate() throws StateStoreAccessException, NoEntryException {
        try {
            // Passing true marks the stop as a termination, which the state objects can check
            // through isTerminating.
            setTerminating(true);
        } catch (InterruptedException e) {
            throw new RuntimeException("Unexpected error", e);
        }
        DNState state = getState();
        if (state == null) {
            Exception ex = null;
            boolean isStored;
            try {
                isStored = getStore().isStored(this);
            } catch (StoreException e) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            if (isStored) {
                state = new DNSuspended();
            } else {
                state = new DNNoEntry();
            }
            setState(state);
        }

        state.terminate(this);

        // After termination the progress count starts again from zero.
        setCompletedBytes(0);
    }

    @Override
    public KiiRTransferInfo info() throws StateStoreAccessException {
        try {
            // Returns the stored record as it is, without consulting the in-memory state.
            return getStore().findByDownloader(this);
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to access storage");
        }
    }

    @Override
    public void infoAsync(final KiiRTransferCallback callback) {
        if(callback == null) {
            // Unlike the other async methods, a null callback is rejected here, because the
            // callback is the only way the result is delivered.
            throw new IllegalArgumentException("Can't get the result without callback ");
        }
        Thread despatcher = new Thread(new Runnable() {
            @Override
            public void run() {
                KiiDownloaderImpl.this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiDownloaderImpl.this);
                        }
                    }
                });
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                final AtomicReference<KiiRTransferInfo> info = new AtomicReference<KiiRTransferInfo>();
                try {
                    info.set(KiiDownloaderImpl.this.info());
                } catch (Exception e) {
                    error.set(e);
                }

                KiiDownloaderImpl.this.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onInfoCompleted(KiiDownloaderImpl.this, info.get(), error.get());
                        }
                    }
                });
            }
        });
        despatcher.start();
    }

    @Override
    public File getDestFile() {
        return this.destFile;
    }

    UploadHolder getFileHolderInternal() {
        return  this.fileHolder;
    }

    void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    int getChunkSize() {
        return this.chunkSize;
    }

    long getCompletedBytes() {
        return this.completedBytes;
    }

    long getTotalBytes() {
        return this.totalBytes;
    }

    void setCompletedBytes(long bytes) {
        this.completedBytes = bytes;
    }

    void setTotalBytes(long bytes) {
        this.totalBytes = bytes;
    }

    boolean isCompleted() {
        // Also true while both counts are still 0, before the total is known.
        return getCompletedBytes() >= getTotalBytes();
    }

    String getEtag() {
        return this.etag;
    }

    void setEtag(String etag) {
        this.etag = etag;
    }

    void setTerminating(boolean terminating) throws InterruptedException {
        // Waits at most 5000 ms; the tryAcquire result is not checked, so the flag is set once the
        // wait ends whether or not a permit was obtained.
        this.transferSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        this.terminating = terminating;
    }

    void releaseTransferLock() {
        this.transferSemaphore.release();
    }

    boolean isTerminating() {
        return this.terminating;
    }

    synchronized DownloadFutureExecutor getFutureExecutor() {
        return this.futureExecutor;
    }

    synchronized boolean isRunning() {
        // Probes the permit: if it can be taken, nothing is running, and the permit is returned
        // immediately. This shares the instance lock with runTransfer's acquire block, so the
        // probe cannot interleave with a start.
        Semaphore semaphore = DownloaderSemaphore.getSemaphore(this);

        if (semaphore.tryAcquire()) {
            DownloaderSemaphore.getSemaphore(this).release();
            return false;
        } else {
            return true;
        }
    }

    public KiiRTransferProgressCallback getProgressCallback() {
        return progressCallback;
    }

    public void setProgressCallback(KiiRTransferProgressCallback prgCallback) {
        this.progressCallback = prgCallback;
    }

    private DNState stateFromInfo(DownloaderInfoImpl info) throws StoreException {
        DNState state = null;
        // NOENTRY maps to no-entry, ONGOING maps to ongoing, and every other status is treated as
        // suspended.
        if(info.status == KiiRTransferStatus.NOENTRY) {
            state = new DNNoEntry();
        } else if (info.status == KiiRTransferStatus.ONGOING) {
            state = new DNOnGoing();
        } else {
            state = new DNSuspended();
        }
        return state;
    }

    private boolean isDestFileModified(File destFile, DownloaderInfoImpl info) {
        if (!destFile.getAbsolutePath().equals(info.getDestFilePath())) return true;
        if (destFile.lastModified() != info.getDestFileModifiedTime()) return true;
        return false;
    }

    void notifyProgress() {
        // The counters and the callback are captured on the calling thread, so the posted callback
        // reports one consistent snapshot even if the transfer moves on first.
        final long completed = getCompletedBytes();
        final long total = getTotalBytes();
        final KiiRTransferProgressCallback callback = getProgressCallback();

        if(callback != null) {
            postToMain(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(KiiDownloaderImpl.this, completed, total);
                }
            });
        }
    }

    private void postToMain(Runnable command) {
        getMainHandler().post(command);
    }

    private synchronized Handler getMainHandler() {
        return this.mainHandler;
    }


    synchronized Uri getFileUri() {
        return fileUri;
    }

    synchronized void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    void setHash(String hash) {
        this.hash = hash;
    }

    long getLastModified() {
        return lastModified;
    }

    void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    long getSavedLength() {
        return savedLength;
    }

    void setSavedLength(long savedLength) {
        this.savedLength = savedLength;
    }

    RTransferDownloadInfoStore getStore() {
        return store;
    }

    synchronized void alignFileToChunk() throws StateStoreAccessException {
        Log.i(LOG_TAG, "Downloaded file size : " + getDestFile().length());
        // The file is trimmed only when its length is not a multiple of the chunk size and exceeds
        // completedBytes. With a 524288-byte chunk, a 600000-byte file and 524288 completed, it is
        // cut to 524288; a 1048576-byte file is left untouched.
        if(getDestFile().length() % getChunkSize() != 0 && getDestFile().length() > getCompletedBytes()) {
            Log.i(LOG_TAG, "Do file align to : " + getDestFile().length() + " -> " + getCompletedBytes());
            RandomAccessFile out = null;
            try {
                // Mode "rwd" writes content changes to the device synchronously.
                out = new RandomAccessFile(getDestFile(), "rwd");
                out.setLength(getCompletedBytes());
            } catch(FileNotFoundException e) {
            } catch(IOException e) {
            } finally {
                if(out != null) {
                    try { out.close(); } catch (IOException e) {}
                }
            }
            // Truncation changes the file's timestamp, so the field is refreshed before the record
            // is saved.
            setLastModified(getDestFile().lastModified());
            try {
                getStore().save(this);
            } catch (StoreException e) {
                throw new StateStoreAccessException("Failed to access storage");
            }
        }
    }
}
