/*
 * Contract for tasks that record a failure and later report completion through a callback.
 */
package com.brivelor.cloud.analytics.impl.async;

public interface KiiTask {
    public void setExeption(Exception e);

    public Exception getException();

    public void executeCompletionCallback();
}
