/*
 * Wraps a file request in a task, registers its token before starting it, and returns -1 for null.
 */
package com.brivelor.cloud.async.worker;

public class KiiFileAsyncTaskManager {

	public static int addTask(KiiFileTask task) {
		if (task == null) return -1;
		KiiFileAsyncTask asyncTask = new KiiFileAsyncTask(task);
		int token = KiiAsyncTastManager.registerTask(asyncTask);
		asyncTask.setToken(token);
		asyncTask.execute();
		return token;
	}

}
