package com.brivelor.cloud.storage;

/**
 * Callback of {@link KiiServerCodeEntry#execute(KiiServerCodeEntryArgument,
 * KiiServerCodeEntryCallback)}. The default method does nothing.
 */
public abstract class KiiServerCodeEntryCallback {

    /**
     * The body is empty, so subclasses override it only when they need the result.
     */
    public void onExceuted(KiiServerCodeEntry entry, KiiServerCodeEntryArgument argument,
            KiiServerCodeExecResult execResult, Exception exception) {
    }
}
