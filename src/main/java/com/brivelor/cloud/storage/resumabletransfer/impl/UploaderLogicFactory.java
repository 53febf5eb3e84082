package com.brivelor.cloud.storage.resumabletransfer.impl;

/**
 * Makes a new logic for each run of an upload.
 */
public interface UploaderLogicFactory<T extends UploaderLogic> {
    /**
     * T lets callers get the concrete logic type without a cast.
     */
    T newLogic();
}
