package com.brivelor.cloud.async.worker;

public class KiiFileAsyncTaskManager {

	public static int addTask(KiiFileTask task) {
		if (task == null) return -1;
		KiiFileAsyncTask asyTask = new KiiFileAsyncTask(task);
		int token = KiiAsyncTastManager.registerTask(asyTask);
		asyTask.setToken(token);
		asyTask.execute();
		return token;
	}

}
