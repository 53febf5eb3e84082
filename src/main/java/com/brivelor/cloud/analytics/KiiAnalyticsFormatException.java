package com.brivelor.cloud.analytics;

/**
 * Thrown, unchecked, for a key, type or value of a wrong format, or for a key that is missing.
 */
public class KiiAnalyticsFormatException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KiiAnalyticsFormatException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Keeps the cause, such as a parse failure, so it shows in the stack trace.
     */
    public KiiAnalyticsFormatException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
