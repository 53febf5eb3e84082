/*
 * Wraps a task in a FutureTask so the executor can run it while still reaching its stored
 * exception and completion callback, which each method forwards to the wrapped task.
 */
package com.brivelor.cloud.analytics.impl.async;

import java.util.concurrent.FutureTask;

public class KiiFutureTask extends FutureTask<Void> implements KiiTask {
    private KiiTask kiiTask;

    public KiiFutureTask(Runnable runnable, Void result) {
        super(runnable, result);
        kiiTask = (KiiTask)runnable;
    }

    public void setExeption(Exception e) {
        kiiTask.setExeption(e);
    }

    public Exception getException() {
        return kiiTask.getException();
    }

    public void executeCompletionCallback() {
        kiiTask.executeCompletionCallback();
    }
}
