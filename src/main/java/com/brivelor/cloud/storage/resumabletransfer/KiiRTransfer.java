package com.brivelor.cloud.storage.resumabletransfer;

/**
 * The operations that an upload and a download of a body offer: run it, suspend it, terminate it
 * and tell how far it is, each in a blocking and an async form.
 */
public interface KiiRTransfer {

    /**
     * Runs the transfer from where it stands until it completes, blocking the caller.
     */
    void transfer(KiiRTransferProgressCallback callback) throws AlreadyStartedException,
            SuspendedException, TerminatedException, StateStoreAccessException;

    /**
     * Async form of transfer. The outcome goes to the callback instead of being thrown.
     */
    void transferAsync(KiiRTransferCallback callback);

    /**
     * Stops the running transfer; its state stays stored, so a later transfer goes on from it.
     */
    void suspend() throws NoEntryException, StateStoreAccessException;

    /**
     * Suspending a transfer that has no stored entry raises NoEntryException.
     */
    void suspendAsync(KiiRTransferCallback callback);

    /**
     * Stops the transfer and drops its stored state.
     */
    void terminate() throws NoEntryException, StateStoreAccessException;

    void terminateAsync(KiiRTransferCallback callback);

    KiiRTransferInfo info() throws StateStoreAccessException;

    void infoAsync(KiiRTransferCallback callback);
}
