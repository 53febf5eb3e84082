package com.brivelor.cloud.storage.asynctask.worker;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Keeps running tasks by token so they can be cancelled or sent progress; entries leave in
 * onPostExecute.
 */
public class KiiAsyncTaskMananger {

    /**
     * Guards mTaskMap between the caller thread, background work and the main thread.
     */
    public static Object lock = new Object();
    public static HashMap<Integer, AsyncTask> mTaskMap = new HashMap<Integer, AsyncTask>();

    /**
     * add entity task
     * 
     * @param task
     */
    public static void addEntityTask(KiiEntityTask task) {
        if (task == null) {
            return;
        }
        KiiEntityAsyncTask asynctask = new KiiEntityAsyncTask(task);
        // Executed before it is put in the map, so work may start before the token can be looked
        // up.
        asynctask.execute();
        // A task with a repeated token replaces the earlier entry, which then cannot be cancelled.
        mTaskMap.put(task.token, asynctask);
    }

    /**
     * add user task
     * 
     * @param task
     */
    public static void addUserTask(KiiUserTask task) {
        if (task == null) {
            return;
        }
        KiiUserAsyncTask asynctask = new KiiUserAsyncTask();
        asynctask.execute(task);
        mTaskMap.put(task.token, asynctask);
    }

    /**
     * add file task
     * 
     * @param task
     */
    public static void addFileTask(KiiFileTask task) {
        if (task == null) {
            return;
        }
        KiiFileAsyncTask asynctask = new KiiFileAsyncTask();
        asynctask.execute(task);
        mTaskMap.put(task.token, asynctask);

    }

    /**
     * get the task token
     */
    public static int getToken() {
        // Keeps the low digits of the clock, so tokens from calls within one millisecond are
        // equal.
        int token = (int) System.currentTimeMillis() % 10000000;
        return token;
    }

    /**
     * cancel the task
     * 
     * @param token
     *            the token
     */
    public static boolean cancelTask(int token) {
        AsyncTask task = null;
        synchronized (lock) {
            if (mTaskMap.containsKey(token)) {
                task = mTaskMap.get(token);
            }
        }
        if (task != null) {
            // Interrupts the running work; onPostExecute then does not run and the entry stays in
            // the map.
            return task.cancel(true);
        }
        return false;

    }

    /**
     * update the task progress (for entity task,which it interact with the server as download/upload)
     * 
     * @param token
     * @param progress
     */
    public static void updateEntityTaskProgress(int token, int progress) {
        KiiEntityAsyncTask task = null;
        synchronized (lock) {
            if (mTaskMap.containsKey(token)) {
                // The cast throws if the token belongs to a user or file task.
                task = (KiiEntityAsyncTask) mTaskMap.get(token);
            }
        }
        if (task != null) {
            task.sendProgress(progress);
        }
    }

}
