package com.brivelor.cloud.analytics;

/**
 * Thrown when an async call is first made off the main thread.
 */
public class WrongThreadException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so async methods can throw it without declaring it.
     */
    public WrongThreadException(String detailMessage) {
        super(detailMessage);
    }
}
