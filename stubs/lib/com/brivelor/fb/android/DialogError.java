/*
 * Stand-in for the Facebook Android library's DialogError: an error of its log-in dialog.
 */
package com.brivelor.fb.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
