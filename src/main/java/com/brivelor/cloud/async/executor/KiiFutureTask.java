package com.brivelor.cloud.async.executor;

import java.util.concurrent.FutureTask;

/**
 * Lets a KiiTask be cancelled through FutureTask. The id, the failure and the callbacks are passed
 * through to the wrapped task.
 */
public class KiiFutureTask extends FutureTask<Void> implements KiiTask {
    private KiiTask kiiTask;

    /**
     * The runnable must also implement KiiTask, or this cast throws ClassCastException.
     */
    public KiiFutureTask(Runnable runnable, Void result) {
        super(runnable, result);
        kiiTask = (KiiTask)runnable;
    }

    public int getTaskId() {
        // The id is stored on the wrapped task, so the task's own callbacks report the same id
        // that TaskMap issued.
        return kiiTask.getTaskId();
    }

    public void setTaskId(int id) {
        kiiTask.setTaskId(id);
    }

    public void setExeption(Exception e) {
        kiiTask.setExeption(e);
    }

    public Exception getException() {
        return kiiTask.getException();
    }

    /**
     * Delegates so the executor can reach the wrapped task's callbacks through the future. The
     * executor still posts start and completion for a task that was cancelled in its queue; such
     * a task has had its cancel callback and gets neither.
     */
    public void executeCompletionCallback() {
        if (!isCancelled()) {
            kiiTask.executeCompletionCallback();
        }
    }

    public void executeStartCallback() {
        if (!isCancelled()) {
            kiiTask.executeStartCallback();
        }
    }

    public void executeCancelCallback() {
        // Not guarded by isCancelled. The executor posts this callback only after a successful
        // cancel, when isCancelled is already true.
        kiiTask.executeCancelCallback();
    }
}
