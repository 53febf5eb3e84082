package com.brivelor.cloud.async.worker;

public class KiiObjectAsyncTaskManager {

	public static int addTask(KiiObjectTask objTask) {
		if (objTask == null)
			return -1;
		KiiObjectAsyncTask objTAsyncTask = new KiiObjectAsyncTask(objTask);
		int token = KiiAsyncTastManager.registerTask(objTAsyncTask);
		objTAsyncTask.setToken(token);
		objTAsyncTask.execute();
		return token;
	}

}
