/*
 * Holds the client-side state of one resumable upload of a local file into a holder and routes the
 * blocking and async public calls into state objects. startTransfer, suspendTransfer and
 * terminateTransfer each work out the current UPState, asking the transfer store when none is set
 * yet. They then call that state's transfer, suspend or terminate method with this uploader, so
 * the state can read and update the sizes, upload id and holder URI. The async variants run the
 * same path on a new thread and post onStart and the completion callback to the main looper. A
 * per-holder semaphore from UploaderSemaphore stops a second transfer from starting while one
 * runs, and isRunning probes that same semaphore.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brivelor.cloud.storage.FileHolder;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.AlreadyStartedException;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferInfo;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferProgressCallback;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.resumabletransfer.NoEntryException;
import com.brivelor.cloud.storage.resumabletransfer.StateStoreAccessException;
import com.brivelor.cloud.storage.resumabletransfer.SuspendedException;
import com.brivelor.cloud.storage.resumabletransfer.TerminatedException;
import com.brivelor.cloud.storage.utils.Log;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** 
 * Cloud Uploader
 */
public final class KiiUploaderImpl extends KiiUploader {
    /**
     * Replaced by a new object from logicFactory on every startTransfer call, just before the
     * state's transfer runs; it is null until the first transfer, so getLogic returns null before
     * that.
     */
    private UploaderLogic logic;
    private UploadFutureExecutor futureExecutor = new UploadFutureExecutor();
    private UploaderLogicFactory<? extends UploaderLogic> logicFactory;
    
    /**
     * URI of the user current at construction, or the anonymous user URI when none is logged in;
     * the store writes it into new rows and findByUploader matches on it.
     */
    private Uri initiatorUri;
    private Context context;
    private File sourceFile;
    /**
     * Copied from the stored row when a first start finds a suspended entry, and written into the
     * row when it is first inserted.
     */
    private String uploadId;
    private String uploadUrl;
    private UploadHolder fileHolderSource;
    /**
     * Bytes already sent, compared with totalSize by isCompleted and reported by notifyProgress;
     * reset to 0 whenever the state becomes UPNoEntry and after every terminate.
     */
    private long completedSize;
    /**
     * Together with fileModifiedTime, a snapshot of the file taken at construction and again when
     * a transfer starts with no stored entry; isFileModified compares the live file with these two
     * values.
     */
    private long totalSize;
    private long fileModifiedTime;
    /**
     * Starts at DEFAULT_CHUNK_SIZE.
     */
    private int chunkSize;
    /**
     * Null until setHolderUri is called; while it is null, the store's isStored reports false and
     * findByUploader reports NOENTRY.
     */
    private Uri holderUri;
    
    void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    int getChunkSize() {
        return chunkSize;
    }

    /**
     * Null until the first start, suspend or terminate call resolves it from the store; read and
     * written only through the synchronized getState and setState.
     */
    private UPState state;
    
    /**
     * Keeps the application context rather than the one passed in, so the uploader does not hold
     * on to a short-lived context. The current user is read here, so an uploader built before a
     * login stays tied to the anonymous initiator URI.
     */
    public KiiUploaderImpl(Context context, UploadHolder fileHolderInternal, File sourceFile, UploaderLogicFactory<? extends UploaderLogic> logicFactory, RTransferUploadInfoStore store, HashGenerator hashGenerator) {
        this.context = context.getApplicationContext();

        this.fileHolderSource = fileHolderInternal;
        this.sourceFile = sourceFile;
        this.totalSize = sourceFile.length();
        this.fileModifiedTime = sourceFile.lastModified();
        this.hashGenerator = hashGenerator;
        this.chunkSize = KiiUploaderImpl.DEFAULT_CHUNK_SIZE;
        this.initiatorUri = RTransferCommonLogic.getUserUri(KiiUser.getCurrentUser());
        logic = null;
        this.logicFactory = logicFactory;
        this.transferStore = store;
    }
    
    Uri getInitiatorUri() {
        return initiatorUri;
    }

    synchronized void setState(UPState state) {
        // Entering the no-entry state means nothing has been uploaded yet, so the progress counter
        // starts again from zero.
        if(state instanceof UPNoEntry) {
            //Reset completedSize to 0.
            setCompletedSize(0); 
        }
        this.state = state;
    }

    synchronized UPState getState() {
        return state;
    }

    String getUploadId() {
        return this.uploadId;
    }

    void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
    
    /**
     * Every user callback goes through here, so callbacks run on the main looper thread in the
     * order they were posted.
     */
    private void postToMainThread(Runnable task) {
        getHandler().post(task);
    }
    
    private Handler handler = new Handler(Looper.getMainLooper());

    private synchronized Handler getHandler() {
        return handler;
    }
    
    /**
     * Set by startTransfer from its argument and read by notifyProgress.
     */
    private KiiRTransferProgressCallback progressCallback;
    void setProgressCallback(KiiRTransferProgressCallback cb) {
        this.progressCallback = cb;
    }
    KiiRTransferProgressCallback getProgressCallback() {
        return this.progressCallback;
    }

    /**
     * Set only by transferAsync; null when the uploader was used only through the blocking calls.
     */
    private KiiRTransferCallback callback;
    KiiRTransferCallback getCallback() {
        return this.callback;
    }

    long getCompletedSize() {
        return this.completedSize;
    }
    
    long getTotalSize() {
        return this.totalSize;
    }


    void setCompletedSize(long completedSize) {
        this.completedSize = completedSize;
    }

    void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }


    synchronized UploadFutureExecutor getFutureExecutor() {
        return this.futureExecutor;
    }

    @Override
    public File getSourceFile() {
        return sourceFile;
    }


    @Override
    public FileHolder getFileHolder() {
        return fileHolderSource.getFileHolder();
    }
    
    UploadHolder getFileHolderSource() {
        return fileHolderSource;
    }

    /**
     * Blocks the calling thread for the whole transfer, and exceptions from startTransfer reach
     * the caller directly.
     */
    @Override
    public void transfer(KiiRTransferProgressCallback callback)
            throws AlreadyStartedException, SuspendedException,
            TerminatedException, StateStoreAccessException {
        startTransfer(callback);
    }

    /**
     * The same callback also gets progress, since startTransfer takes it as its progress callback.
     * Because onStart and onTransferCompleted both go through the main looper handler, onStart
     * always arrives first.
     */
    @Override
    public void transferAsync(final KiiRTransferCallback callback) {
        //create new thread.
        new Thread() {
            @Override
            public void run() {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiUploaderImpl.this);
                        }
                        
                    }
                });
                
                // Assigned after onStart is posted but before the transfer begins, so states
                // running inside startTransfer can already read it through getCallback.
                KiiUploaderImpl.this.callback = callback;
                
                // Carries the outcome into the posted Runnable, which can only capture an
                // effectively final reference; it still holds null on success.
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                try {
                    startTransfer(callback);
                } catch (Exception e) {
                    error.set(e);
                }
                
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onTransferCompleted(KiiUploaderImpl.this, error.get());
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void suspend() throws  NoEntryException, StateStoreAccessException {
        suspendTransfer();
    }

    /**
     * Runs suspendTransfer on a new thread and delivers onStart and then onSuspendCompleted, with
     * the caught exception or null, on the main thread.
     */
    @Override
    public void suspendAsync(final KiiRTransferCallback callback) {
        new Thread() {
            @Override
            public void run() {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiUploaderImpl.this);
                        }
                        
                    }
                });
                
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                try {
                    suspendTransfer();
                } catch (Exception e) {
                    error.set(e);
                }
                
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onSuspendCompleted(KiiUploaderImpl.this, error.get());
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void terminate() throws  NoEntryException, StateStoreAccessException {
        terminateTransfer();
    }

    /**
     * Runs terminateTransfer on a new thread and delivers onStart and then onTerminateCompleted,
     * with the caught exception or null, on the main thread.
     */
    @Override
    public void terminateAsync(final KiiRTransferCallback callback) {
        new Thread() {
            @Override
            public void run() {
                
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiUploaderImpl.this);
                        }
                        
                    }
                });
                
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                try {
                    terminateTransfer();
                } catch (Exception e) {
                    error.set(e);
                }
                
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onTerminateCompleted(KiiUploaderImpl.this, error.get());
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public KiiRTransferInfo info() throws  StateStoreAccessException {
        try {
            // For an uploader with no holder URI or no matching row, the store returns a NOENTRY
            // info instead of failing.
            return getTransferStore().findByUploader(this);
        } catch (StoreException e) {
            // The StoreException cause is not passed on; only the message reaches the caller.
            throw new StateStoreAccessException("Failed to access storage");
        }
    }

    @Override
    public void infoAsync(final KiiRTransferCallback callback) {
        // The result can only reach the caller through onInfoCompleted, so a null callback is
        // rejected before any thread starts.
        if(callback == null) {
            throw new IllegalArgumentException("Can't get the result without callback.");
        }
        new Thread() {
            @Override
            public void run() {
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onStart(KiiUploaderImpl.this);
                        }
                    }
                });
                
                final AtomicReference<Exception> error = new AtomicReference<Exception>();
                
                final AtomicReference<KiiRTransferInfo> result = new AtomicReference<KiiRTransferInfo>();
                
                
                try {
                    result.set(info());
                } catch (StateStoreAccessException e) {
                    error.set(e);
                }
                
                
                // onInfoCompleted gets either the info with a null error, or a null info with the
                // store error.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(callback != null) {
                            callback.onInfoCompleted(KiiUploaderImpl.this, result.get(), error.get());
                        }
                    }
                });
            }
        }.start();
    }
    

    /**
     * Checks that the file exists, takes the per-holder semaphore without waiting, resolves the
     * state on first use, and rejects a resumed transfer whose file changed after its row was
     * stored. The finally block releases the semaphore whatever the outcome, so a failed attempt
     * does not block the next one.
     */
    private void startTransfer(KiiRTransferProgressCallback callback) throws AlreadyStartedException, TerminatedException, SuspendedException, StateStoreAccessException {
        
        
        //Acquire exclusive lock.
        
        
        Semaphore semaphore = null;
        try {
            
            File sourceFile = getSourceFile();
            // A missing file fails before any lock is taken or store access happens.
            if(sourceFile.exists() == false) {
                throw new TerminatedException("File does not exist.");
            }
            
            UploaderInfoImpl uploaderInfo = null;
            
            // The store lookup comes before tryAcquire on purpose: findByUploader calls isRunning,
            // which would see this thread's own permit as taken and report ONGOING if the order
            // were swapped.
            synchronized(this) {
                // Throws InvalidHolderException when the holder can't be resolved; it is turned
                // into TerminatedException below.
                Semaphore permit = UploaderSemaphore.getSemaphore(this);
                uploaderInfo = getTransferStore().findByUploader(this);
                Log.v("UploaderImpl", "sem acquire: " + permit.hashCode());
                // tryAcquire does not wait, so a second caller fails at once with
                // AlreadyStartedException while the first holds the permit.
                if(permit.tryAcquire() == false) {
                    throw new AlreadyStartedException("Transfer already started from another thread.");
                }
                semaphore = permit;
            }
            setProgressCallback(callback);
            UPState state = getState();
            Log.v("UploaderImpl", state == null ? "null" : state.getClass().getName());
            // Only the first start reads the state from the stored row. For a suspended row, the
            // upload id and completed size are copied after setState, so the transfer resumes from
            // the stored byte count.
            if(state == null) {
                state = resolveState(uploaderInfo);
                setState(state);
                if(state instanceof UPSuspended) {
                    setUploadId(uploaderInfo.getUploadId());
                    setCompletedSize(uploaderInfo.getCompletedSizeInBytes());
                }
            }
            if(!(state instanceof UPNoEntry)) {
                // A stored entry is kept only if the path, length and modification time all still
                // match; for example, a row for 1,000,000 bytes against a file that is now
                // 1,000,500 bytes counts as changed.
                if(isFileChanged(uploaderInfo)) {
                    //Reupload from the beginning.
                    setTotalSize(sourceFile.length());
                    // The stale row is deleted and the state reset to no-entry before throwing, so
                    // the next call uploads again from byte 0.
                    getTransferStore().remove(this);
                    setState(new UPNoEntry());
                    //Mark as terminated. Next call will be successfull.
                    throw new TerminatedException("File body has been changed.");
                }
            } else {
                // With no entry, the size and modification time are refreshed from the file, so
                // isFileModified measures changes from this start.
                setTotalSize(sourceFile.length());
                this.fileModifiedTime = sourceFile.lastModified();
            }
            

            logic = logicFactory.newLogic();
            state.transfer(this);
        } catch (StoreException e) {
            throw new StateStoreAccessException("Failed to access storage");
        } catch (InvalidHolderException e) {
            throw new TerminatedException("Holder is not exists in the cloud.", e);
        }finally {
            if(semaphore != null) {
                Log.v("UploaderImpl", "sem release");
                semaphore.release();
            }
        }
        
        
       
    }

    /**
     * Maps the stored status to a state object; any status other than NOENTRY or ONGOING, such as
     * SUSPENDED, becomes UPSuspended.
     */
    private UPState resolveState(UploaderInfoImpl uploaderInfo) throws StoreException {
        if(uploaderInfo.status == KiiRTransferStatus.NOENTRY) {
            return new UPNoEntry();
        }

        if(uploaderInfo.status == KiiRTransferStatus.ONGOING) {
            return new UPOnGoing();
        }

        return new UPSuspended();
    }

    private boolean isFileChanged(UploaderInfoImpl uploaderInfo) {
        // Any single difference from the stored row, whether path, length or modification time,
        // counts as a change.
        if(this.sourceFile.getAbsolutePath().equals(uploaderInfo.getSourceFilePath()) == false) {
            return true;
        }
        
        if(this.sourceFile.length() != uploaderInfo.getTotalSizeInBytes()) {
            return true;
        }
        if(this.sourceFile.lastModified() != uploaderInfo.getFileModifiedTime()) {
            return true;
        }
        return false;
    }

    /**
     * Records a suspend request (terminating false) through setTerminating, which first waits up
     * to 5 seconds for transferSemaphore. When no state is set yet, a stored row means suspended
     * and no row means no entry; the state's suspend does the rest.
     */
    private void suspendTransfer() throws StateStoreAccessException, NoEntryException {
        //Request suspending.
        try {
            setTerminating(false);
        } catch (InterruptedException e) {
            // An interrupt while waiting for transferSemaphore is rethrown unchecked, because the
            // method declares only store and no-entry exceptions.
            throw new RuntimeException("Unexpected error", e);
        }
        
        UPState state = getState();


        // isStored matches on holder URI and path only, not on the initiator, and returns false
        // when no holder URI is set yet.
        if(state == null ) {
            boolean stored = false;
            try {
                stored = getTransferStore().isStored(this);
            } catch (StoreException e) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            if(stored) {
                state = new UPSuspended();
                
            }else {
                state = new UPNoEntry();
            }
            setState(state);
        }
        
        state.suspend(this);
    }

    /**
     * Follows the same path as suspendTransfer but sets terminating to true, and zeroes the
     * completed size once the state's terminate returns normally.
     */
    private void terminateTransfer() throws StateStoreAccessException, NoEntryException {
        //Request termination.
        try {
            setTerminating(true);
        } catch (InterruptedException e) {
            throw new RuntimeException("Unexpected error", e);
        }
       
        UPState state = getState();
      
        if(state == null) {
            boolean stored = false;
            try {
                stored = getTransferStore().isStored(this);
            } catch (StoreException e) {
                throw new StateStoreAccessException("Failed to access storage");
            }
            if(stored) {
                state = new UPSuspended();
                
            }else {
                state = new UPNoEntry();
            }
            setState(state);
        }
        
        state.terminate(this);
        setCompletedSize(0);
    }
    
    


    /**
     * Both sizes are read on the calling thread and posted as a pair, so the callback sees the
     * values of this moment even if the transfer moves on before the main thread runs it. Nothing
     * is posted when no progress callback is set.
     */
    void notifyProgress() {
      final  long completed = getCompletedSize();
      final  long total = getTotalSize();
      
     final KiiRTransferProgressCallback progress = getProgressCallback();
      if(progress != null) {
          postToMainThread(new Runnable() {
              @Override
              public void run() {
                  progress.onProgress(KiiUploaderImpl.this, completed, total);
              }
          });
      }
    }

    boolean isCompleted() {
        // Uses >= so that a completed count past the total still counts as done; with a total of
        // 0, for an empty file, it is complete at once.
        return getCompletedSize() >= getTotalSize();
    }
    
    
    /**
     * Application context
     */
    Context getContext() {
        return this.context;
    }

    /**
     * 512 * 1024 = 524,288 bytes per chunk.
     */
    static final int DEFAULT_CHUNK_SIZE = 512 * 1024; //512k
    
    private HashGenerator hashGenerator;
    HashGenerator getHashGenerator() {
        return this.hashGenerator;
    }

    /**
     * Return true if thread is transferring data.
     */
    synchronized boolean isRunning() {
        try {
            // If no permit can be taken, some transfer holds it; otherwise the permit just taken
            // is given straight back so the probe leaves the count unchanged.
            if(UploaderSemaphore.getSemaphore(this).tryAcquire() == false) {
                return true;
            }
            UploaderSemaphore.getSemaphore(this).release();
        } catch (InvalidHolderException e) {
            throw new IllegalStateException("Holder is not exist in the cloud", e);
        }
        return false;
    }
    
    /**
     * One permit, taken by setTerminating and given back through releaseSemaphore; it is separate
     * from the per-holder semaphore that guards startTransfer.
     */
    private Semaphore transferSemaphore = new Semaphore(1);
    
    void setTerminating(boolean terminating) throws InterruptedException {
        // Waits at most 5000 ms, and the flag below is written whether or not a permit was
        // obtained in that time.
        transferSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
        this.terminating = terminating;
    }
    
    void releaseSemaphore() {
        transferSemaphore.release();
    }
    
    boolean isTerminating() {
        return this.terminating;
    }
    
    boolean isFileModified() {
        // Compares the live file with the snapshot; for example, a snapshot of 2048 bytes against
        // a file still 2048 bytes but touched later gives true.
        long totalSize = this.totalSize;
        long fileModifiedTime = this.fileModifiedTime;
        long length = sourceFile.length();
        long lastModified = sourceFile.lastModified();
        if(totalSize == length && fileModifiedTime == lastModified) {
            return false;
        }
        return true;
    }
    
    /**
     * Written by setTerminating: true after a terminate request, false after a suspend request.
     */
    private boolean terminating;
    
    private RTransferUploadInfoStore transferStore;

    RTransferUploadInfoStore getTransferStore() {
        return transferStore;
    }

    synchronized Uri getHolderUri() {
        return holderUri;
    }

    synchronized void setHolderUri(Uri holderUri) {
        this.holderUri = holderUri;
    }

    void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    UploaderLogic getLogic() {
        return logic;
    }

}
