package com.brivelor.cloud.storage.asynctask;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A KiiAsyncTaskManager for KiiTask
 * 
 */

public class KiiAsyncTaskMananger {

	/**
	 * Guards the task map.
	 */
	public static Object lock = new Object();

	private static AtomicInteger lastToken = new AtomicInteger();

	static HashMap<Integer, AsyncTask> mTaskMap = new HashMap<Integer, AsyncTask>();

	/**
	 * Add KiiEntityTask
	 * 
	 * @param task
	 *            The KiiEntityTask instance
	 */
	public static void addEntityTask(KiiEntityTask task) {
		if (task == null) {
			return;
		}
		KiiEntityAsyncTask mEntityTask = new KiiEntityAsyncTask(task);
		// Entered in the map before it starts, so its progress and its removal find it.
		synchronized (lock) {
			mTaskMap.put(task.token, mEntityTask);
		}
		mEntityTask.execute();
	}

	/**
	 * Add KiiUserTask
	 * 
	 * @param task
	 *            The KiiUserTask instance
	 */
	public static void addUserTask(KiiUserTask task) {
		if (task == null) {
			return;
		}
		KiiUserAsyncTask mUserTask = new KiiUserAsyncTask();
		synchronized (lock) {
			mTaskMap.put(task.token, mUserTask);
		}
		mUserTask.execute(task);
	}

	/**
	 * Add KiiFileTask
	 * 
	 * @param task
	 *            The KiiFileTask instance
	 */
	public static void addFileTask(KiiFileTask task) {
		if (task == null) {
			return;
		}
		KiiFileAsyncTask mFileTask = new KiiFileAsyncTask();
		synchronized (lock) {
			mTaskMap.put(task.token, mFileTask);
		}
		mFileTask.execute(task);
	}

	/**
	 * Get a new token for the KiiTask
	 * 
	 * @return token The token
	 */
	public static int getToken() {
		// Each call gets the next number, so no two tasks share a token.
		return lastToken.incrementAndGet();
	}

	/**
	 * Cancel a KiiTask through token
	 * 
	 * @param token
	 *            token of the task
	 * @return true if a task was found and cancelled
	 */
	public static boolean cancelTask(int token) {
		AsyncTask task = null;
		synchronized (lock) {
			if (mTaskMap.containsKey(token)) {
				task = mTaskMap.get(token);
			}
		}
		if (task != null) {
			// Interrupts a running task; completion or cancellation removes the map entry.
			return task.cancel(true);
		}
		return false;
	}

	/**
	 * Update progress of the task
	 * 
	 * @param token
	 *            token of the task
	 * @param progress
	 *            new progress
	 */
	public static void updateEntityTaskProgress(int token, int progress) {
		KiiEntityAsyncTask task = null;
		synchronized (lock) {
			if (mTaskMap.containsKey(token)) {
				// The cast fails when the token belongs to a user or file task.
				task = (KiiEntityAsyncTask) mTaskMap.get(token);
			}
		}
		if (task != null) {
			task.sendProgress(progress);
		}
	}
}
