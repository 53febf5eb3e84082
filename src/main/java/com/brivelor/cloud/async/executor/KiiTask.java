package com.brivelor.cloud.async.executor;

/**
 * Contract between KiiTaskExecutor and its tasks: an id, the failure if any, and the callbacks
 * that the executor posts to the main looper.
 */
public interface KiiTask {
    /**
     * Assigned by KiiTaskExecutor.execute from TaskMap before the task is submitted.
     */
    public int getTaskId();

    public void setTaskId(int id);

    public void setExeption(Exception e);

    public Exception getException();

    public void executeCompletionCallback();

    public void executeStartCallback();

    public void executeCancelCallback();
}
