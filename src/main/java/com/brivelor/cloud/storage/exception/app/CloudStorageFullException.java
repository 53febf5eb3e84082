package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the storage service has no room left for an upload.
 */
public class CloudStorageFullException extends AppException {

    private static final long serialVersionUID = 1L;

    public CloudStorageFullException(String body) {
        // The message is fixed and there is no cause; only the body varies.
        super("Cloud storage is full", null, body);
    }
}
