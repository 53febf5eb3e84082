package com.brivelor.cloud.storage.resumabletransfer;

/**
 * This class holds callback methods used as a result of transfer operations.
 * @see KiiRTransferProgressCallback
 */
// Methods has default implementation
abstract public class KiiRTransferCallback implements
        KiiRTransferProgressCallback {
    /**
     * This method is called when the asynchronous transfer operation has
     * started.<br>
     */
    public void onStart(KiiRTransfer operator) {

    }

    /**
     * This method is called during transfer operation.<br>
     * The values {@code completedInBytes} and {@code totalSizeinBytes}
     * can be used to check the progress.
     */
    public void onProgress(KiiRTransfer operator, long completedInBytes,
            long totalSizeinBytes) {
    }

    /**
     * This method is called when the transfer operation is completed.
     * 
     * @param operator the trigger of the event of this callback
     * @param e If the transfer was successfully completed, e is null.
     * Otherwise the cause of the failure is set.
     */
    public void onTransferCompleted(KiiRTransfer operator, Exception e) {
    }

    /**
     * This method is called when suspending the transfer is completed.
     * 
     * @param operator the trigger of the event of this callback
     * @param e If the transfer was successfully suspended, e is null.
     * Otherwise the cause of the failure is set.
     */
    public void onSuspendCompleted(KiiRTransfer operator, Exception e) {
    }

    /**
     * This method is called when terminating the transfer is completed.
     * 
     * @param operator the trigger of the event of this callback
     * @param e If the transfer was successfully terminated, e is null.
     * Otherwise the cause of the failure is set.
     */
    public void onTerminateCompleted(KiiRTransfer operator, Exception e) {
    }

    /**
     * This method is called when getting the transfer information is completed.
     * 
     * @param operator the trigger of the event of this callback
     * @param info {@code KiiRTransferInfo} that shows the current state of the transfer.
     * @param e If the information was successfully obtained, e is null.
     * Otherwise the cause of the failure is set.
     * 
     */
    public void onInfoCompleted(KiiRTransfer operator, KiiRTransferInfo info,
            Exception e) {
    }
}
