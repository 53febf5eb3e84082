package com.brivelor.cloud.storage.asynctask;

import com.brivelor.cloud.storage.response.EntityResult;

/**
 * Work unit whose token identifies its running AsyncTask in the shared map.
 */
public abstract class KiiEntityTask {

	public abstract EntityResult executeTask();

	public Integer token;

	public KiiEntityTaskCallBack callback;
	
	public KiiEntityTask(int token,KiiEntityTaskCallBack callback){
		this.token = token;
		this.callback = callback;
	}
	
	/**
	 * Call only while the task is registered; otherwise the map lookup gives null and sendProgress
	 * throws.
	 */
	public final void updateProgress(int progress){
		synchronized (KiiAsyncTaskMananger.lock) {
			KiiEntityAsyncTask task = (KiiEntityAsyncTask) KiiAsyncTaskMananger.mTaskMap
					.get(new Integer(token));
			task.sendProgress(progress);
		}
	}
}
