package com.brivelor.cloud.async.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tasks that are queued or running, by id, so that they can be cancelled.
 */
public class TaskMap {
    private static final TaskMap instance = new TaskMap();

    private final AtomicInteger lastId = new AtomicInteger();
    /**
     * Concurrent because execute, afterExecute and cancel reach it from different threads.
     */
    private final Map<Integer, KiiFutureTask> tasks = new ConcurrentHashMap<Integer, KiiFutureTask>();

    public static TaskMap getInstance() {
        return instance;
    }

    /**
     * @return the new task's id
     */
    public int add(KiiFutureTask task) {
        // Ids start at 1 and only increase, so 0 is never issued and a task id of 0 was never
        // registered.
        int id = lastId.incrementAndGet();
        tasks.put(id, task);
        return id;
    }

    public void remove(int id) {
        tasks.remove(id);
    }

    public KiiFutureTask get(int id) {
        return tasks.get(id);
    }
}
