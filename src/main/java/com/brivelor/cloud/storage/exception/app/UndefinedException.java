package com.brivelor.cloud.storage.exception.app;

/**
 * Thrown when the cloud answers with an error status that has no exception of its own.
 */
public class UndefinedException extends AppException {

    private static final long serialVersionUID = 1L;

    private int status;

    public UndefinedException(int status, String body) {
        // The message carries only the status, so 503 gives "Status: 503"; any detail stays in the
        // body.
        super("Status: " + status, null, body);
        this.status = status;
    }

    /**
     * @return HTTP status of the response
     */
    public int getStatus() {
        return status;
    }
}
