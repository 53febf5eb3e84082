package com.brivelor.cloud.internal.async;

/**
 * What a CallbackTask hands to its callback: the object it worked on, its result and its failure.
 */
public class TaskResult {
    /**
     * All fields stay null unless executeTask sets them, so callbacks must accept nulls.
     */
    public Object target;
    public Object result;
    public Exception exception;
}
