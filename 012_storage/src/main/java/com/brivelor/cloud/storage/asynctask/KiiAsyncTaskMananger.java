package com.brivelor.cloud.storage.asynctask;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * A KiiAsyncTaskManager for KiiTask
 * 
 */

public class KiiAsyncTaskMananger {

	/**
	 * Guards the task map, though the add methods put entries without taking it.
	 */
	public static Object lock = new Object();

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
		mEntityTask.execute();
		// The task is started before it is entered in the map, so it can finish and remove its
		// token before the put re-adds it.
		mTaskMap.put(task.token, mEntityTask);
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
		mUserTask.execute(task);
		mTaskMap.put(task.token, mUserTask);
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
		mFileTask.execute(task);
		mTaskMap.put(task.token, mFileTask);
	}

	/**
	 * Get a new token for the KiiTask
	 * 
	 * @return token The token
	 */
	public static int getToken() {
		// Tokens come from the clock, so two tasks added in the same millisecond share a token and
		// the later one replaces the earlier in the map.
		int token = 0;
		// The int cast runs before the modulus, so the token may be negative, e.g. a truncated
		// value of -1234567890 gives -1234567890 % 10000000 = -4567890.
		token = (int) System.currentTimeMillis() % 10000000;
		return token;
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
			// Interrupts a running task; the map entry stays until completion removes it.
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
