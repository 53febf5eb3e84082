package com.brivelor.cloud.storage.exception;

/**
 * Exception that indicates that an invalid object is being used when an acceptable object is expected.
 */
public class IllegalKiiBaseObjectFormatException extends RuntimeException {

    private static final long serialVersionUID = -4107409812171050628L;

    /* (non-Javadoc)
     * @see java.lang.RuntimeException#RuntimeException(String)
     */
    public IllegalKiiBaseObjectFormatException(String detailMessage) {
        // Passes the message straight to RuntimeException, so it is unchecked and callers need not
        // declare it.
        super(detailMessage);
    }
    
    
}
