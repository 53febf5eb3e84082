package com.brivelor.cloud.internal.async;

import com.brivelor.cloud.async.executor.KiiTaskExecutor;

/**
 * Runs a CallbackTask on KiiTaskExecutor.
 */
public class TaskExecutor {

    /**
     * @return the task id
     */
    public static int execute(CallbackTask task) {
        KiiTaskExecutor.getInstance().execute(task);
        // execute sets the id before it submits the task, so the id is ready to return here.
        return task.getTaskId();
    }
}
