package com.brivelor.cloud.storage.asynctask.worker;

import android.os.AsyncTask;

import java.util.HashMap;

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


    public static void addEntityTask(KiiEntityTask task) {
        // A null task is ignored: nothing runs and no token is stored.
        if (task == null) return;
        KiiEntityAsyncTask asyncTask = new KiiEntityAsyncTask(task);
        // The task starts before it is put into the map, so a cancelTask call in between finds no
        // entry for this token.
        asyncTask.execute();

        //add to task map
        mTaskMap.put(task.token, asyncTask);
    }


    public static void addUserTask(KiiUserTask task) {

        if (task == null) return;
        KiiUserAsyncTask asyncTask = new KiiUserAsyncTask();
        asyncTask.execute(task);
        //add to task map
        mTaskMap.put(task.token, asyncTask);
    }


    public static void addFileTask(KiiFileTask task) {
        if (task == null) return;
        KiiFileAsyncTask asyncTask = new KiiFileAsyncTask();
        asyncTask.execute(task);
        //add to task map
        mTaskMap.put(task.token, asyncTask);
    }


    /**
     * return token for current task
     */
    public static int getToken() {
        // The token is the current time in milliseconds modulo 100000, so it lies in 0..99999; for
        // example 1700000012345 gives 12345. Two tasks created in the same millisecond, or 100
        // seconds apart, get the same token, and the later put replaces the earlier map entry.
        return (int) (System.currentTimeMillis() % 100000);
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
            boolean success = task.cancel(true);
            return success;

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
