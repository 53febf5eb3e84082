/*
 * Starts a user request as a registered task and returns its token, beginning at 1; a null request
 * returns -1 and starts nothing.
 */
package com.brivelor.cloud.async.worker;

public class KiiUserAsyncTaskManager {

	public static int addTask(KiiUserTask task) {
		if (task == null)
			return -1;
		KiiUserAsyncTask userAsyncTask = new KiiUserAsyncTask(task);
		int token = KiiAsyncTastManager.registerTask(userAsyncTask);
		userAsyncTask.setToken(token);
		userAsyncTask.execute();
		return token;

	}

}
