/*
 * Maps integer tokens to running AsyncTask instances in one shared table guarded by a lock, so a
 * caller holding only a token can cancel its task; tasks are added before they start and removed
 * when they finish or are cancelled.
 */
package com.brivelor.cloud.async.worker;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class KiiAsyncTastManager {
	private static Object lock = new Object();

	public static HashMap<Integer, AsyncTask> mTaskMap = new HashMap<Integer, AsyncTask>();

	private static AtomicInteger lastToken = new AtomicInteger();

	// Each call gets the next number, so no two tasks share a token.
	private static int getToken() {
		return lastToken.incrementAndGet();
	}

	static int registerTask(AsyncTask task) {
		int token = getToken();
		synchronized (lock) {
			mTaskMap.put(token, task);
		}
		return token;
	}

	/**
	 * Returns false for an unknown token, such as one whose task already finished and unregistered
	 * itself.
	 */
	public static boolean cancelTask(int token) {
		AsyncTask task = null;
		synchronized (lock) {
			if (mTaskMap.containsKey(token))
				task = mTaskMap.get(token);
		}
		if (task != null) {
			return task.cancel(true);
		}
		return false;
	}

	static void unregisterTask(int token) {
		synchronized (lock) {
			if (mTaskMap.containsKey(token))

			{
				mTaskMap.remove(new Integer(token));
			}
		}
	}

}
