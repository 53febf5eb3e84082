package com.brivelor.cloud.storage.asynctask.worker;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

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
    private static AtomicInteger lastToken = new AtomicInteger();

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
        // Put in the map before it is executed, so its token can be looked up once work starts.
        synchronized (lock) {
            mTaskMap.put(task.token, asynctask);
        }
        asynctask.execute();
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
        synchronized (lock) {
            mTaskMap.put(task.token, asynctask);
        }
        asynctask.execute(task);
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
        synchronized (lock) {
            mTaskMap.put(task.token, asynctask);
        }
        asynctask.execute(task);

    }

    /**
     * get the task token
     */
    public static int getToken() {
        // Each call gets the next number, so no two tasks share a token.
        return lastToken.incrementAndGet();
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
            // Interrupts the running work; onPostExecute then does not run, and onCancelled removes
            // an entity task's entry.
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
