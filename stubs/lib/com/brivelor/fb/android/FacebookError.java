/*
 * Stand-in for the Facebook Android library's FacebookError: an error that Facebook reports.
 */
package com.brivelor.fb.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
