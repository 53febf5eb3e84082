package com.brivelor.cloud.storage.resumabletransfer;

import com.brivelor.cloud.storage.FileHolder;

import java.io.File;

/**
 * This class allows user to download files from Kii Cloud with resuming in case
 * of interruption. If downloading is interrupted for some reason, the
 * downloading will be resumed when you execute {@link #transfer} method.
 * 
 */
public abstract class KiiDownloader implements KiiRTransfer {

    /**
     * Get the object which is the download source on Kii Cloud.
     * 
     * @return the referred Kii Cloud file
     */
    public abstract FileHolder getFileHolder();

    /**
     * Download file from Kii Cloud synchronously. If there is any partial
     * information of the file, the downloading will be resumed.<br>
     * If the downloading is interrupted, the downloading information will be
     * kept so that it can be resumed later.<br>
     * The caller thread does not return until the operation is completed.<br>
     * You can stop the operation by calling {@link #suspend()} or
     * {@link #terminate()} from another thread.<br>
     * 
     * @param callback
     *            the callback object which is called at the event of starting
     *            download and downloading progress.
     * 
     * @throws AlreadyStartedException
     *             if this transfer operation is already running
     * @throws SuspendedException
     *             If the transfer may be resumed later.
     * @throws TerminatedException
     *             If the transfer was canceled and can not be resumed.
     * @throws StateStoreAccessException
     *             if the transfer operator failed to access to a database to get
     *             the state of downloading which can be used in case of
     *             resuming.
     */
    public abstract void transfer(KiiRTransferProgressCallback callback)
            throws AlreadyStartedException, SuspendedException,
            TerminatedException, StateStoreAccessException;

    /**
     * Download file from Kii Cloud asynchronously. If there is any partial
     * information of the file, the downloading will be resumed.<br>
     * If the downloading is interrupted, the downloading information will be
     * kept so that it can be resumed later.<br>
     * The caller thread returns immediately.<br>
     * You can stop the operation by calling {@link #suspend()} or
     * {@link #terminate()} from any thread.<br>
     * After operation is performed or interrupted, the callback method
     * {@link KiiRTransferCallback#onTransferCompleted} will be called.<br>
     * 
     * @param callback
     *            the callback object which is called at the event of starting
     *            download, downloading progress and completion.
     */
    public abstract void transferAsync(KiiRTransferCallback callback);

    /**
     * Stop running transfer operation synchronously. The operation may be
     * resumed later by calling {@link #transfer} or {@link #transferAsync}.<br>
     * 
     * If there is no transfer operation being executed, this throws
     * {@link NoEntryException}.
     * 
     * @throws NoEntryException
     *             If this transfer operator is not running.
     * @throws StateStoreAccessException
     *             If it failed to update information in a database for resuming
     *             downloading.
     */
    public abstract void suspend() throws NoEntryException,
            StateStoreAccessException;

    /**
     * Stop running transfer operation asynchronously. The operation may be
     * resumed later by calling {@link #transfer} or {@link #transferAsync}.<br>
     * 
     * @param callback
     *            KiiRTransferCallback resulting either
     *            {@link KiiRTransferCallback#onTransferCompleted} or
     *            {@link KiiRTransferCallback#onSuspendCompleted} is called when
     *            the downloading is suspended.
     */
    public abstract void suspendAsync(KiiRTransferCallback callback);

    /**
     * Stop running transfer operation and remove the information for resuming
     * synchronously. Calling later {@link #transfer} or
     * {@link #transferAsync} will start new download transfer.<br>
     * 
     * If there is no transfer operation being executed, this throws
     * {@link NoEntryException}.
     * 
     * @throws NoEntryException
     *             If this transfer operator is not running.
     * @throws StateStoreAccessException
     *             If it failed to access a database storage which is used to
     *             persist the state for resuming downloading.
     */
    public abstract void terminate() throws NoEntryException,
            StateStoreAccessException;

    /**
     * Stop running transfer operation and remove the information for resuming
     * asynchronously. Calling later {@link #transfer} or
     * {@link #transferAsync} will start new download transfer.<br>
     * 
     * @param callback
     *            {@code KiiRTransferCallback} resulting either
     *            {@link KiiRTransferCallback#onTransferCompleted} or
     *            {@link KiiRTransferCallback#onTerminateCompleted} is called
     *            when terminating process has completed.
     */
    public abstract void terminateAsync(KiiRTransferCallback callback);

    /**
     * Get the transfer information of this transfer operator synchronously.
     * 
     * @return KiiRTransferInfo object which shows the progress of this transfer.
     * @throws StateStoreAccessException
     *             If it failed to access the database used to persist the
     *             state information for resuming.
     */
    public abstract KiiRTransferInfo info() throws StateStoreAccessException;

    /**
     * Get the transfer information of this transfer operator asynchronously.
     * 
     * @param callback
     *            This callback is invoked with the result in
     *            {@link KiiRTransferCallback#onInfoCompleted}.
     */
    public abstract void infoAsync(KiiRTransferCallback callback);

    /**
     * Get the local file which is specified for storing the copy of the
     * file saved on Kii Cloud.
     * 
     * @return file which is specified for saving.
     */
    public abstract File getDestFile();
}
