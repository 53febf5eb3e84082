package com.brivelor.cloud.storage.asynctask.worker;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple asynctask manager for temp usage
 * 简单的异步任务管理器
 */
public class KiiAsyncTaskMananger {


    /**
     * asynctask token manage map
     */
    public static HashMap<Integer, AsyncTask> mTaskMap = new HashMap<Integer, AsyncTask>();

    public static Object lock = new Object();

    private static AtomicInteger lastToken = new AtomicInteger();


    public static void addEntityTask(KiiEntityTask task) {
        // A null task is ignored: nothing runs and no token is stored.
        if (task == null) return;
        KiiEntityAsyncTask asyncTask = new KiiEntityAsyncTask(task);

        //add to task map, before the task starts
        synchronized (lock) {
            mTaskMap.put(task.token, asyncTask);
        }
        asyncTask.execute();
    }


    public static void addUserTask(KiiUserTask task) {

        if (task == null) return;
        KiiUserAsyncTask asyncTask = new KiiUserAsyncTask();
        //add to task map
        synchronized (lock) {
            mTaskMap.put(task.token, asyncTask);
        }
        asyncTask.execute(task);
    }


    public static void addFileTask(KiiFileTask task) {
        if (task == null) return;
        KiiFileAsyncTask asyncTask = new KiiFileAsyncTask();
        //add to task map
        synchronized (lock) {
            mTaskMap.put(task.token, asyncTask);
        }
        asyncTask.execute(task);
    }


    /**
     * return token for current task
     */
    public static int getToken() {
        // Each call gets the next number, so no two tasks share a token.
        return lastToken.incrementAndGet();
    }


    /**
     * cancel task
     *
     * @param token
     */
    public static boolean cancelTask(int token) {
        AsyncTask task = null;
        // Only the map lookup is done under the lock; cancel runs outside it.
        synchronized (KiiAsyncTaskMananger.lock) {
            if (mTaskMap.containsKey(token)) {
                task = mTaskMap.get(token);
            }
        }

        if (task != null) {
            // The true argument lets a running task's thread be interrupted. The call returns
            // false if the task already finished or was already cancelled.
            return task.cancel(true);
        } else {
            return false;
        }
    }


    /**
     * udpate progress for current task
     *
     * @param token
     * @param progress
     */
    public static void updateEntityTaskProgress(int token, int progress) {

        KiiEntityAsyncTask task = null;
        synchronized (KiiAsyncTaskMananger.lock) {
            if (mTaskMap.containsKey(token)) {
                // The cast assumes the token belongs to an entity task; a user or file task stored
                // under the same token makes this throw ClassCastException.
                task = (KiiEntityAsyncTask) mTaskMap.get(token);
            }
        }
        if (task != null) {
            task.sendProgress(progress);
        }
    }

}
