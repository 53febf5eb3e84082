package com.brivelor.cloud.internal.async;

import com.brivelor.cloud.async.executor.KiiFutureTask;
import com.brivelor.cloud.async.executor.KiiTaskExecutor;
import com.brivelor.cloud.async.executor.TaskMap;

/**
 * Cancels an async task by the id that the async call returned.
 */
public class TaskManager {

    /**
     * @return true if the task was queued or running and is now cancelled
     */
    public static boolean cancel(int taskId) {
        KiiFutureTask task = TaskMap.getInstance().get(taskId);
        // An id that is unknown, finished or already cancelled is no longer in TaskMap. It yields
        // false without reaching the executor.
        return task != null && KiiTaskExecutor.getInstance().cancel(task);
    }
}
