/*
 * Wraps an object request, registers it for a token before execute so onPreExecute sees that
 * token, and returns it; null gives -1.
 */
package com.brivelor.cloud.async.worker;

public class KiiObjectAsyncTaskManager {

	public static int addTask(KiiObjectTask objTask) {
		if (objTask == null)
			return -1;
		KiiObjectAsyncTask asyncTask = new KiiObjectAsyncTask(objTask);
		int token = KiiAsyncTastManager.registerTask(asyncTask);
		asyncTask.setToken(token);
		asyncTask.execute();
		return token;
	}

}
