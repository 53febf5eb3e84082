package com.brivelor.cloud.storage.exception.app;

/**
 * Base class of the errors that the cloud answers with a non-2xx status.
 */
public class AppException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The raw response text, so callers can read details that subclass fields do not carry.
     */
    private String body;

    /**
     * @param message detail message
     * @param cause cause, may be null
     * @param body HTTP response body, may be null
     */
    public AppException(String message, Throwable cause, String body) {
        super(message, cause);
        this.body = body;
    }

    /**
     * @return HTTP response body, null if the server sent none.
     */
    public String getBody() {
        return body;
    }
}
