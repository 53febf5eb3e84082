package com.brivelor.cloud.storage.exception;

import java.io.IOException;

/**
 * Thrown when the network answers with a 3xx status: redirects are not followed.
 */
public class RedirectionException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * An IOException, so callers catching I/O errors also catch it.
     */
    public RedirectionException(String message) {
        super(message);
    }
}
